// JediTerm 库的替身（stand-in）：一行文本的匹配结果。
package com.jediterm.terminal.model.hyperlinks;

import java.util.List;

public class LinkResult {
  private final List<LinkResultItem> items;

  public LinkResult(List<LinkResultItem> items) {
    this.items = items;
  }

  public List<LinkResultItem> getItems() {
    return items;
  }
}
