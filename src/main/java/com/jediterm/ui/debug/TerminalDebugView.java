/*
 * Mirrors the terminal's screen lines into a read-only monospaced text area inside a scroll pane,
 * reading them once at construction and then every second through a Swing timer, whose action runs
 * on the event dispatch thread.
 */
package com.jediterm.ui.debug;

import com.jediterm.terminal.ui.JediTermWidget;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * 调试视图：显示终端缓冲区当前的各行，每秒刷新，直到 stop()
 */
public class TerminalDebugView {
  private final JTextArea myTextArea = new JTextArea(24, 80);
  private final JScrollPane myComponent = new JScrollPane(myTextArea);
  private final Timer myTimer;

  public TerminalDebugView(JediTermWidget widget) {
    myTextArea.setEditable(false);
    myTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    myTimer = new Timer(1000, e -> update(widget));
    update(widget);
    myTimer.start();
  }

  private void update(JediTermWidget widget) {
    String text = widget.getTerminalPanel().getTerminalTextBuffer().getScreenLines();
    // The text is replaced only when it changed, so the caret and scroll position are not reset on
    // every tick.
    if (!text.equals(myTextArea.getText())) {
      myTextArea.setText(text);
    }
  }

  public JComponent getComponent() {
    return myComponent;
  }

  /**
   * Until this is called the timer keeps firing and keeps the widget referenced.
   */
  public void stop() {
    myTimer.stop();
  }
}
