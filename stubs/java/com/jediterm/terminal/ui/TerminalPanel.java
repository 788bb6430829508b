// JediTerm 库的替身（stand-in）：画出终端的屏幕（关键词按过滤器的样式着色），把按键送给连接，鼠标拖动做出选区。
// setFileContextEnricher 和 setOsType 是本程序在 TerminalPanel 上加的成员：回车时以 ai- 开头的一行不送给 shell，
// 而是（加上文件上下文和操作系统类型）交给 AiCommandHandler；输入的 cd 命令更新文件上下文的当前目录。
package com.jediterm.terminal.ui;

import com.jediterm.ai.AiCommandHandler;
import com.jediterm.ai.FileContextEnricher;
import com.jediterm.core.compatibility.Point;
import com.jediterm.terminal.CursorShape;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.TerminalSelection;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.model.hyperlinks.HyperlinkFilter;
import com.jediterm.terminal.model.hyperlinks.KeywordLinkInfo;
import com.jediterm.terminal.model.hyperlinks.LinkResult;
import com.jediterm.terminal.model.hyperlinks.LinkResultItem;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import kotlin.Pair;

public class TerminalPanel extends JComponent {
  private static final Pattern CD = Pattern.compile("cd\\s+([^\\s;&|]+).*");
  private static final String DANGEROUS = "[Dangerous Command] ";

  private final SettingsProvider settingsProvider;
  private final TerminalTextBuffer textBuffer;
  private final JediTerminal terminal;
  private final List<HyperlinkFilter> hyperlinkFilters;
  private volatile TtyConnector ttyConnector;
  private Font font;
  private int charWidth;
  private int lineHeight;
  private int ascent;
  private CursorShape cursorShape = CursorShape.BLINK_BLOCK;
  private TerminalSelection selection;
  private FileContextEnricher fileContextEnricher;
  private String osType;
  private String currentDirectory;
  /** shell 命令行上已输入的文字 */
  private final StringBuilder typedLine = new StringBuilder();

  public TerminalPanel(SettingsProvider settingsProvider, TerminalTextBuffer textBuffer, JediTerminal terminal,
                       List<HyperlinkFilter> hyperlinkFilters) {
    this.settingsProvider = settingsProvider;
    this.textBuffer = textBuffer;
    this.terminal = terminal;
    this.hyperlinkFilters = hyperlinkFilters;
    setFocusable(true);
    setFocusTraversalKeysEnabled(false);
    initFont();
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        handleKeyPressed(e);
      }

