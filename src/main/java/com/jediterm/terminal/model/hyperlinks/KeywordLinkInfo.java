/*
 * Ties a keyword highlight to a HyperlinkStyle so it can reuse the link machinery. The style is
 * fixed at construction, and the colour and option accessors all read from its highlight style. A
 * TextStyle may be given instead, in which case its colours are wrapped in an always-on
 * HyperlinkStyle.
 */
package com.jediterm.terminal.model.hyperlinks;

import com.jediterm.terminal.HyperlinkStyle;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 关键词高亮链接信息类，继承自LinkInfo
 * 扩展了原有的LinkInfo功能，添加了HyperlinkStyle和TextStyle支持
 * 用于表示关键词高亮规则，包括颜色、字体样式、前景色和背景色等信息
 */
public class KeywordLinkInfo extends LinkInfo {

    /**
     * Never reassigned. The TextStyle constructor builds it, and the other constructors take it as
     * given.
     */
    private final HyperlinkStyle hyperlinkStyle;

    /**
     * 创建关键词高亮KeywordLinkInfo对象
     * @param navigateCallback 导航回调函数
     * @param hyperlinkStyle 超链接样式设置
     */
    public KeywordLinkInfo(@NotNull Runnable navigateCallback, @NotNull HyperlinkStyle hyperlinkStyle) {
        super(navigateCallback);
        this.hyperlinkStyle = hyperlinkStyle;
    }

    /**
     * 创建关键词高亮KeywordLinkInfo对象
     * @param hyperlinkStyle 超链接样式设置
     */
    public KeywordLinkInfo(@NotNull HyperlinkStyle hyperlinkStyle) {
        // A no-op callback lets highlights that need no navigation still satisfy LinkInfo's
        // constructor.
        this(() -> {}, hyperlinkStyle); // 默认空的导航回调
    }

    /**
     * 创建关键词高亮KeywordLinkInfo对象（基于TextStyle）
     * @param navigateCallback 导航回调函数
     * @param textStyle 文本样式设置
     */
    public KeywordLinkInfo(@NotNull Runnable navigateCallback, @NotNull TextStyle textStyle) {
        super(navigateCallback);
        TerminalColor foreground = textStyle.getForeground();
        TerminalColor background = textStyle.getBackground();

        // 创建一个基础的LinkInfo并包装在HyperlinkStyle中
        LinkInfo linkInfo = new LinkInfo(() -> {});
        // Only foreground and background are read from textStyle; none of its other attributes are
        // passed on.
        this.hyperlinkStyle = new HyperlinkStyle(true, foreground, background, linkInfo, HyperlinkStyle.HighlightMode.ALWAYS, null);
    }

    /**
     * 获取超链接样式设置
     * @return 超链接样式设置
     */
    @NotNull
    public HyperlinkStyle getHyperlinkStyle() {
        return hyperlinkStyle;
    }

    /**
     * 获取实际的文本样式
     * @return 实际的文本样式
     */
    @NotNull
    public TextStyle getActualTextStyle() {
        return hyperlinkStyle.getHighlightStyle();
    }

    /**
     * 获取前景色
     * @return 前景色，如果未设置则为null
     */
    @Nullable
    public TerminalColor getForeground() {
        return hyperlinkStyle.getHighlightStyle().getForeground();
    }

    /**
     * 获取背景色
     * @return 背景色，如果未设置则为null
     */
    @Nullable
    public TerminalColor getBackground() {
        return hyperlinkStyle.getHighlightStyle().getBackground();
    }

    /**
     * 检查特定选项是否设置
     * @param option 要检查的文本样式选项
     * @return 选项是否设置
     */
    public boolean hasOption(@NotNull TextStyle.Option option) {
        return hyperlinkStyle.getHighlightStyle().hasOption(option);
    }
}
