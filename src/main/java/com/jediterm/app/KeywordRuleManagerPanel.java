/*
 * Swing panel that lists the keyword highlighting rules held by a DynamicKeywordFilterManager in a
 * seven-column table and lets the user add, edit, remove, import, export, reload and save them.
 * Add, edit, remove and colour changes go through the manager and are followed by saveConfig. The
 * table itself is refreshed only by reloadTableData, which copies the manager's current rule list
 * into RulesTableModel. A config change listener registered in the constructor schedules that
 * refresh on the event dispatch thread. The two colour columns render a swatch and open a colour
 * chooser; the chosen colour replaces the rule in the manager with a restyled copy.
 * showManagerWindow and main wrap the panel in its own frame.
 */
package com.jediterm.app;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关键词规则管理面板，提供可视化的规则管理界面。
 */
public class KeywordRuleManagerPanel extends JPanel {

    /**
     * Receives each status message at info level and each error, with its exception, at error
     * level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(KeywordRuleManagerPanel.class);

    /**
     * Add, edit, remove, reload, save, import, export and colour edits all read or change rules
     * through this manager.
     */
    private final DynamicKeywordFilterManager filterManager;
    private final JTable rulesTable;
    /**
     * Holds a private copy of the rule list. Row indexes are model indexes because no row sorter
     * is installed, so getSelectedRow can be passed straight to getRuleAt.
     */
    private final RulesTableModel tableModel;

    // 按钮面板
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private JButton enableAllButton;
    private JButton disableAllButton;
    private JButton reloadButton;
    private JButton saveButton;
    private JButton importButton;
    private JButton exportButton;

    // 状态标签
    private final JLabel statusLabel;

