// JediTerm 库的替身（stand-in）：对终端的每一行文本求出要高亮的范围。
package com.jediterm.terminal.model.hyperlinks;

public interface HyperlinkFilter {
  LinkResult apply(String line);
}
