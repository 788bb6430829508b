/*
 * Shared helpers for the GUI and network tests: pointing user.home at a fresh temporary directory,
 * polling a condition until a deadline, searching a Swing component tree, and driving the UI
 * through typed keys and button clicks. find is the base the other lookups build on, and
 * awaitWindow polls through await. type and click do their component work on the Swing event
 * thread, while the caller's thread stays free to wait.
 */
package com.jediterm;

import com.jediterm.terminal.ui.TerminalPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 测试的公共部分：临时主目录、等待条件、在窗口中找组件
 */
public final class TestSupport {
  private TestSupport() {
  }

  /** 让程序把 ~/.yyssh 放进一个新的临时目录（每个测试类一个 JVM） */
  public static Path useTempHome() {
    try {
      Path home = Files.createTempDirectory("yyssh-home");
      // Only code that reads user.home after this call sees the temporary directory, so it must
      // run before the program under test starts.
      System.setProperty("user.home", home.toString());
      return home;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Polls every 100 ms; a condition that is already true returns at once without sleeping, and
   * once the deadline passes the assertion fails with "超时: " followed by what.
   */
  public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "超时: " + what);
      Thread.sleep(100);
    }
  }

  @SuppressWarnings("unchecked")
  public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> filter) {
    // Depth-first with the root checked before its children, so the first match in component order
    // wins and the root itself can be the result.
    if (type.isInstance(root) && filter.test((T) root)) {
      return (T) root;
    }
    // A JMenu keeps its items in a popup rather than as container children, so getMenuComponents
    // is used to reach menu items; components that are not containers have no children to search.
    Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
        : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (Component child : children) {
      T found = find(child, type, filter);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** 等到标题为 title 的可见窗口（对话框或框架）出现 */
  public static Window awaitWindow(String title) throws InterruptedException {
    // A one-element array lets the lambda hand the found window out, because captured locals must
    // be effectively final.
    Window[] result = new Window[1];
    await("窗口 " + title, 20000, () -> {
      for (Window w : Window.getWindows()) {
        // Only JDialog and JFrame titles are compared; any other window gets a null title and
        // never matches.
        String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
        if (w.isShowing() && title.equals(t)) {
          result[0] = w;
          return true;
        }
      }
      return false;
    });
    return result[0];
  }

  /** 在终端面板上打字，\n 为回车 */
  public static void type(TerminalPanel panel, String text) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (char ch : text.toCharArray()) {
        if (ch == '\n') {
          // Enter goes out as a KEY_PRESSED event with VK_ENTER, while every other character is a
          // KEY_TYPED event carrying the character.
          panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        } else {
          panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
        }
      }
    });
  }

  /** 在 Swing 线程上点击窗口中文字为 text 的按钮或菜单项（不等待它做完） */
  public static void click(Component root, String text) throws Exception {
    // 在 Swing 线程上找：巡逻等后台刷新会在那里重建组件
    AbstractButton[] button = new AbstractButton[1];
    SwingUtilities.invokeAndWait(() -> button[0] = find(root, AbstractButton.class,
        b -> !(b instanceof JMenu) && text.equals(b.getText())));
    assertTrue(button[0] != null, "找不到 " + text);
    // invokeLater rather than invokeAndWait keeps a click that opens a modal dialog from blocking
    // the test thread; callers then wait for that dialog.
    SwingUtilities.invokeLater(button[0]::doClick);
  }
}
