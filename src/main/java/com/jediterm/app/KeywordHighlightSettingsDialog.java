/*
 * Provides a modal editor for keyword highlight rules that writes every edit straight into the
 * shared KeywordHighlightConfig and keeps a snapshot to roll back to. The constructor records the
 * rules and enabled flag, then builds the UI and fills the table. The add, edit, delete, move and
 * checkbox handlers each change both the config and the RulesTableModel so the two stay in the
 * same order. Apply saves the config and, on success, takes a new snapshot. Cancel and the
 * title-bar close restore the snapshot. RulesTableModel turns each rule into ten read-only
 * columns, and ColorCellRenderer paints the two color columns as swatches.
 */
package com.jediterm.app;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关键词高亮设置对话框
 */
public class KeywordHighlightSettingsDialog extends JDialog {
  private static final Logger LOG = LoggerFactory.getLogger(KeywordHighlightSettingsDialog.class);
  
  /**
   * Shared with the caller and changed in place by every handler, so edits are live before Apply;
   * only discardChanges undoes them.
   */
  private final KeywordHighlightConfig config;
  private JTable rulesTable;
  private RulesTableModel tableModel;
  private JCheckBox enabledCheckBox;
  private JButton addButton;
  private JButton editButton;
  private JButton deleteButton;
  private JButton moveUpButton;
  private JButton moveDownButton;
  private JButton importButton;
  private JButton exportButton;
  private JButton applyButton;
  private JButton okButton;
  private JButton cancelButton;
  private JPanel previewPanel;
  private JTextArea previewTextArea;
  // 打开对话框（或上次应用）时的规则和启用状态，取消时恢复
  private List<KeywordRule> savedRules;
  private boolean savedEnabled;
  
  private static final String PREVIEW_TEXT = 
    "ERROR: Failed to connect to server 192.168.1.100\n" +
    "WARN: Disk usage is at 95%\n" +
    "INFO: Connection established successfully\n" +
    "Processing file: /var/log/app.log\n" +
    "Timestamp: 2024-01-15 14:30:25.123\n" +
    "User ID: 12345, Session ID: ABC_67890\n" +
    "// This is a comment\n" +
    "if (condition) {\n" +
    "    return result;\n" +
    "}\n";
  
  public KeywordHighlightSettingsDialog(@NotNull Frame owner, @NotNull KeywordHighlightConfig config) {
    super(owner, "关键词高亮设置", true);
    this.config = config;
    // Taken before any UI is built, so Cancel returns to the state at opening until a successful
    // Apply replaces it.
    this.savedRules = config.getRules();
    this.savedEnabled = config.isEnabled();
    
    setLayout(new BorderLayout(10, 10));
    setSize(1000, 700);
    setLocationRelativeTo(owner);
    
    JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    // 顶部：全局设置
    JPanel topPanel = createTopPanel();
    mainPanel.add(topPanel, BorderLayout.NORTH);
    
    // 中间：规则表格
    JPanel tablePanel = createTablePanel();
    mainPanel.add(tablePanel, BorderLayout.CENTER);
    
    // 底部：按钮面板
    JPanel buttonPanel = createButtonPanel();
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    
    add(mainPanel);
    
    // Must run after the panels are built: loadRules needs tableModel and updatePreview needs
    // previewTextArea, both created inside createTablePanel.
    loadRules();
    updatePreview();
  }
  
  private JPanel createTopPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.setBorder(new TitledBorder("全局设置"));
    
    enabledCheckBox = new JCheckBox("启用关键词高亮");
    enabledCheckBox.setSelected(config.isEnabled());
    // Writes to the config at once; an unapplied toggle is reverted by Cancel or closing the
    // window.
    enabledCheckBox.addActionListener(e -> {
      config.setEnabled(enabledCheckBox.isSelected());
      updatePreview();
    });
    panel.add(enabledCheckBox);
    
