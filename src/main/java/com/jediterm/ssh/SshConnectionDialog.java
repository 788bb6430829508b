/*
 * A modal Swing dialog for creating or editing an SSH connection record, covering host, port,
 * credentials, group and connection mode. The constructor first builds the widgets, then arranges
 * them in a label/field grid, then copies the record's values into them; loading must come last
 * because it writes into widgets that earlier steps create. OK validates the required fields,
 * writes every field back into the same record object and closes the dialog with `confirmed` set,
 * while Cancel only closes it. `showDialog` blocks on the modal dialog and then returns either
 * that record or null.
 */
package com.jediterm.ssh;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * SSH连接配置对话框
 */
public class SshConnectionDialog extends JDialog {
    /**
     * Stays false unless `onOk` passes validation, so closing the window by its frame also counts
     * as not confirmed.
     */
    private boolean confirmed = false;
    /**
     * Never null after construction. On OK, the record is mutated in place, so an existing record
     * passed in is the same object returned.
     */
    private SshConnection connection;

    // UI组件
    private JTextField nameField;
    private JTextField hostField;
    private JSpinner portSpinner;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JTextField privateKeyField;
    private JTextField groupField;
    private JRadioButton directModeRadio;
    private JRadioButton jumpHostModeRadio;
    private JTextField jumpPromptField;
    private JLabel jumpPromptLabel;
    private JButton browseButton;
    private JButton okButton;
    private JButton cancelButton;

    public SshConnectionDialog(Window owner, String title, SshConnection connection) {
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        // A null argument means a new connection, and the fresh instance's current values become
        // the form's starting values.
        this.connection = connection != null ? connection : new SshConnection();

        // Order matters: `layoutComponents` and `loadConnectionData` both dereference widgets that
        // only exist after `initComponents`.
        initComponents();
        layoutComponents();
        loadConnectionData();

        setSize(500, 400);
        setLocationRelativeTo(owner);
    }

