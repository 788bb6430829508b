/*
 * Turns a terminal TextStyle into a HyperlinkStyle so keyword matches can be colored through the
 * hyperlink highlighting path. Both fromTextStyle overloads call one builder that copies the
 * foreground, copies the background only when asked, and attaches a link action that does nothing.
 * The four preset methods each build a TextStyle with a fixed RGB foreground and pass it through
 * the one-argument overload.
 */
package com.jediterm.app;

import com.jediterm.terminal.HyperlinkStyle;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.model.hyperlinks.LinkInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 关键词高亮样式 - 从TextStyle转换到HyperlinkStyle
 */
public class KeywordHighlightStyle {
  
  private KeywordHighlightStyle() {
    // 工具类，禁止实例化
  }
  
  /**
   * 从TextStyle创建HyperlinkStyle
   */
  @NotNull
  public static HyperlinkStyle fromTextStyle(@NotNull TextStyle textStyle) {
    // The one-argument form never keeps the background, so only the foreground color is carried
    // over.
    return createHyperlinkStyle(textStyle, false);
  }
  
  /**
   * 从TextStyle创建HyperlinkStyle，可选择保留背景色
   */
  @NotNull
  public static HyperlinkStyle fromTextStyle(@NotNull TextStyle textStyle, boolean keepBackground) {
    return createHyperlinkStyle(textStyle, keepBackground);
  }
  
  @NotNull
  private static HyperlinkStyle createHyperlinkStyle(@NotNull TextStyle textStyle, boolean keepBackground) {
    // 提取前景色
    TerminalColor foreground = textStyle.getForeground();
    
    // 提取背景色（根据参数决定）
    TerminalColor background = keepBackground ? textStyle.getBackground() : null;
    
    // 创建空操作的LinkInfo，因为关键词不是可执行的链接
    LinkInfo linkInfo = new LinkInfo(() -> {});
    
    // 只传递颜色，粗体等选项不会保留
    return new HyperlinkStyle(
      true,
      foreground,
      background,
      linkInfo,
      HyperlinkStyle.HighlightMode.ALWAYS,
      null
    );
  }
  
  /**
   * 创建预定义的关键词样式
   */
  @NotNull
  public static HyperlinkStyle createErrorStyle() {
    // The preset sets bold, but only the red foreground reaches the resulting HyperlinkStyle.
    TextStyle textStyle = new TextStyle.Builder()
        .setForeground(TerminalColor.rgb(255, 0, 0))
        .setOption(TextStyle.Option.BOLD, true)
        .build();
    return fromTextStyle(textStyle);
  }
  
  @NotNull
  public static HyperlinkStyle createSuccessStyle() {
    TextStyle textStyle = new TextStyle.Builder()
        .setForeground(TerminalColor.rgb(0, 255, 0))
        .setOption(TextStyle.Option.BOLD, true)
        .build();
    return fromTextStyle(textStyle);
  }
  
  @NotNull
  public static HyperlinkStyle createInfoStyle() {
    TextStyle textStyle = new TextStyle.Builder()
        .setForeground(TerminalColor.rgb(0, 0, 255))
        .build();
    return fromTextStyle(textStyle);
  }
  
  @NotNull
  public static HyperlinkStyle createWarningStyle() {
    TextStyle textStyle = new TextStyle.Builder()
        .setForeground(TerminalColor.rgb(255, 165, 0))
        .setOption(TextStyle.Option.BOLD, true)
        .build();
    return fromTextStyle(textStyle);
  }
}
