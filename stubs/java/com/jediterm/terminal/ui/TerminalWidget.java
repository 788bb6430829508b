// JediTerm 库的替身（stand-in）：可以打开终端会话的组件。
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;

import javax.swing.JComponent;

public interface TerminalWidget {
  boolean canOpenSession();

  JediTermWidget createTerminalSession(TtyConnector ttyConnector);

  JComponent getComponent();

  void addListener(TerminalWidgetListener listener);

  /** 会话结束时得到通知 */
  interface TerminalWidgetListener {
    void allSessionsClosed(TerminalWidget widget);
  }
}
