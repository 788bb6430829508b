// JediTerm 库的替身（stand-in）：行内的一个匹配范围 [start, end)。
package com.jediterm.terminal.model.hyperlinks;

public class LinkResultItem {
  private final int startOffset;
  private final int endOffset;
  private final LinkInfo linkInfo;

  public LinkResultItem(int startOffset, int endOffset, LinkInfo linkInfo) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.linkInfo = linkInfo;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public LinkInfo getLinkInfo() {
    return linkInfo;
  }
}
