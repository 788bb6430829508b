/*
 * Keeps a set of keyword highlight rules backed by a JSON file (by default under the user's home
 * directory) and applies them to terminal lines as a HyperlinkFilter. Rules live in a
 * copy-on-write list. Each change clears a cache of KeywordHighlighterFilter instances keyed by
 * command type or "all", and apply and applyForCommand rebuild a cache entry when it is missing.
 * Before filtering, each apply call compares the file's modification time with the last time
 * recorded, and reloads when the file is newer. Loading and saving both record that time, so the
 * manager's own writes do not cause a reload. When the file is missing, the bundled resource
 * config/keyword-highlight.json supplies the rules and is written out to the file.
 */
package com.jediterm.app;

import com.jediterm.terminal.model.hyperlinks.HyperlinkFilter;
import com.jediterm.terminal.model.hyperlinks.LinkResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态关键词过滤器管理器
 *
 * 提供完整的动态管理功能：
 * 1. 实时增删关键词规则
 * 2. 自动从配置文件读取和更新
 * 3. 支持热重载机制，无需重启应用
 * 4. 线程安全的规则管理
 *
 */
public class DynamicKeywordFilterManager implements HyperlinkFilter {
    private static final Logger LOG = LoggerFactory.getLogger(DynamicKeywordFilterManager.class);

    // 基础过滤器
    private final KeywordHighlighterFilter baseFilter;

    // 动态规则列表
    private final List<KeywordRule> dynamicRules;

    // 规则缓存
    private final Map<String, KeywordHighlighterFilter> filterCache;

    // 配置状态
    private final AtomicBoolean enabled;

    // 配置文件路径
    private final Path configPath;

    // 配置变更监听器
    private final List<ConfigChangeListener> configChangeListeners;

    // 最后修改时间
    private long lastConfigModifiedTime;

    /**
     * 配置变更监听器接口
     */
    public interface ConfigChangeListener {
        /**
         * Receives one priority-sorted list built by getAllRules, and that same list instance is
         * shared by every listener. An exception thrown here is logged and does not stop the
         * remaining listeners.
         */
        void onConfigChanged(List<KeywordRule> newRules);
    }

    /**
     * 创建动态关键词过滤器管理器
     */
    public DynamicKeywordFilterManager() {
        this(getDefaultConfigPath());
    }

    /**
     * 创建动态关键词过滤器管理器
     *
     * @param configPath 配置文件路径
     */
    public DynamicKeywordFilterManager(@NotNull Path configPath) {
        this.configPath = configPath;
        // Created with the no-argument constructor. Its rules are used only by applyForCommand and
        // getRuleStatistics, not by apply.
        this.baseFilter = new KeywordHighlighterFilter();
        this.dynamicRules = new CopyOnWriteArrayList<>();
        this.filterCache = new ConcurrentHashMap<>();
        this.enabled = new AtomicBoolean(true);
        this.configChangeListeners = new CopyOnWriteArrayList<>();
        // loadConfig runs after all fields are assigned, because it uses the rule list, the cache
        // and the listener list. No listener can be registered yet, so its notifications reach no
        // one. It may also create the config file from the bundled resource.
        this.lastConfigModifiedTime = 0;

        // 尝试加载配置
        loadConfig();
    }

    /**
     * 获取默认配置文件路径
     */
    @NotNull
    private static Path getDefaultConfigPath() {
        var userHome = System.getProperty("user.home");
        return Paths.get(userHome, ".yyssh", "keyword-rules.json");
    }

    /**
     * 设置是否启用动态过滤
     */
    public void setEnabled(boolean enabled) {
        // While disabled, both apply methods return null before checking the file. Rules and cache
        // are left as they are.
        this.enabled.set(enabled);
        LOG.info("Dynamic keyword filter {}", enabled ? "enabled" : "disabled");
    }

    /**
     * 检查是否启用
     */
    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * 添加动态规则
     *
     * @param rule 要添加的规则
     */
    public void addDynamicRule(@NotNull KeywordRule rule) {
        // Duplicates are kept. Adding the same rule twice leaves two entries. The change stays in
        // memory only until saveConfig writes it, and a later reload from a newer file replaces
        // it.
        dynamicRules.add(rule);
        clearCache();
        LOG.info("Added dynamic rule: {}", rule.getName());
    }

    /**
     * 移除动态规则
     *
     * @param rule 要移除的规则
     * @return 是否成功移除
     */
    public boolean removeDynamicRule(@NotNull KeywordRule rule) {
        // Removes the first element equal to rule. The cache is cleared only when something was
        // actually removed.
        boolean removed = dynamicRules.remove(rule);
        if (removed) {
            clearCache();
            LOG.info("Removed dynamic rule: {}", rule.getName());
        }
        return removed;
    }

    /**
     * 根据名称移除规则
     *
     * @param ruleName 规则名称
     * @return 是否成功移除
     */
    public boolean removeDynamicRuleByName(@NotNull String ruleName) {
        // Only the first rule with this name is removed, and any later rules with the same name
        // stay.
        var ruleToRemove = dynamicRules.stream()
                .filter(rule -> rule.getName().equals(ruleName))
                .findFirst();

        if (ruleToRemove.isPresent()) {
            return removeDynamicRule(ruleToRemove.get());
        }
        return false;
    }

