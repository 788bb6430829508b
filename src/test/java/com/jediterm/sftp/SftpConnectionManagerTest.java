/*
 * Integration tests for SftpConnectionManager and SftpFileTransferPanel, run against one
 * TestSshServer shared by the whole class, whose files live in the static temporary folder
 * remoteRoot. startServer points the home directory at a temporary folder and then registers the
 * server's host key there, so connections can be checked against that known-hosts entry;
 * stopServer closes the server after the last test. Tests that change the known-hosts entry put
 * the real key back in finally, because the shared server and home carry over to later tests. Most
 * tests open a manager or panel of their own and close it themselves.
 */
package com.jediterm.sftp;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jediterm.TestSshServer;
import com.jediterm.TestSupport;
import com.jediterm.ssh.SshConnection;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.jediterm.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SftpConnectionManagerTest {
  /**
   * Static, so JUnit makes one folder for the whole class; the server serves it, and tests create
   * remote files by writing into it directly with Files.
   */
  @TempDir
  static Path remoteRoot;
  /**
   * Instance field, so each test method gets a fresh local folder for the local side of transfers
   * and deletions.
   */
  @TempDir
  Path local;
  static Path home;
  static TestSshServer server;

  @BeforeAll
  static void startServer() throws Exception {
    // The temporary home is set up first because addToKnownHosts is handed this folder.
    home = TestSupport.useTempHome();
    server = new TestSshServer(remoteRoot);
    server.addToKnownHosts(home);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.close();
  }

  /**
   * Sorts the names so assertions don't depend on the order in which the server lists entries.
   */
  static List<String> names(List<FileItem> items) {
    return items.stream().map(FileItem::getName).sorted().collect(Collectors.toList());
  }

  @Test
  void uploadDownloadAndRemoteFileOperations() throws Exception {
    // Written straight into the served folder, so it must appear in the listing of the remote root
    // without any upload.
    Files.writeString(remoteRoot.resolve("readme.txt"), "hello");
    SshConnection connection = server.connection("sftp", TestSshServer.PASSWORD);
    SftpConnectionManager sftp = new SftpConnectionManager(connection);
    sftp.connect();
    try {
      assertTrue(sftp.isConnected());
      assertNotEquals(SshConnection.OsType.UNKNOWN, connection.getOsType());
      // The served folder shows up as the remote root "/", so a remote path such as /work lies
      // under remoteRoot.
      assertEquals("/", sftp.getCurrentRemoteDirectory());
      assertTrue(names(sftp.listCurrentRemoteDirectory()).contains("readme.txt"));

      sftp.createRemoteDirectory("/work");
      sftp.changeRemoteDirectory("/work");
      assertEquals("/work", sftp.getCurrentRemoteDirectory());
      // 子目录的列表以“..”开头
      assertEquals("..", sftp.listCurrentRemoteDirectory().get(0).getName());

      // Bytes are i*31 truncated to a byte, so a shifted or dropped chunk breaks
      // assertArrayEquals; for example, i=9 gives 279, which is stored as 23.
      byte[] data = new byte[300_000];
      for (int i = 0; i < data.length; i++) {
        data[i] = (byte) (i * 31);
      }
      Path source = Files.write(local.resolve("data.bin"), data);
      List<Integer> progress = new ArrayList<>();
      sftp.uploadFile(source.toString(), "/work/data.bin",
          new FileTransferProgressMonitor("data.bin", data.length, progress::add));
      // Only the last value passed to the callback is checked: after all data.length bytes it must
      // be 100.
      assertEquals(100, progress.get(progress.size() - 1));
      Path back = local.resolve("back.bin");
      sftp.downloadFile("/work/data.bin", back.toString());
      assertArrayEquals(data, Files.readAllBytes(back));

      // The rename goes through the channel directly; listRemoteDirectory with an explicit path
      // must then show only the parent entry and the new name.
      sftp.getChannel().rename("/work/data.bin", "/work/renamed.bin");
      assertEquals(List.of("..", "renamed.bin"), names(sftp.listRemoteDirectory("/work")));
      sftp.setFilePermissions("/work/renamed.bin", 0755);
      SftpATTRS attrs = sftp.getFileInfo("/work/renamed.bin");
      // Masking with 0777 drops the file-type bits that SftpATTRS permissions also carry; for
      // example, a regular file set to 0755 reports 0100755.
      assertEquals(0755, attrs.getPermissions() & 0777);
      assertEquals(data.length, attrs.getSize());

      sftp.deleteRemoteFile("/work/renamed.bin");
      sftp.changeRemoteDirectory("/");
      sftp.deleteRemoteDirectory("/work");
      assertFalse(sftp.exists("/work"));
    } finally {
      sftp.close();
    }
    // Checked after the finally block, so it runs only when every assertion above has passed and
    // close has been called.
    assertFalse(sftp.isConnected());
  }

  @Test
  void wrongPasswordFailsWithoutConnecting() {
    // With a wrong password, connect must throw JSchException and isConnected must stay false
    // afterwards.
    SftpConnectionManager sftp = new SftpConnectionManager(server.connection("bad", "wrong"));
    assertThrows(JSchException.class, sftp::connect);
    assertFalse(sftp.isConnected());
  }

  @Test
  void hostWithChangedKeyIsRefused() throws Exception {
    // Swaps the known-hosts entry for a different key; the finally block restores the real key so
    // later tests on the shared server can still connect.
    server.addChangedKeyToKnownHosts(home);
    try {
      SftpConnectionManager sftp = new SftpConnectionManager(server.connection("changed", TestSshServer.PASSWORD));
      assertThrows(JSchException.class, sftp::connect);
      assertFalse(sftp.isConnected());
    } finally {
      server.addToKnownHosts(home);
    }
  }

  @Test
  void failedSftpChannelClosesTheSession() throws Exception {
    // 没有 SFTP 子系统的主机：SSH 会话能建立，SFTP 通道打不开
    try (TestSshServer broken = new TestSshServer(remoteRoot)) {
      // withoutSftp leaves SSH login working but stops the SFTP channel, so connect fails after a
      // session is already up; the test then waits until the server has no session left, meaning
      // connect must drop the session it opened.
      broken.withoutSftp();
      broken.addToKnownHosts(home);
      SftpConnectionManager sftp = new SftpConnectionManager(broken.connection("broken", TestSshServer.PASSWORD));
      assertThrows(Exception.class, sftp::connect);
      await("SSH 会话关闭", 10000, () -> broken.sessionCount() == 0);
    }
  }

  @Test
  void interruptedDownloadLetsTheManagerConnectAgain() throws Exception {
    SftpConnectionManager sftp = new SftpConnectionManager(server.connection("again", TestSshServer.PASSWORD));
    sftp.connect();
    try {
      // 3,000,000 zero bytes, so the transfer is still under way when the first progress callback
      // interrupts the thread doing it.
      byte[] data = new byte[3_000_000];
      Files.write(remoteRoot.resolve("big.bin"), data);
      // 用户取消下载：传输线程在传输中被中断
      assertThrows(Exception.class, () -> sftp.downloadFile("/big.bin", local.resolve("big.bin").toString(),
          new FileTransferProgressMonitor("big.bin", data.length, progress -> Thread.currentThread().interrupt())));
      // Clears the interrupt flag that the callback set on this thread, so the reconnect below
      // runs on a thread that is not marked interrupted.
      Thread.interrupted();
      // The interrupted transfer must leave the manager disconnected, and the same manager must be
      // able to connect again.
      assertFalse(sftp.isConnected());
      sftp.connect();
      assertTrue(sftp.isConnected());
    } finally {
      Thread.interrupted();
      sftp.close();
    }
    // Waits on the server side until both sessions, the one broken by the interrupt and the new
    // one, are gone.
    await("旧会话也已关闭", 10000, () -> server.sessionCount() == 0);
  }

  @Test
  void deletingLocalFolderLeavesLinkedFolderAlone() throws Exception {
    // victim holds a symbolic link to keep; deleting victim from the panel must remove only the
    // link and must not follow it into keep.
    Path keep = Files.createDirectories(local.resolve("keep"));
    Files.writeString(keep.resolve("important.txt"), "data");
    Path victim = Files.createDirectories(local.resolve("victim"));
    Files.createSymbolicLink(victim.resolve("link"), keep);
    // One-element array, so the panel built inside the event-thread lambda can be handed back to
    // the test.
    SftpFileTransferPanel[] panel = new SftpFileTransferPanel[1];
    SwingUtilities.invokeAndWait(() -> panel[0] = new SftpFileTransferPanel(null, server.connection("del", TestSshServer.PASSWORD)));
    try {
      FileTablePanel localPanel = TestSupport.find(panel[0], FileTablePanel.class, p -> !p.isRemote());
      // Waiting for the initial home folder first means the later path check can only be met by
      // the loadDirectory call.
      await("初始的本地目录", 15000, () -> home.toString().equals(localPanel.getCurrentPath()));
      SwingUtilities.invokeAndWait(() -> localPanel.loadDirectory(local.toString()));
      await("本地目录", 10000, () -> local.toString().equals(localPanel.getCurrentPath()));
      // Row selection runs on the event thread; only the row named victim ends up selected.
      SwingUtilities.invokeAndWait(() -> {
        for (int row = 0; row < localPanel.getFileTable().getRowCount(); row++) {
          if ("victim".equals(localPanel.getTableModel().getFileItemAt(row).getName())) {
            localPanel.getFileTable().setRowSelectionInterval(row, row);
          }
        }
      });
      TestSupport.click(localPanel.getFileTable().getComponentPopupMenu(), "删除选中文件");
      Window confirm = TestSupport.awaitWindow("确认删除");
      // The Yes label is read from UIManager, so the click matches the option pane's button in any
      // locale.
      TestSupport.click(confirm, UIManager.getString("OptionPane.yesButtonText"));
      // Deletion may finish after the click, so the test waits for victim to disappear before
      // checking that the link target survived.
      await("目录已删除", 10000, () -> !Files.exists(victim));
      assertTrue(Files.exists(keep.resolve("important.txt")));
    } finally {
      panel[0].cleanup();
    }
  }

  @Test
  void panelShowsErrorDialogForWrongPassword() throws Exception {
    // A wrong password must make the panel open an error window whose label starts with the
    // SFTP-connection-failed text; the window is disposed on the event thread afterwards.
    SwingUtilities.invokeAndWait(() -> new SftpFileTransferPanel(null, server.connection("bad", "wrong")));
    Window error = TestSupport.awaitWindow("连接错误");
    assertTrue(TestSupport.find(error, JLabel.class, l -> l.getText().startsWith("SFTP连接失败")) != null);
    SwingUtilities.invokeAndWait(error::dispose);
  }
}