    /**
     * Builds the table, buttons and status bar, then loads the rules and subscribes to manager
     * changes.
     */
    public KeywordRuleManagerPanel(@NotNull DynamicKeywordFilterManager filterManager) {
        this.filterManager = filterManager;

        setLayout(new BorderLayout(10, 10));
        setBorder(new EmptyBorder(10, 10, 10, 10));

        // 创建表格
        tableModel = new RulesTableModel();
        rulesTable = new JTable(tableModel);
        rulesTable.setRowHeight(25);
        // Single selection keeps edit and remove acting on exactly one rule.
        rulesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Takes effect on column 2 because getColumnClass reports Boolean for it.
        rulesTable.setDefaultRenderer(Boolean.class, new BooleanRenderer());
        // Column indexes 0 to 6 here and in the renderer and editor setup below must match the
        // order of columnNames and the switch cases in RulesTableModel.
        rulesTable.getColumnModel().getColumn(0).setPreferredWidth(150); // 名称
        rulesTable.getColumnModel().getColumn(1).setPreferredWidth(200); // 正则
        rulesTable.getColumnModel().getColumn(2).setPreferredWidth(80);  // 启用
        rulesTable.getColumnModel().getColumn(3).setPreferredWidth(100); // 命令类型
        rulesTable.getColumnModel().getColumn(4).setPreferredWidth(60);  // 优先级
        rulesTable.getColumnModel().getColumn(5).setPreferredWidth(100); // 前景色
        rulesTable.getColumnModel().getColumn(6).setPreferredWidth(100); // 背景色

        // 为颜色列添加自定义渲染器
        rulesTable.getColumnModel().getColumn(5).setCellRenderer(new ColorCellRenderer());
        // The boolean picks which half of the rule's style the editor reads and rewrites: true for
        // foreground in column 5, false for background in column 6.
        rulesTable.getColumnModel().getColumn(5).setCellEditor(new ColorCellEditor(true));
        rulesTable.getColumnModel().getColumn(6).setCellRenderer(new ColorCellRenderer());
        rulesTable.getColumnModel().getColumn(6).setCellEditor(new ColorCellEditor(false));

        JScrollPane scrollPane = new JScrollPane(rulesTable);
        scrollPane.setBorder(new TitledBorder("关键词规则列表"));

        // 创建按钮面板
        JPanel buttonPanel = createButtonPanel();

        // 创建状态面板
        statusLabel = new JLabel("就绪");
        // The label exists from here on. The initial reloadTableData call below depends on this,
        // because it reports the row count through updateStatus.
        statusLabel.setBorder(BorderFactory.createEtchedBorder());

        // 布局
        add(scrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // The status bar sits on top, the rule table fills the centre and the action buttons run
        // along the bottom.
        add(statusLabel, BorderLayout.NORTH);

        // 初始化数据
        reloadTableData();

        // 添加配置变更监听器
        filterManager.addConfigChangeListener(newRules -> {
            // The reload is queued on the event dispatch thread, so the table model is replaced
            // there whichever thread the manager notifies from. The rule list passed to the
            // listener is ignored and the manager is queried again.
            SwingUtilities.invokeLater(this::reloadTableData);
        });
    }

    /**
     * 创建按钮面板
     */
    private JPanel createButtonPanel() {
        // FlowLayout wraps buttons onto further rows when the panel is too narrow. The vertical
        // separators group the buttons into edit, bulk, config and file actions.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        panel.setBorder(new TitledBorder("操作"));

        // 创建按钮
        addButton = new JButton("添加规则");
        addButton.addActionListener(e -> addRule());

        editButton = new JButton("编辑规则");
        editButton.addActionListener(e -> editSelectedRule());

        removeButton = new JButton("移除规则");
        removeButton.addActionListener(e -> removeSelectedRule());

        enableAllButton = new JButton("启用全部");
        enableAllButton.addActionListener(e -> enableAllRules());

        disableAllButton = new JButton("禁用全部");
        disableAllButton.addActionListener(e -> disableAllRules());

        reloadButton = new JButton("重新加载");
        reloadButton.addActionListener(e -> reloadConfig());

        saveButton = new JButton("保存配置");
        saveButton.addActionListener(e -> saveConfig());

        importButton = new JButton("导入规则");
        importButton.addActionListener(e -> importRules());

        exportButton = new JButton("导出规则");
        exportButton.addActionListener(e -> exportRules());

        // 添加按钮到面板
        panel.add(addButton);
        panel.add(editButton);
        panel.add(removeButton);
        panel.add(new JSeparator(SwingConstants.VERTICAL));
        panel.add(enableAllButton);
        panel.add(disableAllButton);
        panel.add(new JSeparator(SwingConstants.VERTICAL));
        panel.add(reloadButton);
        panel.add(saveButton);
        panel.add(new JSeparator(SwingConstants.VERTICAL));
        panel.add(importButton);
        panel.add(exportButton);

        return panel;
    }

    /**
     * 重新加载表格数据
     */
    private void reloadTableData() {
        // setRules copies the list and fires a full data change, which makes the JTable re-read
        // all cells. For example, three rules produce the status 已加载 3 条规则.
        tableModel.setRules(filterManager.getDynamicRules());
        updateStatus("已加载 " + tableModel.getRowCount() + " 条规则");
    }

    /**
     * 添加新规则
     */
    private void addRule() {
        // Passing null as the rule starts the dialog for a new rule. Its result is read as soon as
        // setVisible returns.
        KeywordRuleDialog dialog = new KeywordRuleDialog(
                (Frame) SwingUtilities.getWindowAncestor(this), null);
        dialog.setVisible(true);

        if (dialog.isConfirmed()) {
            KeywordRule newRule = dialog.getRule();
            if (newRule != null) {
                // The rule is added before saving, so if saveConfig throws, the manager still
                // holds the new rule and only the write is reported as failed.
                filterManager.addDynamicRule(newRule);
                try {
                    filterManager.saveConfig();
                    updateStatus("已添加规则: " + newRule.getName());
                } catch (IOException e) {
                    showError("保存配置失败", e);
                }
            }
        }
    }

    /**
     * 编辑选中的规则
     */
    private void editSelectedRule() {
        // A value of -1 means no row is selected, which falls through to the warning at the end.
        int selectedRow = rulesTable.getSelectedRow();
        if (selectedRow >= 0) {
            KeywordRule selectedRule = tableModel.getRuleAt(selectedRow);
            KeywordRuleDialog dialog = new KeywordRuleDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this), selectedRule);
            dialog.setVisible(true);

            if (dialog.isConfirmed()) {
                KeywordRule updatedRule = dialog.getRule();
                if (updatedRule != null) {
                    // 移除旧规则，添加新规则
                    filterManager.removeDynamicRule(selectedRule);
                    filterManager.addDynamicRule(updatedRule);
                    try {
                        filterManager.saveConfig();
                        updateStatus("已更新规则: " + updatedRule.getName());
                    } catch (IOException e) {
                        showError("保存配置失败", e);
                    }
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "请先选择要编辑的规则", "提示", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * 移除选中的规则
     */
    private void removeSelectedRule() {
        int selectedRow = rulesTable.getSelectedRow();
        if (selectedRow >= 0) {
            KeywordRule selectedRule = tableModel.getRuleAt(selectedRow);
            // The rule's name is put in the prompt. Any answer but YES, including closing the
            // dialog, leaves the rule in place.
            int confirm = JOptionPane.showConfirmDialog(this,
                    "确定要移除规则 '" + selectedRule.getName() + "' 吗？",
                    "确认移除",
                    JOptionPane.YES_NO_OPTION);
            if (confirm == JOptionPane.YES_OPTION) {
                filterManager.removeDynamicRule(selectedRule);
                try {
                    filterManager.saveConfig();
                    updateStatus("已移除规则: " + selectedRule.getName());
                } catch (IOException e) {
                    showError("保存配置失败", e);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "请先选择要移除的规则", "提示", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * 启用所有规则
     */
    private void enableAllRules() {
        // 规则的启用/禁用功能暂不支持，仅显示提示信息
        updateStatus("启用所有规则功能待实现");
    }

    /**
     * 禁用所有规则
     */
    private void disableAllRules() {
        // 规则的启用/禁用功能暂不支持，仅显示提示信息
        updateStatus("禁用所有规则功能待实现");
    }

    /**
     * 重新加载配置
     */
    private void reloadConfig() {
        // Only asks the manager to reload; this method does not touch the table model itself.
        filterManager.loadConfig();
        updateStatus("配置已重新加载");
    }

    /**
     * 保存配置
     */
    private void saveConfig() {
        // Writes the manager's current rules. An IOException is logged and shown in a dialog, and
        // the status bar keeps its previous text.
        try {
            filterManager.saveConfig();
            updateStatus("配置已保存");
        } catch (IOException e) {
            showError("保存配置失败", e);
        }
    }

    /**
     * 导入规则
     */
    private void importRules() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("选择要导入的规则文件");
        // The filter only limits which files are listed; whatever file the user picks is passed
        // on.
        fileChooser.setFileFilter(new FileNameExtensionFilter("JSON文件 (*.json)", "json"));

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                Path importPath = fileChooser.getSelectedFile().toPath();
                // Any exception from the manager, not just an I/O failure, is caught and shown.
                filterManager.importRules(importPath);
                updateStatus("已从 " + importPath.getFileName() + " 导入规则");
            } catch (Exception e) {
                showError("导入规则失败", e);
            }
        }
    }

    /**
     * 导出规则
     */
    private void exportRules() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("选择导出位置");
        // Suggested file name. FileNameExtensionFilter does not append .json, so a name typed
        // without it is used as typed.
        fileChooser.setSelectedFile(new java.io.File("keyword-rules-export.json"));
        fileChooser.setFileFilter(new FileNameExtensionFilter("JSON文件 (*.json)", "json"));

        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                Path exportPath = fileChooser.getSelectedFile().toPath();
                filterManager.exportRules(exportPath);
                updateStatus("规则已导出到 " + exportPath.getFileName());
            } catch (Exception e) {
                showError("导出规则失败", e);
            }
        }
    }

    /**
     * 更新状态信息
     */
    private void updateStatus(@NotNull String message) {
        // Each status message is also logged, so the status bar and the log carry the same text.
        statusLabel.setText(message);
        LOG.info(message);
    }

    /**
     * 显示错误对话框
     */
    private void showError(@NotNull String message, @Nullable Exception e) {
        // With e null the dialog shows only the message; otherwise the exception's message is
        // appended after a colon.
        LOG.error(message, e);
        JOptionPane.showMessageDialog(this,
                message + (e != null ? ": " + e.getMessage() : ""),
                "错误",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * 获取关键词过滤管理器
     */
    @NotNull
    public DynamicKeywordFilterManager getFilterManager() {
        return filterManager;
    }

    /**
     * 规则表格模型
     */
    private static class RulesTableModel extends AbstractTableModel {
        /**
         * This order fixes the column indexes used by getColumnClass, getValueAt, isCellEditable
         * and the constructor's width, renderer and editor setup.
         */
        private final String[] columnNames = {
                "名称", "正则表达式", "启用", "命令类型", "优先级", "前景色", "背景色"
        };

        private List<KeywordRule> rules = new ArrayList<>();

        public void setRules(@NotNull List<KeywordRule> rules) {
            // Because of the copy, later changes to the caller's list are not seen until the next
            // setRules call.
            this.rules = new ArrayList<>(rules);
            fireTableDataChanged();
        }

        @Nullable
        public KeywordRule getRuleAt(int rowIndex) {
            // Returns null for an index outside 0 to size minus 1, such as the -1 given when
            // nothing is selected.
            if (rowIndex >= 0 && rowIndex < rules.size()) {
                return rules.get(rowIndex);
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return rules.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Boolean for column 2 selects the Boolean renderer. The colour columns report String
            // because getValueAt yields text for them, which ColorCellRenderer casts.
            switch (columnIndex) {
                case 0: return String.class; // 名称
                case 1: return String.class; // 正则表达式
                case 2: return Boolean.class; // 启用
                case 3: return String.class; // 命令类型
                case 4: return Integer.class; // 优先级
                case 5: return String.class; // 前景色
                case 6: return String.class; // 背景色
                default: return Object.class;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Unlike getRuleAt, this does no range check; JTable only asks for rows below
            // getRowCount.
            KeywordRule rule = rules.get(rowIndex);
            switch (columnIndex) {
                case 0: return rule.getName();
                // The regex is shown as its source text via Pattern.pattern().
                case 1: return rule.getPattern().pattern();
                case 2: return rule.isEnabled();
                case 3: return rule.getCommandType();
                case 4: return rule.getPriority();
                // A rule without a style shows 默认 in both colour columns; otherwise colorToString
                // decides the text.
                case 5: {
                    TextStyle style = rule.getStyle();
                    if (style != null) {
                        return colorToString(style.getForeground());
                    }
                    return "默认";
                }
                case 6: {
                    TextStyle style = rule.getStyle();
                    if (style != null) {
                        return colorToString(style.getBackground());
                    }
                    return "默认";
                }
                default: return null;
            }
        }

        /**
         * Only the two colour columns open an editor; the other cells cannot be edited in place.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // 只允许编辑颜色列
            return columnIndex == 5 || columnIndex == 6;
        }

        @NotNull
        private String colorToString(@Nullable TerminalColor color) {
            if (color == null) {
                return "默认";
            }
            // Indexed colours show their palette index, so index 5 becomes 索引5. ColorCellRenderer
            // shows such text as is, because it lacks the # prefix.
            if (color.isIndexed()) {
                return "索引" + color.getColorIndex();
            }
            // 对于RGB颜色，转换为com.jediterm.core.Color并获取RGB值
            try {
                com.jediterm.core.Color rgb = color.toColor();
                // Two uppercase hex digits are written per channel. For example, red 255, green
                // 128, blue 0 gives #FF8000, the form parseColorString reads.
                return String.format("#%02X%02X%02X",
                        rgb.getRed(),
                        rgb.getGreen(),
                        rgb.getBlue());
            } catch (Exception e) {
                // If the conversion throws, a fixed label replaces the hex code, and the renderer
                // leaves it as plain text.
                return "RGB颜色";
            }
        }
    }

    /**
     * 布尔值渲染器
     */
    private static class BooleanRenderer extends DefaultTableCellRenderer {
        /**
         * One checkbox instance is reused for all Boolean cells, so its state and background are
         * set on each call.
         */
        private final JCheckBox checkBox = new JCheckBox();

        public BooleanRenderer() {
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            checkBox.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof Boolean) {
                checkBox.setSelected((Boolean) value);
                // The background follows selection so that a selected row stays highlighted across
                // this cell.
                checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                return checkBox;
            }
            // Non-Boolean values fall back to the default label rendering.
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * 颜色单元格渲染器
     */
    private static class ColorCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // Called first so that the label text is the cell's string. That text stays visible
            // for 默认, indexed and unparsable values.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(SwingConstants.CENTER);
            // 先复位颜色：本渲染器被各行共用，不能沿用上一格设置的颜色
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

            // The cast holds because getValueAt returns text for both colour columns.
            String colorStr = (String) value;
            if (colorStr != null && !"默认".equals(colorStr)) {
                // 尝试解析颜色字符串并设置背景色
                try {
                    Color awtColor = parseColorString(colorStr);
                    if (awtColor != null) {
                        setBackground(awtColor);
                        // 计算对比色，确保文本可读
                        double luminance = (0.299 * awtColor.getRed() +
                                0.587 * awtColor.getGreen() +
                                0.114 * awtColor.getBlue()) / 255;
                        // Weighted luminance picks the text colour. For #FF8000 it is (0.299*255 +
                        // 0.587*128 + 0.114*0)/255 ≈ 0.59, above 0.5, so the text is black. For
                        // #000080 it is about 0.06, so the text is white.
                        setForeground(luminance > 0.5 ? Color.BLACK : Color.WHITE);
                        // A single space replaces the hex text, so a parsed colour shows as a
                        // plain swatch.
                        setText(" ");
                    }
                } catch (Exception e) {
                    // 解析失败时使用默认显示
                }
            }
            return this;
        }

        private Color parseColorString(String colorStr) {
            // 仅支持 #RRGGBB 格式
            if (colorStr.startsWith("#")) {
                // Reads fixed positions 1–3, 3–5 and 5–7. A string shorter than seven characters,
                // or with non-hex digits, throws; the caller's catch turns that into the plain
                // text display.
                int r = Integer.parseInt(colorStr.substring(1, 3), 16);
                int g = Integer.parseInt(colorStr.substring(3, 5), 16);
                int b = Integer.parseInt(colorStr.substring(5, 7), 16);
                return new Color(r, g, b);
            }
            // Strings without # return null, which leaves the cell as text.
            return null;
        }
    }

    /**
     * 颜色单元格编辑器
     */
    private class ColorCellEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * The button is the whole editor: JTable shows it in place of the cell, and a click opens
         * the colour chooser.
         */
        private final JButton colorButton = new JButton();
        private final boolean isForeground;
        /**
         * Set in getTableCellEditorComponent each time editing starts, before any click on the
         * button, and read by both helper methods.
         */
        private KeywordRule currentRule;

        public ColorCellEditor(boolean isForeground) {
            this.isForeground = isForeground;
            colorButton.setBorderPainted(false);
            colorButton.setFocusPainted(false);
            colorButton.setContentAreaFilled(true);

            colorButton.addActionListener(e -> {
                // The chooser starts from the rule's current RGB colour, or white when none is
                // known. Cancelling returns null, so nothing changes and editing is not stopped
                // here.
                Color initialColor = getCurrentColor();
                Color selectedColor = JColorChooser.showDialog(
                        KeywordRuleManagerPanel.this,
                        isForeground ? "选择前景色" : "选择背景色",
                        initialColor != null ? initialColor : Color.WHITE
                );
                if (selectedColor != null) {
                    updateRuleColor(selectedColor);
                    // Stopping the edit makes JTable remove the button and pass the null from
                    // getCellEditorValue to setValueAt. AbstractTableModel's setValueAt does
                    // nothing, so that null is ignored.
                    fireEditingStopped();
                }
            });
        }

        private Color getCurrentColor() {
            if (currentRule == null) {
                return null;
            }
            TextStyle style = currentRule.getStyle();
            if (style == null) {
                return null;
            }
            TerminalColor terminalColor = isForeground ? style.getForeground() : style.getBackground();
            // Indexed colours give null because they are not converted here, so the button shows
            // its placeholder and the chooser starts at white.
            if (terminalColor == null || terminalColor.isIndexed()) {
                return null;
            }
            // 将TerminalColor转换为AWT Color
            try {
                com.jediterm.core.Color rgb = terminalColor.toColor();
                return new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
            } catch (Exception e) {
                return null;
            }
        }

        private void updateRuleColor(Color selectedColor) {
            if (currentRule == null) {
                return;
            }
            try {
                // 创建新的TextStyle
                TextStyle oldStyle = currentRule.getStyle();
                // Both colours and each set Option are copied from the old style before one colour
                // is overwritten below. Changing the foreground therefore keeps the background and
                // attributes such as bold.
                TextStyle.Builder builder = new TextStyle.Builder();

                // 复制原有样式
                if (oldStyle != null) {
                    builder.setForeground(oldStyle.getForeground());
                    builder.setBackground(oldStyle.getBackground());
                    // 复制原有选项（如bold, italic, underline等）
                    for (TextStyle.Option option : TextStyle.Option.values()) {
                        if (oldStyle.hasOption(option)) {
                            builder.setOption(option, true);
                        }
                    }
                }

                // 设置新颜色
                TerminalColor newTerminalColor = TerminalColor.rgb(
                        selectedColor.getRed(),
                        selectedColor.getGreen(),
                        selectedColor.getBlue()
                );

                if (isForeground) {
                    builder.setForeground(newTerminalColor);
                } else {
                    builder.setBackground(newTerminalColor);
                }

                TextStyle newStyle = builder.build();

                // 创建新规则（确保启用）
                KeywordRule newRule = new KeywordRule(
                        currentRule.getName(),
                        currentRule.getPattern().pattern(),
                        newStyle,
                        true, // 确保启用
                        currentRule.getCommandType(),
                        currentRule.getPriority()
                );

                // 替换规则
                filterManager.removeDynamicRule(currentRule);
                filterManager.addDynamicRule(newRule);

                // 保存配置
                filterManager.saveConfig();

                // currentRule still refers to the replaced rule here, but its name equals the new
                // rule's. The table is then reloaded directly rather than through the listener.
                updateStatus("已更新规则 '" + currentRule.getName() + "' 的" +
                        (isForeground ? "前景色" : "背景色") + "并启用");

                // 重新加载表格数据
                reloadTableData();

            } catch (Exception e) {
                showError("更新颜色失败", e);
            }
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) {
            // The row index maps straight to a model row because no sorter is set. A null from
            // getRuleAt leaves the button in its placeholder state, and a later updateRuleColor
            // does nothing.
            currentRule = tableModel.getRuleAt(row);
            Color color = getCurrentColor();
            if (color != null) {
                colorButton.setBackground(color);
                colorButton.setText(" ");
            } else {
                colorButton.setBackground(Color.LIGHT_GRAY);
                colorButton.setText("点击选择");
            }
            return colorButton;
        }

        /**
         * Returns null because the colour is written through the manager, not through the table
         * model.
         */
        @Override
        public Object getCellEditorValue() {
            // 编辑完成后的值，对于颜色编辑器可返回null
            return null;
        }
    }

    /**
     * 显示关键词规则管理器窗口
     */
    public static void showManagerWindow(@NotNull DynamicKeywordFilterManager filterManager) {
        // Each call opens a separate frame with its own panel and change listener;
        // DISPOSE_ON_CLOSE releases only that frame.
        JFrame frame = new JFrame("关键词规则管理器");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(900, 600);
        // Passing null centres the 900 by 600 window on the screen.
        frame.setLocationRelativeTo(null);

        KeywordRuleManagerPanel panel = new KeywordRuleManagerPanel(filterManager);
        frame.add(panel);

        frame.setVisible(true);
    }

    /**
     * 主函数
     */
    public static void main(String[] args) {
        // All Swing setup runs on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel cannot be set, the error is printed and the default
                // look and feel is kept.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Standalone use builds a manager with its no-argument constructor and opens the
            // window for it.
            DynamicKeywordFilterManager manager = new DynamicKeywordFilterManager();
            showManagerWindow(manager);
        });
    }
}