    /**
     * 获取所有动态规则
     */
    @NotNull
    public List<KeywordRule> getDynamicRules() {
        return new ArrayList<>(dynamicRules);
    }

    /**
     * 获取所有动态规则，按优先级从高到低排序
     */
    @NotNull
    public List<KeywordRule> getAllRules() {
        var allRules = new ArrayList<KeywordRule>();
        // Holds the dynamic rules only, not baseFilter's. The stable sort orders by descending
        // priority, so priorities 70, 100, 95 become 100, 95, 70, and ties keep their insertion
        // order.
        allRules.addAll(dynamicRules);

        // 按优先级排序
        allRules.sort((r1, r2) -> Integer.compare(r2.getPriority(), r1.getPriority()));
        return allRules;
    }

    /**
     * 清空所有动态规则
     */
    public void clearDynamicRules() {
        // Not written to disk. The file keeps its rules until saveConfig runs.
        dynamicRules.clear();
        clearCache();
        LOG.info("Cleared all dynamic rules");
    }

    /**
     * 保存配置到文件
     */
    public void saveConfig() throws IOException {
        ensureConfigDirectoryExists();

        var config = new KeywordRuleConfig();
        config.setRules(new ArrayList<>(dynamicRules));
        config.setLastModified(System.currentTimeMillis());

        var json = config.toJson();
        // Writes UTF-8 text and overwrites any existing file. An IOException reaches the caller
        // before the time is recorded or listeners are told.
        Files.writeString(configPath, json);

        // Recording the file's own timestamp after the write keeps checkAndReloadConfig from
        // treating this save as an outside edit.
        lastConfigModifiedTime = Files.getLastModifiedTime(configPath).toMillis();
        LOG.info("Saved config to: {}", configPath);

        // 通知监听器
        notifyConfigChanged();
    }

    /**
     * 从文件加载配置
     */
    public void loadConfig() {
        try {
            if (Files.exists(configPath)) {
                var json = Files.readString(configPath);
                // 先记下读到的版本：内容有误时不会每行都重读、重报，文件再次修改后才重新加载
                lastConfigModifiedTime = Files.getLastModifiedTime(configPath).toMillis();
                var config = KeywordRuleConfig.fromJson(json);

                // Replaces the whole list, so rules added at runtime but not yet saved are
                // discarded.
                dynamicRules.clear();
                dynamicRules.addAll(config.getRules());

                clearCache();

                LOG.info("Loaded {} dynamic rules from: {}", dynamicRules.size(), configPath);

                // 通知监听器
                notifyConfigChanged();
            } else {
                LOG.info("Config file not found, loading default rules from resources: {}", configPath);
                // 从 resources 加载默认配置
                loadDefaultConfigFromResources();
            }
        } catch (Exception e) {
            // A read or parse failure is only logged. If parsing fails, the previous rules stay in
            // use.
            LOG.error("Failed to load config from: {}", configPath, e);
        }
    }

    /**
     * 从 resources 加载默认配置
     */
    private void loadDefaultConfigFromResources() {
        try (var inputStream = getClass().getClassLoader().getResourceAsStream("config/keyword-highlight.json")) {
            if (inputStream != null) {
                var json = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                var config = KeywordRuleConfig.fromJson(json);

                dynamicRules.clear();
                dynamicRules.addAll(config.getRules());
                clearCache();

                LOG.info("Loaded {} default rules from resources", dynamicRules.size());

                // 保存到用户配置目录
                ensureConfigDirectoryExists();
                // saveConfig writes the resource content to configPath and already notifies
                // listeners, so on this path listeners are told once there and again just below.
                // If the save fails, the rules stay loaded but the file is not created.
                saveConfig();

                // 通知监听器
                notifyConfigChanged();
            } else {
                // Rules are left unchanged, which means empty when this runs from the constructor.
                LOG.warn("Default config resource not found, using empty rules");
            }
        } catch (Exception e) {
            LOG.error("Failed to load default config from resources", e);
        }
    }

    /**
     * 检查配置文件是否有更新
     *
     * @return 如果配置文件已修改返回true
     */
    public boolean checkAndReloadConfig() {
        try {
            if (!Files.exists(configPath)) {
                return false;
            }

            var currentModifiedTime = Files.getLastModifiedTime(configPath).toMillis();
            // The comparison is strict. For example, after a save records 1000, a file still
            // stamped 1000 is skipped, while an outside edit stamped 2000 triggers a reload.
            if (currentModifiedTime > lastConfigModifiedTime) {
                LOG.info("Config file modified, reloading...");
                loadConfig();
                // Returns true even when the reload failed, because loadConfig logs its errors
                // instead of throwing them.
                return true;
            }
            return false;
        } catch (Exception e) {
            LOG.error("Failed to check config modification time", e);
            return false;
        }
    }

    /**
     * 添加配置变更监听器
     */
    public void addConfigChangeListener(@NotNull ConfigChangeListener listener) {
        // Listeners are notified by iterating a copy-on-write list, so adding or removing a
        // listener during a notification does not affect the round in progress.
        configChangeListeners.add(listener);
    }

