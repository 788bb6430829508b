// JediTerm 库的替身（stand-in）：光标形状。
package com.jediterm.terminal;

public enum CursorShape {
  BLINK_BLOCK, STEADY_BLOCK, BLINK_UNDERLINE, STEADY_UNDERLINE, BLINK_VERTICAL_BAR, STEADY_VERTICAL_BAR
}
