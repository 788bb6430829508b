/*
 * Turns a natural-language request into a shell command through a remote service, and asks for an
 * API key when none is stored. handleAiCommand reads the key and an optional endpoint from the
 * ExtendedSettingsProvider singleton and sends the request through ApiClient. It returns the
 * command text, an "Error: " string, or the command prefixed with a colored warning when the
 * response flags it as dangerous. With no key, it schedules showSmartCommandDialog on the Swing
 * event thread and returns a hint at once. The dialog writes an entered key back to the same
 * settings provider that handleAiCommand reads.
 */
package com.jediterm.ai;

import com.jediterm.terminal.ui.settings.ExtendedSettingsProvider;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能命令处理器
 * 处理智能命令请求
 */
public class AiCommandHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AiCommandHandler.class);
    private static final String API_URL = "https://www.vendor.example/yyssh/api/msg";
    public static final String URL_CHECK = "https://www.vendor.example/ssh/version.txt";
    public static final String URL_UPDATE = "https://www.vendor.example/ssh.html";

    private static String savedApiKey = "";

    /**
     * Owner of the dialogs; stays null with the no-argument constructor, in which case JOptionPane
     * centers them on a default frame.
     */
    private java.awt.Frame myParentFrame;

    public AiCommandHandler() {
    }

    public AiCommandHandler(java.awt.Frame parentFrame) {
        this.myParentFrame = parentFrame;
    }

    /**
     * 处理智能命令
     * @param processedCommand 智能命令内容
     * @return 生成的命令或错误信息
     */
    public String handleAiCommand(String processedCommand) {
        try {
            // 获取API key
            String apiKey = null;

            // 尝试从设置获取
            try {
                // A failure to read the key is logged and treated like a missing key, so the
                // caller gets the configuration hint instead of an error.
                apiKey = ExtendedSettingsProvider.getInstance().getApiKey();
            } catch (Exception e) {
                LOG.warn("Failed to get saved API key", e);
            }

            // 如果没有配置API key，显示统一的提示对话框
            if (apiKey == null || apiKey.trim().isEmpty()) {
                // The dialog is queued on the event thread rather than shown here, so this method
                // returns the hint at once instead of blocking until the user closes the dialog.
                SwingUtilities.invokeLater(() -> {
                    showSmartCommandDialog();
                });
                // CR LF around the text puts it on its own terminal line; ESC[33m turns the text
                // yellow and ESC[0m resets the color.
                return "\r\n\u001b[33m[提示] 请先配置API Key以使用智能命令功能\u001b[0m\r\n";
            }

            String urlApi = ExtendedSettingsProvider.getInstance().getUrlApi();
            // A blank configured endpoint falls back to the built-in API_URL.
            ApiResponse response = ApiClient.sendRequest(urlApi.trim().isEmpty() ? API_URL : urlApi, processedCommand, apiKey);
            
            if (response.hasError()) {
                return "Error: " + response.getError();
            }

            String commandText = response.getCommand();
            
            // The dangerous case returns the command with a marker prefix, then a red warning line
            // and a yellow line on confirming or cancelling.
            if (response.isIs_dangerous()) {
                return "[Dangerous Command] " + commandText + "\n" +
                       "\u001b[31m[警告] 这是一个危险命令，执行可能会造成系统损害\u001b[0m\n" +
                       "\u001b[33m按 Enter 键确认执行，按 Ctrl+C 取消\u001b[0m";
            }
            
            return commandText;
            
        } catch (Exception e) {
            // Any exception from the settings or the request ends here, so callers always receive
            // a string, never a thrown exception.
            LOG.error("Error handling AI command", e);
            return "Error: Failed to process AI command";
        }
    }

    /**
     * 显示智能命令设置对话框
     * 包括API Key输入框、获取步骤说明和使用方式说明
     */
    private void showSmartCommandDialog() {
        // 创建API Key输入框
        JPasswordField keyField = new JPasswordField(30);
        
        JCheckBox showPasswordCheckBox = new JCheckBox("显示API Key");
        // An echo char of 0 makes JPasswordField show the typed text; any other char masks each
        // character with it.
        showPasswordCheckBox.addActionListener(e -> {
            if (showPasswordCheckBox.isSelected()) {
                keyField.setEchoChar((char) 0);
            } else {
                keyField.setEchoChar('•');
            }
        });

        // 创建主面板
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // API Key部分
        JPanel keyPanel = new JPanel();
        keyPanel.add(new JLabel("API Key:"));
        keyPanel.add(keyField);
        keyPanel.add(showPasswordCheckBox);
        // 获取步骤说明面板（标题）
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createTitledBorder("获取步骤"));

        JTextArea infoText = new JTextArea(
            "1. 浏览器打开 https://www.vendor.example\n" +
            "2. 点击右上角登录\n" +
            "3. 点击头像 进入用户中心\n" +
            "4. 点击查看 或 复制 token\n\n" +
            "可以在 https://www.vendor.example/ssh.html 查看更多信息\n\n" +
            "注册即送500积分",
            10, 40
        );

        infoText.setEditable(false);
        infoText.setLineWrap(true);
        infoText.setWrapStyleWord(true);
        // Matching the panel background makes the read-only text area look like a plain label.
        infoText.setBackground(infoPanel.getBackground());
        infoPanel.add(infoText);

        // 使用方式说明面板
        JPanel usagePanel = new JPanel();
        usagePanel.setLayout(new BoxLayout(usagePanel, BoxLayout.Y_AXIS));
        usagePanel.setBorder(BorderFactory.createTitledBorder("使用方式"));

        JTextArea usageText = new JTextArea(
            "1. 打开SSH连接\n" +
            "2. 在命令行输入 ai-想要的命令描述（如：看看哪些端口开启的）",
            3, 40
            );
        usageText.setEditable(false);
        usageText.setLineWrap(true);
        usageText.setWrapStyleWord(true);
        usageText.setBackground(usagePanel.getBackground());
        usagePanel.add(usageText);

        // 依次添加各个部分
        panel.add(keyPanel);
        panel.add(infoPanel);
        panel.add(usagePanel);

        // 显示对话框
        int result = JOptionPane.showConfirmDialog(
            myParentFrame,
            panel,
            "智能命令设置",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE
        );

        // 如果用户点击确定
        if (result == JOptionPane.OK_OPTION) {
            // getPassword returns a char array; the key is trimmed, and an all-blank entry saves
            // nothing and shows no message.
            String apiKey = new String(keyField.getPassword()).trim();
            
            if (!apiKey.isEmpty()) {
                // 保存API Key到静态字段
                savedApiKey = apiKey;
                ExtendedSettingsProvider.getInstance().setApiKey(apiKey);

                // 显示成功消息（安全掩码处理）
                String maskedApiKey = apiKey.substring(0, Math.min(4, apiKey.length())) + "****" + apiKey.substring(Math.min(apiKey.length(), Math.max(4, apiKey.length() - 4)));
                LOG.info("API Key已保存");
                JOptionPane.showMessageDialog(
                    myParentFrame,
                    "API Key 已保存: " + maskedApiKey + "\n" +
                    "现在可以使用智能命令功能了",
                    "成功",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        }
    }
}
