/*
 * Lets the user create or edit a keyword highlighting rule in a modal Swing dialog. The form holds
 * a name, a regex, an enabled flag, a command type, a priority and two colors. Color buttons
 * update the chosen colors and their own look, and OK validates the input before building a new
 * KeywordRule from the form. Callers open the dialog and then read isConfirmed and getRule. In
 * edit mode getRule still returns the rule that was passed in when the user cancels.
 */
package com.jediterm.app;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumSet;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A modal dialog whose result is read after it closes. Check isConfirmed before trusting getRule.
 */
public class KeywordRuleDialog extends JDialog {

    private JTextField nameField;
    private JTextField patternField;
    private JCheckBox enabledCheckBox;
    private JComboBox<String> commandTypeCombo;
    private JSpinner prioritySpinner;
    private JButton foregroundColorButton;
    private JButton backgroundColorButton;
    private JButton okButton;
    private JButton cancelButton;
    private JTextArea previewTextArea;

    /**
     * Red is used for any new rule, and it stays red when an edited rule's foreground cannot be
     * read.
     */
    private Color foregroundColor = Color.RED;
    /**
     * Null means no background color, and awtColorToTerminalColor passes that null into the
     * TextStyle.
     */
    private Color backgroundColor = null;
    private boolean confirmed = false;
    /**
     * Holds the rule being edited, or null when adding, and createRule replaces it only when OK
     * succeeds.
     */
    private KeywordRule rule;

    // 预览文本
    private static final String PREVIEW_TEXT = "This is a preview of the keyword highlighting.";

    /**
     * The third super argument makes the dialog modal. The title text depends on whether a rule is
     * being edited.
     */
    public KeywordRuleDialog(@NotNull Frame owner, @Nullable KeywordRule existingRule) {
        super(owner, existingRule == null ? "添加关键词规则" : "编辑关键词规则", true);
        this.rule = existingRule;

        setLayout(new BorderLayout(10, 10));
        setSize(600, 500);
        setLocationRelativeTo(owner);

        // 创建主面板
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // 表单面板
        JPanel formPanel = createFormPanel();
        mainPanel.add(formPanel, BorderLayout.CENTER);

        // 预览面板
        JPanel previewPanel = createPreviewPanel();
        mainPanel.add(previewPanel, BorderLayout.SOUTH);

        // 按钮面板
        JPanel buttonPanel = createButtonPanel();
        // The buttons sit at the top (NORTH) and the preview at the bottom, around the form.
        mainPanel.add(buttonPanel, BorderLayout.NORTH);

        add(mainPanel);

        // 如果是编辑模式，填充已有数据
        if (existingRule != null) {
            populateForm(existingRule);
        }

        updatePreview();
    }

