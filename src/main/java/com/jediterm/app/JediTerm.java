/*
 * Starts the application and overrides two factory hooks of AbstractTerminalFrame:
 * createTtyConnector launches the user's login shell in a pseudo-terminal in the home directory,
 * and createTerminalWidget attaches keyword highlighting to the standard widget. The nested
 * connector logs the text passing in each direction at debug level, with escape, carriage-return
 * and newline characters made visible, and forwards size changes to the pty only while the process
 * is alive.
 */
package com.jediterm.app;

import com.jediterm.terminal.ProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.SettingsProvider;
import com.jediterm.ui.AbstractTerminalFrame;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序入口：本地 shell 运行在 pty4j 伪终端中
 */
public class JediTerm extends AbstractTerminalFrame {
  private static final Logger LOG = LoggerFactory.getLogger(JediTerm.class);

  public static void main(String[] args) {
    // 根日志的处理器放行所有级别，由 调试 → 设置日志级别 设置的级别（默认 INFO）决定输出
    for (java.util.logging.Handler handler : java.util.logging.Logger.getLogger("").getHandlers()) {
      handler.setLevel(java.util.logging.Level.ALL);
    }
    // The frame is built on the Swing event dispatch thread, where Swing components must be
    // created.
    SwingUtilities.invokeLater(JediTerm::new);
  }

  @Override
  public TtyConnector createTtyConnector() {
    try {
      String shell = System.getenv("SHELL");
      // An unset or empty SHELL falls back to /bin/bash; "-l" starts it as a login shell, so its
      // profile files run.
      if (shell == null || shell.isEmpty()) {
        shell = "/bin/bash";
      }
      // System.getenv returns an unmodifiable map, so a copy is made before TERM is overridden to
      // advertise 256-colour xterm support.
      Map<String, String> envs = new HashMap<>(System.getenv());
      envs.put("TERM", "xterm-256color");
      PtyProcess process = new PtyProcessBuilder(new String[]{shell, "-l"})
          .setEnvironment(envs)
          .setDirectory(System.getProperty("user.home"))
          .start();
      return new LoggingPtyProcessTtyConnector(process, StandardCharsets.UTF_8);
    } catch (IOException e) {
      // createTtyConnector cannot declare the checked IOException, so a failed start is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
  }

  @NotNull
  @Override
  protected JediTermWidget createTerminalWidget(@NotNull SettingsProvider settingsProvider) {
    JediTermWidget widget = super.createTerminalWidget(settingsProvider);
    // Storing the integration as a client property keeps it referenced for as long as the widget
    // is.
    widget.putClientProperty("keywordHighlightIntegration",
        KeywordHighlightIntegration.createDefault(widget, settingsProvider));
    return widget;
  }

  /**
   * 记录经过的数据（debug 级别）的 pty 连接
   */
  public static class LoggingPtyProcessTtyConnector extends ProcessTtyConnector {
    private final PtyProcess myPtyProcess;

    public LoggingPtyProcessTtyConnector(PtyProcess process, Charset charset) {
      super(process, charset);
      myPtyProcess = process;
    }

    /** 按 widget 的终端尺寸设置 pty 的大小 */
    public void setWidget(JediTermWidget widget) {
      resize(widget.getTerminal().getTerminalWidth(), widget.getTerminal().getTerminalHeight());
    }

    @Override
    public void resize(int columns, int rows) {
      // Only a live process is resized, so size changes after the shell has exited are ignored.
      if (myPtyProcess.isAlive()) {
        myPtyProcess.setWinSize(new WinSize(columns, rows));
      }
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
      int n = super.read(buf, offset, length);
      // A count of zero or less carries no text; the isDebugEnabled check skips building the
      // escaped string when debug output is off.
      if (n > 0 && LOG.isDebugEnabled()) {
        LOG.debug("Read: {}", escape(new String(buf, offset, n)));
      }
      return n;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Write: {}", escape(new String(bytes, StandardCharsets.UTF_8)));
      }
      super.write(bytes);
    }

    private static String escape(String text) {
      // For example, an up-arrow sequence ESC [ A is logged as \e[A and a line end CR LF as \r\n.
      return text.replace("\u001b", "\\e").replace("\r", "\\r").replace("\n", "\\n");
    }

    @Override
    public String getName() {
      return "Local";
    }
  }
}
