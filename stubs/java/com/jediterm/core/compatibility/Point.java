// JediTerm 库的替身（stand-in）：终端中的位置，x 为列，y 为缓冲区中的行。
package com.jediterm.core.compatibility;

public class Point {
  public int x;
  public int y;

  public Point(int x, int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
