/*
 * Drives SshConnectionDialog through its Swing components on the event thread. The first test
 * presses OK with fields still empty and reads the error window raised for each one. The second
 * test edits a saved connection and checks what the dialog writes back into it. expectRefusal is
 * the shared step: one click, one error window with the given text, and the dialog still not
 * confirmed.
 */
package com.jediterm.ssh;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.jediterm.TestSupport.awaitWindow;
import static com.jediterm.TestSupport.click;
import static com.jediterm.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 连接对话框拒绝空的名称、主机和用户名（需要显示器）
 */
class SshConnectionDialogTest {

  static void expectRefusal(SshConnectionDialog dialog, String message) throws Exception {
    click(dialog, "确定");
    Window error = awaitWindow("错误");
    // The label must match exactly; the message doubles as the assertion text, so a failure names
    // the field being checked.
    assertTrue(find(error, JLabel.class, l -> message.equals(l.getText())) != null, message);
    // The error window is closed before the next click, so the next awaitWindow cannot match this
    // old one.
    SwingUtilities.invokeAndWait(error::dispose);
    assertFalse(dialog.isConfirmed());
  }

  @Test
  void emptyNameHostOrUserIsRefused() throws Exception {
    SshConnectionDialog[] dialog = new SshConnectionDialog[1];
    SwingUtilities.invokeAndWait(() -> dialog[0] = new SshConnectionDialog(null, "添加连接", null));
    // 文本框依次为：名称、主机、用户名（密码框和端口的数字框除外）
    List<JTextField> fields = new ArrayList<>();
    // The predicate adds each plain text field and returns the negated result of add, which is
    // always false, so find never stops early and the fields are collected in component order.
    SwingUtilities.invokeAndWait(() -> find(dialog[0], JTextField.class,
        f -> !(f instanceof JPasswordField) && !(f instanceof JFormattedTextField) && !fields.add(f)));

    expectRefusal(dialog[0], "请输入连接名称");
    SwingUtilities.invokeAndWait(() -> fields.get(0).setText("web"));
    expectRefusal(dialog[0], "请输入主机地址");
    SwingUtilities.invokeAndWait(() -> fields.get(1).setText("10.0.0.5"));
    expectRefusal(dialog[0], "请输入用户名");

    // The user name is padded with spaces: it must come back trimmed, and with nothing else
    // entered the port and mode default to 22 and DIRECT.
    SwingUtilities.invokeAndWait(() -> fields.get(2).setText(" deploy "));
    // No error window is expected now, so the OK button is clicked directly.
    SwingUtilities.invokeAndWait(() -> find(dialog[0], JButton.class, b -> "确定".equals(b.getText())).doClick());
    assertTrue(dialog[0].isConfirmed());
    SshConnection connection = dialog[0].getConnection();
    assertEquals("deploy", connection.getUsername());
    assertEquals(22, connection.getPort());
    assertEquals(SshConnection.ConnectionMode.DIRECT, connection.getConnectionMode());
  }

  @Test
  void clearedPasswordAndKeyAreRemovedFromEditedConnection() throws Exception {
    SshConnection saved = new SshConnection();
    saved.setName("web");
    saved.setHost("10.0.0.5");
    saved.setUsername("deploy");
    saved.setPassword("old-secret");
    saved.setPrivateKeyPath("/home/me/.ssh/id_old");
    SshConnectionDialog[] dialog = new SshConnectionDialog[1];
    SwingUtilities.invokeAndWait(() -> {
      dialog[0] = new SshConnectionDialog(null, "编辑连接", saved);
      // Clears the password, then clears the key-path field, found by its old value, then presses
      // OK, all in one event-thread task; both values on the edited object must become null, not
      // empty strings.
      find(dialog[0], JPasswordField.class, f -> true).setText("");
      find(dialog[0], JTextField.class, f -> "/home/me/.ssh/id_old".equals(f.getText())).setText("");
      find(dialog[0], JButton.class, b -> "确定".equals(b.getText())).doClick();
    });
    assertTrue(dialog[0].isConfirmed());
    assertNull(saved.getPassword());
    assertNull(saved.getPrivateKeyPath());
  }
}
