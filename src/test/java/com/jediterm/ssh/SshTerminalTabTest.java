package com.jediterm.ssh;

import com.jediterm.TestSshServer;
import com.jediterm.TestSupport;
import com.jediterm.app.JediTerm;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;
import com.jediterm.ui.DraggableTabbedPane;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.jediterm.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * SSH 标签页：在本地 shell 中输入 ssh 命令和密码，登录测试服务器（需要显示器和 OpenSSH 客户端）
 */
class SshTerminalTabTest {

  static Object osTypeOf(TerminalPanel panel) {
    try {
      Field field = TerminalPanel.class.getDeclaredField("osType");
      field.setAccessible(true);
      return field.get(panel);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void sshTabLogsInRunsCommandAndGetsOsType() throws Exception {
    Path home = TestSupport.useTempHome();
    try (TestSshServer server = new TestSshServer(home)) {
      server.addToKnownHosts(home);
      SshConnection connection = server.connection("测试服务器", TestSshServer.PASSWORD);
      JediTerm[] frame = new JediTerm[1];
      SwingUtilities.invokeAndWait(() -> frame[0] = new JediTerm());
      frame[0].addNewSshTerminalTab(connection);

      DraggableTabbedPane[] tabs = new DraggableTabbedPane[1];
      await("SSH 标签页", 10000, () -> {
        for (Frame f : Frame.getFrames()) {
          DraggableTabbedPane found = f.isShowing() ? TestSupport.find(f, DraggableTabbedPane.class, t -> true) : null;
          if (found != null && found.getTabCount() == 2) {
            tabs[0] = found;
          }
        }
        return tabs[0] != null;
      });
      assertEquals("测试服务器", tabs[0].getTitleAt(1));
      JediTermWidget widget = (JediTermWidget) tabs[0].getComponentAt(1);
      TerminalPanel panel = widget.getTerminalPanel();

      // 类型检测在登录后几秒进行，经由 JSch 用 ~/.ssh/known_hosts 核对主机
      await("操作系统类型", 30000, () -> connection.getOsType() != SshConnection.OsType.UNKNOWN);
      await("终端面板的操作系统类型", 5000, () -> connection.getOsType().getDescription().equals(osTypeOf(panel)));

      SwingUtilities.invokeAndWait(() -> {
        for (char ch : "echo remote-$((40+2))".toCharArray()) {
          panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
        }
        panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
      });
      await("远程命令的输出", 10000, () -> panel.getTerminalTextBuffer().getScreenLines().contains("remote-42"));
    }
  }
}
