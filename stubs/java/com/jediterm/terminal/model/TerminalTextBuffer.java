// JediTerm 库的替身（stand-in）：终端的文本行（历史与屏幕），屏幕为最后 height 行；每个字符占一列，宽字符的第二列放 WIDE_FILLER。
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.List;

public class TerminalTextBuffer {
  private static final int MAX_LINES = 5000;
  /** 宽字符的第二列 */
  static final char WIDE_FILLER = '\uE000';

  final List<StringBuilder> lines = new ArrayList<>();
  private int width;
  private int height;

  public TerminalTextBuffer(int width, int height) {
    this.width = width;
    this.height = height;
    lines.add(new StringBuilder());
  }

  public synchronized int getWidth() {
    return width;
  }

  public synchronized int getHeight() {
    return height;
  }

  /**
   * Only stores the new size and leaves the lines as they are, unlike JediTerm, which rearranges
   * them.
   */
  public synchronized void resize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public synchronized int getLineCount() {
    return lines.size();
  }

  /** 屏幕第一行在缓冲区中的行号 */
  public synchronized int getScreenStart() {
    return Math.max(0, lines.size() - height);
  }

  public synchronized String getLine(int index) {
    return index >= 0 && index < lines.size() ? text(lines.get(index)) : "";
  }

  /** 屏幕上的各行文本 */
  public synchronized String getScreenLines() {
    StringBuilder sb = new StringBuilder();
    for (int i = getScreenStart(); i < lines.size(); i++) {
      sb.append(text(lines.get(i))).append('\n');
    }
    return sb.toString();
  }

  private static String text(StringBuilder line) {
    return line.toString().replace(String.valueOf(WIDE_FILLER), "");
  }

  /** 保证行 index 存在，返回因超出历史上限而删去的行数 */
  synchronized int ensureLine(int index) {
    while (lines.size() <= index) {
      lines.add(new StringBuilder());
    }
    int removed = 0;
    while (lines.size() > MAX_LINES) {
      lines.remove(0);
      removed++;
    }
    return removed;
  }
}