      @Override
      public void keyTyped(KeyEvent e) {
        char ch = e.getKeyChar();
        if (ch >= 0x20 && ch != 0x7f && ch != KeyEvent.CHAR_UNDEFINED && !e.isControlDown() && !e.isAltDown()) {
          typedLine.append(ch);
          send(String.valueOf(ch));
        }
      }
    });
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        selection = new TerminalSelection(toPoint(e));
        repaint();
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (selection != null) {
          selection.updateEnd(toPoint(e));
          repaint();
        }
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateTerminalSize();
      }
    });
  }

  private void handleKeyPressed(KeyEvent e) {
    String code = null;
    // Arrow keys always send the normal-mode sequences ESC [ A to ESC [ D, and only this fixed set
    // of keys is translated; the JediTerm library's panel asks the terminal for the key codes,
    // which switch to the ESC O forms when the running program turns on application cursor-key
    // mode.
    int key = e.getKeyCode();
    if (key == KeyEvent.VK_ENTER) {
      code = handleEnter() ? "" : "\r";
    } else if (key == KeyEvent.VK_BACK_SPACE) {
      typedLine.setLength(Math.max(0, typedLine.length() - 1));
      code = "\u007f";
    } else if (key == KeyEvent.VK_TAB) {
      code = "\t";
    } else if (key == KeyEvent.VK_UP) {
      code = "\u001b[A";
    } else if (key == KeyEvent.VK_DOWN) {
      code = "\u001b[B";
    } else if (key == KeyEvent.VK_RIGHT) {
      code = "\u001b[C";
    } else if (key == KeyEvent.VK_LEFT) {
      code = "\u001b[D";
    } else if (e.isControlDown() && !e.isAltDown() && key >= KeyEvent.VK_A && key <= KeyEvent.VK_Z) {
      code = String.valueOf((char) (key - KeyEvent.VK_A + 1));
      if (key == KeyEvent.VK_C || key == KeyEvent.VK_U) {
        typedLine.setLength(0);
      }
    }
    if (code != null) {
      e.consume();
      send(code);
    }
  }

  /** 回车：以 ai- 开头的一行交给智能命令（返回 true，不送回车给 shell）；cd 命令更新当前目录 */
  private boolean handleEnter() {
    String line = typedLine.toString().trim();
    typedLine.setLength(0);
    if (line.startsWith("ai-")) {
      send("\u0015"); // Ctrl+U：清掉 shell 中已输入的半行
      String request = line.substring(3);
      FileContextEnricher enricher = fileContextEnricher;
      String os = osType;
      Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
      Thread thread = new Thread(() -> {
        String text = enricher != null ? enricher.enrich(request) : request;
        String result = new AiCommandHandler(frame).handleAiCommand(os != null ? os + " " + text : text);
        SwingUtilities.invokeLater(() -> showAiResult(result));
      }, "AiCommand");
      thread.setDaemon(true);
      thread.start();
      return true;
    }
    Matcher cd = CD.matcher(line);
    if (cd.matches() && fileContextEnricher != null) {
      String dir = cd.group(1);
      if (dir.startsWith("/") || currentDirectory != null) {
        currentDirectory = dir.startsWith("/") ? dir : Paths.get(currentDirectory).resolve(dir).normalize().toString();
        fileContextEnricher.setCurrentDirectory(currentDirectory);
      }
    }
    return false;
  }

  /** 命令放到 shell 的命令行上（不回车）；危险命令同时显示警告；提示和错误显示在终端中 */
  private void showAiResult(String result) {
    if (result.startsWith(DANGEROUS)) {
      int newline = result.indexOf('\n');
      showText(result.substring(newline + 1));
      send("\r");
      sendCommand(result.substring(DANGEROUS.length(), newline));
    } else if (result.startsWith("Error: ") || result.startsWith("\r\n")) {
      showText(result);
      send("\r");
    } else {
      sendCommand(result);
    }
  }

  private void sendCommand(String command) {
    typedLine.append(command);
    send(command);
  }

  private void showText(String text) {
    String lines = "\r\n" + text.replaceAll("^[\r\n]+|[\r\n]+$", "").replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n";
    terminal.process(lines.toCharArray(), lines.length());
    repaint();
  }

  private void send(String text) {
    TtyConnector connector = ttyConnector;
    if (connector == null) {
      return;
    }
    try {
      connector.write(text);
    } catch (IOException ignored) {
      // 连接已关闭
    }
  }

  private Point toPoint(MouseEvent e) {
    int x = Math.max(0, Math.round((float) e.getX() / charWidth));
    int y = textBuffer.getScreenStart() + Math.max(0, e.getY() / lineHeight);
    return new Point(x, y);
  }

  void setTtyConnector(TtyConnector ttyConnector) {
    this.ttyConnector = ttyConnector;
    ttyConnector.resize(textBuffer.getWidth(), textBuffer.getHeight());
  }

  private void initFont() {
    font = settingsProvider.getTerminalFont();
    FontMetrics metrics = getFontMetrics(font);
    charWidth = Math.max(1, metrics.charWidth('W'));
    lineHeight = Math.max(1, metrics.getHeight());
    ascent = metrics.getAscent();
  }

  /** 按设置重新取字体和颜色，并按新字体计算终端尺寸 */
  public void reinitFontAndResize() {
    initFont();
    updateTerminalSize();
    revalidate();
    repaint();
  }

  private void updateTerminalSize() {
    if (getWidth() <= 0 || getHeight() <= 0) {
      return;
    }
    int columns = Math.max(1, getWidth() / charWidth);
    int rows = Math.max(1, getHeight() / lineHeight);
    if (columns != textBuffer.getWidth() || rows != textBuffer.getHeight()) {
      textBuffer.resize(columns, rows);
      TtyConnector connector = ttyConnector;
      if (connector != null) {
        connector.resize(columns, rows);
      }
    }
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(80 * charWidth, 24 * lineHeight);
  }

  @Override
  protected void paintComponent(Graphics g) {
    TextStyle defaultStyle = settingsProvider.getDefaultStyle();
    Color foreground = toAwt(defaultStyle.getForeground(), Color.LIGHT_GRAY);
    Color background = toAwt(defaultStyle.getBackground(), Color.BLACK);
    g.setColor(background);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setFont(font);
    int start = textBuffer.getScreenStart();
    int end = textBuffer.getLineCount();
    // Each line is drawn in the default foreground colour only, with filter matches and the
    // selection painted over it; the buffer's own per-character colours and attributes are not
    // drawn, unlike the JediTerm library, whose panel paints every text run with its stored style.
    for (int row = start; row < end; row++) {
      String line = textBuffer.getLine(row);
      int y = (row - start) * lineHeight;
      g.setColor(foreground);
      g.drawString(line, 0, y + ascent);
      for (HyperlinkFilter filter : hyperlinkFilters) {
        LinkResult result = filter.apply(line);
        if (result != null) {
          for (LinkResultItem item : result.getItems()) {
            TextStyle style = item.getLinkInfo() instanceof KeywordLinkInfo
                ? ((KeywordLinkInfo) item.getLinkInfo()).getActualTextStyle()
                : new TextStyle.Builder().setOption(TextStyle.Option.UNDERLINED, true).build();
            paintRange(g, line, item.getStartOffset(), item.getEndOffset(), y, style,
                toAwt(style.getForeground(), foreground), toAwt(style.getBackground(), background));
          }
        }
      }
    }
    paintSelection(g, foreground, background);
    // The cursor is drawn only while the panel has focus and never blinks, whatever the shape; the
    // JediTerm library blinks the cursor for the blinking shapes.
    if (hasFocus()) {
      g.setColor(foreground);
      int x = (terminal.getCursorX() - 1) * charWidth;
      int y = (terminal.getCursorRow() - start) * lineHeight;
      if (cursorShape == CursorShape.BLINK_VERTICAL_BAR || cursorShape == CursorShape.STEADY_VERTICAL_BAR) {
        g.fillRect(x, y, 2, lineHeight);
      } else {
        g.drawRect(x, y, charWidth - 1, lineHeight - 1);
      }
    }
  }

  private void paintRange(Graphics g, String line, int from, int to, int y, TextStyle style, Color fg, Color bg) {
    from = Math.min(from, line.length());
    to = Math.min(to, line.length());
    if (from >= to) {
      return;
    }
    g.setColor(bg);
    g.fillRect(from * charWidth, y, (to - from) * charWidth, lineHeight);
    int fontStyle = (style.hasOption(TextStyle.Option.BOLD) ? Font.BOLD : 0)
        | (style.hasOption(TextStyle.Option.ITALIC) ? Font.ITALIC : 0);
    g.setFont(font.deriveFont(fontStyle));
    g.setColor(fg);
    g.drawString(line.substring(from, to), from * charWidth, y + ascent);
    if (style.hasOption(TextStyle.Option.UNDERLINED)) {
      g.drawLine(from * charWidth, y + ascent + 1, to * charWidth - 1, y + ascent + 1);
    }
    g.setFont(font);
  }

  private void paintSelection(Graphics g, Color foreground, Color background) {
    if (selection == null) {
      return;
    }
    TextStyle selectionStyle = settingsProvider.getSelectionColor();
    Pair<Point, Point> points = selection.pointsForRun(textBuffer.getWidth());
    int start = textBuffer.getScreenStart();
    for (int row = Math.max(start, points.getFirst().y); row <= points.getSecond().y; row++) {
      String line = textBuffer.getLine(row);
      int from = row == points.getFirst().y ? points.getFirst().x : 0;
      int to = row == points.getSecond().y ? points.getSecond().x : line.length();
      paintRange(g, line, from, to, (row - start) * lineHeight, selectionStyle,
          toAwt(selectionStyle.getForeground(), background), toAwt(selectionStyle.getBackground(), foreground));
    }
  }

  private static Color toAwt(TerminalColor color, Color fallback) {
    return color == null ? fallback : color.toColor().toAwt();
  }

  public void setDefaultCursorShape(CursorShape cursorShape) {
    this.cursorShape = cursorShape;
  }

  public TerminalSelection getSelection() {
    return selection;
  }

  public TerminalTextBuffer getTerminalTextBuffer() {
    return textBuffer;
  }

  public void setFileContextEnricher(FileContextEnricher fileContextEnricher) {
    this.fileContextEnricher = fileContextEnricher;
  }

  public void setOsType(String osType) {
    this.osType = osType;
  }
}
