/*
 * Lists the saved SSH connections from the shared SshConnectionManager in a read-only table and
 * lets the user search, filter by group, add, duplicate, edit, delete and open them. The
 * constructor builds the widgets, lays them out and loads every connection, in that order, because
 * layout and loading read the fields that initComponents fills. After each add, duplicate, edit or
 * delete, the table is reloaded from the manager and the group combo is rebuilt so that new or
 * vanished group names show up. Table rows hold only display values, so getSelectedConnection maps
 * a row back to a manager entry by name, host, port and username. Opening a connection uses the
 * terminal frame given to the constructor, or else looks for one among the open windows.
 */
package com.jediterm.ssh;

import com.jediterm.ui.AbstractTerminalFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH连接管理面板
 * 提供连接列表、筛选、CRUD操作功能
 */
public class SshConnectionsPanel extends JPanel {
    private static final Logger LOG = LoggerFactory.getLogger(SshConnectionsPanel.class);

    /**
     * Shared instance from SshConnectionManager.getInstance(); every read and write in this panel
     * goes through it, so the table only ever shows a snapshot of its contents.
     */
    private final SshConnectionManager connectionManager;
    private JTable connectionsTable;
    private DefaultTableModel tableModel;
    private JButton connectButton;
    private JButton addButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton refreshButton;
    private JComboBox<String> groupFilterCombo;
    private JTextField searchField;
    private JPopupMenu contextMenu;
    /**
     * May be null, as with the no-argument constructor; connectToSelected then searches the open
     * windows for a frame instead.
     */
    private AbstractTerminalFrame terminalFrame;

    public SshConnectionsPanel() {
        // Same as passing a null terminal frame, so opening a connection depends on findMainFrame
        // locating the main window.
        this(null);
    }

    public SshConnectionsPanel(AbstractTerminalFrame terminalFrame) {
        // The manager must be set before initComponents, because updateGroupList, which
        // initComponents calls, already asks it for the group names.
        this.connectionManager = SshConnectionManager.getInstance();
        this.terminalFrame = terminalFrame;
        initComponents();
        layoutComponents();
        loadConnections();
    }

    /**
     * 显示SSH连接管理面板为对话框
     */
    public static void showInDialog(Frame owner, AbstractTerminalFrame terminalFrame) {
        // Modal, so setVisible below blocks the caller until the dialog closes, either by the user
        // or by connectToSelected disposing its parent window.
        JDialog dialog = new JDialog(owner, "SSH连接管理", true);
        SshConnectionsPanel panel = new SshConnectionsPanel(terminalFrame);
        dialog.getContentPane().add(panel);
        dialog.setSize(900, 600);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Creates the table, popup menu, buttons and filter widgets and wires each one to its action;
     * it must run before layoutComponents, which only places these fields into containers.
     */
    private void initComponents() {
        // 创建表格模型
        String[] columnNames = {"名称", "主机", "端口", "用户名", "分组", "模式", "系统类型"};
        // Column order matters: getSelectedConnection reads indices 0 to 3 back as name, host,
        // port and username, and casts index 2 to Integer.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell is ever editable, so the rows change only through setRowCount and addRow
                // in loadConnections and applyFilter.
                return false;
            }
        };

        connectionsTable = new JTable(tableModel);
        // Single selection keeps getSelectedRow meaningful, because every row action works on
        // exactly one connection.
        connectionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        connectionsTable.setRowHeight(25);
        // Preferred widths follow the seven indices of columnNames, from 0 (name) to 6 (system
        // type).
        connectionsTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        connectionsTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        connectionsTable.getColumnModel().getColumn(2).setPreferredWidth(50);
        connectionsTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        connectionsTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        connectionsTable.getColumnModel().getColumn(5).setPreferredWidth(80);
        connectionsTable.getColumnModel().getColumn(6).setPreferredWidth(150);

        // 创建右键菜单
        contextMenu = new JPopupMenu();
        JMenuItem copyItem = new JMenuItem("复制");
        copyItem.setMnemonic(KeyEvent.VK_C);
        // Duplicates the selected row through duplicateConnection; the popup only opens over a
        // row, which checkPopupTrigger selects first.
        copyItem.addActionListener(e -> duplicateConnection());
        contextMenu.add(copyItem);
        contextMenu.addSeparator();
        JMenuItem editMenuItem = new JMenuItem("编辑");
        editMenuItem.setMnemonic(KeyEvent.VK_E);
        editMenuItem.addActionListener(e -> editSelected());
        contextMenu.add(editMenuItem);
        JMenuItem deleteMenuItem = new JMenuItem("删除");
        deleteMenuItem.setMnemonic(KeyEvent.VK_D);
        deleteMenuItem.addActionListener(e -> deleteSelected());
        contextMenu.add(deleteMenuItem);

