// JediTerm 库的替身（stand-in）：终端颜色，索引色（16 色 ANSI）或 RGB。
package com.jediterm.terminal;

import com.jediterm.core.Color;

public final class TerminalColor {
  /** 标准 16 色 ANSI 调色板 */
  private static final int[][] ANSI_16 = {
      {0, 0, 0}, {205, 0, 0}, {0, 205, 0}, {205, 205, 0},
      {0, 0, 238}, {205, 0, 205}, {0, 205, 205}, {229, 229, 229},
      {127, 127, 127}, {255, 0, 0}, {0, 255, 0}, {255, 255, 0},
      {92, 92, 255}, {255, 0, 255}, {0, 255, 255}, {255, 255, 255}
  };

  private final int colorIndex;
  private final Color color;

  private TerminalColor(int colorIndex, Color color) {
    this.colorIndex = colorIndex;
    this.color = color;
  }

  public static TerminalColor index(int colorIndex) {
    return new TerminalColor(colorIndex, null);
  }

  public static TerminalColor rgb(int r, int g, int b) {
    return new TerminalColor(-1, new Color(r, g, b));
  }

  public boolean isIndexed() {
    return color == null;
  }

  public int getColorIndex() {
    return colorIndex;
  }

  public Color toColor() {
    if (color != null) {
      return color;
    }
    // Indexed colors use a fixed 16-color table (index 17 gives entry 1); JediTerm's toColor
    // throws, needing a palette.
    int[] c = ANSI_16[Math.floorMod(colorIndex, ANSI_16.length)];
    return new Color(c[0], c[1], c[2]);
  }
}
