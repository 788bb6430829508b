/*
 * Wires a DynamicKeywordFilterManager into a JediTermWidget as a hyperlink filter, so keyword
 * highlighting runs through the terminal's own filter pipeline. Each constructor builds the
 * manager and then calls integrate. integrate registers the filter, starts a background timer that
 * polls the config for changes, and builds the keyword menu actions. The timer thread and the
 * Swing event thread share the manager, and reload results go back to the event thread only to
 * trigger a repaint. The public methods toggle, reload, save or extend the rules and repaint the
 * terminal panel so the change shows; dispose stops the timer.
 */
package com.jediterm.app;

import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关键词高亮集成类
 * 负责将关键词过滤功能集成到 JediTerm 终端中
 */
public class KeywordHighlightIntegration {

    /**
     * Static so the static factory methods can log through it as well.
     */
    private static final Logger LOG = LoggerFactory.getLogger(KeywordHighlightIntegration.class);

    private final DynamicKeywordFilterManager filterManager;
    private final JediTermWidget terminalWidget;
    /**
     * Null until startConfigWatching runs and again after stopConfigWatching; it holds this
     * instance's single polling timer.
     */
    private Timer configWatchTimer;

    /**
     * 创建关键词高亮集成
     *
     * @param terminalWidget 终端窗口组件
     * @param settingsProvider 设置提供者
     */
    public KeywordHighlightIntegration(@NotNull JediTermWidget terminalWidget, 
                                     @NotNull SettingsProvider settingsProvider) {
        this.terminalWidget = terminalWidget;
        this.filterManager = new DynamicKeywordFilterManager();
        
        // Runs only after both final fields are assigned, because integrate reads both of them.
        integrate();
    }

    /**
     * 创建关键词高亮集成（指定配置文件路径）
     *
     * @param terminalWidget 终端窗口组件
     * @param settingsProvider 设置提供者
     * @param configPath 配置文件路径
     */
    public KeywordHighlightIntegration(@NotNull JediTermWidget terminalWidget,
                                     @NotNull SettingsProvider settingsProvider,
                                     @NotNull Path configPath) {
        this.terminalWidget = terminalWidget;
        // The manager reads its rules from this path instead of its default location, which
        // getConfigPath then reports.
        this.filterManager = new DynamicKeywordFilterManager(configPath);
        
        integrate();
    }

    /**
     * 初始化集成
     */
    public void integrate() {
        // 添加过滤器到终端
        terminalWidget.addHyperlinkFilter(filterManager);
        
        LOG.info("Keyword highlight filter integrated successfully");
        LOG.info("Config path: {}", filterManager.getConfigPath());
        
        // 启动配置文件监控
        startConfigWatching();
        
        // 添加菜单项
        addMenuItems();
    }

