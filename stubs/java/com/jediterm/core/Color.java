// JediTerm 库的替身（stand-in）：JediTerm 不在 Maven Central 上，这里只保留本程序调用的成员。
package com.jediterm.core;

/**
 * RGB 颜色
 */
public final class Color {
  private final int red;
  private final int green;
  private final int blue;

  /**
   * No range check here, unlike JediTerm's Color, which throws IllegalArgumentException outside
   * 0..255; in this stub only toAwt throws.
   */
  public Color(int red, int green, int blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public int getRed() {
    return red;
  }

  public int getGreen() {
    return green;
  }

  public int getBlue() {
    return blue;
  }

  public java.awt.Color toAwt() {
    return new java.awt.Color(red, green, blue);
  }
}
