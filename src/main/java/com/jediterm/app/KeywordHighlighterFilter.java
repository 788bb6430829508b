/*
 * Turns each terminal line into styled ranges by running regex highlight rules over it, highest
 * priority first. The rule list is kept sorted by descending priority after construction and after
 * every add, so earlier rules claim text first. In apply, a match is kept only if it does not
 * overlap any range already kept, and each kept range carries the rule's TextStyle inside a
 * KeywordLinkInfo whose click action does nothing. Only enabled rules whose command type is "all"
 * take part, because apply asks for rules with a null command type.
 */
package com.jediterm.app;

import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.model.hyperlinks.HyperlinkFilter;
import com.jediterm.terminal.model.hyperlinks.KeywordLinkInfo;
import com.jediterm.terminal.model.hyperlinks.LinkResult;
import com.jediterm.terminal.model.hyperlinks.LinkResultItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关键词高亮过滤器
 * 实现HyperlinkFilter接口，用于在终端输出中高亮显示匹配指定模式的关键词
 */
public class KeywordHighlighterFilter implements HyperlinkFilter {
    private static final Logger LOG = LoggerFactory.getLogger(KeywordHighlighterFilter.class);
    
    /** 高亮规则列表 */
    private final List<KeywordRule> rules;
    
    /** 是否区分大小写 */
    private final boolean caseSensitive;
    
    /**
     * 创建关键词高亮过滤器
     */
    public KeywordHighlighterFilter() {
        this(new ArrayList<>(), false);
    }
    
    /**
     * 创建关键词高亮过滤器
     * @param rules 高亮规则列表
     * @param caseSensitive 是否区分大小写
     */
    public KeywordHighlighterFilter(@NotNull List<KeywordRule> rules, boolean caseSensitive) {
        // Copies the caller's list, so later changes to that list do not reach this filter, and
        // sorting here does not reorder it.
        this.rules = new ArrayList<>(rules);
        // List.sort is stable, so rules of equal priority keep their given order; for example
        // priorities 30, 100, 70 become 100, 70, 30.
        this.rules.sort(Comparator.comparingInt(KeywordRule::getPriority).reversed());
        this.caseSensitive = caseSensitive;
    }
    
    /**
     * 添加高亮规则
     * @param rule 高亮规则
     */
    public void addRule(@NotNull KeywordRule rule) {
        rules.add(rule);
        // Re-sorting after each add keeps the descending-priority order that apply depends on to
        // let higher-priority matches win overlaps.
        rules.sort(Comparator.comparingInt(KeywordRule::getPriority).reversed());
    }
    
    /**
     * 移除高亮规则
     * @param rule 高亮规则
     * @return 是否成功移除
     */
    public boolean removeRule(@NotNull KeywordRule rule) {
        // KeywordRule does not override equals, so only the same rule instance is removed, not an
        // equal-looking copy.
        return rules.remove(rule);
    }
    
    /**
     * 获取所有高亮规则
     * @return 高亮规则列表
     */
    @NotNull
    public List<KeywordRule> getRules() {
        // Returns a copy, so callers cannot add or remove rules without going through addRule or
        // removeRule, which keep the list sorted.
        return new ArrayList<>(rules);
    }
    
    /**
     * 清空所有高亮规则
     */
    public void clearRules() {
        rules.clear();
    }
    
    /**
     * 获取适用于指定命令的高亮规则
     * @param commandType 命令类型
     * @return 高亮规则列表
     */
    @NotNull
    public List<KeywordRule> getRulesForCommand(@Nullable String commandType) {
        List<KeywordRule> filtered = new ArrayList<>();
        for (KeywordRule rule : rules) {
            // Keeps the priority order of the source list; with a null commandType only rules
            // whose command type is exactly "all" pass appliesToCommand.
            if (rule.isEnabled() && rule.appliesToCommand(commandType)) {
                filtered.add(rule);
            }
        }
        return filtered;
    }
    