    return panel;
  }
  
  private JPanel createTablePanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    
    // 创建表格模型
    tableModel = new RulesTableModel();
    rulesTable = new JTable(tableModel);
    rulesTable.setRowHeight(25);
    // The only caller of updateButtonStates, so the buttons stay enabled until the first selection
    // change; the handlers guard against no selection for that reason.
    rulesTable.getSelectionModel().addListSelectionListener(e -> updateButtonStates());
    
    // 设置颜色列渲染器
    rulesTable.setDefaultRenderer(Color.class, new ColorCellRenderer());
    
    // 设置列宽
    rulesTable.getColumnModel().getColumn(0).setPreferredWidth(120); // 名称
    rulesTable.getColumnModel().getColumn(1).setPreferredWidth(200); // 模式
    rulesTable.getColumnModel().getColumn(2).setPreferredWidth(80);  // 启用
    rulesTable.getColumnModel().getColumn(3).setPreferredWidth(80);  // 命令类型
    rulesTable.getColumnModel().getColumn(4).setPreferredWidth(60);  // 优先级
    rulesTable.getColumnModel().getColumn(5).setPreferredWidth(100); // 前景色
    rulesTable.getColumnModel().getColumn(6).setPreferredWidth(100); // 背景色
    rulesTable.getColumnModel().getColumn(7).setPreferredWidth(60);  // 粗体
    rulesTable.getColumnModel().getColumn(8).setPreferredWidth(60);  // 斜体
    rulesTable.getColumnModel().getColumn(9).setPreferredWidth(60);  // 下划线
    
    JScrollPane scrollPane = new JScrollPane(rulesTable);
    scrollPane.setBorder(new TitledBorder("关键词规则"));
    
    // 表格按钮面板（添加、编辑、删除、上移、下移、导入、导出）
    JPanel tableButtonPanel = createTableButtonPanel();
    
    panel.add(scrollPane, BorderLayout.CENTER);
    panel.add(tableButtonPanel, BorderLayout.EAST);
    
    // 预览面板
    previewPanel = createPreviewPanel();
    panel.add(previewPanel, BorderLayout.SOUTH);
    
    return panel;
  }
  
  private JPanel createTableButtonPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(new EmptyBorder(0, 5, 0, 0));
    
    addButton = new JButton("添加");
    editButton = new JButton("编辑");
    deleteButton = new JButton("删除");
    moveUpButton = new JButton("上移");
    moveDownButton = new JButton("下移");
    importButton = new JButton("导入");
    exportButton = new JButton("导出");
    
    addButton.addActionListener(e -> addRule());
    editButton.addActionListener(e -> editRule());
    deleteButton.addActionListener(e -> deleteRule());
    // The direction is added to the selected row index: -1 moves up, +1 moves down.
    moveUpButton.addActionListener(e -> moveRule(-1));
    moveDownButton.addActionListener(e -> moveRule(1));
    importButton.addActionListener(e -> importConfig());
    exportButton.addActionListener(e -> exportConfig());
    
    panel.add(addButton);
    panel.add(Box.createVerticalStrut(5));
    panel.add(editButton);
    panel.add(Box.createVerticalStrut(5));
    panel.add(deleteButton);
    panel.add(Box.createVerticalStrut(10));
    panel.add(moveUpButton);
    panel.add(Box.createVerticalStrut(5));
    panel.add(moveDownButton);
    panel.add(Box.createVerticalStrut(10));
    panel.add(importButton);
    panel.add(Box.createVerticalStrut(5));
    panel.add(exportButton);
    panel.add(Box.createVerticalGlue());
    
    return panel;
  }
  
  private JPanel createPreviewPanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(new TitledBorder("预览"));
    // A preferred width of 0 does no harm because the SOUTH slot of BorderLayout stretches the
    // panel to full width; only the 150 pixel height takes effect.
    panel.setPreferredSize(new Dimension(0, 150));
    
    previewTextArea = new JTextArea(PREVIEW_TEXT);
    previewTextArea.setEditable(false);
    previewTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    previewTextArea.setLineWrap(true);
    previewTextArea.setWrapStyleWord(true);
    
    JScrollPane scrollPane = new JScrollPane(previewTextArea);
    panel.add(scrollPane, BorderLayout.CENTER);
    
    return panel;
  }
  
  private JPanel createButtonPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    
    applyButton = new JButton("应用");
    okButton = new JButton("确定");
    cancelButton = new JButton("取消");
    
    applyButton.addActionListener(e -> applyChanges());
    // dispose() does not fire windowClosing, so this path keeps the config as applied and never
    // runs discardChanges.
    okButton.addActionListener(e -> {
      applyChanges();
      dispose();
    });
    cancelButton.addActionListener(e -> {
      // Called explicitly because dispose() alone would not trigger the windowClosing rollback.
      discardChanges();
      dispose();
    });
    // Handles the title-bar close; after this listener the dialog's default close operation hides
    // it.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        discardChanges();
      }
    });
    
    panel.add(applyButton);
    panel.add(okButton);
    panel.add(cancelButton);
    
    return panel;
  }
  
  private void loadRules() {
    // The model copies the list, so from here on each handler has to update both the config and
    // the model.
    tableModel.setRules(config.getRules());
  }
  
  private void updateButtonStates() {
    // No row sorter is installed, so the view row index is also the model index.
    int selectedRow = rulesTable.getSelectedRow();
    boolean hasSelection = selectedRow >= 0;
    
    editButton.setEnabled(hasSelection);
    deleteButton.setEnabled(hasSelection);
    moveUpButton.setEnabled(hasSelection && selectedRow > 0);
    // With 3 rows, selecting row 0 disables Move up and selecting row 2 disables Move down (2 is
    // not below 3 - 1).
    moveDownButton.setEnabled(hasSelection && selectedRow < tableModel.getRowCount() - 1);
  }
  
  private void addRule() {
    // Passing null opens the rule dialog with no existing rule, for a new one; the cast holds
    // because the constructor only accepts a Frame owner.
    KeywordRuleDialog dialog = new KeywordRuleDialog((Frame) getOwner(), null);
    dialog.setVisible(true);
    
    if (dialog.isConfirmed()) {
      KeywordRule rule = dialog.getRule();
      // A confirmed dialog that returns no rule changes nothing.
      if (rule != null) {
        config.addRule(rule);
        tableModel.addRule(rule);
        updatePreview();
      }
    }
  }
  
  private void editRule() {
    int selectedRow = rulesTable.getSelectedRow();
    // Guards against clicks made before any selection, while the buttons are still enabled.
    if (selectedRow >= 0) {
      KeywordRule oldRule = tableModel.getRuleAt(selectedRow);
      KeywordRuleDialog dialog = new KeywordRuleDialog((Frame) getOwner(), oldRule);
      dialog.setVisible(true);
      
      if (dialog.isConfirmed()) {
        KeywordRule newRule = dialog.getRule();
        if (newRule != null) {
          // The config finds the rule by the old object, while the table replaces it by row index,
          // so both keep the same position.
          config.updateRule(oldRule, newRule);
          tableModel.updateRule(selectedRow, newRule);
          updatePreview();
        }
      }
    }
  }
  
  private void deleteRule() {
    int selectedRow = rulesTable.getSelectedRow();
    if (selectedRow >= 0) {
      KeywordRule rule = tableModel.getRuleAt(selectedRow);
      // The confirmation names the rule so the user can check the row before anything is removed.
      int confirm = JOptionPane.showConfirmDialog(this,
          "确定要删除规则 '" + rule.getName() + "' 吗？",
          "确认删除",
          JOptionPane.YES_NO_OPTION);
      
      if (confirm == JOptionPane.YES_OPTION) {
        // The config removes by object and the model by index; both refer to the same selected
        // rule.
        config.removeRule(rule);
        tableModel.removeRule(selectedRow);
        updatePreview();
      }
    }
  }
  
  private void moveRule(int direction) {
    int selectedRow = rulesTable.getSelectedRow();
    if (selectedRow >= 0) {
      int newRow = selectedRow + direction;
      // Redundant with the button states, but it keeps a stale click from moving past either end.
      if (newRow >= 0 && newRow < tableModel.getRowCount()) {
        tableModel.moveRule(selectedRow, newRow);
        // The model's fireTableDataChanged makes JTable clear its selection, so the moved row is
        // selected again; this fires the selection listener, which updates the move buttons for
        // the new position.
        rulesTable.setRowSelectionInterval(newRow, newRow);
        
        // 按表格顺序重建配置中的规则
        config.clearRules();
        // getRules returns a copy, so clearing and refilling the config cannot disturb this loop.
        for (KeywordRule rule : tableModel.getRules()) {
          config.addRule(rule);
        }
      }
    }
  }
  
  private void importConfig() {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileFilter(new FileNameExtensionFilter("JSON配置文件 (*.json)", "json"));
    int result = fileChooser.showOpenDialog(this);
    if (result == JFileChooser.APPROVE_OPTION) {
      File file = fileChooser.getSelectedFile();
      // On success the table and checkbox are reloaded from the config, but the snapshot is left
      // alone, so Cancel or closing the window also undoes the import.
      if (config.loadFromFile(file.getPath())) {
        loadRules();
        enabledCheckBox.setSelected(config.isEnabled());
        updatePreview();
        JOptionPane.showMessageDialog(this, "配置导入成功！");
      } else {
        JOptionPane.showMessageDialog(this, "配置导入失败！", "错误", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  private void exportConfig() {
    JFileChooser fileChooser = new JFileChooser();
    // Suggests a default file name in the save dialog; the user can still change it.
    fileChooser.setSelectedFile(new File("keyword-highlight.json"));
    fileChooser.setFileFilter(new FileNameExtensionFilter("JSON配置文件 (*.json)", "json"));
    
    int result = fileChooser.showSaveDialog(this);
    if (result == JFileChooser.APPROVE_OPTION) {
      String filePath = fileChooser.getSelectedFile().getPath();
      // "rules" becomes "rules.json", while "Rules.JSON" is kept as it is because the check is
      // case-insensitive.
      if (!filePath.toLowerCase().endsWith(".json")) {
        filePath += ".json";
      }
      
      // Writes the current in-memory config, including unapplied edits, without touching the
      // snapshot.
      if (config.saveToFile(filePath)) {
        JOptionPane.showMessageDialog(this, "配置导出成功！");
      } else {
        JOptionPane.showMessageDialog(this, "配置导出失败！", "错误", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  /**
   * 丢弃未应用的修改：恢复打开对话框（或上次应用）时的规则和启用状态
   */
  private void discardChanges() {
    // Clears first so the restored rules keep their snapshot order and no edited rule remains.
    config.clearRules();
    savedRules.forEach(config::addRule);
    config.setEnabled(savedEnabled);
  }
  
  private void applyChanges() {
    // Saves with no path argument; the snapshot is refreshed only on success, so after a failed
    // save Cancel still returns to the last saved state.
    if (config.saveToFile()) {
      savedRules = config.getRules();
      savedEnabled = config.isEnabled();
      JOptionPane.showMessageDialog(this, "配置已保存！");
    } else {
      JOptionPane.showMessageDialog(this, "配置保存失败！", "错误", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  private void updatePreview() {
    // 只重新设置示例文本，不应用高亮规则
    previewTextArea.setText(PREVIEW_TEXT);
    previewTextArea.repaint();
  }
  
  /**
   * 规则表格模型
   */
  private static class RulesTableModel extends AbstractTableModel {
    /**
     * Kept parallel with columnClasses and with the getValueAt switch: all three have ten entries
     * in the same order.
     */
    private final String[] columnNames = {
      "名称", "模式", "启用", "命令类型", "优先级", 
      "前景色", "背景色", "粗体", "斜体", "下划线"
    };
    /**
     * JTable picks renderers by these classes: check boxes for Boolean, right-aligned numbers for
     * Integer, and ColorCellRenderer for Color.
     */
    private final Class<?>[] columnClasses = {
      String.class, String.class, Boolean.class, String.class, Integer.class,
      Color.class, Color.class, Boolean.class, Boolean.class, Boolean.class
    };
    
    private List<KeywordRule> rules = new ArrayList<>();
    
    public void setRules(List<KeywordRule> rules) {
      // Copied so later changes to the caller's list cannot change the rows without a table event.
      this.rules = new ArrayList<>(rules);
      fireTableDataChanged();
    }
    
    public List<KeywordRule> getRules() {
      // Returns a copy so callers such as moveRule can iterate while the config is rebuilt.
      return new ArrayList<>(rules);
    }
    
    public void addRule(KeywordRule rule) {
      rules.add(rule);
      // The new row is always the last one, so its index is size - 1 after the add.
      fireTableRowsInserted(rules.size() - 1, rules.size() - 1);
    }
    
    public void updateRule(int row, KeywordRule rule) {
      rules.set(row, rule);
      fireTableRowsUpdated(row, row);
    }
    
    public void removeRule(int row) {
      rules.remove(row);
      fireTableRowsDeleted(row, row);
    }
    
    public void moveRule(int fromRow, int toRow) {
      // Example: [a,b,c] moving row 2 to 1 removes c to give [a,b], then inserts it at 1 to give
      // [a,c,b]; moving row 0 to 1 gives [b,a,c].
      KeywordRule rule = rules.remove(fromRow);
      rules.add(toRow, rule);
      // Two rows change, so a whole-table event is fired, which also clears JTable's selection.
      fireTableDataChanged();
    }
    
    public KeywordRule getRuleAt(int row) {
      return rules.get(row);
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
    public Class<?> getColumnClass(int column) {
      return columnClasses[column];
    }
    
    @Override
    public Object getValueAt(int row, int column) {
      KeywordRule rule = rules.get(row);
      TextStyle style = rule.getStyle();
      
      return switch (column) {
        case 0 -> rule.getName();
        // Shows the regex source string, not the compiled Pattern.
        case 1 -> rule.getPattern().pattern();
        case 2 -> rule.isEnabled();
        case 3 -> rule.getCommandType();
        case 4 -> rule.getPriority();
        case 5 -> terminalColorToAwtColor(style.getForeground());
        case 6 -> terminalColorToAwtColor(style.getBackground());
        case 7 -> style.hasOption(TextStyle.Option.BOLD);
        case 8 -> style.hasOption(TextStyle.Option.ITALIC);
        case 9 -> style.hasOption(TextStyle.Option.UNDERLINED);
        default -> null;
      };
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
      // The table is read-only; all changes go through the rule dialog and the handlers.
      return false;
    }
    
    private @Nullable Color terminalColorToAwtColor(@Nullable TerminalColor terminalColor) {
      // A missing color gives null, which ColorCellRenderer draws as an empty cell with the
      // table's normal colors.
      if (terminalColor == null) return null;
      
      try {
        if (terminalColor.isIndexed()) {
          // Example: index 9 maps to RGB (255,128,128); index 200 is outside 0..15 and is shown as
          // gray.
          int index = terminalColor.getColorIndex();
          // 标准16色
          if (index >= 0 && index <= 15) {
            return getBasicColor(index);
          }
          // 其他索引颜色，返回灰色作为默认值
          return Color.GRAY;
        } else {
          // RGB颜色，使用toColor()方法转换
          com.jediterm.core.Color color = terminalColor.toColor();
          // Only red, green and blue are copied, so the swatch is always opaque.
          return new Color(color.getRed(), color.getGreen(), color.getBlue());
        }
      } catch (Exception e) {
        // 如果转换失败，返回黑色
        return Color.BLACK;
      }
    }
    
    @NotNull
    private Color getBasicColor(int index) {
      // 简化处理：使用标准颜色映射
      return switch (index) {
        case 0 -> Color.BLACK;
        case 1 -> Color.RED;
        case 2 -> Color.GREEN;
        case 3 -> Color.YELLOW;
        case 4 -> Color.BLUE;
        case 5 -> Color.MAGENTA;
        case 6 -> Color.CYAN;
        case 7 -> Color.LIGHT_GRAY;
        case 8 -> Color.DARK_GRAY;
        case 9 -> new Color(255, 128, 128);
        case 10 -> new Color(128, 255, 128);
        case 11 -> new Color(255, 255, 128);
        case 12 -> new Color(128, 128, 255);
        case 13 -> new Color(255, 128, 255);
        case 14 -> new Color(128, 255, 255);
        case 15 -> Color.WHITE;
        default -> Color.GRAY;
      };
    }
  }
  
  /**
   * 颜色单元格渲染器
   */
  private static class ColorCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, 
        boolean isSelected, boolean hasFocus, int row, int column) {
      // The superclass sets the font, border and selection colors before the overrides below.
      Component component = super.getTableCellRendererComponent(
          table, value, isSelected, hasFocus, row, column);
      
      if (value instanceof Color color) {
        setText("");
        setBackground(color);
        setForeground(getContrastColor(color));
        setHorizontalAlignment(CENTER);
        setOpaque(true);
      } else {
        // Needed because DefaultTableCellRenderer reuses one component and its setBackground also
        // stores that color as the unselected background, so a swatch color would carry over to
        // later cells.
        setText(value == null ? "" : value.toString());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setOpaque(true);
      }
      
      return component;
    }
    
    private Color getContrastColor(Color color) {
      // 根据背景色计算对比色
      double luminance = (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) / 255;
      return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
  }
  
  /**
   * 显示设置对话框
   */
  public static void showDialog(@NotNull Frame owner, @NotNull KeywordHighlightConfig config) {
    // The constructor builds the UI and loads the rules; setVisible then shows the modal dialog.
    KeywordHighlightSettingsDialog dialog = new KeywordHighlightSettingsDialog(owner, config);
    dialog.setVisible(true);
  }
}
