/*
 * Builds the main terminal window: an SSH connection tree on the left and a tabbed set of terminal
 * widgets on the right, plus menus for new tabs, debugging, settings, help and a delayed update
 * check. Every widget that is created goes into allWidgets, the shared list that settings refresh,
 * SFTP lookup, tab closing and exit cleanup all walk; a tab removed by session end or by
 * closeTabAt also drops its widget from that list. Subclasses supply createTtyConnector, which is
 * called once for each new tab. Session-end listeners remove their tab unless closeTabAt first
 * marked the component with the manualClosing client property. Closing the frame, or a tab change
 * event that finds zero tabs, runs cleanupAndExit, which closes the widgets, force-kills their
 * processes and exits the JVM.
 */
package com.jediterm.ui;

import com.jediterm.ai.AiCommandHandler;
import com.jediterm.app.KeywordHighlightIntegration;
import com.jediterm.app.KeywordRuleManagerPanel;
import com.jediterm.app.TtyConnectorWaitFor;
import com.jediterm.app.patrol.PatrolWindow;
import com.jediterm.core.compatibility.Point;
import com.jediterm.sftp.SftpFileTransferPanel;
import com.jediterm.ssh.SshConnection;
import com.jediterm.ssh.SshConnectionTreePanel;
import com.jediterm.terminal.CursorShape;
import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.SelectionUtil;
import com.jediterm.terminal.model.TerminalSelection;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;
import com.jediterm.terminal.ui.TerminalWidget;
import com.jediterm.terminal.ui.settings.ExtendedSettingsProvider;
import com.jediterm.terminal.ui.settings.SettingsProvider;
import com.jediterm.ui.debug.TerminalDebugView;
import com.jediterm.ui.settings.SettingsDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.IntConsumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All window building happens in the constructor, which calls createTtyConnector through
 * openSession, so a subclass's own field initializers have not run yet when that first call
 * reaches it.
 */
public abstract class AbstractTerminalFrame {
  public static final Logger LOG = LoggerFactory.getLogger(AbstractTerminalFrame.class);


  /**
   * Does nothing if the widget refuses a new session; otherwise it asks the subclass for a
   * connector and binds the two. Only the constructor uses it, for the main widget.
   */
  protected void openSession(TerminalWidget terminal) {
    if (!terminal.canOpenSession()) {
      return;
    }

    TtyConnector ttyConnector = createTtyConnector();

    openSession(terminal, ttyConnector);
  }

  /**
   * The logging connector gets the session widget before start() runs, so the reference is already
   * in place when the session begins.
   */
  public void openSession(TerminalWidget terminal, TtyConnector ttyConnector) {
    JediTermWidget session = terminal.createTerminalSession(ttyConnector);
    // 如果使用 LoggingPtyProcessTtyConnector，设置 widget 引用
    if (ttyConnector instanceof com.jediterm.app.JediTerm.LoggingPtyProcessTtyConnector) {
      ((com.jediterm.app.JediTerm.LoggingPtyProcessTtyConnector) ttyConnector).setWidget(session);
    }
    session.start();
  }

  /**
   * Called once for the main widget during construction and once per local or SSH tab; each result
   * is attached to exactly one widget.
   */
  public abstract TtyConnector createTtyConnector();

  /**
   * Non-null only while the debug buffer window is open. showBuffers reuses it, and its
   * windowClosed listener sets it back to null.
   */
  private JFrame myBufferFrame;
  /**
   * Each tab's component is some widget's getComponent(), and code maps a tab back to its widget
   * by comparing those references.
   */
  private DraggableTabbedPane myTabbedPane; // 标签页容器
  private SshConnectionTreePanel mySshTreePanel; // SSH连接列表面板
  private JSplitPane mySplitPane; // 分割面板用于调整左侧列表和右侧终端的宽度
  private final JediTermWidget myWidget;  // 主终端widget
  /**
   * The shutdown hook thread and the settings listener iterate this list while the EDT adds and
   * removes widgets; copy-on-write lets each loop run over a snapshot without
   * ConcurrentModificationException.
   */
  private final List<JediTermWidget> allWidgets = new java.util.concurrent.CopyOnWriteArrayList<>(); // 跟踪所有 widget
  private final JCheckBoxMenuItem myShowConnectionsItem = new JCheckBoxMenuItem("展示连接", true); // 展示连接菜单项
  /**
   * Stays -1 until the panel is first hidden. Restoring uses it only when it is above 50 pixels
   * and otherwise falls back to the saved percent.
   */
  private int lastDividerLocation = -1; // 上次的分隔条位置，用于恢复面板

