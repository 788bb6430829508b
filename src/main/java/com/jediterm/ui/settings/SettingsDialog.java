/*
 * Modal dialog that edits the terminal font size and font family stored in the shared
 * ExtendedSettingsProvider. The constructor builds the widgets, lays them out and then fills them
 * from the provider; loadCurrentSettings must come after initComponents because it writes into the
 * spinner and combo box. Edited values reach the provider only through onOk. onReset writes
 * defaults to the provider as soon as the user confirms, and a later Cancel does not undo them.
 * isConfirmed tells the caller whether OK closed the dialog.
 */
package com.jediterm.ui.settings;

import com.jediterm.terminal.ui.settings.ExtendedSettingsProvider;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * 设置对话框
 * 当前支持字体设置
 */
public class SettingsDialog extends JDialog {

    private final ExtendedSettingsProvider settingsProvider;
    /**
     * Set to true only in onOk; it stays false after Cancel or after closing the window with its
     * title-bar button.
     */
    private boolean confirmed = false;

    // UI组件
    private JSpinner fontSizeSpinner;
    private JComboBox<String> fontComboBox;
    private JButton okButton;
    private JButton cancelButton;
    private JButton resetButton;

    public SettingsDialog(Window owner) {
        super(owner, "设置", Dialog.ModalityType.APPLICATION_MODAL);
        this.settingsProvider = ExtendedSettingsProvider.getInstance();

        initComponents();
        layoutComponents();
        loadCurrentSettings();

        setSize(500, 400);
        setLocationRelativeTo(owner);
    }

