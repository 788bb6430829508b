/*
 * Tests SshFileContextEnricher against a local TestSshServer serving the temporary folder dir.
 * When a prompt names a file in the current remote folder, enrich appends a marker holding that
 * file's last line; otherwise the prompt comes back as given. The host key is placed in the known
 * hosts of a temporary home beforehand, and the test that changes the key restores it in finally.
 * The last test checks OsTypeDetector through a plain JSch session.
 */
package com.jediterm.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jediterm.TestSshServer;
import com.jediterm.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SshFileContextEnricherTest {
  @TempDir
  static Path dir;
  static Path home;
  static TestSshServer server;

  @BeforeAll
  static void startServer() throws Exception {
    home = TestSupport.useTempHome();
    server = new TestSshServer(dir);
    server.addToKnownHosts(home);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.close();
  }

  @Test
  void namedFileGetsItsLastLineOnlyWithCurrentFolderSet() throws Exception {
    Files.writeString(dir.resolve("app.log"), "first line\nERROR last line\n");
    SshFileContextEnricher enricher = new SshFileContextEnricher(server.connection("x", TestSshServer.PASSWORD));

    // No current folder has been set yet, so the prompt comes back unchanged even though app.log
    // exists.
    assertEquals("分析 app.log", enricher.enrich("分析 app.log"));

    enricher.setCurrentDirectory(dir.toString());
    // The marker is appended straight after the input, here after its trailing space, and holds
    // the last non-empty line; a prompt that names no file stays as it is.
    assertEquals("分析 app.log ex-[文件: app.log 末行首(100字): ERROR last line]", enricher.enrich("分析 app.log "));
    assertEquals("列出端口", enricher.enrich("列出端口"));
  }

  @Test
  void atMostThreeNamedFilesAreRead() throws Exception {
    Path logs = Files.createDirectories(dir.resolve("many"));
    for (String name : List.of("a1.log", "a2.log", "a3.log", "a4.log", "a5.log")) {
      Files.writeString(logs.resolve(name), "last of " + name + "\n");
    }
    SshFileContextEnricher enricher = new SshFileContextEnricher(server.connection("x", TestSshServer.PASSWORD));
    enricher.setCurrentDirectory(logs.toString());
    String enriched = enricher.enrich("比较 a1.log a2.log a3.log a4.log a5.log");
    // Counts the pieces after splitting at the marker start: five files are named but only three
    // markers may appear; the -1 limit keeps trailing empty pieces so the count is exact.
    assertEquals(3, enriched.split("ex-\\[文件: ", -1).length - 1, enriched);
  }

  @Test
  void hostWithChangedKeyGivesNoContext() throws Exception {
    Files.writeString(dir.resolve("app.log"), "first line\nERROR last line\n");
    // With a mismatched host key, enrich adds nothing and returns the prompt as it was.
    server.addChangedKeyToKnownHosts(home);
    try {
      SshFileContextEnricher enricher = new SshFileContextEnricher(server.connection("x", TestSshServer.PASSWORD));
      enricher.setCurrentDirectory(dir.toString());
      assertEquals("分析 app.log", enricher.enrich("分析 app.log"));
    } finally {
      server.addToKnownHosts(home);
    }
  }

  @Test
  void detectedOsTypeMatchesThisMachine() throws Exception {
    // The server runs on this machine, so the expected type comes from its os-release: Ubuntu or
    // Debian gives UBUNTU, SUSE gives SUSE, and anything else gives CENTOS.
    String osRelease = Files.readString(Path.of("/etc/os-release")).toLowerCase();
    SshConnection.OsType expected = osRelease.contains("ubuntu") || osRelease.contains("debian")
        ? SshConnection.OsType.UBUNTU : osRelease.contains("suse") ? SshConnection.OsType.SUSE : SshConnection.OsType.CENTOS;

    Session session = new JSch().getSession(TestSshServer.USER, "127.0.0.1", server.getPort());
    session.setPassword(TestSshServer.PASSWORD);
    // Host key checking is off for this session because only OS detection is under test.
    session.setConfig("StrictHostKeyChecking", "no");
    session.connect(10000);
    try {
      assertEquals(expected, OsTypeDetector.detectOsType(session));
    } finally {
      session.disconnect();
    }
    // A null session must give UNKNOWN rather than an exception.
    assertEquals(SshConnection.OsType.UNKNOWN, OsTypeDetector.detectOsType(null));
  }
}
