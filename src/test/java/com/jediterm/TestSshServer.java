/*
 * Runs an SSH and SFTP server inside the test JVM that accepts one fixed user name and password,
 * so connection, command and SFTP code can be tested against a real endpoint. The constructor
 * configures and starts the server, so getPort and every helper work only after it returns.
 * connection and the known_hosts helpers both read the bound port, which keeps saved connections
 * and recorded host keys pointing at the same address. close stops the server immediately.
 */
package com.jediterm;

import com.jediterm.ssh.SshConnection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * 测试用的 SSH/SFTP 服务器，在测试自己的 JVM 里监听 127.0.0.1 的空闲端口。
 * 命令由本机的 /bin/sh 执行（交互 shell 经 util-linux 的 script 得到伪终端）；SFTP 的根目录是给定的文件夹；
 * 主机密钥是测试资源 ssh/host_key。
 */
public final class TestSshServer implements AutoCloseable {
  public static final String USER = "tester";
  public static final String PASSWORD = "secret";

  private final SshServer server;

  public TestSshServer(Path sftpRoot) throws Exception {
    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port; getPort reports the port actually bound, which is
    // why connection and addToKnownHosts read it only after start.
    server.setPort(0);
    server.setKeyPairProvider(new FileKeyPairProvider(resource("ssh/host_key")));
    server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
    // 交互 shell 经 script 运行在伪终端里，像真正的 sshd 那样有行编辑（Ctrl+U 等）
    server.setShellFactory(new ProcessShellFactory("script -qfc sh /dev/null", "script", "-qfc", "sh", "/dev/null"));
    // Each exec request runs its whole command line through /bin/sh -c, so pipes, redirects and
    // quoting in test commands behave as they would in a shell.
    server.setCommandFactory((channel, command) ->
        new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    // SFTP paths resolve inside sftpRoot, so a test's temporary home directory acts as the remote
    // file system.
    server.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
    server.start();
  }

  private static Path resource(String name) throws Exception {
    return Paths.get(TestSshServer.class.getClassLoader().getResource(name).toURI());
  }

  public int getPort() {
    return server.getPort();
  }

  /** 指向本服务器的已保存连接 */
  public SshConnection connection(String name, String password) {
    SshConnection connection = new SshConnection();
    connection.setName(name);
    connection.setHost("127.0.0.1");
    connection.setPort(getPort());
    connection.setUsername(USER);
    connection.setPassword(password);
    return connection;
  }

  /** 把本服务器的主机密钥加进 home/.ssh/known_hosts，如同 ssh 命令首次连接后那样 */
  public void addToKnownHosts(Path home) throws IOException {
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("ssh/host_key.pub")) {
      String[] key = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split(" ");
      Files.createDirectories(home.resolve(".ssh"));
      // APPEND adds a line on every call, so calling this twice leaves two entries for the same
      // host.
      Files.writeString(home.resolve(".ssh/known_hosts"),
          "[127.0.0.1]:" + getPort() + " " + key[0] + " " + key[1] + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
  }

  /** 让 home/.ssh/known_hosts 只记着本服务器的另一把密钥，如同主机换了密钥或有人冒充它 */
  public void addChangedKeyToKnownHosts(Path home) throws IOException {
    // The file is deleted first so that it ends up holding only the edited entry, with no matching
    // entry beside it.
    Files.deleteIfExists(home.resolve(".ssh/known_hosts"));
    addToKnownHosts(home);
    Path knownHosts = home.resolve(".ssh/known_hosts");
    Files.writeString(knownHosts, Files.readString(knownHosts).replace("ZB0=", "ZC0="));
  }

  /** 不再提供 SFTP 子系统，SSH 会话照常建立 */
  public void withoutSftp() {
    server.setSubsystemFactories(List.of());
  }

  /** 服务器上仍然打开的 SSH 会话数 */
  public int sessionCount() {
    return server.getActiveSessions().size();
  }

  @Override
  public void close() throws IOException {
    // true asks for an immediate stop instead of waiting for open sessions to close.
    server.stop(true);
  }
}
