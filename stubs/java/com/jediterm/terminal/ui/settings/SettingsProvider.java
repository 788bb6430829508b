// JediTerm 库的替身（stand-in）：终端的字体和颜色设置。
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TextStyle;

import java.awt.Font;

public interface SettingsProvider {
  Font getTerminalFont();

  float getTerminalFontSize();

  /** 默认的前景色和背景色 */
  TextStyle getDefaultStyle();

  /** 选区的前景色和背景色 */
  TextStyle getSelectionColor();
}
