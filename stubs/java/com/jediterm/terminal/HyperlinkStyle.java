// JediTerm 库的替身（stand-in）：超链接（关键词）的高亮样式。
package com.jediterm.terminal;

import com.jediterm.terminal.model.hyperlinks.LinkInfo;

public class HyperlinkStyle {
  public enum HighlightMode {
    ALWAYS, NEVER, HOVER
  }

  private final TextStyle highlightStyle;

  public HyperlinkStyle(boolean keepColors, TerminalColor foreground, TerminalColor background,
                        LinkInfo linkInfo, HighlightMode mode, TextStyle prevTextStyle) {
    // Drops linkInfo, mode and prevTextStyle; JediTerm keeps them.
    this.highlightStyle = new TextStyle(foreground, background);
  }

  public TextStyle getHighlightStyle() {
    return highlightStyle;
  }
}
