// JediTerm 库的替身（stand-in）：鼠标拖出的选区。
package com.jediterm.terminal.model;

import com.jediterm.core.compatibility.Point;

import kotlin.Pair;

public class TerminalSelection {
  private final Point start;
  private Point end;

  public TerminalSelection(Point start) {
    this.start = start;
    this.end = start;
  }

  public void updateEnd(Point end) {
    this.end = end;
  }

  /** 选区的起点和终点，按先行后列排好 */
  public Pair<Point, Point> pointsForRun(int width) {
    boolean ordered = start.y < end.y || (start.y == end.y && start.x <= end.x);
    Point first = ordered ? start : end;
    Point last = ordered ? end : start;
    return new Pair<>(new Point(Math.min(first.x, width), first.y), new Point(Math.min(last.x, width), last.y));
  }

  @Override
  public String toString() {
    return "Selection" + start + "-" + end;
  }
}