    /**
     * One GridBagConstraints object is reused for every cell, so weightx and fill carry over until
     * they are reset. From row 2 on, weightx stays 0.
     */
    private JPanel createFormPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder("规则设置"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;

        // 规则名称
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("名称:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        nameField = new JTextField(20);
        panel.add(nameField, gbc);

        // 正则表达式
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        panel.add(new JLabel("正则表达式:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        patternField = new JTextField(20);
        panel.add(patternField, gbc);

        // 启用
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0;
        panel.add(new JLabel("启用:"), gbc);
        gbc.gridx = 1;
        enabledCheckBox = new JCheckBox();
        panel.add(enabledCheckBox, gbc);

        // 命令类型
        gbc.gridx = 0; gbc.gridy = 3;
        panel.add(new JLabel("命令类型:"), gbc);
        gbc.gridx = 1;
        commandTypeCombo = new JComboBox<>(new String[]{"all", "tail", "less", "cat"});
        panel.add(commandTypeCombo, gbc);

        // 优先级
        gbc.gridx = 0; gbc.gridy = 4;
        panel.add(new JLabel("优先级:"), gbc);
        gbc.gridx = 1;
        // Priority starts at 0 and ranges from -1000 to 1000 in steps of 1. Its Integer value is
        // what createRule casts.
        prioritySpinner = new JSpinner(new SpinnerNumberModel(0, -1000, 1000, 1));
        panel.add(prioritySpinner, gbc);

        // 前景色
        gbc.gridx = 0; gbc.gridy = 5;
        panel.add(new JLabel("前景色:"), gbc);
        gbc.gridx = 1;
        foregroundColorButton = new JButton("选择颜色");
        foregroundColorButton.addActionListener(e -> chooseForegroundColor());
        panel.add(foregroundColorButton, gbc);

        // 背景色
        gbc.gridx = 0; gbc.gridy = 6;
        panel.add(new JLabel("背景色:"), gbc);
        gbc.gridx = 1;
        backgroundColorButton = new JButton("选择颜色");
        backgroundColorButton.addActionListener(e -> chooseBackgroundColor());
        panel.add(backgroundColorButton, gbc);

        // 底部空白
        gbc.gridx = 0; gbc.gridy = 8; gbc.gridwidth = 2;
        gbc.weighty = 1.0; gbc.fill = GridBagConstraints.BOTH;
        panel.add(Box.createVerticalGlue(), gbc);

        return panel;
    }

    private JPanel createPreviewPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(new TitledBorder("预览"));
        // A width of 0 does no harm because BorderLayout.SOUTH stretches the panel to full width.
        // Only the 100-pixel height matters.
        panel.setPreferredSize(new Dimension(0, 100));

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

        okButton = new JButton("确定");
        cancelButton = new JButton("取消");

        // The dialog stays open when validation fails. confirmed is set before the rule is built,
        // and the dialog is disposed last.
        okButton.addActionListener(e -> {
            if (validateInput()) {
                confirmed = true;
                createRule();
                dispose();
            }
        });

        // Cancel leaves confirmed false and rule unchanged.
        cancelButton.addActionListener(e -> dispose());

        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }

    /**
     * Copies an existing rule into the widgets.
     */
    private void populateForm(@NotNull KeywordRule rule) {
        nameField.setText(rule.getName());
        patternField.setText(rule.getPattern().pattern());
        enabledCheckBox.setSelected(rule.isEnabled());
        // A command type that is not one of the four entries leaves the current combo selection,
        // because the combo box is not editable.
        commandTypeCombo.setSelectedItem(rule.getCommandType());
        prioritySpinner.setValue(rule.getPriority());

        // 设置前景色
        TextStyle style = rule.getStyle();
        if (style.getForeground() != null) {
            try {
                // Only red, green and blue are copied. Any exception is ignored, so the color
                // keeps its current value and the button keeps its "选择颜色" text.
                com.jediterm.core.Color color = style.getForeground().toColor();
                foregroundColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
                updateColorButton(foregroundColorButton, foregroundColor);
            } catch (Exception ignored) {}
        }

        // 设置背景色
        if (style.getBackground() != null) {
            try {
                com.jediterm.core.Color color = style.getBackground().toColor();
                backgroundColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
                updateColorButton(backgroundColorButton, backgroundColor);
            } catch (Exception ignored) {}
        }
    }

    private void chooseForegroundColor() {
        Color color = JColorChooser.showDialog(this, "选择前景色", foregroundColor);
        if (color != null) {
            foregroundColor = color;
            updateColorButton(foregroundColorButton, color);
            updatePreview();
        }
    }

    private void chooseBackgroundColor() {
        // The chooser starts at white when no background has been chosen yet. A null result means
        // the user cancelled, and nothing changes.
        Color color = JColorChooser.showDialog(this, "选择背景色", backgroundColor != null ? backgroundColor : Color.WHITE);
        if (color != null) {
            backgroundColor = color;
            updateColorButton(backgroundColorButton, color);
            updatePreview();
        }
    }

    /**
     * Shows the color as text, for example RGB(255,0,0), on a button painted in that color, with
     * black or white text chosen for contrast.
     */
    private void updateColorButton(@NotNull JButton button, @NotNull Color color) {
        button.setText(String.format("RGB(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue()));
        button.setBackground(color);
        button.setForeground(getContrastColor(color));
    }

    /**
     * Uses weighted luminance from 0 to 1. For yellow (255,255,0): (0.299*255 + 0.587*255)/255 ≈
     * 0.886 > 0.5, so the text is black. For pure blue (0,0,255) the value is 0.114, so the text
     * is white.
     */
    private Color getContrastColor(Color color) {
        // 计算亮度
        double luminance = (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Checks the fields in order and stops at the first failure, showing one error box.
     */
    private boolean validateInput() {
        String name = nameField.getText().trim();
        String pattern = patternField.getText().trim();

        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, "请输入规则名称！", "错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (pattern.isEmpty()) {
            JOptionPane.showMessageDialog(this, "请输入正则表达式模式！", "错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // 验证正则表达式
        try {
            Pattern.compile(pattern);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "无效的正则表达式: " + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Runs only after validateInput has returned true. It reads the same trimmed name and pattern
     * that were checked.
     */
    private void createRule() {
        String name = nameField.getText().trim();
        String pattern = patternField.getText().trim();
        boolean enabled = enabledCheckBox.isSelected();
        String commandType = (String) commandTypeCombo.getSelectedItem();
        int priority = (Integer) prioritySpinner.getValue();

        // 创建样式
        TerminalColor foreground = awtColorToTerminalColor(foregroundColor);
        TerminalColor background = awtColorToTerminalColor(backgroundColor);

        // The style carries only colors. No options such as bold or underline are set.
        TextStyle style = new TextStyle(foreground, background,
                EnumSet.noneOf(TextStyle.Option.class));

        rule = new KeywordRule(name, pattern, style, enabled, commandType, priority);
    }

    @Nullable
    private TerminalColor awtColorToTerminalColor(@Nullable Color color) {
        if (color == null) return null;
        return TerminalColor.rgb(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Resets the preview area to PREVIEW_TEXT and repaints it. It is called after each color
     * change and once in the constructor.
     */
    private void updatePreview() {
        previewTextArea.setText(PREVIEW_TEXT);
        previewTextArea.repaint();
    }

    /**
     * True only after OK passed validation and a new rule was built.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    @Nullable
    public KeywordRule getRule() {
        return rule;
    }
}
