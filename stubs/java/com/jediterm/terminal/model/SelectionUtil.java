// JediTerm 库的替身（stand-in）：取出选区中的文本。
package com.jediterm.terminal.model;

import com.jediterm.core.compatibility.Point;

public class SelectionUtil {
  private SelectionUtil() {
  }

  /** start 包含在内，end 的列不包含在内 */
  public static String getSelectionText(Point start, Point end, TerminalTextBuffer buffer) {
    StringBuilder sb = new StringBuilder();
    for (int y = start.y; y <= end.y; y++) {
      String line = buffer.getLine(y);
      int from = Math.min(y == start.y ? start.x : 0, line.length());
      int to = Math.min(y == end.y ? end.x : line.length(), line.length());
      if (y > start.y) {
        sb.append('\n');
      }
      if (from < to) {
        sb.append(line, from, to);
      }
    }
    return sb.toString();
  }
}
