/*
 * Tests DynamicKeywordFilterManager against a JSON rules file in a per-test temporary directory:
 * writing default rules on first start, priority between overlapping matches, picking up a rule
 * saved by another manager, reporting a malformed file once, rule and manager switches, and an
 * export that is edited and then imported. One test drives KeywordHighlightSettingsDialog on a
 * plain config to check that cancelling discards edits. The static helpers turn colours, rule
 * lists and match ranges into strings and lists, so assertions compare plain values.
 */
package com.jediterm.app;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.model.hyperlinks.KeywordLinkInfo;
import com.jediterm.terminal.model.hyperlinks.LinkResult;
import com.jediterm.terminal.model.hyperlinks.LinkResultItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.jediterm.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DynamicKeywordFilterManagerTest {
  @TempDir
  Path dir;

  /**
   * Formats a colour as "r,g,b", for example "255,96,96" for the ERROR colour checked below.
   */
  static String rgb(TerminalColor color) {
    var c = color.toColor();
    return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
  }

  static List<String> names(List<KeywordRule> rules) {
    return rules.stream().map(KeywordRule::getName).collect(Collectors.toList());
  }

  /**
   * Ranges are sorted as strings, so with several items "10-12" would sort before "5-7"; the tests
   * here compare one-item results only.
   */
  static String ranges(LinkResult result) {
    return result.getItems().stream().map(i -> i.getStartOffset() + "-" + i.getEndOffset())
        .sorted().collect(Collectors.joining(" "));
  }

  @Test
  void firstStartWritesDefaultRulesThatColourKeywords() throws Exception {
    // The file does not exist yet; constructing the manager must create it with the default rules.
    Path config = dir.resolve("keyword-rules.json");
    DynamicKeywordFilterManager manager = new DynamicKeywordFilterManager(config);

    assertTrue(Files.exists(config));
    assertEquals(names(KeywordHighlighterFilter.createDefaultFilter().getRules()),
        names(KeywordRuleConfig.fromJson(Files.readString(config)).getRules()));

    // "ERROR" covers offsets 0 to 5 with the end exclusive, so exactly five characters are
    // coloured.
    LinkResultItem error = manager.apply("ERROR: disk full").getItems().get(0);
    assertEquals(0, error.getStartOffset());
    assertEquals(5, error.getEndOffset());
    assertEquals("255,96,96", rgb(((KeywordLinkInfo) error.getLinkInfo()).getForeground()));
  }

  @Test
  void higherPriorityRuleWinsOverlappingMatch() {
    DynamicKeywordFilterManager manager = new DynamicKeywordFilterManager(dir.resolve("rules.json"));
    // IP 规则（80）先于数字规则（70）：整个地址一段，不再拆成数字
    LinkResult result = manager.apply("ping 10.0.0.1 ok");
    assertEquals("5-13", ranges(result));
    assertEquals("84,204,239", rgb(((KeywordLinkInfo) result.getItems().get(0).getLinkInfo()).getForeground()));
  }

  @Test
  void ruleSavedByOneManagerColoursAnotherAfterReload() throws Exception {
    Path config = dir.resolve("rules.json");
    DynamicKeywordFilterManager manager = new DynamicKeywordFilterManager(config);
    DynamicKeywordFilterManager otherTab = new DynamicKeywordFilterManager(config);
    // Before the save, the other manager finds nothing in this line and returns null rather than
    // an empty result.
    assertNull(otherTab.apply("quota exceeded"));

    // The pause separates the save below in time from the file's first write by the constructors.
    Thread.sleep(20);
    TextStyle style = new TextStyle.Builder().setForeground(TerminalColor.rgb(1, 2, 3)).build();
    manager.addDynamicRule(new KeywordRule("配额", "quota", style));
    manager.saveConfig();

    // otherTab was never handed the new rule, so it can only colour "quota" by reading the saved
    // file.
    LinkResult result = otherTab.apply("quota exceeded");
    assertEquals("0-5", ranges(result));
    assertEquals("1,2,3", rgb(((KeywordLinkInfo) result.getItems().get(0).getLinkInfo()).getForeground()));
  }

  @Test
  void malformedConfigIsReadAndReportedOnceUntilItChanges() throws Exception {
    Path config = dir.resolve("rules.json");
    DynamicKeywordFilterManager manager = new DynamicKeywordFilterManager(config);
    AtomicInteger errors = new AtomicInteger();
    // Only SEVERE records are counted, so messages the manager logs at other levels do not affect
    // the count.
    Handler counter = new Handler() {
      @Override
      public void publish(LogRecord record) {
        if (record.getLevel() == Level.SEVERE) {
          errors.incrementAndGet();
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    Logger log = Logger.getLogger(DynamicKeywordFilterManager.class.getName());
    log.addHandler(counter);
    try {
      Thread.sleep(20);
      // The JSON is cut off mid-array; the two applies after it must log exactly one SEVERE
      // record, so a broken file is reported once rather than on every line.
      Files.writeString(config, "{\"rules\": [");
      manager.apply("ERROR one");
      manager.apply("ERROR two");
      assertEquals(1, errors.get());
    } finally {
      // Removing the handler in finally keeps it from counting records on a logger that other
      // tests share.
      log.removeHandler(counter);
    }
  }

  @Test
  void settingsDialogCancelLeavesRulesAndSwitchAsTheyWere() throws Exception {
    KeywordHighlightConfig config = new KeywordHighlightConfig();
    TextStyle style = new TextStyle.Builder().setForeground(TerminalColor.rgb(1, 2, 3)).build();
    config.addRule(new KeywordRule("错误", "ERROR", style));
    config.addRule(new KeywordRule("警告", "WARN", style));
    // The dialog is built and driven on the Swing thread: toggle the switch, select the second
    // row, move it up, then cancel.
    SwingUtilities.invokeAndWait(() -> {
      KeywordHighlightSettingsDialog dialog = new KeywordHighlightSettingsDialog(new JFrame(), config);
      find(dialog, JCheckBox.class, c -> true).doClick();
      // Selecting row 1 ("警告") means 上移 would place it above "错误" if the edit were kept.
      find(dialog, JTable.class, t -> true).setRowSelectionInterval(1, 1);
      find(dialog, JButton.class, b -> "上移".equals(b.getText())).doClick();
      find(dialog, JButton.class, b -> "取消".equals(b.getText())).doClick();
    });
    // After cancelling, the switch is still on and the rules keep the order they were added in.
    assertTrue(config.isEnabled());
    assertEquals(List.of("错误", "警告"), names(config.getRules()));
  }

  @Test
  void disabledRuleAndDisabledManagerGiveNoColour() {
    DynamicKeywordFilterManager manager = new DynamicKeywordFilterManager(dir.resolve("rules.json"));
    // The defaults are cleared so only the quota rules added below can match.
    manager.clearDynamicRules();
    TextStyle style = new TextStyle.Builder().setForeground(TerminalColor.rgb(1, 2, 3)).build();
    // The arguments after the style are the enabled flag, the command type and the priority, as
    // the getters checked in the export test show.
    manager.addDynamicRule(new KeywordRule("关闭", "quota", style, false, "all", 10));
    assertNull(manager.apply("quota"));

    manager.addDynamicRule(new KeywordRule("开启", "quota", style, true, "all", 10));
    // The enabled rule now matches, while the disabled one with the same pattern stays ignored.
    assertEquals("0-5", ranges(manager.apply("quota")));
    // Turning the manager off suppresses colouring even though an enabled rule matches.
    manager.setEnabled(false);
    assertNull(manager.apply("quota"));
  }

  @Test
  void editedExportIsWhatImportGives() throws Exception {
    DynamicKeywordFilterManager manager = new DynamicKeywordFilterManager(dir.resolve("rules.json"));
    manager.clearDynamicRules();
    // An indexed foreground, an RGB background and two options let the round trip cover both kinds
    // of colour and the option flags.
    TextStyle style = new TextStyle.Builder()
        .setForeground(TerminalColor.index(3))
        .setBackground(TerminalColor.rgb(10, 20, 30))
        .setOption(TextStyle.Option.BOLD, true)
        .setOption(TextStyle.Option.UNDERLINED, true)
        .build();
    manager.addDynamicRule(new KeywordRule("旧名", "disk", style, false, "tail,cat", 42));
    Path export = dir.resolve("export.json");
    manager.exportRules(export);
    // The exported text itself is edited, so the import must take the rule from the file rather
    // than from the exporting manager.
    Files.writeString(export, Files.readString(export).replace("旧名", "新名"));

    Path otherConfig = dir.resolve("other.json");
    DynamicKeywordFilterManager other = new DynamicKeywordFilterManager(otherConfig);
    other.importRules(export);

    // The same checks run on the importing manager's rules and on the rules it wrote to its own
    // config file.
    for (List<KeywordRule> rules : List.of(other.getAllRules(),
        KeywordRuleConfig.fromJson(Files.readString(otherConfig)).getRules())) {
      assertEquals(List.of("新名"), names(rules));
      KeywordRule rule = rules.get(0);
      assertFalse(rule.isEnabled());
      assertEquals("tail,cat", rule.getCommandType());
      assertEquals(42, rule.getPriority());
      // Colour index 3 must come back as an indexed colour, not converted to RGB.
      assertTrue(rule.getStyle().getForeground().isIndexed());
      assertEquals(3, rule.getStyle().getForeground().getColorIndex());
      assertEquals("10,20,30", rgb(rule.getStyle().getBackground()));
      assertTrue(rule.getStyle().hasOption(TextStyle.Option.BOLD));
      assertTrue(rule.getStyle().hasOption(TextStyle.Option.UNDERLINED));
      // ITALIC was never set, so finding it would mean the import adds options of its own.
      assertFalse(rule.getStyle().hasOption(TextStyle.Option.ITALIC));
    }
  }
}
