/*
 * Describes one highlight rule: a compiled regex, the TextStyle for matched text, an enabled flag,
 * a command-type filter and a priority. The filter uses the priority to order rules and calls
 * appliesToCommand to decide which rules run for a command. The static factories build the default
 * rules with priorities from 100 down to 30 in steps of 10, so their order of precedence is fixed
 * by those numbers.
 */
package com.jediterm.app;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.util.regex.Pattern;

/**
 * 关键词高亮规则
 * 定义如何高亮显示匹配指定模式的关键词
 */
public class KeywordRule {
    /** 规则名称 */
    private final String name;
    
    /** 正则表达式模式 */
    private final Pattern pattern;
    
    /** 高亮样式 */
    private final TextStyle style;
    
    /** 是否启用 */
    private final boolean enabled;
    
    /** 命令类型 */
    private final String commandType;
    
    /** 优先级 */
    private final int priority;
    
    /**
     * 创建关键词高亮规则
     * @param name 规则名称
     * @param pattern 正则表达式模式
     * @param style 高亮样式
     * @param enabled 是否启用
     * @param commandType 命令类型
     * @param priority 优先级
     */
    public KeywordRule(String name, String pattern, TextStyle style, boolean enabled, String commandType, int priority) {
        this.name = name;
        // The regex is compiled once here with no flags, so matching is case-sensitive and an
        // invalid pattern throws PatternSyntaxException when the rule is built.
        this.pattern = Pattern.compile(pattern);
        this.style = style;
        this.enabled = enabled;
        this.commandType = commandType;
        this.priority = priority;
    }
    
    /**
     * 创建关键词高亮规则
     * @param name 规则名称
     * @param pattern 正则表达式模式
     * @param style 高亮样式
     */
    public KeywordRule(String name, String pattern, TextStyle style) {
        // Defaults to an enabled rule for command type "all" at priority 0, which sorts after
        // every factory rule.
        this(name, pattern, style, true, "all", 0);
    }
    
    /**
     * 获取规则名称
     * @return 规则名称
     */
    public String getName() {
        return name;
    }
    
    /**
     * 获取正则表达式模式
     * @return 正则表达式模式
     */
    public Pattern getPattern() {
        return pattern;
    }
    
    /**
     * 获取高亮样式
     * @return 高亮样式
     */
    public TextStyle getStyle() {
        return style;
    }
    
    /**
     * 是否启用
     * @return 是否启用
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 获取命令类型
     * @return 命令类型
     */
    public String getCommandType() {
        return commandType;
    }
    
    /**
     * 获取优先级
     * @return 优先级
     */
    public int getPriority() {
        return priority;
    }
    
    /**
     * 是否适用于指定命令类型
     * @param commandType 命令类型
     * @return 是否适用
     */
    public boolean appliesToCommand(String commandType) {
        // The "all" check runs before the null check, so a rule for "all" applies even when no
        // command type is given; the comparison with "all" is case-sensitive.
        if (this.commandType.equals("all")) {
            return true;
        }
        
        // A rule limited to named commands never applies when the caller gives no command type.
        if (commandType == null) {
            return false;
        }
        
        // The command type is a comma-separated list, trimmed and compared ignoring case; for
        // example "tail, less" matches "LESS" through the trimmed entry "less".
        String[] commands = this.commandType.split(",");
        for (String cmd : commands) {
            if (cmd.trim().equalsIgnoreCase(commandType)) {
                return true;
            }
        }
        
        return false;
    }
    
    // 静态工厂方法，用于创建常用规则
    
    /**
     * 创建错误日志高亮规则
     * @return 错误日志高亮规则
     */
    public static KeywordRule createErrorRule() {
        // At priority 100, the highest of the factory rules, these level words win any overlap
        // with other default rules.
        return new KeywordRule(
            "错误/警告",
            "\\b(ERROR|WARN|FATAL)\\b",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(255, 96, 96))
                .setOption(TextStyle.Option.BOLD, true)
                .build(),
            true,
            "all",
            100
        );
    }
    
    /**
     * 创建成功信息高亮规则
     * @return 成功信息高亮规则
     */
    public static KeywordRule createSuccessRule() {
        return new KeywordRule(
            "成功/信息",
            "\\b(SUCCESS|OK|INFO)\\b",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(14, 177, 112))
                .setOption(TextStyle.Option.BOLD, true)
                .build(),
            true,
            "all",
            90
        );
    }
    
    /**
     * 创建IP地址高亮规则
     * @return IP地址高亮规则
     */
    public static KeywordRule createIpAddressRule() {
        return new KeywordRule(
            "IP地址",
            "\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(84, 204, 239))
                .build(),
            true,
            "all",
            80
        );
    }
    
    /**
     * 创建数字高亮规则
     * @return 数字高亮规则
     */
    public static KeywordRule createNumberRule() {
        // Matches an integer or a decimal standing as a whole word, such as 42 or 3.14. Because it
        // runs after the address rule, digits already inside an address are dropped as overlaps.
        return new KeywordRule(
            "数字/ID",
            "\\b\\d+(\\.\\d+)?\\b",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(84, 204, 239))
                .build(),
            true,
            "all",
            70
        );
    }
    
    /**
     * 创建文件路径高亮规则
     * @return 文件路径高亮规则
     */
    public static KeywordRule createPathRule() {
        // An optional drive letter, then a slash or backslash, then word characters, slashes,
        // backslashes, dots or hyphens; for example "/usr/bin" and "C:\Temp" both match. No word
        // boundary is required, so a match can begin inside a longer token.
        return new KeywordRule(
            "路径/文件",
            "(?:[a-zA-Z]:)?(?:\\\\|/)[\\w\\\\/.-]+",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(142, 188, 200))
                .build(),
            true,
            "all",
            60
        );
    }
    
    /**
     * 创建时间戳高亮规则
     * @return 时间戳高亮规则
     */
    public static KeywordRule createTimestampRule() {
        // Matches a date and a time of day split by "T" or a space, in the form of four digits,
        // two, two, then hh:mm:ss.
        return new KeywordRule(
            "时间戳",
            "\\b\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}\\b",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(190, 190, 18))
                .build(),
            true,
            "all",
            50
        );
    }
    
    /**
     * 创建关键词高亮规则
     * @return 关键词高亮规则
     */
    public static KeywordRule createKeywordRule() {
        // Matches only the four upper-case marker words, as whole words.
        return new KeywordRule(
            "关键词",
            "\\b(TODO|FIXME|NOTE|HACK)\\b",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(204, 120, 50))
                .setOption(TextStyle.Option.BOLD, true)
                .build(),
            true,
            "all",
            40
        );
    }
    
    /**
     * 创建注释高亮规则
     * @return 注释高亮规则
     */
    public static KeywordRule createCommentRule() {
        // Takes everything from "#" or "//" to the end of the line. As the lowest default
        // priority, the whole comment is dropped when any earlier match lies inside it.
        return new KeywordRule(
            "注释",
            "#.*|//.*",
            new TextStyle.Builder()
                .setForeground(TerminalColor.rgb(128, 128, 128))
                .setOption(TextStyle.Option.ITALIC, true)
                .build(),
            true,
            "all",
            30
        );
    }
    
    /**
     * The style is left out of this text form; the other fields and the pattern source are
     * included.
     */
    @Override
    public String toString() {
        return "KeywordRule{" +
                "name='" + name + '\'' +
                ", pattern=" + pattern.pattern() +
                ", enabled=" + enabled +
                ", commandType='" + commandType + '\'' +
                ", priority=" + priority +
                '}';
    }
}