        // 添加鼠标监听器
        connectionsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts on whatever row is selected when the second click lands; with no selection,
                // getSelectedConnection returns null and nothing happens.
                if (e.getClickCount() == 2) {
                    connectToSelected();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Swing reports the popup trigger on press on some platforms and on release on
                // others, so both events are checked.
                checkPopupTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                checkPopupTrigger(e);
            }

            private void checkPopupTrigger(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // rowAtPoint returns -1 outside any row, and then no menu is shown; otherwise
                    // the row under the pointer is selected first so the menu actions, which read
                    // the selection, work on that row.
                    int row = connectionsTable.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        connectionsTable.setRowSelectionInterval(row, row);
                        updateButtonStates();
                        contextMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });

        // 添加选择监听器
        connectionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Keeps Connect, Edit and Delete enabled exactly while a row is selected.
                updateButtonStates();
            }
        });

        // 创建按钮
        connectButton = new JButton("连接");
        // Starts disabled because no row is selected yet; updateButtonStates enables it once one
        // is.
        connectButton.setEnabled(false);
        connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                connectToSelected();
            }
        });

        addButton = new JButton("添加");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addConnection();
            }
        });

        editButton = new JButton("编辑");
        editButton.setEnabled(false);
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelected();
            }
        });

        deleteButton = new JButton("删除");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelected();
            }
        });

        refreshButton = new JButton("刷新");
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Refresh re-runs the current search and group filter instead of loadConnections,
                // so the active filter stays applied.
                applyFilter();
            }
        });

        // 创建筛选控件
        groupFilterCombo = new JComboBox<>();
        // These two fixed entries are sentinels matched by exact text in applyFilter;
        // updateGroupList must add them back with the same text and in front of the real groups.
        groupFilterCombo.addItem("所有分组");
        groupFilterCombo.addItem("未分组");
        groupFilterCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyFilter();
            }
        });

        searchField = new JTextField(20);
        // The search runs only when Enter is pressed in the field, not on each keystroke.
        searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyFilter();
            }
        });

        // 更新分组列表
        updateGroupList();
    }

    private void layoutComponents() {
        // Filters sit on the left and buttons on the right of a top bar, and the scrollable table
        // fills the center, with 10-pixel gaps and a 10-pixel border on every side.
        setLayout(new BorderLayout(10, 10));
        setBorder(new EmptyBorder(10, 10, 10, 10));

        // 顶部面板：筛选和搜索
        JPanel toolbarPanel = new JPanel(new BorderLayout(10, 0));
        
        // 筛选和搜索面板
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterPanel.add(new JLabel("搜索:"));
        filterPanel.add(searchField);
        filterPanel.add(new JLabel("分组:"));
        filterPanel.add(groupFilterCombo);
        toolbarPanel.add(filterPanel, BorderLayout.WEST);

        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(refreshButton);
        buttonPanel.add(addButton);
        buttonPanel.add(editButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(connectButton);
        toolbarPanel.add(buttonPanel, BorderLayout.EAST);

        add(toolbarPanel, BorderLayout.NORTH);

        // 中间：表格
        JScrollPane scrollPane = new JScrollPane(connectionsTable);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * 加载连接列表
     */
    private void loadConnections() {
        // Clears all rows first so repeated calls never duplicate them; this shows every
        // connection and ignores the current search text and group choice.
        tableModel.setRowCount(0);
        List<SshConnection> connections = connectionManager.getAllConnections();
        for (SshConnection conn : connections) {
            // The same row layout as applyFilter and columnNames; the port is stored boxed as an
            // Integer, which getSelectedConnection casts back, and a null group is shown as an
            // empty string.
            Object[] row = new Object[]{
                conn.getName(),
                conn.getHost(),
                conn.getPort(),
                conn.getUsername(),
                conn.getGroup() != null ? conn.getGroup() : "",
                conn.getConnectionMode().getDisplayName(),
                conn.getOsType().getDescription()
            };
            tableModel.addRow(row);
        }
        LOG.debug("加载了 {} 个SSH连接", connections.size());
    }

    /**
     * 更新分组列表
     */
    private void updateGroupList() {
        // The current choice is saved before clearing and restored afterwards; if that group no
        // longer exists, a non-editable JComboBox ignores setSelectedItem and the first fixed
        // entry stays selected.
        String selectedGroup = (String) groupFilterCombo.getSelectedItem();
        groupFilterCombo.removeAllItems();
        groupFilterCombo.addItem("所有分组");
        groupFilterCombo.addItem("未分组");
        
        // Real group names always come after the two fixed entries, in the order the manager
        // returns them.
        List<String> groups = connectionManager.getAllGroups();
        for (String group : groups) {
            groupFilterCombo.addItem(group);
        }
        
        if (selectedGroup != null) {
            groupFilterCombo.setSelectedItem(selectedGroup);
        }
    }

    /**
     * 应用筛选
     */
    private void applyFilter() {
        // The text is trimmed, so a search made only of spaces counts as empty.
        String searchText = searchField.getText().trim();
        String selectedGroup = (String) groupFilterCombo.getSelectedItem();
        
        List<SshConnection> filteredConnections;
        
        if ("所有分组".equals(selectedGroup)) {
            // With all groups selected, the manager's own search does the matching on the trimmed
            // text.
            filteredConnections = connectionManager.searchConnections(searchText);
        } else if ("未分组".equals(selectedGroup)) {
            // Ungrouped and named groups filter locally: a connection stays if its name or host
            // contains the text, ignoring case. For example, the text Prod keeps a host
            // db.prod.local, and an empty search keeps the whole list.
            filteredConnections = connectionManager.getUngroupedConnections();
            if (!searchText.isEmpty()) {
                filteredConnections = filteredConnections.stream()
                    .filter(conn -> conn.getName().toLowerCase().contains(searchText.toLowerCase()) ||
                                  conn.getHost().toLowerCase().contains(searchText.toLowerCase()))
                    .collect(Collectors.toList());
            }
        } else {
            // Any entry other than the two sentinels is taken as a group name.
            filteredConnections = connectionManager.getConnectionsByGroup(selectedGroup);
            if (!searchText.isEmpty()) {
                filteredConnections = filteredConnections.stream()
                    .filter(conn -> conn.getName().toLowerCase().contains(searchText.toLowerCase()) ||
                                  conn.getHost().toLowerCase().contains(searchText.toLowerCase()))
                    .collect(Collectors.toList());
            }
        }
        
        // Rebuilding the rows clears the selection, so the updateButtonStates call at the end
        // disables the row actions again.
        tableModel.setRowCount(0);
        for (SshConnection conn : filteredConnections) {
            Object[] rowData = new Object[]{
                conn.getName(),
                conn.getHost(),
                conn.getPort(),
                conn.getUsername(),
                conn.getGroup() != null ? conn.getGroup() : "",
                conn.getConnectionMode().getDisplayName(),
                conn.getOsType().getDescription()
            };
            tableModel.addRow(rowData);
        }
        
        updateButtonStates();
    }

    /**
     * 更新按钮状态
     */
    private void updateButtonStates() {
        // getSelectedRow returns -1 when nothing is selected.
        int selectedRow = connectionsTable.getSelectedRow();
        boolean hasSelection = selectedRow >= 0;
        
        connectButton.setEnabled(hasSelection);
        editButton.setEnabled(hasSelection);
        deleteButton.setEnabled(hasSelection);
    }

    /**
     * 获取选中的连接
     */
    private SshConnection getSelectedConnection() {
        int selectedRow = connectionsTable.getSelectedRow();
        if (selectedRow < 0) {
            return null;
        }
        
        // 通过表格中的数据查找完整连接
        String name = (String) tableModel.getValueAt(selectedRow, 0);
        String host = (String) tableModel.getValueAt(selectedRow, 1);
        int port = (Integer) tableModel.getValueAt(selectedRow, 2);
        String username = (String) tableModel.getValueAt(selectedRow, 3);
        
        // A linear scan over all connections: the first one that matches all four fields wins, so
        // two entries that share name, host, port and username resolve to the earlier one, and
        // null is returned if the manager no longer holds it.
        List<SshConnection> connections = connectionManager.getAllConnections();
        for (SshConnection conn : connections) {
            if (conn.getName().equals(name) && 
                conn.getHost().equals(host) && 
                conn.getPort() == port && 
                conn.getUsername().equals(username)) {
                return conn;
            }
        }
        
        return null;
    }

    /**
     * 连接到选中的服务器
     */
    private void connectToSelected() {
        SshConnection connection = getSelectedConnection();
        if (connection != null) {
            // 关闭对话框
            Window parentWindow = SwingUtilities.getWindowAncestor(this);
            if (parentWindow instanceof JDialog) {
                parentWindow.dispose();
            }
            
            // 通过终端窗口创建新的SSH终端标签页
            if (terminalFrame != null) {
                // Exceptions from opening the tab are shown in a message box instead of reaching
                // the Swing event thread.
                try {
                    terminalFrame.addNewSshTerminalTab(connection);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, 
                        "连接失败：" + e.getMessage(),
                        "错误",
                        JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // 如果没有传入terminalFrame，尝试找到主窗口并通过其terminalFrame创建新标签页
                JFrame mainFrame = findMainFrame();
                // Without a frame reference, the first component of the main frame's content pane
                // must be a JTabbedPane; if it is not, the method ends without opening a tab or
                // showing a message.
                if (mainFrame != null) {
                    try {
                        // 通过主窗口的内容面板找到tabbedPane
                        Component contentPane = mainFrame.getContentPane().getComponent(0);
                        if (contentPane instanceof JTabbedPane) {
                            JTabbedPane tabbedPane = (JTabbedPane) contentPane;
                            // 找到AbstractTerminalFrame实例
                            Container parent = tabbedPane.getParent();
                            // The walk stops only at a class whose simple name is exactly
                            // AbstractTerminalFrame; reaching the top of the hierarchy leaves
                            // parent null and shows the not-found message.
                            while (parent != null && !parent.getClass().getSimpleName().equals("AbstractTerminalFrame")) {
                                parent = parent.getParent();
                            }
                            if (parent != null) {
                                // 调用addNewSshTerminalTab方法
                                Method method = parent.getClass().getMethod("addNewSshTerminalTab", SshConnection.class);
                                method.invoke(parent, connection);
                            } else {
                                JOptionPane.showMessageDialog(this, 
                                    "无法找到主终端窗口",
                                    "错误",
                                    JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, 
                            "连接失败：" + e.getMessage(),
                            "错误",
                            JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, 
                        "无法找到主窗口",
                        "错误",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * 查找主窗口
     */
    private JFrame findMainFrame() {
        // Scans every frame the application has created, in the order Frame.getFrames returns
        // them, and returns the first JFrame whose title contains the fixed text, or null if none
        // does.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.getTitle().contains("JediTerm")) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    /**
     * 复制连接
     */
    private void duplicateConnection() {
        SshConnection selected = getSelectedConnection();
        if (selected == null) return;

        // 创建新连接，复制的副本名称 = 原名称 + " (副本)"
        SshConnection newConnection = new SshConnection();
        // For example, a connection named web is offered as web followed by the copy suffix, and
        // the user can rename it in the dialog.
        newConnection.setName(selected.getName() + " (副本)");
        newConnection.setHost(selected.getHost());
        newConnection.setPort(selected.getPort());
        newConnection.setUsername(selected.getUsername());
        newConnection.setPassword(selected.getPassword());
        newConnection.setPrivateKeyPath(selected.getPrivateKeyPath());
        newConnection.setGroup(selected.getGroup());
        newConnection.setConnectionMode(selected.getConnectionMode());
        newConnection.setJumpPrompt(selected.getJumpPrompt());
        newConnection.setOsType(selected.getOsType());
        
        SshConnectionDialog dialog = new SshConnectionDialog(
                SwingUtilities.getWindowAncestor(this),
                "复制连接",
                newConnection
        );
        
        dialog.setVisible(true);
        // isConfirmed is read right after setVisible returns, and only a confirmed dialog's
        // connection is stored.
        if (dialog.isConfirmed()) {
            // The result is stored, then the table is reloaded and the group list rebuilt so that
            // a new group name appears in the filter.
            connectionManager.addConnection(dialog.getConnection());
            loadConnections();
            updateGroupList();
            JOptionPane.showMessageDialog(this, "连接已复制", "成功", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * 添加连接
     */
    private void addConnection() {
        // A null connection is passed to get an empty form.
        SshConnectionDialog dialog = new SshConnectionDialog(
                SwingUtilities.getWindowAncestor(this),
                "添加连接",
                null
        );
        
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            connectionManager.addConnection(dialog.getConnection());
            loadConnections();
            updateGroupList();
        }
    }

    /**
     * 编辑选中的连接
     */
    private void editSelected() {
        SshConnection selected = getSelectedConnection();
        if (selected == null) return;

        // The dialog gets the manager's own object rather than a copy, unlike duplicateConnection.
        SshConnectionDialog dialog = new SshConnectionDialog(
                SwingUtilities.getWindowAncestor(this),
                "编辑连接",
                selected
        );
        
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            // The edited connection goes to the manager through addConnection, the same call used
            // for new entries.
            connectionManager.addConnection(dialog.getConnection());
            loadConnections();
            updateGroupList();
        }
    }

    /**
     * 删除选中的连接
     */
    private void deleteSelected() {
        SshConnection selected = getSelectedConnection();
        if (selected == null) return;

        int result = JOptionPane.showConfirmDialog(
                this,
                "确定要删除连接 \"" + selected.getName() + "\" 吗？",
                "确认删除",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        // Only an explicit Yes removes the entry; No or closing the prompt keeps it.
        if (result == JOptionPane.YES_OPTION) {
            // Removal goes by id, not by the four display fields used to find the row.
            connectionManager.removeConnection(selected.getId());
            loadConnections();
            updateGroupList();
        }
    }
}