    private void initComponents() {
        nameField = new JTextField(20);
        hostField = new JTextField(20);
        // Defaults to 22 and steps within 1..65535. The model is built from ints, which is why
        // `onOk` can cast `getValue()` to Integer.
        SpinnerNumberModel portModel = new SpinnerNumberModel(22, 1, 65535, 1);
        portSpinner = new JSpinner(portModel);
        usernameField = new JTextField(20);
        passwordField = new JPasswordField(20);
        privateKeyField = new JTextField(20);
        groupField = new JTextField(20);

        directModeRadio = new JRadioButton(SshConnection.ConnectionMode.DIRECT.getDisplayName());
        jumpHostModeRadio = new JRadioButton(SshConnection.ConnectionMode.JUMP_HOST.getDisplayName());
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(directModeRadio);
        modeGroup.add(jumpHostModeRadio);
        // Direct mode starts selected and the prompt field starts disabled to match it;
        // `loadConnectionData` may switch both.
        directModeRadio.setSelected(true);

        jumpPromptLabel = new JLabel("跳板提示词:");
        jumpPromptField = new JTextField(20);
        jumpPromptField.setEnabled(false); // 默认禁用，根据选择启用

        // 添加单选按钮监听器
        ActionListener modeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean jumpHostMode = jumpHostModeRadio.isSelected();
                jumpPromptLabel.setEnabled(jumpHostMode);
                jumpPromptField.setEnabled(jumpHostMode);
            }
        };
        directModeRadio.addActionListener(modeListener);
        jumpHostModeRadio.addActionListener(modeListener);

        browseButton = new JButton("浏览...");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browsePrivateKeyFile();
            }
        });

        okButton = new JButton("确定");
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

        // 设置默认按钮
        getRootPane().setDefaultButton(okButton);
    }

    private void layoutComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // 连接信息面板
        JPanel formPanel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell. Fill and insets apply everywhere, and
        // `weightx`, once set to 1.0 for the first field, also stays 1.0 for every later cell
        // because nothing resets it.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        // Incremented after each label/field pair so every pair gets its own grid row, running
        // from row 0 (name) to row 8 (jump prompt).
        int row = 0;
        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("连接名称:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        formPanel.add(nameField, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("主机地址:"), gbc);
        gbc.gridx = 1;
        formPanel.add(hostField, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("端口:"), gbc);
        gbc.gridx = 1;
        formPanel.add(portSpinner, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("用户名:"), gbc);
        gbc.gridx = 1;
        formPanel.add(usernameField, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("密码:"), gbc);
        gbc.gridx = 1;
        formPanel.add(passwordField, gbc);
        row++;

        // 私钥文件面板
        JPanel keyPanel = new JPanel(new BorderLayout(5, 0));
        keyPanel.add(privateKeyField, BorderLayout.CENTER);
        keyPanel.add(browseButton, BorderLayout.EAST);

        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("私钥文件:"), gbc);
        gbc.gridx = 1;
        formPanel.add(keyPanel, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("分组:"), gbc);
        gbc.gridx = 1;
        formPanel.add(groupField, gbc);
        row++;

        // 连接模式面板
        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        modePanel.add(directModeRadio);
        modePanel.add(jumpHostModeRadio);

        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(new JLabel("连接模式:"), gbc);
        gbc.gridx = 1;
        formPanel.add(modePanel, gbc);
        row++;

        // 跳板提示词面板
        gbc.gridx = 0;
        gbc.gridy = row;
        formPanel.add(jumpPromptLabel, gbc);
        gbc.gridx = 1;
        formPanel.add(jumpPromptField, gbc);
        row++;

        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        mainPanel.add(formPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * Copies the record into the widgets. Password, key path, group and jump prompt are written
     * only when non-null, so those fields otherwise keep their empty initial text.
     */
    private void loadConnectionData() {
        if (connection != null) {
            nameField.setText(connection.getName());
            hostField.setText(connection.getHost());
            portSpinner.setValue(connection.getPort());
            usernameField.setText(connection.getUsername());
            if (connection.getPassword() != null) {
                passwordField.setText(connection.getPassword());
            }
            if (connection.getPrivateKeyPath() != null) {
                privateKeyField.setText(connection.getPrivateKeyPath());
            }
            if (connection.getGroup() != null) {
                groupField.setText(connection.getGroup());
            }
            // 加载连接模式
            if (connection.getConnectionMode() == SshConnection.ConnectionMode.JUMP_HOST) {
                jumpHostModeRadio.setSelected(true);
                // Calling `setSelected` programmatically does not fire action events, so the mode
                // listener will not run; the prompt widgets must be enabled here by hand.
                jumpPromptLabel.setEnabled(true);
                jumpPromptField.setEnabled(true);
                if (connection.getJumpPrompt() != null) {
                    jumpPromptField.setText(connection.getJumpPrompt());
                }
            } else {
                directModeRadio.setSelected(true);
            }
        }
    }

    /**
     * Restricted to files. Only an approved choice writes the absolute path into the field, and
     * cancelling the chooser leaves the current text as is.
     */
    private void browsePrivateKeyFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            privateKeyField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Checks name, host and username in that order after trimming. At the first blank one it shows
     * an error, focuses that field and returns, leaving the dialog open and the record unchanged.
     * For example, a host of "  " trims to empty and stops here.
     */
    private void onOk() {
        // 验证输入
        if (nameField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "请输入连接名称", "错误", JOptionPane.ERROR_MESSAGE);
            nameField.requestFocus();
            return;
        }

        if (hostField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "请输入主机地址", "错误", JOptionPane.ERROR_MESSAGE);
            hostField.requestFocus();
            return;
        }

        if (usernameField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "请输入用户名", "错误", JOptionPane.ERROR_MESSAGE);
            usernameField.requestFocus();
            return;
        }

        // 更新连接对象
        connection.setName(nameField.getText().trim());
        connection.setHost(hostField.getText().trim());
        connection.setPort((Integer) portSpinner.getValue());
        connection.setUsername(usernameField.getText().trim());

        // The password is not trimmed: " " is saved as a one-space password, and only a fully
        // empty field clears it to null.
        String password = new String(passwordField.getPassword());
        if (!password.isEmpty()) {
            connection.setPassword(password);
        } else {
            connection.setPassword(null); // 清空密码
        }

        String privateKeyPath = privateKeyField.getText().trim();
        if (!privateKeyPath.isEmpty()) {
            connection.setPrivateKeyPath(privateKeyPath);
        } else {
            connection.setPrivateKeyPath(null); // 清空私钥
        }

        // Key path and group follow the same rule of trimming and storing null when blank.
        String group = groupField.getText().trim();
        if (!group.isEmpty()) {
            connection.setGroup(group);
        } else {
            connection.setGroup(null); // 清空分组（归为未分组）
        }

        // 保存连接模式
        if (jumpHostModeRadio.isSelected()) {
            connection.setConnectionMode(SshConnection.ConnectionMode.JUMP_HOST);
            String jumpPrompt = jumpPromptField.getText().trim();
            if (!jumpPrompt.isEmpty()) {
                connection.setJumpPrompt(jumpPrompt);
            } else {
                connection.setJumpPrompt(null); // 清空跳板提示词
            }
        } else {
            connection.setConnectionMode(SshConnection.ConnectionMode.DIRECT);
            connection.setJumpPrompt(null); // 直连模式不需要跳板提示词
        }

        // Must be set before `dispose`, because disposing ends the blocking `setVisible` in
        // `showDialog`, which then reads this flag.
        confirmed = true;
        dispose();
    }

    /**
     * The record is left untouched, so cancelling an edit keeps the caller's object as it was.
     */
    private void onCancel() {
        confirmed = false;
        dispose();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public SshConnection getConnection() {
        return connection;
    }

    /**
     * 显示对话框并返回结果
     *
     * @param owner 父窗口
     * @param title 标题
     * @param connection 连接配置（null表示新建）
     * @return 连接配置（如果用户取消则返回null）
     */
    public static SshConnection showDialog(Frame owner, String title, SshConnection connection) {
        // Because the dialog is application-modal, `setVisible(true)` returns only after OK,
        // Cancel or a window close. The result is the edited record when confirmed and null
        // otherwise.
        SshConnectionDialog dialog = new SshConnectionDialog(owner, title, connection);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            return dialog.getConnection();
        }
        return null;
    }
}
