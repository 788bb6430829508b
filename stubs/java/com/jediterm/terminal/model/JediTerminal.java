// JediTerm 库的替身（stand-in）：极简的终端仿真器。
// 处理可打印字符（中日韩等宽字符占两列）、回车、换行、退格、制表符和行内擦除（ESC [ K），
// 窗口标题序列（OSC 0/2）交给标题监听器，其它控制序列丢弃。
package com.jediterm.terminal.model;

import com.jediterm.terminal.Terminal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class JediTerminal implements Terminal {
  private enum State { NORMAL, ESCAPE, CSI, OSC, OSC_ESCAPE, CHARSET }

  private final TerminalTextBuffer buffer;
  private final List<Consumer<String>> titleListeners = new CopyOnWriteArrayList<>();
  private final StringBuilder sequence = new StringBuilder();
  private State state = State.NORMAL;
  private int row;
  private int col;

  public JediTerminal(TerminalTextBuffer buffer) {
    this.buffer = buffer;
  }

  /** 处理连接送来的字符 */
  public void process(char[] chars, int length) {
    synchronized (buffer) {
      for (int i = 0; i < length; i++) {
        processChar(chars[i]);
      }
    }
  }

  private void processChar(char ch) {
    switch (state) {
      case ESCAPE:
        sequence.setLength(0);
        state = ch == '[' ? State.CSI : ch == ']' ? State.OSC : "()*+#%".indexOf(ch) >= 0 ? State.CHARSET : State.NORMAL;
        return;
      case CHARSET:
        state = State.NORMAL;
        return;
      case CSI:
        if (ch >= 0x40 && ch <= 0x7e) {
          state = State.NORMAL;
          if (ch == 'K') {
            eraseInLine(sequence.length() == 0 ? 0 : parseInt(sequence.toString()));
          }
        } else {
          sequence.append(ch);
        }
        return;
      case OSC:
        if (ch == '\u0007') {
          finishOsc();
        } else if (ch == '\u001b') {
          state = State.OSC_ESCAPE;
        } else {
          sequence.append(ch);
        }
        return;
      case OSC_ESCAPE:
        finishOsc();
        return;
      default:
        break;
    }
    switch (ch) {
      case '\u001b':
        state = State.ESCAPE;
        break;
      case '\r':
        col = 0;
        break;
      case '\n':
        newLine();
        break;
      case '\b':
        col = Math.max(0, col - 1);
        break;
      case '\t':
        col = Math.min(buffer.getWidth() - 1, (col / 8 + 1) * 8);
        break;
      default:
        if (ch >= 0x20 && ch != 0x7f) {
          putChar(ch);
        }
    }
  }

  private void finishOsc() {
    state = State.NORMAL;
    String osc = sequence.toString();
    if (osc.startsWith("0;") || osc.startsWith("2;")) {
      String title = osc.substring(2);
      for (Consumer<String> listener : titleListeners) {
        listener.accept(title);
      }
    }
  }

  private static int parseInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private void newLine() {
    row++;
    row -= buffer.ensureLine(row);
  }

  private void putChar(char ch) {
    boolean wide = isWide(ch);
    if (col + (wide ? 2 : 1) > buffer.getWidth()) {
      col = 0;
      newLine();
    }
    row -= buffer.ensureLine(row);
    StringBuilder line = buffer.lines.get(row);
    setCell(line, col++, ch);
    if (wide) {
      setCell(line, col++, TerminalTextBuffer.WIDE_FILLER);
    }
  }

  private static void setCell(StringBuilder line, int index, char ch) {
    while (line.length() < index) {
      line.append(' ');
    }
    if (index < line.length()) {
      line.setCharAt(index, ch);
    } else {
      line.append(ch);
    }
  }

  /** 中日韩文字和全角符号占两列 */
  private static boolean isWide(char ch) {
    return ch >= 0x1100 && (ch <= 0x115f || (ch >= 0x2e80 && ch <= 0xa4cf && ch != 0x303f)
        || (ch >= 0xac00 && ch <= 0xd7a3) || (ch >= 0xf900 && ch <= 0xfaff) || (ch >= 0xfe30 && ch <= 0xfe4f)
        || (ch >= 0xff00 && ch <= 0xff60) || (ch >= 0xffe0 && ch <= 0xffe6));
  }

  /** 0：光标到行尾，1：行首到光标，2：整行 */
  private void eraseInLine(int mode) {
    row -= buffer.ensureLine(row);
    StringBuilder line = buffer.lines.get(row);
    if (mode == 0) {
      line.setLength(Math.min(col, line.length()));
    } else if (mode == 1) {
      for (int i = 0; i <= col && i < line.length(); i++) {
        line.setCharAt(i, ' ');
      }
    } else if (mode == 2) {
      line.setLength(0);
    }
  }

  /** 光标所在行在缓冲区中的行号 */
  public int getCursorRow() {
    synchronized (buffer) {
      return row;
    }
  }

  @Override
  public void addApplicationTitleListener(Consumer<String> listener) {
    titleListeners.add(listener);
  }

  @Override
  public int getTerminalWidth() {
    return buffer.getWidth();
  }

  @Override
  public int getTerminalHeight() {
    return buffer.getHeight();
  }

  @Override
  public int getCursorX() {
    synchronized (buffer) {
      return col + 1;
    }
  }

  @Override
  public int getCursorY() {
    synchronized (buffer) {
      return row - buffer.getScreenStart() + 1;
    }
  }

  @Override
  public void cursorPosition(int x, int y) {
    synchronized (buffer) {
      col = Math.max(0, x - 1);
      row = buffer.getScreenStart() + Math.max(0, y - 1);
      row -= buffer.ensureLine(row);
    }
  }
}
