/*
 * Tests PatrolManager, a singleton shared by every test here, against one TestSshServer whose SFTP
 * root and known_hosts file live in a temporary home. Because items persist between tests, most
 * tests empty the list first and again at the end. The tests cover statuses decided from check
 * output, start and stop commands, patrolling while items are removed, a copy dialog closed by its
 * window, refusing a host whose key changed, and matching hosts on import.
 */
package com.jediterm.app.patrol;

import com.jediterm.TestSshServer;
import com.jediterm.TestSupport;
import com.jediterm.ssh.SshConnection;
import com.jediterm.ssh.SshConnectionManager;
import com.jediterm.terminal.ui.settings.ExtendedSettingsProvider;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.jediterm.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PatrolManagerTest {
  static Path home;
  static TestSshServer server;
  static PatrolManager manager;

  @BeforeAll
  static void start() throws Exception {
    home = TestSupport.useTempHome();
    server = new TestSshServer(home);
    // The host key is recorded first, so connections pass key checking as for a host already
    // known.
    server.addToKnownHosts(home);
    manager = PatrolManager.getInstance(ExtendedSettingsProvider.getInstance());
  }

  @AfterAll
  static void stop() throws Exception {
    manager.stopPatrol();
    server.close();
  }

  @Test
  void patrolColoursItemsByCheckOutputAndRunsStartStopCommands() throws Exception {
    SshConnection host = server.connection("app-host", TestSshServer.PASSWORD);
    Path marker = home.resolve("app.pid");
    // "web is running" contains the keyword, so this item should be RUNNING; the start and stop
    // commands create and delete a marker file, which shows here because the server runs commands
    // on this machine.
    PatrolItem running = new PatrolItem("web", host, "echo web is running", "running",
        "touch " + marker, "rm " + marker);
    // "db is down" lacks the keyword "running", so this item should be STOPPED.
    PatrolItem stopped = new PatrolItem("db", host, "echo db is down", "running", "true", "true");
    // A failing check command should also give STOPPED, together with an error message.
    PatrolItem failing = new PatrolItem("mq", host, "ls /no/such/dir", "running", "true", "true");
    // 巡逻从空列表开始（如首次打开巡逻管理），之后加入的项也被检查
    for (PatrolItem item : manager.getPatrolItems()) {
      manager.removePatrolItem(item);
    }
    // Patrol starts on an empty list, so the items added afterwards must still be picked up.
    manager.startPatrol();
    manager.addPatrolItem(running);
    manager.addPatrolItem(stopped);
    manager.addPatrolItem(failing);
    await("巡逻结果", 20000, () -> running.getStatus() == PatrolStatus.RUNNING
        && stopped.getStatus() == PatrolStatus.STOPPED && failing.getStatus() == PatrolStatus.STOPPED);
    manager.stopPatrol();
    assertNotNull(failing.getErrorMessage());

    manager.startApplication(running);
    await("启动命令", 10000, () -> Files.exists(marker));
    // Resetting to UNKNOWN means the STOPPED status awaited below must come from stopApplication.
    running.setStatus(PatrolStatus.UNKNOWN);
    manager.stopApplication(running);
    await("停止命令", 10000, () -> !Files.exists(marker) && running.getStatus() == PatrolStatus.STOPPED);

    for (PatrolItem item : manager.getPatrolItems()) {
      manager.removePatrolItem(item);
    }
  }

  static void removeAll() {
    for (PatrolItem item : manager.getPatrolItems()) {
      manager.removePatrolItem(item);
    }
  }

  @Test
  void patrolGoesOnWhenItemsAreRemovedWhilePatrolling() throws Exception {
    removeAll();
    SshConnection host = server.connection("shrink-host", TestSshServer.PASSWORD);
    PatrolItem[] items = new PatrolItem[4];
    for (int i = 0; i < items.length; i++) {
      items[i] = new PatrolItem("app" + i, host, "echo ok", "ok", "true", "true");
      manager.addPatrolItem(items[i]);
    }
    // Two cards per row gives the order 1, 2, 4, 3; finally sets it back to 4.
    manager.setCardsPerRow(2);
    try {
      manager.startPatrol();
      // 每行两张卡片，蛇形顺序为第1、2、4、3项
      await("巡逻到第4项", 20000, items[3]::isPatrolling);
      // Removing two items while item 4 is being patrolled leaves two items, fewer than the
      // position reached.
      manager.removePatrolItem(items[0]);
      manager.removePatrolItem(items[1]);
      // 只剩两项：巡逻不因下标越界而中止，一轮结束后从第1项继续
      await("巡逻继续", 20000, items[2]::isPatrolling);
    } finally {
      manager.stopPatrol();
      manager.setCardsPerRow(4);
      removeAll();
    }
  }

  @Test
  void copyDialogClosedByItsWindowAddsNothing() throws Exception {
    removeAll();
    manager.addPatrolItem(new PatrolItem("web", server.connection("copy-host", TestSshServer.PASSWORD),
        "echo ok", "ok", "true", "true"));
    SwingUtilities.invokeAndWait(() -> PatrolWindow.showWindow(ExtendedSettingsProvider.getInstance()));
    Window patrol = TestSupport.awaitWindow("巡逻管理");
    try {
      TestSupport.click(patrol, "复制");
      Window copy = TestSupport.awaitWindow("复制巡逻项");
      SwingUtilities.invokeAndWait(() -> copy.dispatchEvent(new WindowEvent(copy, WindowEvent.WINDOW_CLOSING)));
      // The empty task runs after the events queued by the close, so the count is checked once the
      // dialog's handlers are done.
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals(1, manager.getPatrolItems().size());
    } finally {
      SwingUtilities.invokeAndWait(() -> patrol.dispatchEvent(new WindowEvent(patrol, WindowEvent.WINDOW_CLOSING)));
      removeAll();
    }
  }

  @Test
  void hostWithChangedKeyIsRefused() throws Exception {
    PatrolItem item = new PatrolItem("key", server.connection("key-host", TestSshServer.PASSWORD), "true", "ok", "true", "true");
    // The recorded key no longer matches the key the server offers, so checkHost must fail;
    // finally appends the correct entry, after which the file holds both and the check succeeds.
    server.addChangedKeyToKnownHosts(home);
    try {
      manager.checkHost(item);
      assertFalse(item.isHostCheckSuccess());
    } finally {
      server.addToKnownHosts(home);
    }
    manager.checkHost(item);
    assertTrue(item.isHostCheckSuccess());
  }

  @Test
  void importFindsHostsByNameThenByAddress() throws Exception {
    SshConnection byName = server.connection("named-host", TestSshServer.PASSWORD);
    SshConnection byAddress = server.connection(null, TestSshServer.PASSWORD);
    byAddress.setHost("localhost");
    SshConnectionManager.getInstance().addConnection(byName);
    SshConnectionManager.getInstance().addConnection(byAddress);
    // This connection is never saved in SshConnectionManager, so its item is expected to be
    // dropped on import.
    SshConnection unsaved = server.connection("unsaved", TestSshServer.PASSWORD);

    manager.addPatrolItem(new PatrolItem("a", byName, "c1", "k1", "r1", "s1"));
    manager.addPatrolItem(new PatrolItem("b", byAddress, "c2", "k2", "r2", "s2"));
    manager.addPatrolItem(new PatrolItem("c", unsaved, "c3", "k3", "r3", "s3"));
    File export = home.resolve("patrol-export.json").toFile();
    manager.exportPatrolConfig(export);
    for (PatrolItem item : manager.getPatrolItems()) {
      manager.removePatrolItem(item);
    }

    manager.importPatrolConfig(export);
    List<PatrolItem> items = manager.getPatrolItems();
    // Only items whose host matches a saved connection come back, so "c" is missing.
    assertEquals(List.of("a", "b"), items.stream().map(PatrolItem::getAppName).sorted().collect(Collectors.toList()));
    for (PatrolItem item : items) {
      SshConnection expected = item.getAppName().equals("a") ? byName : byAddress;
      // Each imported item must point at its saved connection, and its four commands must survive
      // unchanged.
      assertEquals(expected, item.getHost());
      assertEquals(item.getAppName().equals("a") ? "c1 k1 r1 s1" : "c2 k2 r2 s2",
          item.getCheckCommand() + " " + item.getCheckKeyword() + " " + item.getRunCommand() + " " + item.getStopCommand());
    }
  }
}
