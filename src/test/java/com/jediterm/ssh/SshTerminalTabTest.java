/*
 * End-to-end tests of the SSH tab in the JediTerm window, run in a fixed order. The first test
 * starts TestSshServer and SmartCommandService on free local ports and points the settings file's
 * AI URLs at the service. It then opens a tab and types into the terminal, runs an ai- prompt that
 * names a log file, works in the SFTP window and closes the tab, waiting after each step for the
 * screen or the server to show the effect. The second test uses a socket that accepts connections
 * but never answers, to check that the event thread stays free while OS detection waits.
 */
package com.jediterm.ssh;

import com.jediterm.TestSshServer;
import com.jediterm.TestSupport;
import com.jediterm.ai.stub.SmartCommandService;
import com.jediterm.app.JediTerm;
import com.jediterm.sftp.FileItem;
import com.jediterm.sftp.FileTablePanel;
import com.jediterm.sftp.SftpFileTransferPanel;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;
import com.jediterm.ui.DraggableTabbedPane;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.jediterm.TestSupport.await;
import static com.jediterm.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SSH 标签页：在本地 shell 中输入 ssh 命令和密码，登录测试服务器（需要显示器和 OpenSSH 客户端）
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SshTerminalTabTest {

  /**
   * Names in table order, unsorted.
   */
  static List<String> names(FileTablePanel panel) {
    return panel.getTableModel().getAllFileItems().stream().map(FileItem::getName).collect(Collectors.toList());
  }

  @Test
  @Order(1)
  void sshTabLogsInRunsCommandAndGetsOsType() throws Exception {
    Path home = TestSupport.useTempHome();
    // The server serves the temporary home, so the remote root holds the logs folder created
    // below.
    try (TestSshServer server = new TestSshServer(home)) {
      server.addToKnownHosts(home);
      // Port 0 lets the system pick a free port; the port actually used is read back from the
      // server address.
      int aiPort = SmartCommandService.start(0).getAddress().getPort();
      Files.createDirectories(home.resolve(".yyssh"));
      Files.writeString(home.resolve(".yyssh/.jediterm_settings.json"),
          "{\"urlApi\": \"http://127.0.0.1:" + aiPort + "/yyssh/api/msg\", \"apiKey\": \"test-key\", "
              + "\"urlCheck\": \"http://127.0.0.1:" + aiPort + "/version.txt\"}");
      Path logs = Files.createDirectories(home.resolve("logs"));
      Files.writeString(logs.resolve("app.log"), "started\nERROR disk full\n");
      SshConnection connection = server.connection("测试服务器", TestSshServer.PASSWORD);
      JediTerm[] frame = new JediTerm[1];
      SwingUtilities.invokeAndWait(() -> frame[0] = new JediTerm());
      frame[0].addNewSshTerminalTab(connection);

      DraggableTabbedPane[] tabs = new DraggableTabbedPane[1];
      // Looks through all showing frames for a tabbed pane with two tabs: the first tab plus the
      // new SSH tab at index 1.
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

      // The remote shell expands $((40+2)), so remote-42 on screen shows the command ran there;
      // the typed text itself contains no 42.
      type(panel, "echo remote-$((40+2))\n");
      await("远程命令的输出", 10000, () -> panel.getTerminalTextBuffer().getScreenLines().contains("remote-42"));

      // cd 之后，ai- 行中提到的文件带着它的末行、前面加上终端面板得到的操作系统类型送到智能命令服务（替身把请求原样 echo 回来），
      // 命令放到远程命令行上，回车执行（命令到来之前的回车只是空行）
      type(panel, "cd " + home + "\ncd logs\nai-看看 app.log\n");
      // For a message with no keyword and no delete word, SmartCommandService answers echo with
      // the message in quotes, so running it prints the OS description, the prompt and the file
      // marker exactly as they were sent.
      String expected = connection.getOsType().getDescription() + " 看看 app.logex-[文件: app.log 末行首(100字): ERROR disk full]";
      await("带文件上下文的命令的输出", 15000, () -> {
        try {
          // Enter is pressed again every half second until the answered command has been run; the
          // check runs between presses.
          Thread.sleep(500);
          type(panel, "\n");
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        // 输出可能按终端宽度折行
        return panel.getTerminalTextBuffer().getScreenLines().replace("\n", "").contains(expected);
      });

      // 打开SFTP：进入子目录后 🏠 主页 回到远程主目录；关闭窗口结束 SFTP 会话
      TestSupport.click(tabs[0].getComponentPopupMenu(), "打开SFTP");
      // The SFTP window's title carries the connection name.
      Window sftp = TestSupport.awaitWindow("SFTP - 测试服务器");
      SftpFileTransferPanel sftpPanel = TestSupport.find(sftp, SftpFileTransferPanel.class, p -> true);
      FileTablePanel remote = TestSupport.find(sftp, FileTablePanel.class, FileTablePanel::isRemote);
      await("远程主目录", 15000, () -> names(remote).contains("logs"));
      SwingUtilities.invokeAndWait(() -> remote.loadDirectory("/logs"));
      await("子目录", 10000, () -> names(remote).contains("app.log"));
      TestSupport.click(remote, "🏠 主页");
      await("回到远程主目录", 10000, () -> names(remote).contains("logs"));
      // Sends the same event as a user closing the window; the panel's manager must then report
      // itself disconnected.
      SwingUtilities.invokeAndWait(() -> sftp.dispatchEvent(new WindowEvent(sftp, WindowEvent.WINDOW_CLOSING)));
      await("SFTP 会话结束", 10000, () -> !sftpPanel.getSftpManager().isConnected());

      // 关闭标签页：ssh 命令和文件上下文的 SSH 会话都结束
      TestSupport.click(tabs[0].getComponentPopupMenu(), "关闭此标签页");
      // sessionCount is counted on the server, so 0 means no client left a session open.
      await("SSH 会话全部结束", 10000, () -> server.sessionCount() == 0);
    }
  }

  @Test
  @Order(2)
  void windowStaysResponsiveWhileOsTypeDetectionWaitsForHost() throws Exception {
    // 只接受连接、从不应答的主机
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      // CopyOnWriteArrayList, because the acceptor thread adds sockets while the test thread reads
      // the size.
      List<Socket> accepted = new CopyOnWriteArrayList<>();
      Thread acceptor = new Thread(() -> {
        try {
          while (true) {
            // Accepted sockets are kept and never written to, so each client waits for an answer
            // that never comes.
            accepted.add(silent.accept());
          }
        } catch (IOException ignored) {
          // 测试结束时关闭
        }
      });
      // Daemon, so the endless accept loop cannot keep the JVM alive; closing the server socket
      // ends it with an IOException.
      acceptor.setDaemon(true);
      acceptor.start();
      SshConnection connection = new SshConnection();
      connection.setName("无应答");
      connection.setHost("127.0.0.1");
      connection.setPort(silent.getLocalPort());
      connection.setUsername(TestSshServer.USER);
      connection.setPassword(TestSshServer.PASSWORD);
      JediTerm[] frame = new JediTerm[1];
      SwingUtilities.invokeAndWait(() -> frame[0] = new JediTerm());
      frame[0].addNewSshTerminalTab(connection);

      // 先是 ssh 命令的连接，几秒后是 JSch 类型检测的连接，两者都等不到应答
      await("类型检测的连接", 20000, () -> accepted.size() >= 2);
      // After a short pause, an empty invokeAndWait measures how long the event queue takes to run
      // a task; under 2 s means the waiting detection isn't holding the event thread.
      Thread.sleep(500);
      long start = System.currentTimeMillis();
      SwingUtilities.invokeAndWait(() -> { });
      assertTrue(System.currentTimeMillis() - start < 2000, "界面被类型检测卡住");
    }
  }
}
