/*
 * Defines example keyword highlight rules, each pairing a regular expression with a TextStyle
 * (colour plus bold, italic or underline), and shows two ways of using them. createCustomRules
 * collects the eight example factories in a fixed order. createEnhancedFilter appends those rules
 * after the default filter's rules, sorts the list by descending getPriority and wraps it in a new
 * KeywordHighlighterFilter. main first runs the runtime-addition demo on its own default filter,
 * then prints the enhanced filter's rule count and each rule's name and priority.
 */
package com.jediterm.app;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 自定义关键词规则示例
 *
 * 提供常用的关键词规则定义，用户可参考这些示例创建自己的规则
 */
public class CustomKeywordExamples {

    /**
     * TODO/FIXME标记规则
     *
     * 高亮 TODO、FIXME、NOTE、HACK 等标记
     */
    @NotNull
    public static KeywordRule createTodoRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(0, 0, 255))      // 蓝色
                .setOption(TextStyle.Option.BOLD, true)
                .setOption(TextStyle.Option.ITALIC, true)
                .build();

        return new KeywordRule(
                "TODO/FIXME标记",
                "\\b(TODO|FIXME|NOTE|HACK|XXX|BUG|OPTIMIZE|REVIEW|CHANGEME)\\b(:\\s*.+)?",
                style,
                true,
                "all",
                95
        );
    }

    /**
     * 数据库关键词规则
     */
    @NotNull
    public static KeywordRule createDatabaseRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(218, 112, 214)) // 紫色
                .setOption(TextStyle.Option.BOLD, true)
                .build();

        // The \b on both sides keeps words whole, so "SELECTED" is not matched. The two-word
        // entries "GROUP BY" and "ORDER BY" match only with exactly one space between the words.
        return new KeywordRule(
                "数据库关键词",
                "\\b(SELECT|INSERT|UPDATE|DELETE|FROM|WHERE|JOIN|INNER|OUTER|LEFT|RIGHT|GROUP BY|ORDER BY|LIMIT|CREATE|ALTER|DROP|TABLE|DATABASE)\\b",
                style,
                true,
                "all",
                85
        );
    }

    /**
     * HTTP状态码规则
     */
    @NotNull
    public static KeywordRule createHttpStatusCodeRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(255, 69, 0)) // 橙红色
                .setOption(TextStyle.Option.BOLD, true)
                .build();

        // Matches any standalone three-digit number from 100 to 599. For example, "404" and "250"
        // both match, but "1234" does not, because there is no word boundary between digits.
        return new KeywordRule(
                "HTTP状态码",
                "\\b(1\\d{2}|2\\d{2}|3\\d{2}|4\\d{2}|5\\d{2})\\b",
                style,
                true,
                "all",
                90
        );
    }

    /**
     * 日志级别规则
     */
    @NotNull
    public static KeywordRule createLogLevelRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(139, 0, 139)) // 紫色
                .setOption(TextStyle.Option.BOLD, true)
                .build();

        // The trailing \b stops a shorter alternative such as WARN or ERR from matching inside
        // WARNING or ERROR, so each level word is matched whole.
        return new KeywordRule(
                "日志级别",
                "\\b(TRACE|DEBUG|INFO|NOTICE|WARNING|WARN|ERROR|ERR|CRITICAL|CRIT|ALERT|EMERGENCY|EMERG|FATAL)\\b",
                style,
                true,
                "all",
                100
        );
    }

    /**
     * 配置关键词规则
     */
    @NotNull
    public static KeywordRule createConfigKeywordRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(0, 100, 0))   // 深绿色
                .setOption(TextStyle.Option.UNDERLINED, true)
                .build();

        // Only the start of the match is anchored by \b. The match covers the key, the = or :
        // separator and the value up to the first whitespace, so "key: abc def" highlights "key:
        // abc" and "env=prod" highlights all of it.
        return new KeywordRule(
                "配置关键词",
                "\\b(config|configuration|property|setting|env|environment|profile|default|value|key)\\s*[=:]\\s*[^\\s]+",
                style,
                true,
                "all",
                75
        );
    }

    /**
     * 安全关键词规则
     */
    @NotNull
    public static KeywordRule createSecurityKeywordRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(178, 34, 34)) // 火砖红
                .setOption(TextStyle.Option.BOLD, true)
                .build();

        // Whole words only. "passwords" and "keyboard" do not match, because the closing \b fails
        // when another letter follows.
        return new KeywordRule(
                "安全关键词",
                "\\b(password|passwd|secret|token|key|credential|auth|authentication|authorization|ssl|tls|certificate|encrypt|decrypt|hash)\\b",
                style,
                true,
                "all",
                80
        );
    }

    /**
     * 性能指标规则
     */
    @NotNull
    public static KeywordRule createPerformanceMetricRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(30, 144, 255)) // 道奇蓝
                .build();

        // A number with an optional decimal part, optional whitespace and a lowercase unit. "12.5
        // ms" and "3gb" both match, while "12 MB" does not, because the units are written in
        // lowercase.
        return new KeywordRule(
                "性能指标",
                "\\b(\\d+(\\.\\d+)?\\s*(ms|s|us|ns|mb|kb|gb|hz|rps|qps|tps))\\b",
                style,
                true,
                "all",
                70
        );
    }

    /**
     * 时间单位规则
     */
    @NotNull
    public static KeywordRule createTimeUnitRule() {
        var style = new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(72, 61, 139)) // 深板岩蓝
                .setOption(TextStyle.Option.ITALIC, true)
                .build();

        // Alternatives are tried in order and checked by the closing \b. For "5 minutes", the
        // alternative "m" matches first, but \b then fails before "i", so the engine backtracks to
        // "minutes?" and matches the whole word. Values such as "250ms" also satisfy the
        // performance metric pattern above.
        return new KeywordRule(
                "时间单位",
                "\\b(\\d+(\\.\\d+)?\\s*(ms|milliseconds?|s|seconds?|m|minutes?|h|hours?|d|days?|w|weeks?))\\b",
                style,
                true,
                "all",
                65
        );
    }

    /**
     * 获取所有自定义规则示例
     */
    @NotNull
    public static List<KeywordRule> createCustomRules() {
        // Each call builds a new mutable list holding new rule objects, so callers can change the
        // list freely.
        var rules = new ArrayList<KeywordRule>();

        rules.add(createTodoRule());
        rules.add(createDatabaseRule());
        rules.add(createHttpStatusCodeRule());
        rules.add(createLogLevelRule());
        rules.add(createConfigKeywordRule());
        rules.add(createSecurityKeywordRule());
        rules.add(createPerformanceMetricRule());
        rules.add(createTimeUnitRule());

        return rules;
    }

    /**
     * 创建完整的增强过滤器，包含默认规则和自定义规则
     */
    @NotNull
    public static KeywordHighlighterFilter createEnhancedFilter() {
        // 获取默认规则
        var defaultFilter = KeywordHighlighterFilter.createDefaultFilter();
        var defaultRules = defaultFilter.getRules();

        // 获取自定义规则
        var customRules = createCustomRules();

        // 合并默认规则和自定义规则
        var allRules = new ArrayList<KeywordRule>();
        allRules.addAll(defaultRules);
        // Default rules come first. The sort below is stable, so rules with equal priority keep
        // this default-before-custom order.
        allRules.addAll(customRules);

        // 按优先级排序
        allRules.sort((r1, r2) -> Integer.compare(r2.getPriority(), r1.getPriority()));

        return new KeywordHighlighterFilter(allRules, false);
    }

    /**
     * 演示如何在运行时动态添加规则
     */
    public static void demonstrateDynamicAddition() {
        // 创建基础过滤器
        var filter = KeywordHighlighterFilter.createDefaultFilter();

        // 动态添加自定义规则
        var customRule = new KeywordRule(
                "我的自定义关键词",
                "\\b(MY_KEYWORD|SPECIAL_VALUE|CUSTOM_PATTERN)\\b",
                new TextStyle.Builder()
                        .setForeground(TerminalColor.rgb(255, 105, 180)) // 热粉色
                        .setOption(TextStyle.Option.BOLD, true)
                        .setOption(TextStyle.Option.UNDERLINED, true)
                        .build(),
                true,
                "all",
                50
        );

        filter.addRule(customRule);

        System.out.println("已添加自定义规则: " + customRule.getName());
        // This count covers the default filter's rules plus the one rule added above.
        System.out.println("总规则数: " + filter.getRules().size());
    }

    /**
     * 命令行工具 - 展示规则示例
     */
    public static void main(String[] args) {
        System.out.println("=== 自定义关键词规则示例 ===");

        // 1. 演示动态添加
        demonstrateDynamicAddition();

        // 2. 显示增强过滤器信息
        var enhancedFilter = createEnhancedFilter();
        // The rule added in the demo is not included here, because createEnhancedFilter builds its
        // own new default filter.
        System.out.println("\n增强过滤器规则数: " + enhancedFilter.getRules().size());

        // 3. 列出所有规则
        System.out.println("\n所有规则:");
        for (var rule : enhancedFilter.getRules()) {
            // Rules print in descending priority, because createEnhancedFilter sorted them before
            // building the filter.
            System.out.println("  - " + rule.getName() + " (优先级: " + rule.getPriority() + ")");
        }
    }
}
