/*
 * Tests how SshConnectionManager saves connections to the connections file under a temporary home
 * and loads them back. reload builds a fresh manager through the no-argument constructor, so each
 * call reads the file anew, as on a restart. The tests compare what one manager saved with what a
 * later one loads: groups, fields, replacement by id, removal, a damaged file and search.
 */
package com.jediterm.ssh;

import com.jediterm.TestSupport;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SshConnectionManagerTest {
  static SshConnection connection(String name, String host, String user, String group) {
    SshConnection c = new SshConnection();
    c.setName(name);
    c.setHost(host);
    c.setUsername(user);
    c.setGroup(group);
    return c;
  }

  /** 读 ~/.yyssh/.jediterm_connections.json，如同程序重新启动 */
  static SshConnectionManager reload() throws Exception {
    Constructor<SshConnectionManager> constructor = SshConnectionManager.class.getDeclaredConstructor();
    // setAccessible lets the test call the constructor whatever its access level.
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  static List<String> names(List<SshConnection> connections) {
    return connections.stream().map(SshConnection::getName).sorted().collect(Collectors.toList());
  }

  @Test
  void savedConnectionsKeepIdsGroupsAndSettings() throws Exception {
    // A fresh home for this test, so the manager reads and writes a file no other test has
    // touched.
    TestSupport.useTempHome();
    SshConnectionManager manager = reload();
    SshConnection web = connection("web", "10.1.0.5", "deploy", "prod");
    web.setPort(2222);
    web.setConnectionMode(SshConnection.ConnectionMode.JUMP_HOST);
    web.setJumpPrompt("web01");
    SshConnection db = connection("db", "db.internal", "admin", "prod");
    SshConnection lab = connection("lab", "lab.local", "me", null);
    manager.addConnection(web);
    manager.addConnection(db);
    manager.addConnection(lab);

    SshConnectionManager loaded = reload();
    // Each group in use is listed once; lab has a null group, so it appears among the ungrouped
    // connections instead.
    assertEquals(List.of("prod"), loaded.getAllGroups());
    assertEquals(List.of("db", "web"), names(loaded.getConnectionsByGroup("prod")));
    assertEquals(List.of("lab"), names(loaded.getUngroupedConnections()));
    SshConnection webLoaded = loaded.getConnectionById(web.getId());
    assertEquals(web, webLoaded);
    // Besides equals, port, mode and jump prompt are checked one by one; the OS type was never
    // set, so it loads as UNKNOWN.
    assertEquals(2222, webLoaded.getPort());
    assertTrue(webLoaded.isJumpHostMode());
    assertEquals("web01", webLoaded.getJumpPrompt());
    assertEquals(SshConnection.OsType.UNKNOWN, webLoaded.getOsType());

    // 编辑后以同一ID保存：替换而不是新增
    webLoaded.setHost("10.1.0.6");
    // Adding an object whose id is already stored replaces that entry: the count stays 3 and the
    // new host is what a reload sees.
    loaded.addConnection(webLoaded);
    assertEquals(3, reload().getAllConnections().size());
    assertEquals("10.1.0.6", reload().getConnectionById(web.getId()).getHost());

    // Removal by id returns true for an id that exists, and the change must reach the file.
    assertTrue(loaded.removeConnection(lab.getId()));
    assertEquals(List.of("db", "web"), names(reload().getAllConnections()));
  }

  @Test
  void malformedConnectionsFileGivesNoConnections() throws Exception {
    Path home = TestSupport.useTempHome();
    Files.createDirectories(home.resolve(".yyssh"));
    // A cut-off JSON array: loading must not throw and must give an empty list.
    Files.writeString(home.resolve(".yyssh/.jediterm_connections.json"), "[{\"name\": \"web\", ");
    assertEquals(List.of(), reload().getAllConnections());
  }

  @Test
  void searchMatchesNameHostUserOrGroupIgnoringCase() throws Exception {
    TestSupport.useTempHome();
    SshConnectionManager manager = reload();
    manager.addConnection(connection("Alpha", "a.example", "root", "Team-X"));
    manager.addConnection(connection("beta", "B-HOST", "bob", null));
    // Matching ignores case and looks at name, host, user and group; for example, "team" finds
    // Alpha through its group Team-X.
    assertEquals(List.of("Alpha"), names(manager.searchConnections("ALP")));
    assertEquals(List.of("beta"), names(manager.searchConnections("b-host")));
    assertEquals(List.of("beta"), names(manager.searchConnections("BOB")));
    assertEquals(List.of("Alpha"), names(manager.searchConnections("team")));
    // A query of only spaces matches every connection.
    assertEquals(manager.getAllConnections().size(), manager.searchConnections("  ").size());
  }
}