  protected AbstractTerminalFrame() {
    // The main widget is created first because the debug actions, the dialogs' parent lookups and
    // the keyword rules action all go through myWidget.
    myWidget = createTerminalWidget(ExtendedSettingsProvider.getInstance());
    // 将主 widget 添加到跟踪列表
    allWidgets.add(myWidget);
    
    // 添加 JVM shutdown hook，确保程序异常退出时也能清理子进程
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      // cleanupAndExit clears allWidgets before it calls System.exit, so the hook then finds
      // nothing to do; it matters when the JVM ends some other way.
      LOG.info("JVM shutdown hook triggered, cleaning up child processes...");
      cleanupChildProcesses();
    }, "ProcessCleanupHook"));
    
    JFrame frame = new JFrame("yyssh_withJediterm");
    
    // 设置窗口图标
    try {
      // A failed icon only logs a warning; the frame still opens without an icon.
      Image icon = createYYSSHIcon();
      if (icon != null) {
        frame.setIconImage(icon);
      }
    } catch (Exception e) {
      LOG.warn("Failed to set window icon", e);
    }
    
    // 自适应窗口大小：使用屏幕尺寸的 60%，并居中显示
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int screenWidth = screenSize.width;
    int screenHeight = screenSize.height;
    // The window takes 60% of the screen in each direction and is centred: a 1920x1080 screen
    // gives 1152x648 at x=384, y=216.
    int windowWidth = (int) (screenWidth * 0.6);
    int windowHeight = (int) (screenHeight * 0.6);
    int x = (screenWidth - windowWidth) / 2;
    int y = (screenHeight - windowHeight) / 2;

    frame.setBounds(x, y, windowWidth, windowHeight);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the whole application, not just this frame.
        cleanupAndExit();
      }
    });

    // The menu bar is built before the settings listener is registered because that listener
    // restyles this same bar.
    JMenuBar mb = getJMenuBar();
    frame.setJMenuBar(mb);
    
    // 注册设置变更监听器
    registerSettingsChangeListener(frame, mb);

    // 创建标签页容器
    myTabbedPane = new DraggableTabbedPane(SwingConstants.TOP);
    // The main widget is always tab 0 at start-up; later local tabs are numbered from the tab
    // count.
    myTabbedPane.addTab("终端 1", myWidget.getComponent());
    
    // 创建右键菜单（用于标签页）
    JPopupMenu tabPopupMenu = new JPopupMenu();
    JMenuItem sftpItem = new JMenuItem("打开SFTP");
    sftpItem.addActionListener(e -> openSftpForCurrentTab());
    tabPopupMenu.add(sftpItem);
    tabPopupMenu.addSeparator();
    JMenuItem closeItem = new JMenuItem("关闭此标签页");
    closeItem.addActionListener(e -> {
      int selectedIndex = myTabbedPane.getSelectedIndex();
      if (selectedIndex >= 0) {
        closeTabAt(selectedIndex);
      }
    });
    JMenuItem closeLeftItem = new JMenuItem("关闭左侧标签页");
    closeLeftItem.addActionListener(e -> closeLeftTabs());
    JMenuItem closeRightItem = new JMenuItem("关闭右侧标签页");
    closeRightItem.addActionListener(e -> closeRightTabs());
    tabPopupMenu.add(closeLeftItem);
    tabPopupMenu.add(closeRightItem);
    tabPopupMenu.addSeparator();
    tabPopupMenu.add(closeItem);
    myTabbedPane.setComponentPopupMenu(tabPopupMenu);
    
    // 监听标签页切换事件
    myTabbedPane.addChangeListener(e -> {
      int selectedIndex = myTabbedPane.getSelectedIndex();
      if (selectedIndex >= 0) {
        myTabbedPane.getComponentAt(selectedIndex);
      }
    });
    
    // 监听标签页被关闭的事件
    myTabbedPane.addChangeListener(e -> {
      int tabIndex = myTabbedPane.getSelectedIndex();
      int tabCount = myTabbedPane.getTabCount();
      LOG.info("ChangeListener triggered: tabIndex={}, tabCount={}", tabIndex, tabCount);
      
      // 如果标签页数量降为0，说明所有标签都关闭了
      if (tabCount == 0) {
        LOG.info("All tabs closed, exiting program");
        cleanupAndExit();
      }
    });
    
    // 创建左右分割面板
    // 左侧：SSH连接列表
    mySshTreePanel = new SshConnectionTreePanel(this);
    JScrollPane leftScrollPane = new JScrollPane(mySshTreePanel);
    leftScrollPane.setMinimumSize(new Dimension(150, 0)); // 设置最小宽度
    
    // 右侧：标签页容器
    JPanel rightPanel = new JPanel(new BorderLayout());
    rightPanel.add(myTabbedPane, BorderLayout.CENTER);
    
    // 从设置中读取左侧面板宽度百分比
    double savedRatio = ExtendedSettingsProvider.getInstance().getLeftPanelWidthPercent() / 100.0;
    
    // 创建水平分割面板（左侧SSH列表，右侧标签页）
    mySplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScrollPane, rightPanel);
    // The same ratio is used as the resize weight, so that share of any extra width goes to the
    // left panel when the window is resized.
    mySplitPane.setResizeWeight(savedRatio); // 使用保存的比例
    mySplitPane.setContinuousLayout(true);
    mySplitPane.setDividerSize(6); // 较宽的拖动区域，便于调整
    
    frame.getContentPane().add(mySplitPane, BorderLayout.CENTER);
    
    // 监听分割条位置变化，保存用户调整的宽度
    mySplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, evt -> {
      int dividerLocation = mySplitPane.getDividerLocation();
      int totalWidth = mySplitPane.getWidth() - mySplitPane.getDividerSize();
      if (totalWidth > 0 && dividerLocation > 0) {
        int percent = (int) Math.round(dividerLocation * 100.0 / totalWidth);
        // 限制范围在 5% 到 80% 之间
        percent = Math.max(5, Math.min(80, percent));
        ExtendedSettingsProvider.getInstance().setLeftPanelWidthPercent(percent);
      }
    });
    
    // 等待面板尺寸计算完成后再设置分隔条位置
    SwingUtilities.invokeLater(() -> {
      mySplitPane.setDividerLocation(savedRatio);
    });
    
    // 连接“展示连接”菜单项的监听器，使用分隔条位置控制面板显示/隐藏
    myShowConnectionsItem.addActionListener(e -> {
      if (mySplitPane == null) return;
      if (myShowConnectionsItem.isSelected()) {
        // 展示连接：恢复上次宽度或默认宽度
        if (lastDividerLocation > 50) {
          mySplitPane.setDividerLocation(lastDividerLocation);
        } else {
          int pct = ExtendedSettingsProvider.getInstance().getLeftPanelWidthPercent();
          mySplitPane.setDividerLocation(pct / 100.0);
        }
      } else {
        // 隐藏连接：保存当前大小，缩回到零宽度
        lastDividerLocation = mySplitPane.getDividerLocation();
        mySplitPane.setDividerLocation(0);
      }
    });
    
    frame.setVisible(true);
    frame.setResizable(true);
    
    // 终端标题变化时同步窗口标题
    myWidget.getTerminal().addApplicationTitleListener(frame::setTitle);
    
    // This is where the subclass's createTtyConnector is first called.
    openSession(myWidget);
    // 监听主 widget 的会话结束，移除对应标签页
    myWidget.addListener(widget -> {
      // 检查是否是手动关闭，如果是则跳过监听器处理
      Object manualClosing = widget.getComponent().getClientProperty("manualClosing");
      // closeTabAt sets this flag before it removes the tab and closes the widget itself, so the
      // listener must not act a second time.
      if (Boolean.TRUE.equals(manualClosing)) {
        LOG.info("First widget is being closed manually, skipping listener");
        return;
      }
      
      LOG.info("First widget session closed, removing from tabbed pane");
      SwingUtilities.invokeLater(() -> {
        int index = myTabbedPane.indexOfComponent(widget.getComponent());
        if (index >= 0) {
          myTabbedPane.removeTabAt(index);
          allWidgets.remove(widget);
          LOG.info("Removed first widget tab at index: " + index);
        }
      });
    });
    
    // 延迟10秒后检查更新
    Timer timer = new Timer("UpdateCheckTimer", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        checkForUpdate();
      }
    }, 10000); // 10秒延迟
  }

  private static void onTermination(@NotNull final JediTermWidget widget, @NotNull final IntConsumer terminationCallback) {
    new TtyConnectorWaitFor(widget.getTtyConnector(),
            widget.getExecutorServiceManager().getUnboundedExecutorService(), terminationCallback);
  }

  @NotNull
  protected JediTermWidget createTerminalWidget(@NotNull final SettingsProvider settingsProvider) {
    JediTermWidget widget = new JediTermWidget(settingsProvider);
    widget.getTerminalPanel().setDefaultCursorShape(CursorShape.BLINK_VERTICAL_BAR);
    return widget;
  }

  private void sizeFrameForTerm(JFrame frame) {
    SwingUtilities.invokeLater(() -> {
      Dimension d = myWidget.getPreferredSize();
      d.width += frame.getWidth() - frame.getContentPane().getWidth(); //insets
      d.height += frame.getHeight() - frame.getContentPane().getHeight(); //insets, menu
      frame.setSize(d);
    });
  }


  /**
   * Keeps a single buffer window: a second request only refocuses the open one.
   */
  private void showBuffers() {
    if (myBufferFrame != null) {
      myBufferFrame.requestFocus();
      return;
    }
    myBufferFrame = new JFrame("buffers");
    TerminalDebugView debugView = new TerminalDebugView(myWidget);
    myBufferFrame.getContentPane().add(debugView.getComponent());
    myBufferFrame.pack();
    // Let the platform choose the window location
    myBufferFrame.setLocationByPlatform(true);
    myBufferFrame.setVisible(true);
    // The size set here replaces the size that pack() computed.
    myBufferFrame.setSize(1600, 800);
    closeOnEscape(myBufferFrame);
    myBufferFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    myBufferFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // dispose() from Escape or the close button triggers windowClosed, which clears the field
        // and stops the debug view.
        myBufferFrame = null;
        debugView.stop();
      }
    });
  }

  private void closeOnEscape(final JFrame frame) {
    // Bound with WHEN_IN_FOCUSED_WINDOW, so Escape works whichever child of the frame has focus.
    frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
    frame.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        frame.dispose();
      }
    });
  }

  // 显示SSH连接列表（确保可见）
  private void showSshConnections() {
    myShowConnectionsItem.setSelected(true);
  }
  
  // 添加新的SSH终端标签页（已连接状态）
  public void addNewSshTerminalTab(SshConnection connection) {
    LOG.info("=== Creating new SSH terminal tab for connection: {} ===", connection);
    
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> addNewSshTerminalTab(connection));
      return;
    }
    
    try {
      // 创建新的终端widget
      LOG.info("Creating new terminal widget for SSH connection...");
      JediTermWidget newWidget = createTerminalWidget(ExtendedSettingsProvider.getInstance());
      // 将新 widget 添加到跟踪列表
      allWidgets.add(newWidget);
      
      LOG.info("Creating TTY connector...");
      TtyConnector ttyConnector = createTtyConnector();
      
      // 创建会话
      LOG.info("Creating terminal session...");
      // Unlike openSession, the connector is only set here; the session starts later with start(),
      // after the tab exists.
      newWidget.setTtyConnector(ttyConnector);
      
      // 生成标签页名称（使用连接名称）
      String tabName = connection.getName() != null ? connection.getName() : 
          connection.getUsername() + "@" + connection.getHost();
      // 如果是堡垒机模式，添加后缀标识
      if (connection.isJumpHostMode()) {
        tabName = tabName + " [堡垒机]";
      }
      LOG.info("Adding new SSH tab: " + tabName + ", current tab count: " + myTabbedPane.getTabCount());
      
      // 添加到标签页
      myTabbedPane.addTab(tabName, newWidget.getComponent());
      // addTab appends, so the new tab is always last.
      int newTabIndex = myTabbedPane.getTabCount() - 1;

      // 保存 SSH 连接信息到 tab component，用于打开 SFTP 面板
      newWidget.getComponent().putClientProperty("sshConnection", connection);

      // 为 SSH tab 注入文件上下文 enricher
      com.jediterm.ssh.SshFileContextEnricher enricher = new com.jediterm.ssh.SshFileContextEnricher(connection);
      // Each SSH tab gets its own enricher, which the session-end listener closes.
      newWidget.getTerminalPanel().setFileContextEnricher(enricher);
      LOG.info("FileContextEnricher injected for SSH tab: {}", connection.getName());
      LOG.info("New SSH tab added at index: " + newTabIndex + ", total tabs: " + myTabbedPane.getTabCount());
      
      // 切换到新标签页
      myTabbedPane.setSelectedIndex(newTabIndex);
      LOG.info("Selected new SSH tab index: " + newTabIndex);
      
      // 确保新标签页获得焦点
      SwingUtilities.invokeLater(() -> {
        newWidget.getTerminalPanel().requestFocusInWindow();
        LOG.info("Focus set to new SSH terminal panel");
      });
      
      // 启动终端会话
      LOG.info("Starting terminal session for SSH tab: " + tabName);
      try {
        // 启动终端会话
        newWidget.start();
        LOG.info("Session started for SSH tab: " + tabName);
        
        // 自动执行SSH连接命令
        com.jediterm.ssh.SshTerminalExecutor sshExecutor = new com.jediterm.ssh.SshTerminalExecutor();
        // Runs only after start() succeeds, on the already-started widget.
        sshExecutor.executeSshConnection(newWidget, connection);
      } catch (Exception startEx) {
        LOG.error("Failed to start terminal session for SSH tab " + tabName + ": " + startEx.getMessage(), startEx);
        // The session-end listener is not registered yet, so this block undoes the list entry and
        // the tab itself before rethrowing to the outer catch.
        allWidgets.remove(newWidget);
        newWidget.close();
        SwingUtilities.invokeLater(() -> {
          int index = myTabbedPane.indexOfComponent(newWidget.getComponent());
          if (index >= 0) {
            myTabbedPane.removeTabAt(index);
            LOG.info("Removed failed SSH tab at index: " + index);
          }
        });
        // The outer catch logs again and shows the error dialog with the full stack trace.
        throw startEx;
      }
      
      // 监听该widget的会话结束，关闭对应标签页
      newWidget.addListener(widget -> {
        // 会话结束（含手动关闭）时断开文件上下文 enricher 的 SSH 会话
        enricher.close();
        // 检查是否是手动关闭，如果是则跳过监听器处理
        Object manualClosing = widget.getComponent().getClientProperty("manualClosing");
        if (Boolean.TRUE.equals(manualClosing)) {
          LOG.info("SSH widget is being closed manually, skipping listener");
          return;
        }
        
        LOG.info("SSH session closed for tab, removing from tabbed pane");
        SwingUtilities.invokeLater(() -> {
          int index = myTabbedPane.indexOfComponent(widget.getComponent());
          if (index >= 0) {
            myTabbedPane.removeTabAt(index);
            allWidgets.remove(widget);
            LOG.info("Removed SSH tab at index: " + index);
          }
        });
      });
      
      LOG.info("=== Successfully created new SSH terminal tab ===");
    } catch (Exception ex) {
      LOG.error("Failed to create new SSH terminal tab: " + ex.getMessage(), ex);
      SwingUtilities.invokeLater(() -> {
        JOptionPane.showMessageDialog(myWidget.getComponent(),
            "无法创建SSH终端：" + ex.getMessage() + "\n\n" + "详细错误：" + getStackTrace(ex),
            "错误",
            JOptionPane.ERROR_MESSAGE);
      });
    }
  }
  
  private void showSettings() {
    // The dialog's owner is the window that holds the main widget.
    SettingsDialog.showDialog(SwingUtilities.getWindowAncestor(myWidget.getComponent()));
  }
  
  private void showKeywordRuleManager() {
    // The integration is read from the main widget's client property, so the rules manager is only
    // available once that property has been set on it.
    KeywordHighlightIntegration integration = (KeywordHighlightIntegration) myWidget.getClientProperty("keywordHighlightIntegration");
    if (integration != null) {
      KeywordRuleManagerPanel.showManagerWindow(integration.getFilterManager());
    } else {
      JOptionPane.showMessageDialog(myWidget.getComponent(),
          "关键词高亮功能未初始化，请确保终端已正确启动。",
          "提示", JOptionPane.WARNING_MESSAGE);
    }
  }

  private void openHelpUrl() {
    try {
      // Any failure, including a platform without Desktop support, is logged and shown with the
      // address to open by hand.
      Desktop.getDesktop().browse(URI.create("https://www.vendor.example/ssh.html"));
    } catch (Exception e) {
      LOG.error("Failed to open help URL", e);
      JOptionPane.showMessageDialog(myTabbedPane, "无法打开浏览器，请手动访问 https://www.vendor.example/ssh.html", "错误", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * 从资源文件读取应用版本号
   */
  private String readAppVersionFromResource() {
    // Returns the trimmed first line of the VERSION classpath resource; a missing, empty or
    // unreadable resource gives null.
    try {
      java.io.InputStream is = getClass().getClassLoader().getResourceAsStream("VERSION");
      if (is == null) {
        return null;
      }
      java.util.Scanner scanner = new java.util.Scanner(is, "UTF-8");
      String version = null;
      if (scanner.hasNextLine()) {
        version = scanner.nextLine().trim();
      }
      // Closing the Scanner also closes the resource stream.
      scanner.close();
      return version;
    } catch (Exception e) {
      LOG.warn("Failed to read VERSION resource: {}", e.getMessage());
      return null;
    }
  }

  /**
   * 检查版本更新（启动后异步执行）
   */
  private void checkForUpdate() {
    // Runs on the update timer thread, about 10 seconds after start-up.
    ExtendedSettingsProvider settings = ExtendedSettingsProvider.getInstance();
    final String urlCheck = settings.getUrlCheck();
    final String urlUpdate = settings.getUrlUpdate();
    
    // 检查配置是否为空，为空则使用默认值
    final String finalUrlCheck = (urlCheck == null || urlCheck.trim().isEmpty()) 
        ? AiCommandHandler.URL_CHECK
        : urlCheck;
    final String finalUrlUpdate = (urlUpdate == null || urlUpdate.trim().isEmpty()) 
        ? AiCommandHandler.URL_UPDATE
        : urlUpdate;
    
    // 从资源文件读取当前版本号
    final String currentVersion = readAppVersionFromResource();
    if (currentVersion == null || currentVersion.isEmpty()) {
      LOG.warn("Update check skipped: could not determine current version");
      return;
    }

    // 使用 HttpURLConnection 发送 HTTP 请求
    java.net.HttpURLConnection connection = null;
    try {
      java.net.URL url = new java.net.URL(finalUrlCheck);
      connection = (java.net.HttpURLConnection) url.openConnection();
      // Both timeouts are 5 seconds, so an unreachable server ends the check instead of holding
      // the thread.
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestMethod("GET");
      // With redirects off, a 3xx reply is treated like any other non-200 code and ends the check.
      connection.setInstanceFollowRedirects(false);

      int responseCode = connection.getResponseCode();
      if (responseCode != 200) {
        LOG.info("Update check returned non-200 response: {}", responseCode);
        return;
      }

      String latestVersion = null;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        // Only the first line of the body is taken as the latest version.
        latestVersion = reader.readLine();
      }

      if (latestVersion == null || latestVersion.trim().isEmpty()) {
        LOG.info("Update check returned empty version");
        return;
      }

      latestVersion = latestVersion.trim();

      // Versions are compared by exact string equality after trimming, so any mismatch, higher or
      // lower, shows the dialog.
      if (!currentVersion.equals(latestVersion)) {
        LOG.info("New version available: current={}, latest={}", currentVersion, latestVersion);
        final String newVersion = latestVersion;
        // The dialog is queued to the EDT because this runs on the timer thread.
        SwingUtilities.invokeLater(() -> showUpdateDialog(currentVersion, newVersion, finalUrlUpdate));
      } else {
        LOG.info("App is up to date: version {}", currentVersion);
      }

    } catch (Exception e) {
      LOG.warn("Update check failed: {}", e.getMessage());
    } finally {
      // Runs on every path, including the early returns above.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * 显示更新提示对话框
   */
  private void showUpdateDialog(String currentVersion, String latestVersion, String updateUrl) {
    String message = "发现新版本！\n\n" +
        "当前版本: " + currentVersion + "\n" +
        "最新版本: " + latestVersion + "\n\n" +
        "是否前往下载更新？";

    int result = JOptionPane.showConfirmDialog(
        myTabbedPane,
        message,
        "更新提示",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE
    );

    // Only an explicit Yes opens the page; No or closing the dialog does nothing.
    if (result == JOptionPane.YES_OPTION) {
      try {
        Desktop desktop = Desktop.getDesktop();
        // When browsing is unsupported nothing happens and no message is shown; only an exception
        // leads to the error dialog.
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
          desktop.browse(URI.create(updateUrl));
        }
      } catch (Exception e) {
        LOG.warn("Failed to open update URL: {}", e.getMessage());
        JOptionPane.showMessageDialog(
            myTabbedPane,
            "无法打开浏览器，请手动访问:\n" + updateUrl,
            "错误",
            JOptionPane.ERROR_MESSAGE
        );
      }
    }
  }

  /**
   * Reads the VERSION resource inline and keeps the placeholder label when it is missing, empty or
   * unreadable.
   */
  private void showAboutDialog() {
    // 从资源文件中读取版本号
    String version = "未知";
    try {
      java.io.InputStream is = getClass().getClassLoader().getResourceAsStream("VERSION");
      if (is != null) {
        java.util.Scanner scanner = new java.util.Scanner(is, "UTF-8");
        if (scanner.hasNextLine()) {
          version = scanner.nextLine().trim();
        }
        scanner.close();
      }
    } catch (Exception e) {
      LOG.warn("无法读取版本号: " + e.getMessage());
    }
    
    String htmlMessage = "<html><body style='padding: 10px;'>" +
      "<h2 style='color: #2980b9; margin: 0 0 15px 0;'>YYSSH Terminal</h2>" +
      "<table style='border-spacing: 5px;'>" +
      "<tr><td style='font-weight: bold; color: #555;'>版本：</td><td>" + version + "</td></tr>" +
      "<tr><td style='font-weight: bold; color: #555;'>作者：</td><td>示例作者</td></tr>" +
      "<tr><td style='font-weight: bold; color: #555;'>主页：</td><td><a href='https://www.vendor.example/'>https://www.vendor.example/</a></td></tr>" +
      "</table>" +
      "<p style='margin-top: 20px; color: #888; font-size: 11px;'>基于 JediTerm 构建</p>" +
      "</body></html>";
    
    // Application-modal, so the rest of the application is blocked until OK or close.
    JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(myWidget.getComponent()), "关于", Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setLayout(new BorderLayout());
    
    JLabel label = new JLabel(htmlMessage);
    label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    
    // 添加点击主页链接的功能
    label.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        try {
          Desktop desktop = Desktop.getDesktop();
          if (desktop.isSupported(Desktop.Action.BROWSE)) {
            desktop.browse(new URI("https://www.vendor.example/"));
          }
        } catch (Exception ex) {
          LOG.warn("无法打开浏览器: " + ex.getMessage());
        }
      }
    });
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    dialog.add(label, BorderLayout.CENTER);
    
    JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton("确定");
    okButton.addActionListener(e -> dialog.dispose());
    buttonPanel.add(okButton);
    dialog.add(buttonPanel, BorderLayout.SOUTH);
    
    dialog.pack();
    dialog.setResizable(false);
    dialog.setLocationRelativeTo(myWidget.getComponent());
    dialog.setVisible(true);
  }
  
  /**
   * 显示智能命令设置对话框
   */
  private void showSmartCommandDialog() {
    // 创建面板
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    
    // API Key 输入面板
    JPanel apiKeyPanel = new JPanel();
    JLabel keyLabel = new JLabel("API Key:");
    
    String savedApiKey = ExtendedSettingsProvider.getInstance().getApiKey();
    // Pre-filled with the saved key, or empty when none is saved.
    JPasswordField keyField = new JPasswordField(savedApiKey != null ? savedApiKey : "", 30);
    JCheckBox showPasswordCheckBox = new JCheckBox("显示API Key");
    showPasswordCheckBox.addActionListener(e -> {
      if (showPasswordCheckBox.isSelected()) {
        // Echo char 0 shows the key as plain text; the bullet hides it again.
        keyField.setEchoChar((char) 0);
      } else {
        keyField.setEchoChar('•');
      }
    });
    
    apiKeyPanel.add(keyLabel);
    apiKeyPanel.add(keyField);
    apiKeyPanel.add(showPasswordCheckBox);
    
    // 获取步骤说明
    JPanel stepsPanel = new JPanel();
    stepsPanel.setLayout(new BoxLayout(stepsPanel, BoxLayout.Y_AXIS));
    stepsPanel.setBorder(BorderFactory.createTitledBorder("获取步骤"));
    
    JTextArea stepsText = new JTextArea(
      "1. 浏览器打开 https://www.vendor.example\n" +
      "2. 点击右上角登录\n" +
      "3. 点击头像 进入用户中心\n" +
      "4. 点击查看 或 复制 token\n\n" +
      "可以在 https://www.vendor.example/ssh.html 查看更多信息\n\n" +
      "注册即送500积分",
      10, 40);
    stepsText.setEditable(false);
    stepsText.setLineWrap(true);
    stepsText.setWrapStyleWord(true);
    // Matching the panel background makes the read-only text areas look like labels.
    stepsText.setBackground(stepsPanel.getBackground());
    stepsPanel.add(stepsText);
    
    // 使用方式说明
    JPanel usagePanel = new JPanel();
    usagePanel.setLayout(new BoxLayout(usagePanel, BoxLayout.Y_AXIS));
    usagePanel.setBorder(BorderFactory.createTitledBorder("使用方式"));
    
    JTextArea usageText = new JTextArea(
      "1. 打开SSH连接\n" +
      "2. 在命令行输入 ai-你想表达的话（如：看看哪些端口开启的）",
      3, 40);
    usageText.setEditable(false);
    usageText.setLineWrap(true);
    usageText.setWrapStyleWord(true);
    usageText.setBackground(usagePanel.getBackground());
    usagePanel.add(usageText);
    
    panel.add(apiKeyPanel);
    panel.add(stepsPanel);
    panel.add(usagePanel);
    
    // Closing the dialog with the window button returns CLOSED_OPTION, which is handled like
    // Cancel.
    int result = JOptionPane.showConfirmDialog(
      myTabbedPane,
      panel,
      "智能命令设置",
      JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.PLAIN_MESSAGE
    );
    
    if (result == JOptionPane.OK_OPTION) {
      String apiKey = new String(keyField.getPassword()).trim();
      // The trimmed value is stored even when empty, which clears the saved key.
      ExtendedSettingsProvider.getInstance().setApiKey(apiKey);
      if (!apiKey.isEmpty()) {
        // Shows at most the first four and last four characters: "abcdefghij" becomes
        // "abcd****ghij", "abcdef" becomes "abcd****ef", and "abc" becomes "abc****".
        String maskedApiKey = apiKey.substring(0, Math.min(4, apiKey.length())) + "****" + 
                                apiKey.substring(Math.min(apiKey.length(), Math.max(4, apiKey.length() - 4)));
        JOptionPane.showMessageDialog(myTabbedPane,
          "API Key 已保存: " + maskedApiKey, "成功", JOptionPane.INFORMATION_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(myTabbedPane,
          "API Key 已清空", "成功", JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  private void showPatrolWindow() {
    PatrolWindow.showWindow(ExtendedSettingsProvider.getInstance());
  }

  /**
   * The listener may be called from any thread, so all of the refresh work is queued to the EDT.
   */
  private void registerSettingsChangeListener(JFrame frame, JMenuBar menuBar) {
    ExtendedSettingsProvider settingsProvider = ExtendedSettingsProvider.getInstance();
    settingsProvider.addSettingsChangeListener(() -> {
      SwingUtilities.invokeLater(() -> {
        // 刷新所有标签页中的终端面板
        for (JediTermWidget widget : allWidgets) {
          // A failure on one widget is logged and the loop moves on to the next.
          try {
            TerminalPanel terminalPanel = widget.getTerminalPanel();
            if (terminalPanel != null) {
              terminalPanel.reinitFontAndResize();
              terminalPanel.repaint();
            }
          } catch (Exception e) {
            LOG.warn("Failed to refresh terminal panel", e);
          }
        }
        
        // 更新菜单字体（比终端字体小2号）
        updateMenuFont(menuBar);
        
        // 使布局无效并重新验证
        frame.invalidate();
        frame.validate();
        frame.repaint();
      });
    });
  }

  private void updateMenuFont(JMenuBar menuBar) {
    Font newFont = ExtendedSettingsProvider.getInstance().getTerminalFont();
    Font menuFont = newFont.deriveFont(newFont.getSize2D() - 2);
    updateComponentFont(menuBar, menuFont);
  }

  /**
   * Walks the component tree depth-first and gives every Container child it reaches the same font.
   */
  private void updateComponentFont(Component component, Font font) {
    component.setFont(font);
    if (component instanceof java.awt.Container) {
      java.awt.Container container = (java.awt.Container) component;
      for (int i = 0; i < container.getComponentCount(); i++) {
        updateComponentFont(container.getComponent(i), font);
      }
    }
  }

  /**
   * Called once from the constructor; the action and menu fields it adds are already set because
   * field initializers run before the constructor body.
   */
  @NotNull
  private JMenuBar getJMenuBar() {
    JMenuBar mb = new JMenuBar();


    //connections
    JMenu connectionsMenu = new JMenu("连接");

    connectionsMenu.add(myLocalConnectionAction);

    connectionsMenu.addSeparator();
    
    // 展示连接菜单项
    connectionsMenu.add(myShowConnectionsItem);

    //buffers
    JMenu toolsMenu = new JMenu("调试");

    JMenu logLevel = new JMenu("设置日志级别 ...");

    // Labels and levels are paired by index, so both arrays must keep the same length and order;
    // the "DEBUG" entry maps to FINEST.
    String[] displayNames = {"ALL", "DEBUG", "FINE", "INFO", "WARNING", "SEVERE", "OFF"};
    java.util.logging.Level[] levels = {
        java.util.logging.Level.ALL,
        java.util.logging.Level.FINEST,
        java.util.logging.Level.FINE,
        java.util.logging.Level.INFO,
        java.util.logging.Level.WARNING,
        java.util.logging.Level.SEVERE,
        java.util.logging.Level.OFF
    };

    for (int i = 0; i < displayNames.length; i++) {
      // Copied into a final local so each menu action captures its own level.
      final java.util.logging.Level level = levels[i];
      String displayName = displayNames[i];
      logLevel.add(new AbstractAction(displayName) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Changes the java.util.logging root logger level.
          java.util.logging.Logger.getLogger("").setLevel(level);
        }
      });
    }

    toolsMenu.add(logLevel);

    toolsMenu.addSeparator();

    toolsMenu.add(myShowBuffersAction);


    toolsMenu.addSeparator();

    toolsMenu.add(myDumpDimension);

    toolsMenu.add(myDumpSelection);

    toolsMenu.add(myDumpCursorPosition);

    JMenu cursorPosition = new JMenu("设置光标位置 ...");
    cursorPosition.add(myCursor0x0);
    cursorPosition.add(myCursor10x10);
    cursorPosition.add(myCursor80x24);
    toolsMenu.add(cursorPosition);

    //settings
    JMenu settingsMenu = new JMenu("设置");
    settingsMenu.add(mySettingsAction);
    settingsMenu.addSeparator();
    settingsMenu.add(myKeywordRulesAction);

    // Menus appear in the order added: connections, patrol, smart command, debug, settings, help,
    // about.
    mb.add(connectionsMenu);
    
    // Patrol menu
    patrolMenu.add(myPatrolAction);
    mb.add(patrolMenu);
    
    // 智能命令菜单
    smartCommandMenu.add(mySmartCommandAction);
    mb.add(smartCommandMenu);
    
    mb.add(toolsMenu);
    mb.add(settingsMenu);
    
    // 添加帮助菜单
    JMenu helpMenu = new JMenu("帮助");
    helpMenu.add(myHelpAction);
    helpMenu.addSeparator();
    helpMenu.add(myFixKnownHostsAction);
    mb.add(helpMenu);
    
    // 添加关于菜单
    JMenu aboutMenu = new JMenu("关于");
    aboutMenu.add(myAboutAction);
    mb.add(aboutMenu);
    
    return mb;
  }

  /**
   * Like the other action fields, this is created during field initialization, before the
   * constructor builds the menu bar that uses it.
   */
  @NotNull private final AbstractAction myShowBuffersAction = new AbstractAction("显示缓冲区") {
    public void actionPerformed(ActionEvent e) {
      showBuffers();
    }
  };
  
  @NotNull private final AbstractAction myLocalConnectionAction = new AbstractAction("本地连接") {
    public void actionPerformed(ActionEvent e) {
      addNewLocalTerminalTab();
    }
  };
  
  @NotNull private final AbstractAction mySettingsAction = new AbstractAction("展示设置") {
    public void actionPerformed(ActionEvent e) {
      showSettings();
    }
  };
  
  @NotNull private final AbstractAction myKeywordRulesAction = new AbstractAction("高亮设置") {
    public void actionPerformed(ActionEvent e) {
      showKeywordRuleManager();
    }
  };
  
  @NotNull private final AbstractAction myAboutAction = new AbstractAction("关于") {
    public void actionPerformed(ActionEvent e) {
      showAboutDialog();
    }
  };

  @NotNull private final AbstractAction myHelpAction = new AbstractAction("帮助文档") {
    public void actionPerformed(ActionEvent e) {
      openHelpUrl();
    }
  };

  /**
   * Deletes known_hosts under the user's home .ssh folder when it exists; the confirmation is
   * shown whether or not the file was there.
   */
  @NotNull private final AbstractAction myFixKnownHostsAction = new AbstractAction("一键修复") {
    public void actionPerformed(ActionEvent e) {
      File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
      if (knownHosts.exists()) {
        knownHosts.delete();
      }
      JOptionPane.showMessageDialog(null, "已修复完成", "一键修复", JOptionPane.INFORMATION_MESSAGE);
    }
  };

  @NotNull private final JMenu patrolMenu = new JMenu("巡逻");
  @NotNull private final AbstractAction myPatrolAction = new AbstractAction("巡逻管理") {
    public void actionPerformed(ActionEvent e) {
      showPatrolWindow();
    }
  };

  @NotNull private final JMenu smartCommandMenu = new JMenu("智能命令");
  @NotNull private final AbstractAction mySmartCommandAction = new AbstractAction("智能命令设置") {
    public void actionPerformed(ActionEvent e) {
      showSmartCommandDialog();
    }
  };

  /**
   * This and the other debug actions below act on the main widget only, not on the selected tab.
   */
  @NotNull private final AbstractAction myDumpDimension = new AbstractAction("输出终端尺寸") {
    public void actionPerformed(ActionEvent e) {
      Terminal terminal = myWidget.getTerminal();
      LOG.info(terminal.getTerminalWidth() + "x" + terminal.getTerminalHeight());
    }
  };
  
  @NotNull private final AbstractAction myDumpSelection = new AbstractAction("输出选中内容") {
    public void actionPerformed(ActionEvent e) {
      TerminalPanel terminalPanel = myWidget.getTerminalPanel();
      TerminalSelection selection = terminalPanel.getSelection();
      if (selection != null) {
        // The selection is turned into start and end points using the current terminal width, and
        // those points pick the text out of the buffer.
        Pair<Point, Point> points = selection.pointsForRun(myWidget.getTerminal().getTerminalWidth());
        LOG.info(selection + " : '" + SelectionUtil.getSelectionText(points.getFirst(), points.getSecond(), terminalPanel.getTerminalTextBuffer()) + "'");
      } else {
        LOG.info("No selection");
      }
    }
  };
  
  @NotNull private final AbstractAction myDumpCursorPosition = new AbstractAction("输出光标位置") {
    public void actionPerformed(ActionEvent e) {
      LOG.info(myWidget.getTerminal().getCursorX() + "x" + myWidget.getTerminal().getCursorY());
    }
  };
  /**
   * Each cursor action moves the main widget's cursor using the two values shown in its label.
   */
  @NotNull private final AbstractAction myCursor0x0 = new AbstractAction("1x1") {
    public void actionPerformed(ActionEvent e) {
      myWidget.getTerminal().cursorPosition(1, 1);
    }
  };
  @NotNull private final AbstractAction myCursor10x10 = new AbstractAction("10x10") {
    public void actionPerformed(ActionEvent e) {
      myWidget.getTerminal().cursorPosition(10, 10);
    }
  };
  @NotNull private final AbstractAction myCursor80x24 = new AbstractAction("80x24") {
    public void actionPerformed(ActionEvent e) {
      myWidget.getTerminal().cursorPosition(80, 24);
    }
  };

  /* 获取异常的堆栈信息 */
  private String getStackTrace(Exception ex) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);
    return sw.toString();
  }
  
  /**
   * 强制终止所有终端 widget 的子进程
   */
  private void cleanupChildProcesses() {
    LOG.info("开始清理所有子进程...");
    for (JediTermWidget widget : allWidgets) {
      try {
        // 尝试获取底层 Process 并强制销毁
        TtyConnector ttyConnector = widget.getTtyConnector();
        if (ttyConnector instanceof com.jediterm.terminal.ProcessTtyConnector) {
          com.jediterm.terminal.ProcessTtyConnector processConnector = 
              (com.jediterm.terminal.ProcessTtyConnector) ttyConnector;
          Process process = processConnector.getProcess();
          if (process != null && process.isAlive()) {
            LOG.info("强制销毁子进程: PID=" + process.pid());
            // 使用强制销毁确保进程终止
            process.destroyForcibly();
            // 等待进程真正结束
            boolean terminated = process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS);
            if (!terminated) {
              LOG.warn("进程 PID=" + process.pid() + " 未能在2秒内终止");
            }
          }
        }
      } catch (Exception e) {
        LOG.warn("清理子进程时出错: " + e.getMessage(), e);
      }
    }
    LOG.info("子进程清理完成");
  }
  
  /**
   * 为当前标签页打开SFTP面板
   */
  private void openSftpForCurrentTab() {
    int selectedIndex = myTabbedPane.getSelectedIndex();
    if (selectedIndex < 0) {
      return;
    }
    
    Component component = myTabbedPane.getComponentAt(selectedIndex);
    if (!(component instanceof JComponent)) {
      JOptionPane.showMessageDialog(myWidget.getComponent(), 
          "无法获取终端组件信息。", "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    JComponent jComponent = (JComponent) component;
    Object sshConnectionObj = jComponent.getClientProperty("sshConnection");
    if (sshConnectionObj == null) {
      JOptionPane.showMessageDialog(myWidget.getComponent(), 
          "当前标签页不是SSH连接，无法打开SFTP。\n\n" +
          "只有SSH连接的标签页才能使用SFTP功能。", 
          "提示", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    
    if (!(sshConnectionObj instanceof SshConnection)) {
      JOptionPane.showMessageDialog(myWidget.getComponent(), 
          "无效的SSH连接信息。", "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    SshConnection sshConnection = (SshConnection) sshConnectionObj;
    
    // 查找对应的 targetWidget
    JediTermWidget targetWidget = null;
    // The widget is found by reference equality between its component and the tab's component.
    for (JediTermWidget widget : allWidgets) {
      if (widget.getComponent() == component) {
        targetWidget = widget;
        break;
      }
    }
    
    if (targetWidget == null) {
      JOptionPane.showMessageDialog(myWidget.getComponent(), 
          "无法找到对应的终端组件。", "错误", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // 打开SFTP面板
    try {
      // 创建 SFTP 文件传输窗口
      SftpFileTransferPanel sftpPanel = new SftpFileTransferPanel(targetWidget, sshConnection);
      // The cast works because the main widget sits in this class's JFrame; the dialog is
      // non-modal, so terminals stay usable while it is open.
      JDialog sftpDialog = new JDialog(
          (java.awt.Frame) SwingUtilities.getWindowAncestor(myWidget.getComponent()),
          "SFTP - " + sshConnection.getName(),
          false);
      sftpPanel.setParentDialog(sftpDialog);
      sftpDialog.getContentPane().add(sftpPanel);
      sftpDialog.setSize(1200, 700);
      sftpDialog.setLocationRelativeTo(myWidget.getComponent());
      sftpDialog.setVisible(true);
      
      LOG.info("已打开SFTP窗口: {}", sshConnection.getName());
    } catch (Exception ex) {
      LOG.error("打开SFTP失败: {}", ex.getMessage(), ex);
      JOptionPane.showMessageDialog(myWidget.getComponent(), 
          "打开SFTP失败: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * 创建应用程序图标（平面设计风格，Y字母在深蓝色圆角矩形中）
   */
  private Image createYYSSHIcon() {
    // Draws a 64x64 ARGB image with a vertical gradient, a translucent border and a centred
    // letter.
    int size = 64;
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = image.createGraphics();
    
    // 设置高质量渲染
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    
    // 绘制深蓝色圆角矩形背景
    GradientPaint gradient = new GradientPaint(
        0, 0, new Color(41, 128, 185),  // 深蓝色
        0, size, new Color(52, 152, 219)  // 稍浅的蓝色
    );
    g2d.setPaint(gradient);
    g2d.fillRoundRect(0, 0, size, size, 10, 10);
    
    // 绘制边框
    g2d.setColor(new Color(255, 255, 255, 100));
    g2d.setStroke(new BasicStroke(2));
    // Insetting by 1 and shrinking by 3 keeps the 2-pixel stroke inside the image edges.
    g2d.drawRoundRect(1, 1, size - 3, size - 3, 10, 10);
    
    // 绘制 Y 字母
    g2d.setColor(Color.WHITE);
    Font font = new Font("Arial", Font.BOLD, 36);
    g2d.setFont(font);
    String text = "Y";
    FontMetrics fm = g2d.getFontMetrics();
    int textWidth = fm.stringWidth(text);
    int textHeight = fm.getHeight();
    int x = (size - textWidth) / 2;
    // Centres the text box vertically: if the line height were 42 and the descent 8, the baseline
    // would be (64+42)/2 - 8 = 45.
    int y = (size + textHeight) / 2 - fm.getDescent();
    g2d.drawString(text, x, y);
    
    // Releases the graphics context; the image stays valid.
    g2d.dispose();
    return image;
  }
  
  /**
   * Closes every widget first, then force-kills any process that is still alive, then clears the
   * list so the shutdown hook that System.exit triggers finds nothing left to do.
   */
  private void cleanupAndExit() {
    // 遍历所有 widget 并关闭它们
    for (JediTermWidget widget : allWidgets) {
      try {
        LOG.info("关闭终端 widget...");
        widget.close();
      } catch (Exception e) {
        LOG.warn("关闭终端 widget 时出错: " + e.getMessage(), e);
      }
    }
    
    // 额外的安全：强制清理所有可能残留的进程
    cleanupChildProcesses();
    
    // 清空列表
    allWidgets.clear();
    
    // 正常退出
    System.exit(0);
  }
  
  // 添加新的本地终端标签页
  private void addNewLocalTerminalTab() {
    LOG.info("=== Clicked '本地连接', starting to create new tab ===");
    
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::addNewLocalTerminalTab);
      return;
    }
    
    try {
      // 创建新的终端widget
      LOG.info("Creating new terminal widget...");
      JediTermWidget newWidget = createTerminalWidget(ExtendedSettingsProvider.getInstance());
      // 将新 widget 添加到跟踪列表
      allWidgets.add(newWidget);
      
      LOG.info("Creating TTY connector...");
      TtyConnector ttyConnector = createTtyConnector();
      
      // 创建会话
      LOG.info("Creating terminal session...");
      newWidget.setTtyConnector(ttyConnector);
      
      // 生成标签页名称
      int tabCount = myTabbedPane.getTabCount();
      // The number comes from the current tab count: with three tabs open the new tab is number 4.
      String tabName = "终端 " + (tabCount + 1);
      LOG.info("Adding new tab: " + tabName + ", current tab count: " + tabCount);
      
      // 添加到标签页
      myTabbedPane.addTab(tabName, newWidget.getComponent());
      int newTabIndex = myTabbedPane.getTabCount() - 1;
      LOG.info("New tab added at index: " + newTabIndex + ", total tabs: " + myTabbedPane.getTabCount());
      
      // 切换到新标签页
      myTabbedPane.setSelectedIndex(newTabIndex);
      LOG.info("Selected new tab index: " + newTabIndex);
      
      // 确保新标签页获得焦点
      SwingUtilities.invokeLater(() -> {
        newWidget.getTerminalPanel().requestFocusInWindow();
        LOG.info("Focus set to new terminal panel");
      });
      
      // 启动终端会话
      LOG.info("Starting terminal session for tab: " + tabName);
      try {
        // 启动终端会话
        newWidget.start();
        LOG.info("Session started for tab: " + tabName);
      } catch (Exception startEx) {
        LOG.error("Failed to start terminal session for tab " + tabName + ": " + startEx.getMessage(), startEx);
        // No session-end listener exists yet, so the failed widget and its tab are undone here
        // before rethrowing to the outer catch.
        allWidgets.remove(newWidget);
        newWidget.close();
        SwingUtilities.invokeLater(() -> {
          int index = myTabbedPane.indexOfComponent(newWidget.getComponent());
          if (index >= 0) {
            myTabbedPane.removeTabAt(index);
            LOG.info("Removed failed tab at index: " + index);
          }
        });
        throw startEx;
      }
      
      // 监听该widget的会话结束，关闭对应标签页
      newWidget.addListener(widget -> {
        // 检查是否是手动关闭，如果是则跳过监听器处理
        Object manualClosing = widget.getComponent().getClientProperty("manualClosing");
        if (Boolean.TRUE.equals(manualClosing)) {
          LOG.info("Widget is being closed manually, skipping listener");
          return;
        }
        
        LOG.info("Session closed for tab, removing from tabbed pane");
        SwingUtilities.invokeLater(() -> {
          int index = myTabbedPane.indexOfComponent(widget.getComponent());
          if (index >= 0) {
            myTabbedPane.removeTabAt(index);
            allWidgets.remove(widget);
            LOG.info("Removed tab at index: " + index);
          }
        });
      });
      
      LOG.info("=== Successfully created new terminal tab ===");
    } catch (Exception ex) {
      LOG.error("Failed to create new terminal tab: " + ex.getMessage(), ex);
      SwingUtilities.invokeLater(() -> {
        JOptionPane.showMessageDialog(myWidget.getComponent(), 
            "无法创建新终端：" + ex.getMessage() + "\n\n" + "详细错误：" + getStackTrace(ex),
            "错误", 
            JOptionPane.ERROR_MESSAGE);
      });
    }
  }
  
  /**
   * Indexes outside the current range are ignored, and the last remaining tab is never closed
   * here.
   */
  private void closeTabAt(int index) {
    LOG.info("closeTabAt called: index={}, tabCount={}", index, myTabbedPane.getTabCount());
    
    if (index < 0 || index >= myTabbedPane.getTabCount()) {
      LOG.info("closeTabAt: invalid index, returning");
      return;
    }
    
    // 至少保留一个标签页
    if (myTabbedPane.getTabCount() <= 1) {
      LOG.warn("不能关闭最后一个标签页");
      return;
    }
    
    Component component = myTabbedPane.getComponentAt(index);
    
    // 确定关闭前的选中状态
    int currentSelectedIndex = myTabbedPane.getSelectedIndex();
    
    LOG.info("closeTabAt: currentSelectedIndex={}", currentSelectedIndex);
    
    // 找到对应的widget
    JediTermWidget targetWidget = null;
    for (JediTermWidget widget : allWidgets) {
      if (widget.getComponent() == component) {
        targetWidget = widget;
        // 标记该 widget 正在手动关闭，避免触发监听器
        widget.getComponent().putClientProperty("manualClosing", Boolean.TRUE);
        break;
      }
    }
    
    // 先移除标签页
    LOG.info("closeTabAt: removing tab at index {}", index);
    // The tab is removed before the widget is closed.
    myTabbedPane.removeTabAt(index);
    LOG.info("closeTabAt: after remove, tabCount={}", myTabbedPane.getTabCount());
    
    // When the closed tab was selected, the same index is chosen again, clamped to the end: with
    // three tabs and index 2 closed, tab 1 becomes selected.
    if (currentSelectedIndex == index) {
      // 如果原来选中的是被关闭的标签，确保选中有效的标签（关闭后索引可能越界）
      int newCount = myTabbedPane.getTabCount();
      if (newCount > 0) {
        myTabbedPane.setSelectedIndex(Math.min(index, newCount - 1));
      }
    }
    
    // 从跟踪列表中移除并关闭对应的widget
    if (targetWidget != null) {
      allWidgets.remove(targetWidget);
      // close() fires the widget's session-end listener, which sees the flag and returns.
      targetWidget.close();
      LOG.info("关闭标签页: index={}", index);
    }
  }
  
  /**
   * Nothing to do when the first tab is selected or only one tab exists.
   */
  private void closeLeftTabs() {
    int selectedIndex = myTabbedPane.getSelectedIndex();
    int tabCount = myTabbedPane.getTabCount();
    
    if (selectedIndex <= 0 || tabCount <= 1) {
      return;
    }
    
    LOG.info("关闭左侧标签页: 从索引 0 到 {}", selectedIndex - 1);
    // Closes from the nearest left tab down to 0, so the selected tab survives; with tab 3
    // selected, tabs 2, 1 and 0 close and it becomes tab 0.
    for (int i = selectedIndex - 1; i >= 0; i--) {
      closeTabAt(i);
    }
  }
  
  private void closeRightTabs() {
    int selectedIndex = myTabbedPane.getSelectedIndex();
    int tabCount = myTabbedPane.getTabCount();
    
    // Nothing to do when no tab is selected or the selected tab is already the last one.
    if (selectedIndex < 0 || selectedIndex >= tabCount - 1 || tabCount <= 1) {
      return;
    }
    
    LOG.info("关闭右侧标签页: 从索引 {} 到 {}", selectedIndex + 1, tabCount - 1);
    // Closes from the last tab back toward the selected one, so the indexes still to be visited
    // never shift; with five tabs and tab 1 selected, tabs 4, 3 and 2 close.
    for (int i = tabCount - 1; i > selectedIndex; i--) {
      closeTabAt(i);
    }
  }

}