    /**
     * 移除配置变更监听器
     */
    public boolean removeConfigChangeListener(@NotNull ConfigChangeListener listener) {
        return configChangeListeners.remove(listener);
    }

    @Nullable
    @Override
    public LinkResult apply(String line) {
        if (!enabled.get() || line == null || line.isEmpty()) {
            return null;
        }

        // 检查配置是否需要重新加载
        checkAndReloadConfig();

        // 获取当前规则对应的过滤器
        var cacheKey = "all";
        // applyForCommand with a null command type uses this same "all" key. Whichever method
        // builds the entry first, the other reuses that filter until the cache is cleared.
        var filter = filterCache.get(cacheKey);
        if (filter == null) {
            var allRules = getAllRules();
            filter = new KeywordHighlighterFilter(allRules, false);
            filterCache.put(cacheKey, filter);
        }

        return filter.apply(line);
    }

    /**
     * 根据命令类型应用过滤
     *
     * @param line 输入行
     * @param commandType 命令类型
     * @return 链接结果或null
     */
    @Nullable
    public LinkResult applyForCommand(@NotNull String line, @Nullable String commandType) {
        if (!enabled.get() || line == null || line.isEmpty()) {
            return null;
        }

        // 检查配置是否需要重新加载
        checkAndReloadConfig();

        // 获取缓存的过滤器
        var cacheKey = commandType != null ? commandType : "all";
        var filter = filterCache.get(cacheKey);
        if (filter == null) {
            // 创建适用于该命令类型的过滤器
            var applicableRules = new ArrayList<KeywordRule>();

            // 添加基础规则（如果适用）
            for (var rule : baseFilter.getRules()) {
                // Only rules whose appliesToCommand returns true for this command type are kept.
                // Each command type gets its own cache entry.
                if (rule.appliesToCommand(commandType)) {
                    applicableRules.add(rule);
                }
            }

            // 添加动态规则（如果适用）
            for (var rule : dynamicRules) {
                if (rule.appliesToCommand(commandType)) {
                    applicableRules.add(rule);
                }
            }

            // 按优先级排序
            applicableRules.sort((r1, r2) -> Integer.compare(r2.getPriority(), r1.getPriority()));

            filter = new KeywordHighlighterFilter(applicableRules, false);
            filterCache.put(cacheKey, filter);
        }

        return filter.apply(line);
    }

    /**
     * 清空过滤器缓存
     */
    private void clearCache() {
        filterCache.clear();
        LOG.debug("Cleared filter cache");
    }

    /**
     * 确保配置目录存在
     */
    private void ensureConfigDirectoryExists() throws IOException {
        var configDir = configPath.getParent();
        // getParent is null for a bare file name, and then there is no directory to create.
        if (configDir != null && !Files.exists(configDir)) {
            Files.createDirectories(configDir);
        }
    }

    /**
     * 通知配置变更
     */
    private void notifyConfigChanged() {
        // Built once, so every listener in this round sees the same sorted list.
        var currentRules = getAllRules();
        for (var listener : configChangeListeners) {
            try {
                listener.onConfigChanged(currentRules);
            } catch (Exception e) {
                LOG.error("Error in config change listener", e);
            }
        }
    }

    /**
     * 获取配置文件路径
     */
    @NotNull
    public Path getConfigPath() {
        return configPath;
    }

    /**
     * 获取规则统计信息
     */
    @NotNull
    public Map<String, Integer> getRuleStatistics() {
        var stats = new HashMap<String, Integer>();
        stats.put("baseRules", baseFilter.getRules().size());
        stats.put("dynamicRules", dynamicRules.size());
        // This sum counts base rules plus dynamic rules. cacheSize is the number of command-type
        // keys built since the last clear.
        stats.put("totalRules", baseFilter.getRules().size() + dynamicRules.size());
        stats.put("cacheSize", filterCache.size());
        return stats;
    }

    /**
     * 导出规则到文件
     *
     * @param exportPath 导出路径
     */
    public void exportRules(@NotNull Path exportPath) throws IOException {
        var config = new KeywordRuleConfig();
        // Exports in priority order, not in insertion order. Neither configPath nor the recorded
        // time is touched, and a missing parent directory makes the write throw.
        config.setRules(getAllRules());
        config.setLastModified(System.currentTimeMillis());

        var json = config.toJson();
        Files.writeString(exportPath, json);
        LOG.info("Exported {} rules to: {}", config.getRules().size(), exportPath);
    }

    /**
     * 从文件导入规则
     *
     * @param importPath 导入路径
     */
    public void importRules(@NotNull Path importPath) throws IOException {
        var json = Files.readString(importPath);
        // Reading and parsing happen before the rules are cleared, so a failure in either step
        // leaves the current rules unchanged.
        var config = KeywordRuleConfig.fromJson(json);

        dynamicRules.clear();
        dynamicRules.addAll(config.getRules());

        clearCache();
        LOG.info("Imported {} rules from: {}", config.getRules().size(), importPath);

        // 保存到配置文件
        saveConfig();
    }
}
