// JediTerm 库的替身（stand-in）：终端仿真器对外的接口。
package com.jediterm.terminal;

import java.util.function.Consumer;

public interface Terminal {
  void addApplicationTitleListener(Consumer<String> listener);

  int getTerminalWidth();

  int getTerminalHeight();

  /** 光标列，从 1 开始 */
  int getCursorX();

  /** 光标行（屏幕内），从 1 开始 */
  int getCursorY();

  /** 移动光标，x、y 从 1 开始 */
  void cursorPosition(int x, int y);
}