    /**
     * 应用高亮过滤器到文本行
     * @param line 要处理的文本行
     * @return 链接结果，如果没有匹配则返回null
     */
    @Override
    @Nullable
    public LinkResult apply(String line) {
        // A null or empty line, or an empty rule list, yields null, meaning no highlighting for
        // this line.
        if (line == null || line.isEmpty() || rules.isEmpty()) {
            return null;
        }
        
        // 未指定命令类型，仅使用适用于所有命令的规则
        List<KeywordRule> applicableRules = getRulesForCommand(null);
        // Rules may exist but all be disabled or limited to named commands, which leaves nothing
        // to apply.
        if (applicableRules.isEmpty()) {
            return null;
        }
        
        // 存储所有匹配结果
        List<LinkResultItem> resultItems = new ArrayList<>();
        
        // 应用每个规则
        for (KeywordRule rule : applicableRules) {
            // 创建匹配器
            Matcher matcher = rule.getPattern().matcher(line);
            
            // 查找所有匹配
            while (matcher.find()) {
                // Offsets are character indexes into line, with end exclusive.
                int start = matcher.start();
                int end = matcher.end();
                
                // 检查重叠
                if (!overlapsWithExisting(resultItems, start, end)) {
                    // 创建高亮信息
                    TextStyle ruleStyle = rule.getStyle();
                    // A rule with a null style adds no range, and so does not block lower-priority
                    // matches over the same text.
                    if (ruleStyle != null) {
                        KeywordLinkInfo linkInfo = new KeywordLinkInfo(() -> {
                            // 关键词高亮不需要点击操作，这里提供一个空操作
                        }, ruleStyle);
                        
                        // 添加到结果列表
                        resultItems.add(new LinkResultItem(start, end, linkInfo));
                    }
                }
            }
        }
        
        // 返回结果
        return resultItems.isEmpty() ? null : new LinkResult(resultItems);
    }
    
    /**
     * 检查指定范围是否与现有结果重叠
     * @param existingItems 现有结果项
     * @param start 起始位置
     * @param end 结束位置
     * @return 是否重叠
     */
    private boolean overlapsWithExisting(@NotNull List<LinkResultItem> existingItems, int start, int end) {
        for (LinkResultItem item : existingItems) {
            // Ranges are half-open, so touching ranges do not overlap: an existing [5,10) and a
            // new [10,12) give start 10 >= 10, which counts as no overlap. A match that overlaps
            // only partly is still dropped whole.
            if (!(end <= item.getStartOffset() || start >= item.getEndOffset())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 创建默认高亮过滤器
     * @return 包含默认规则的高亮过滤器
     */
    @NotNull
    public static KeywordHighlighterFilter createDefaultFilter() {
        // The order given here does not matter, since the constructor sorts by each rule's
        // priority.
        List<KeywordRule> defaultRules = Arrays.asList(
                KeywordRule.createErrorRule(),
                KeywordRule.createSuccessRule(),
                KeywordRule.createIpAddressRule(),
                KeywordRule.createNumberRule(),
                KeywordRule.createPathRule(),
                KeywordRule.createTimestampRule(),
                KeywordRule.createKeywordRule(),
                KeywordRule.createCommentRule()
        );
        
        return new KeywordHighlighterFilter(defaultRules, false);
    }
    
    /**
     * 创建针对特定命令的高亮过滤器
     * @param commandType 命令类型
     * @return 包含默认规则的高亮过滤器
     */
    @NotNull
    public static KeywordHighlighterFilter createForCommand(@NotNull String commandType) {
        // Every command type starts from the same default rules, matched case-insensitively.
        KeywordHighlighterFilter filter = createDefaultFilter();
        
        switch (commandType.toLowerCase()) {
            case "tail":
            case "less":
            case "cat":
                break;
        }
        
        return filter;
    }
}
