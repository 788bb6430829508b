/*
 * Tests run in declared order against one stub service: test 1 starts with no API key and stores
 * "k1" through the settings dialog, test 2 relies on that key, and test 3 ends by stopping the
 * service, so reordering them breaks later tests. start writes a settings file that sets urlApi to
 * the stub and no apiKey before any handler is created.
 */
package com.jediterm.ai;

import com.jediterm.TestSupport;
import com.jediterm.ai.stub.SmartCommandService;
import com.jediterm.terminal.ui.settings.ExtendedSettingsProvider;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jediterm.TestSupport.awaitWindow;
import static com.jediterm.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 智能命令：AiCommandHandler 和 ApiClient 对着本机的智能命令服务替身（urlApi 指向它）
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiCommandHandlerTest {
  static HttpServer service;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    Path home = TestSupport.useTempHome();
    service = SmartCommandService.start(0);
    url = "http://127.0.0.1:" + service.getAddress().getPort() + "/yyssh/api/msg";
    Files.createDirectories(home.resolve(".yyssh"));
    Files.writeString(home.resolve(".yyssh/.jediterm_settings.json"), "{\"urlApi\": \"" + url + "\"}");
  }

  @Test
  @Order(1)
  void withoutKeyShowsHintAndKeyFromDialogIsUsedNext() throws Exception {
    AiCommandHandler handler = new AiCommandHandler();
    // The hint comes back as the return value, and the settings dialog is then awaited separately.
    assertTrue(handler.handleAiCommand("列出端口").contains("[提示] 请先配置API Key"));

    Window dialog = awaitWindow("智能命令设置");
    SwingUtilities.invokeAndWait(() -> {
      find(dialog, JPasswordField.class, f -> true).setText("k1");
      // Setting the option pane's value to OK_OPTION closes it as if OK had been pressed.
      find(dialog, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION);
    });
    // 短于四个字符的 key 也能掩码显示
    Window saved = awaitWindow("成功");
    // For the two-character key "k1", the masked form expected in the success message is "k1****".
    assertTrue(find(saved, JLabel.class, l -> l.getText().contains("k1****")) != null);
    SwingUtilities.invokeAndWait(saved::dispose);

    assertEquals("k1", ExtendedSettingsProvider.getInstance().getApiKey());
    assertEquals("ss -tlnp", handler.handleAiCommand("列出端口"));
  }

  @Test
  @Order(2)
  void deleteRequestComesBackDangerousWithWarning() {
    String answer = new AiCommandHandler().handleAiCommand("删除 old.log");
    assertTrue(answer.startsWith("[Dangerous Command] rm -rf old.log\n"), answer);
    assertTrue(answer.contains("[警告] 这是一个危险命令"));
  }

  @Test
  @Order(3)
  void serviceErrorsComeBackAsErrors() {
    // The request goes straight to ApiClient with an empty key, and the stub answers with its "缺少
    // API Key" error.
    ApiResponse refused = ApiClient.sendRequest(url, "列出端口", "");
    assertTrue(refused.hasError());
    assertEquals("缺少 API Key", refused.getError());

    // stop(0) closes the listener at once, so the next handler call cannot reach the service and
    // must answer with text starting "Error: ".
    service.stop(0);
    assertTrue(new AiCommandHandler().handleAiCommand("列出端口").startsWith("Error: "));
  }
}
