/*
 * Starts the whole program once on a temporary home directory and drives its main window through
 * menus, the tab popup menu and typed keys. start first writes a settings file that points the
 * update check at a local HTTP server reporting 99.0.0 and the smart command URL at a stub service
 * with a key, then waits for a showing frame that contains the tab pane. The tests share that
 * frame, the tabs and the shell in tab 0, so the @Order values, which do not follow source order,
 * matter: the buffer view expects the "hello" typed in test 1, and the logging and settings-file
 * tests run last.
 */
package com.jediterm.app;

import com.jediterm.TestSupport;
import com.jediterm.ai.stub.SmartCommandService;
import com.jediterm.terminal.ProcessTtyConnector;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.model.hyperlinks.KeywordLinkInfo;
import com.jediterm.terminal.model.hyperlinks.LinkResultItem;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.ExtendedSettingsProvider;
import com.jediterm.ui.DraggableTabbedPane;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jediterm.TestSupport.await;
import static com.jediterm.TestSupport.awaitWindow;
import static com.jediterm.TestSupport.click;
import static com.jediterm.TestSupport.find;
import static com.jediterm.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 启动程序，像用户一样使用主窗口（需要显示器，CI 用 xvfb-run）
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JediTermTest {
  static JFrame frame;
  static DraggableTabbedPane tabs;

  @BeforeAll
  static void start() throws Exception {
    Path home = TestSupport.useTempHome();
    // Port 0 picks a free port; the settings file below reads the port actually bound.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/version.txt", exchange -> {
      // A version well above the program's own makes the update check find a newer release, which
      // newerVersionIsOffered waits for.
      byte[] body = "99.0.0\n".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    int aiPort = SmartCommandService.start(0).getAddress().getPort();
    Files.createDirectories(home.resolve(".yyssh"));
    Files.writeString(home.resolve(".yyssh/.jediterm_settings.json"),
        "{\"urlCheck\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt\", "
            + "\"urlApi\": \"http://127.0.0.1:" + aiPort + "/yyssh/api/msg\", \"apiKey\": \"test-key\"}");

    // main runs on the Swing thread, but the window may show later, so it is found by polling.
    SwingUtilities.invokeAndWait(() -> JediTerm.main(new String[0]));
    await("主窗口", 10000, () -> {
      for (Frame f : Frame.getFrames()) {
        // The main window is recognised as the showing frame that holds a DraggableTabbedPane.
        if (f.isShowing() && find(f, DraggableTabbedPane.class, t -> true) != null) {
          frame = (JFrame) f;
          tabs = find(f, DraggableTabbedPane.class, t -> true);
          return true;
        }
      }
      return false;
    });
  }

  static JediTermWidget widget(int index) {
    return (JediTermWidget) tabs.getComponentAt(index);
  }

  static boolean hasLine(JediTermWidget widget, String line) {
    // The leading "\n" lets the first screen line match, and requiring newlines on both sides
    // means only a whole line counts, so the typed "echo hel''lo" never matches "hello".
    return ("\n" + widget.getTerminalPanel().getTerminalTextBuffer().getScreenLines()).contains("\n" + line + "\n");
  }

  @Test
  @Order(1)
  void typedCommandRunsInLocalShell() throws Exception {
    assertTrue("终端 1".equals(tabs.getTitleAt(0)));
    // A cursor past column 1 means a prompt has been printed, so keys are not typed before the
    // shell reads input.
    await("shell 提示符", 15000, () -> widget(0).getTerminal().getCursorX() > 1);
    // The quotes split the word only in the typed command, so a line reading exactly "hello" can
    // come only from the shell's output.
    type(widget(0).getTerminalPanel(), "echo hel''lo\n");
    await("hello", 10000, () -> hasLine(widget(0), "hello"));
  }

  @Test
  @Order(3)
  void localConnectionOpensTabThatGoesAwayOnExit() throws Exception {
    click(frame.getJMenuBar(), "本地连接");
    await("第二个标签页", 10000, () -> tabs.getTabCount() == 2);
    click(frame.getJMenuBar(), "本地连接");
    await("第三个标签页", 10000, () -> tabs.getTabCount() == 3);
    JediTermWidget second = widget(1);
    // The third tab's process is kept so the test can check that closing the tab ends its shell.
    Process third = ((ProcessTtyConnector) widget(2).getTtyConnector()).getProcess();
    SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
    // With tab 1 selected, closing tabs to the right removes only tab 2, and widget(1) must still
    // be the same widget.
    click(tabs.getComponentPopupMenu(), "关闭右侧标签页");
    await("右侧标签页关闭", 10000, () -> tabs.getTabCount() == 2);
    assertEquals(second, widget(1));
    await("关闭的标签页的 shell 结束", 10000, () -> !third.isAlive());
    await("shell 提示符", 15000, () -> second.getTerminal().getCursorX() > 1);
    // Exiting the shell in tab 1 closes that tab, leaving only tab 0, which later tests use.
    type(second.getTerminalPanel(), "exit\n");
    await("标签页关闭", 10000, () -> tabs.getTabCount() == 1);
  }

  @Test
  @Order(4)
  void connectionTreeHidesAndShowsAndKnownHostsFix() throws Exception {
    JSplitPane split = find(frame, JSplitPane.class, p -> true);
    click(frame.getJMenuBar(), "展示连接");
    // The hidden tree shows up as a left component of width 0, and showing it again gives a
    // positive width.
    await("连接树隐藏", 5000, () -> split.getLeftComponent().getWidth() == 0);
    click(frame.getJMenuBar(), "展示连接");
    await("连接树展示", 5000, () -> split.getLeftComponent().getWidth() > 0);

    Path knownHosts = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
    Files.createDirectories(knownHosts.getParent());
    // Any existing known_hosts is enough; 一键修复 is expected to delete the file and then open its
    // result dialog.
    Files.writeString(knownHosts, "old-host ssh-ed25519 AAAA\n");
    click(frame.getJMenuBar(), "一键修复");
    Window fixed = awaitWindow("一键修复");
    assertTrue(!Files.exists(knownHosts));
    SwingUtilities.invokeAndWait(fixed::dispose);
  }

  @Test
  @Order(5)
  void aboutShowsVersion() throws Exception {
    // The VERSION resource is trimmed of its trailing newline, and the about dialog must show it
    // inside a table cell.
    String version = new String(getClass().getClassLoader().getResourceAsStream("VERSION").readAllBytes(),
        StandardCharsets.UTF_8).trim();
    click(frame.getJMenuBar(), "关于");
    Window about = awaitWindow("关于");
    assertTrue(find(about, JLabel.class, l -> l.getText().contains("<td>" + version + "</td>")) != null);
    SwingUtilities.invokeAndWait(about::dispose);
  }

  @Test
  @Order(6)
  void bufferViewShowsTerminalLines() throws Exception {
    click(frame.getJMenuBar(), "显示缓冲区");
    Window buffers = awaitWindow("buffers");
    JTextArea text = find(buffers, JTextArea.class, t -> true);
    // The text shown must include the "hello" line typed in test 1.
    await("缓冲区内容", 5000, () -> ("\n" + text.getText()).contains("\nhello\n"));
    SwingUtilities.invokeAndWait(buffers::dispose);
  }

  @Test
  @Order(10)
  void debugLogLevelLetsDebugLinesReachTheConsole() throws Exception {
    java.util.logging.Logger log = java.util.logging.Logger.getLogger(JediTerm.class.getName());
    // This FINE record is only used to ask the handlers whether they would let it through.
    LogRecord writeLine = new LogRecord(Level.FINE, "Write: ls");
    click(frame.getJMenuBar(), "DEBUG");
    await("DEBUG 级别", 5000, () -> log.isLoggable(Level.FINE));
    Handler[] handlers = java.util.logging.Logger.getLogger("").getHandlers();
    // Every root handler must accept FINE as well; raising only the logger level would still stop
    // debug lines at the handlers.
    assertTrue(handlers.length > 0 && Arrays.stream(handlers).allMatch(h -> h.isLoggable(writeLine)));
    click(frame.getJMenuBar(), "INFO");
    await("INFO 级别", 5000, () -> !log.isLoggable(Level.FINE));
  }

  @Test
  @Order(7)
  void settingsFontSizeResizesTerminal() throws Exception {
    // Before the change, the column count is recorded; a larger font makes each cell wider, so
    // fewer columns fit.
    int columns = widget(0).getTerminal().getTerminalWidth();
    click(frame.getJMenuBar(), "展示设置");
    Window settings = awaitWindow("设置");
    // The first spinner found in the dialog is the one set to 30.
    SwingUtilities.invokeAndWait(() -> find(settings, JSpinner.class, s -> true).setValue(30));
    click(settings, "确定");
    await("终端按新字体变窄", 5000, () -> widget(0).getTerminal().getTerminalWidth() < columns);
  }

  @Test
  @Order(11)
  void malformedSettingsFileGivesDefaultSettings() throws Exception {
    Path file = Path.of(System.getProperty("user.home"), ".yyssh", ".jediterm_settings.json");
    String saved = Files.readString(file);
    // The settings file is cut off mid-value, so it cannot be parsed.
    Files.writeString(file, "{\"fontSize\": ");
    try {
      // The constructor is not public, so reflection builds a fresh provider that reads the broken
      // file; its urlApi must be the empty default rather than the saved URL, and finally restores
      // the file.
      Constructor<ExtendedSettingsProvider> constructor = ExtendedSettingsProvider.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      assertEquals("", constructor.newInstance().getUrlApi());
    } finally {
      Files.writeString(file, saved);
    }
  }

  @Test
  @Order(8)
  void keywordRulesColourOutputAndOpenInManager() throws Exception {
    // The keyword rules file in ~/.yyssh was created while the program started.
    assertTrue(Files.exists(Path.of(System.getProperty("user.home"), ".yyssh", "keyword-rules.json")));
    KeywordHighlightIntegration integration =
        (KeywordHighlightIntegration) widget(0).getClientProperty("keywordHighlightIntegration");
    LinkResultItem item = integration.getFilterManager().apply("ERROR: disk full").getItems().get(0);
    assertEquals(0, item.getStartOffset());
    assertEquals(5, item.getEndOffset());
    assertEquals(255, ((KeywordLinkInfo) item.getLinkInfo()).getForeground().toColor().getRed());

    click(frame.getJMenuBar(), "高亮设置");
    Window manager = awaitWindow("关键词规则管理器");
    // The rules manager table is expected to show one row per rule.
    assertEquals(integration.getFilterManager().getAllRules().size(), find(manager, JTable.class, t -> true).getRowCount());
    SwingUtilities.invokeAndWait(manager::dispose);
  }

  @Test
  @Order(9)
  void aiLineComesBackAsCommandOnTheShellLine() throws Exception {
    TerminalTextBuffer buffer = widget(0).getTerminalPanel().getTerminalTextBuffer();
    // A line starting with "ai-" goes to the smart command stub instead of the shell, and the
    // answer "df -h" is placed on the command line without being run.
    type(widget(0).getTerminalPanel(), "ai-看看磁盘\n");
    // The command follows the prompt on the cursor's line, so the line is checked with endsWith.
    await("命令放到命令行上", 10000, () -> buffer.getLine(widget(0).getTerminal().getCursorRow()).endsWith(" df -h"));
    int commandRow = widget(0).getTerminal().getCursorRow();
    // Enter runs the command; df output includes a use percentage, so a "%" on a later row shows
    // it ran.
    type(widget(0).getTerminalPanel(), "\n");
    await("命令的输出", 10000, () -> IntStream.range(commandRow + 1, buffer.getLineCount())
        .anyMatch(row -> buffer.getLine(row).contains("%")));
    // The request text must not appear on screen with a trailing ": ".
    assertTrue(!buffer.getScreenLines().contains("ai-看看磁盘: "));
  }

  @Test
  @Order(2)
  void newerVersionIsOffered() throws Exception {
    Window update = awaitWindow("更新提示");
    assertTrue(find(update, JLabel.class, l -> l.getText() != null && l.getText().contains("99.0.0")) != null);
    SwingUtilities.invokeAndWait(update::dispose);
  }
}
