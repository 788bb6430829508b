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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SftpConnectionManagerTest {
  @TempDir
  static Path remoteRoot;
  @TempDir
  Path local;
  static TestSshServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = new TestSshServer(remoteRoot);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.close();
  }

  static List<String> names(List<FileItem> items) {
    return items.stream().map(FileItem::getName).sorted().collect(Collectors.toList());
  }

  @Test
  void uploadDownloadAndRemoteFileOperations() throws Exception {
    Files.writeString(remoteRoot.resolve("readme.txt"), "hello");
    SshConnection connection = server.connection("sftp", TestSshServer.PASSWORD);
    SftpConnectionManager sftp = new SftpConnectionManager(connection);
    sftp.connect();
    try {
      assertTrue(sftp.isConnected());
      assertNotEquals(SshConnection.OsType.UNKNOWN, connection.getOsType());
      assertEquals("/", sftp.getCurrentRemoteDirectory());
      assertTrue(names(sftp.listCurrentRemoteDirectory()).contains("readme.txt"));

      sftp.createRemoteDirectory("/work");
      sftp.changeRemoteDirectory("/work");
      assertEquals("/work", sftp.getCurrentRemoteDirectory());
      // 子目录的列表以“..”开头
      assertEquals("..", sftp.listCurrentRemoteDirectory().get(0).getName());

      byte[] data = new byte[300_000];
      for (int i = 0; i < data.length; i++) {
        data[i] = (byte) (i * 31);
      }
      Path source = Files.write(local.resolve("data.bin"), data);
      List<Integer> progress = new ArrayList<>();
      sftp.uploadFile(source.toString(), "/work/data.bin",
          new FileTransferProgressMonitor("data.bin", data.length, progress::add));
      assertEquals(100, progress.get(progress.size() - 1));
      Path back = local.resolve("back.bin");
      sftp.downloadFile("/work/data.bin", back.toString());
      assertArrayEquals(data, Files.readAllBytes(back));

      sftp.getChannel().rename("/work/data.bin", "/work/renamed.bin");
      assertEquals(List.of("..", "renamed.bin"), names(sftp.listRemoteDirectory("/work")));
      sftp.setFilePermissions("/work/renamed.bin", 0755);
      SftpATTRS attrs = sftp.getFileInfo("/work/renamed.bin");
      assertEquals(0755, attrs.getPermissions() & 0777);
      assertEquals(data.length, attrs.getSize());

      sftp.deleteRemoteFile("/work/renamed.bin");
      sftp.changeRemoteDirectory("/");
      sftp.deleteRemoteDirectory("/work");
      assertFalse(sftp.exists("/work"));
    } finally {
      sftp.close();
    }
    assertFalse(sftp.isConnected());
  }

  @Test
  void wrongPasswordFailsWithoutConnecting() {
    SftpConnectionManager sftp = new SftpConnectionManager(server.connection("bad", "wrong"));
    assertThrows(JSchException.class, sftp::connect);
    assertFalse(sftp.isConnected());
  }

  @Test
  void panelShowsErrorDialogForWrongPassword() throws Exception {
    SwingUtilities.invokeAndWait(() -> new SftpFileTransferPanel(null, server.connection("bad", "wrong")));
    Window error = TestSupport.awaitWindow("连接错误");
    assertTrue(TestSupport.find(error, JLabel.class, l -> l.getText().startsWith("SFTP连接失败")) != null);
    SwingUtilities.invokeAndWait(error::dispose);
  }
}