    /**
     * 启动配置文件监控
     */
    private void startConfigWatching() {
        // Cancelling any earlier timer means a second call to integrate leaves one polling timer
        // running rather than two.
        if (configWatchTimer != null) {
            configWatchTimer.cancel();
        }
        
        // A daemon thread, so the timer does not keep the JVM alive once the other threads finish.
        configWatchTimer = new Timer("ConfigWatchTimer", true);
        // The first check runs 5000 ms after start. Timer.schedule uses fixed delay, so later
        // checks come 5000 ms after the previous run, not on a fixed clock.
        configWatchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, not the Swing thread. Only a true result, meaning the
                // config was actually reloaded, leads to a repaint.
                boolean reloaded = filterManager.checkAndReloadConfig();
                if (reloaded) {
                    LOG.debug("Config reloaded automatically");
                    // The repaint is posted to the event dispatch thread because Swing components
                    // must be touched there.
                    SwingUtilities.invokeLater(() -> {
                        // 重新渲染终端以应用新的过滤结果
                        terminalWidget.getTerminalPanel().repaint();
                    });
                }
            }
        }, 5000, 5000); // 每5秒检查一次
        
        LOG.info("Config file watching started");
    }

    /**
     * 停止配置文件监控
     */
    public void stopConfigWatching() {
        // Clearing the field makes any later call a no-op that also skips the log line.
        if (configWatchTimer != null) {
            configWatchTimer.cancel();
            configWatchTimer = null;
            LOG.info("Config file watching stopped");
        }
    }

    /**
     * 添加菜单项（弹出菜单不挂载到终端，右键时不弹出）
     */
    private void addMenuItems() {
        // Captured once so every listener below repaints and anchors its dialogs on the same
        // panel.
        JComponent terminalPanel = terminalWidget.getTerminalPanel();
        
        JPopupMenu popupMenu = new JPopupMenu();
        
        // 关键词高亮菜单
        JMenu keywordMenu = new JMenu("关键词高亮");
        
        // 启用/禁用开关
        JCheckBoxMenuItem enableItem = new JCheckBoxMenuItem("启用关键词高亮");
        // The checkbox shows the state at build time only; later enable or disable calls do not
        // update it.
        enableItem.setSelected(filterManager.isEnabled());
        enableItem.addActionListener(e -> {
            // The repaint applies the new state to text already on screen, without waiting for new
            // output.
            filterManager.setEnabled(enableItem.isSelected());
            terminalPanel.repaint();
        });
        keywordMenu.add(enableItem);
        
        // 管理规则
        JMenuItem manageRulesItem = new JMenuItem("管理规则...");
        manageRulesItem.addActionListener(e -> openRuleManager());
        keywordMenu.add(manageRulesItem);
        
        // 重新加载配置
        JMenuItem reloadConfigItem = new JMenuItem("重新加载配置");
        reloadConfigItem.addActionListener(e -> {
            // Reloads unconditionally, unlike the timer's checkAndReloadConfig, which reloads only
            // when it reports a change.
            filterManager.loadConfig();
            terminalPanel.repaint();
            JOptionPane.showMessageDialog(terminalPanel, 
                "配置已重新加载", 
                "提示", 
                JOptionPane.INFORMATION_MESSAGE);
        });
        keywordMenu.add(reloadConfigItem);
        
        // 保存配置
        JMenuItem saveConfigItem = new JMenuItem("保存配置");
        saveConfigItem.addActionListener(e -> {
            try {
                // An IOException is logged and shown in an error dialog. Other exceptions are not
                // caught here and reach the event thread.
                filterManager.saveConfig();
                JOptionPane.showMessageDialog(terminalPanel, 
                    "配置已保存", 
                    "提示", 
                    JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                LOG.error("Failed to save config", ex);
                JOptionPane.showMessageDialog(terminalPanel, 
                    "保存配置失败: " + ex.getMessage(), 
                    "错误", 
                    JOptionPane.ERROR_MESSAGE);
            }
        });
        keywordMenu.add(saveConfigItem);
        
        keywordMenu.addSeparator();
        
        // 规则统计
        JMenuItem statsItem = new JMenuItem("规则统计");
        statsItem.addActionListener(e -> showStatistics());
        keywordMenu.add(statsItem);
        
        popupMenu.add(keywordMenu);
        
        LOG.info("Keyword highlight menu items added (popup menu disabled, right-click now pastes)");
    }

    /**
     * 打开规则管理器窗口
     */
    private void openRuleManager() {
        // Deferred to the event thread, so the window is built there whichever thread calls this
        // method.
        SwingUtilities.invokeLater(() -> {
            KeywordRuleManagerPanel.showManagerWindow(filterManager);
        });
    }

    /**
     * 显示统计信息
     */
    private void showStatistics() {
        // Expects the keys baseRules, dynamicRules, totalRules and cacheSize. A missing key yields
        // a null Integer, which StringBuilder.append prints as "null".
        Map<String, Integer> stats = filterManager.getRuleStatistics();
        
        StringBuilder message = new StringBuilder();
        message.append("关键词规则统计:\n\n");
        message.append("基础规则: ").append(stats.get("baseRules")).append("\n");
        message.append("动态规则: ").append(stats.get("dynamicRules")).append("\n");
        message.append("总规则数: ").append(stats.get("totalRules")).append("\n");
        message.append("缓存大小: ").append(stats.get("cacheSize")).append("\n");
        message.append("\n配置路径: ").append(filterManager.getConfigPath());
        
        JOptionPane.showMessageDialog(terminalWidget.getTerminalPanel(), 
            message.toString(), 
            "规则统计", 
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * 获取过滤器管理器
     * @return 过滤器管理器
     */
    @NotNull
    public DynamicKeywordFilterManager getFilterManager() {
        return filterManager;
    }

    /**
     * 启用关键词高亮
     */
    public void enable() {
        filterManager.setEnabled(true);
        // Repaints so text already on screen picks up the new state at once.
        terminalWidget.getTerminalPanel().repaint();
    }

    /**
     * 禁用关键词高亮
     */
    public void disable() {
        filterManager.setEnabled(false);
        terminalWidget.getTerminalPanel().repaint();
    }

    /**
     * 检查是否启用
     * @return 是否启用
     */
    public boolean isEnabled() {
        return filterManager.isEnabled();
    }

    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // Does the same as the menu reload action, but shows no dialog.
        filterManager.loadConfig();
        terminalWidget.getTerminalPanel().repaint();
    }

    /**
     * 保存配置
     * @throws IOException 如果保存失败
     */
    public void saveConfig() throws IOException {
        // Unlike the menu save action, this leaves handling of the failure to the caller.
        filterManager.saveConfig();
    }

    /**
     * 添加自定义规则
     * @param rule 规则
     */
    public void addCustomRule(@NotNull KeywordRule rule) {
        // The rule goes into the manager's dynamic set in memory; it is written to disk only when
        // saveConfig is called.
        filterManager.addDynamicRule(rule);
        terminalWidget.getTerminalPanel().repaint();
    }

    /**
     * 释放资源
     */
    public void dispose() {
        // Only the timer is released; the filter stays registered with the widget.
        stopConfigWatching();
        LOG.info("Keyword highlight integration disposed");
    }

    // ========== 便捷工厂方法 ==========

    /**
     * 创建默认集成
     * @param terminalWidget 终端窗口
     * @param settingsProvider 设置提供者
     * @return 集成实例
     */
    @NotNull
    public static KeywordHighlightIntegration createDefault(@NotNull JediTermWidget terminalWidget,
                                                           @NotNull SettingsProvider settingsProvider) {
        // Uses the manager's default config path.
        return new KeywordHighlightIntegration(terminalWidget, settingsProvider);
    }

    /**
     * 创建带有示例规则的集成
     * @param terminalWidget 终端窗口
     * @param settingsProvider 设置提供者
     * @return 集成实例
     */
    @NotNull
    public static KeywordHighlightIntegration createWithExamples(@NotNull JediTermWidget terminalWidget,
                                                               @NotNull SettingsProvider settingsProvider) {
        // addCustomRule repaints once per rule, so N example rules cause N repaints.
        KeywordHighlightIntegration integration = new KeywordHighlightIntegration(terminalWidget, settingsProvider);
        
        // 添加示例规则
        for (KeywordRule rule : CustomKeywordExamples.createCustomRules()) {
            integration.addCustomRule(rule);
        }
        
        // 保存配置
        try {
            // Saves once, after all the rules are added. A failure is only logged, and the
            // instance is still returned with the rules held in memory.
            integration.saveConfig();
        } catch (IOException e) {
            LOG.warn("Failed to save example rules", e);
        }
        
        return integration;
    }

    /**
     * 快速集成到终端
     * @param terminalWidget 终端窗口
     * @param settingsProvider 设置提供者
     */
    public static void quickIntegrate(@NotNull JediTermWidget terminalWidget,
                                    @NotNull SettingsProvider settingsProvider) {
        // The instance is not returned. Its filter stays registered with the widget, and its
        // daemon timer keeps polling.
        new KeywordHighlightIntegration(terminalWidget, settingsProvider);
        LOG.info("Keyword highlight quick integration completed");
    }
}
