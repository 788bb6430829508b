// JediTerm 库的替身（stand-in）：一个终端标签页的组件，把连接的输出交给仿真器并显示在 TerminalPanel 上。
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.model.hyperlinks.HyperlinkFilter;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class JediTermWidget extends JPanel implements TerminalWidget {
  private final JediTerminal terminal;
  private final TerminalPanel terminalPanel;
  private final List<HyperlinkFilter> hyperlinkFilters = new CopyOnWriteArrayList<>();
  private final List<TerminalWidgetListener> listeners = new CopyOnWriteArrayList<>();
  private final ExecutorServiceManager executorServiceManager = new ExecutorServiceManager();
  private volatile TtyConnector ttyConnector;
  private volatile boolean started;

  public JediTermWidget(SettingsProvider settingsProvider) {
    super(new BorderLayout());
    TerminalTextBuffer textBuffer = new TerminalTextBuffer(80, 24);
    terminal = new JediTerminal(textBuffer);
    terminalPanel = new TerminalPanel(settingsProvider, textBuffer, terminal, hyperlinkFilters);
    add(terminalPanel, BorderLayout.CENTER);
  }

  public TerminalPanel getTerminalPanel() {
    return terminalPanel;
  }

  public JediTerminal getTerminal() {
    return terminal;
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  public TtyConnector getTtyConnector() {
    return ttyConnector;
  }

  public void setTtyConnector(TtyConnector ttyConnector) {
    this.ttyConnector = ttyConnector;
    terminalPanel.setTtyConnector(ttyConnector);
  }

  @Override
  public boolean canOpenSession() {
    return !started;
  }

  @Override
  public JediTermWidget createTerminalSession(TtyConnector ttyConnector) {
    setTtyConnector(ttyConnector);
    return this;
  }

  /** 开始读取连接的输出，连接结束时通知监听器 */
  public void start() {
    if (started || ttyConnector == null) {
      return;
    }
    started = true;
    TtyConnector connector = ttyConnector;
    // Only reads output. Unlike JediTerm, nothing is written back, so the process never gets
    // replies such as cursor position reports.
    executorServiceManager.getUnboundedExecutorService().submit(() -> {
      char[] buf = new char[8192];
      try {
        int n;
        while ((n = connector.read(buf, 0, buf.length)) >= 0) {
          terminal.process(buf, n);
          terminalPanel.repaint();
        }
      } catch (IOException ignored) {
        // 进程结束时 pty 读取会报错，视为会话结束
      }
      for (TerminalWidgetListener listener : listeners) {
        listener.allSessionsClosed(this);
      }
    });
  }

  public void close() {
    if (ttyConnector != null) {
      ttyConnector.close();
    }
  }

  @Override
  public void addListener(TerminalWidgetListener listener) {
    listeners.add(listener);
  }

  public void addHyperlinkFilter(HyperlinkFilter filter) {
    hyperlinkFilters.add(filter);
    terminalPanel.repaint();
  }

  public ExecutorServiceManager getExecutorServiceManager() {
    return executorServiceManager;
  }

  /** 终端使用的线程池 */
  public static class ExecutorServiceManager {
    private final ExecutorService unboundedExecutorService = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "JediTerm");
      thread.setDaemon(true);
      return thread;
    });

    public ExecutorService getUnboundedExecutorService() {
      return unboundedExecutorService;
    }
  }
}
