/*
 * Holds an enabled flag, true by default, and a list of highlight rules kept in insertion order,
 * entirely in memory. Readers receive copies of the list, and the file methods never touch the
 * file system. getSummary feeds toString.
 */
package com.jediterm.app;

import java.util.ArrayList;
import java.util.List;

/**
 * 关键词高亮配置类
 */
public class KeywordHighlightConfig {

    private boolean enabled = true;
    private final List<KeywordRule> rules = new ArrayList<>();

    /**
     * 是否启用关键词高亮
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置是否启用关键词高亮
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 添加高亮规则
     */
    public void addRule(KeywordRule rule) {
        rules.add(rule);
    }

    /**
     * 移除高亮规则
     * @return 如果移除成功返回true，否则返回false
     */
    public boolean removeRule(KeywordRule rule) {
        return rules.remove(rule);
    }

    /**
     * 获取所有规则
     */
    public List<KeywordRule> getRules() {
        // Returns a copy, so changes the caller makes to it do not affect this configuration.
        return new ArrayList<>(rules);
    }

    /**
     * 根据命令类型获取适用的规则
     */
    public List<KeywordRule> getRulesForCommand(String commandType) {
        var result = new ArrayList<KeywordRule>();
        // commandType, even null, has no effect on the result, which is a copy of every rule.
        for (var rule : rules) {
            // 不区分命令类型，所有规则都适用
            result.add(rule);
        }
        return result;
    }

    /**
     * 清空所有规则
     */
    public void clearRules() {
        rules.clear();
    }

    /**
     * 获取规则数量
     */
    public int getRuleCount() {
        return rules.size();
    }

    /**
     * 更新指定规则
     */
    public boolean updateRule(KeywordRule oldRule, KeywordRule newRule) {
        if (removeRule(oldRule)) {
            // The new rule goes to the end, not to the old rule's position. Updating B to D in [A,
            // B, C] gives [A, C, D].
            addRule(newRule);
            return true;
        }
        return false;
    }

    /**
     * 从文件加载规则
     */
    public boolean loadFromFile(String filePath) {
        // 尚未实现，始终返回true
        return true;
    }

    /**
     * 保存规则到文件
     */
    public boolean saveToFile(String filePath) {
        // 尚未实现，始终返回true
        return true;
    }

    /**
     * 保存规则到默认文件
     */
    public boolean saveToFile() {
        // 尚未实现，始终返回true
        return true;
    }

    /**
     * 获取配置摘要
     */
    public String getSummary() {
        // For example, three rules with highlighting enabled gives "关键词高亮配置 [启用: 是, 规则数: 3]".
        return String.format("关键词高亮配置 [启用: %s, 规则数: %d]",
                enabled ? "是" : "否",
                getRuleCount());
    }

    @Override
    public String toString() {
        return getSummary();
    }
}
