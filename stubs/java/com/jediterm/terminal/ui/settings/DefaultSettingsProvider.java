// JediTerm 库的替身（stand-in）：默认设置（等宽字体 14 号，深色背景）。
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.Font;

public class DefaultSettingsProvider implements SettingsProvider {
  @Override
  public Font getTerminalFont() {
    return new Font(Font.MONOSPACED, Font.PLAIN, (int) getTerminalFontSize());
  }

  @Override
  public float getTerminalFontSize() {
    return 14;
  }

  @Override
  public TextStyle getDefaultStyle() {
    // Light gray on near black; JediTerm defaults to black on white.
    return new TextStyle(TerminalColor.rgb(220, 220, 220), TerminalColor.rgb(30, 30, 30));
  }

  @Override
  public TextStyle getSelectionColor() {
    return new TextStyle(TerminalColor.rgb(255, 255, 255), TerminalColor.rgb(82, 109, 165));
  }
}