    /**
     * 初始化组件
     */
    private void initComponents() {
        // 字体大小设置
        SpinnerNumberModel fontSizeModel = new SpinnerNumberModel(18, 8, 36, 1);
        // The model starts at 18, with minimum 8, maximum 36 and step 1; loadCurrentSettings then
        // replaces the 18 with the stored size.
        fontSizeSpinner = new JSpinner(fontSizeModel);

        // 字体选择（只显示等宽字体）
        fontComboBox = new JComboBox<>();
        loadAvailableFonts();

        // 按钮
        okButton = new JButton("确定");
        // Each button only forwards to its handler method, and OK is also triggered by Enter
        // because it is the root pane's default button.
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });

        cancelButton = new JButton("取消");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        resetButton = new JButton("重置为默认");
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onReset();
            }
        });

        // 设置默认按钮
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * 布局组件
     */
    private void layoutComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // 设置面板
        JPanel settingsPanel = new JPanel(new GridBagLayout());
        settingsPanel.setBorder(new TitledBorder("终端设置"));
        // One constraints object is reused for every cell, so settings carry forward: the weightx
        // of 1.0 set for the spinner also applies to the combo box.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        int row = 0;

        // 字体大小
        gbc.gridx = 0; gbc.gridy = row;
        settingsPanel.add(new JLabel("字体大小:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        settingsPanel.add(fontSizeSpinner, gbc);
        row++;

        // 字体名称
        gbc.gridx = 0; gbc.gridy = row;
        settingsPanel.add(new JLabel("字体:"), gbc);
        gbc.gridx = 1;
        settingsPanel.add(fontComboBox, gbc);
        row++;


        // 添加填充空间
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 2; gbc.weighty = 1.0;
        // The glue spans both columns and takes all extra vertical space (weighty 1.0), which
        // keeps the two rows at the top of the panel.
        settingsPanel.add(Box.createVerticalGlue(), gbc);

        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // With right alignment, adding Reset, Cancel and OK in that order puts OK at the far
        // right.
        buttonPanel.add(resetButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(okButton);

        // 添加到主面板
        mainPanel.add(settingsPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * 加载可用字体（只显示等宽字体）
     */
    private void loadAvailableFonts() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontNames = ge.getAvailableFontFamilyNames();

        // 添加一个空选项表示使用默认字体
        fontComboBox.addItem("");

        // 只添加等宽字体
        for (String fontName : fontNames) {
            // The empty first entry added above means default font, and onOk stores it as null.
            // This 12-point plain instance is used only for measuring.
            Font font = new Font(fontName, Font.PLAIN, 12);
            if (isMonospacedFont(fontName, font)) {
                fontComboBox.addItem(fontName);
            }
        }
    }

    /**
     * 检查字体是否为等宽字体
     */
    private boolean isMonospacedFont(String fontName, Font font) {
        // 已知的等宽字体
        String[] monospacedFonts = {
            "Consolas", "Courier New", "DejaVu Sans Mono", "Monaco", "Menlo",
            "Source Code Pro", "Fira Code", "Cascadia Code", "Lucida Console",
            "NSimSun", "SimSun", "Microsoft YaHei Mono"
        };

        // Names in this list are matched ignoring case and accepted without measuring.
        for (String monoFont : monospacedFonts) {
            if (fontName.equalsIgnoreCase(monoFont)) {
                return true;
            }
        }

        // 通过字符测试判断
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        // Any other font counts as monospaced only when 'i' and 'W' have the same advance width;
        // widths of 3 and 11, for example, would exclude it.
        int width1 = metrics.charWidth('i');
        int width2 = metrics.charWidth('W');

        return width1 == width2; // 简单的等宽判断
    }

    /**
     * 加载当前设置
     */
    private void loadCurrentSettings() {
        // 加载字体大小
        fontSizeSpinner.setValue((int) settingsProvider.getFontSize());

        // 加载字体名称
        String currentFontName = settingsProvider.getFontName();
        if (currentFontName != null && !currentFontName.isEmpty()) {
            // The combo box is not editable, so a stored name that is not in the list leaves the
            // current selection unchanged; on first load that is the empty entry added first.
            fontComboBox.setSelectedItem(currentFontName);
        } else {
            fontComboBox.setSelectedItem(""); // 否则选择空项（默认字体）
        }

    }

    /**
     * 确定按钮事件
     */
    private void onOk() {
        // 保存字体大小
        int fontSize = (Integer) fontSizeSpinner.getValue();
        // The spinner's model holds Integers, so the value is unboxed from Integer.
        settingsProvider.setFontSize(fontSize);

        // 保存字体名称
        String selectedFont = (String) fontComboBox.getSelectedItem();
        // A blank or whitespace-only choice is stored as null, and any other name is stored
        // trimmed.
        if (selectedFont != null && !selectedFont.trim().isEmpty()) {
            settingsProvider.setFontName(selectedFont.trim());
        } else {
            settingsProvider.setFontName(null); // 使用默认字体
        }


        confirmed = true;
        // Because the dialog is application-modal, dispose returns control to the caller blocked
        // in setVisible.
        dispose();
    }

    /**
     * 取消按钮事件
     */
    private void onCancel() {
        confirmed = false;
        dispose();
    }

    /**
     * 重置按钮事件
     */
    private void onReset() {
        int confirm = JOptionPane.showConfirmDialog(
            this,
            "确定要重置所有设置为默认值吗？",
            "确认重置",
            JOptionPane.YES_NO_OPTION
        );

        // Any answer other than Yes, including closing the prompt, leaves the settings unchanged.
        if (confirm == JOptionPane.YES_OPTION) {
            // The reset reaches the provider here, before OK is pressed; the form is then reloaded
            // so it shows the new provider values.
            settingsProvider.resetToDefaults();
            loadCurrentSettings(); // 重新加载UI
        }
    }

    /**
     * 检查是否确认
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * 显示设置对话框（便捷方法）
     */
    public static void showDialog(Window parent) {
        // setVisible blocks until the modal dialog is disposed, and this helper discards
        // isConfirmed.
        SettingsDialog dialog = new SettingsDialog(parent);
        dialog.setVisible(true);
    }
}
