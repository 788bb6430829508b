/*
 * Shows the SSH connections held by the shared connection manager as a two-level tree of group
 * nodes and connection leaves, with a search field, a toolbar and a right-click menu. Each change
 * path (typing in the search field, add, edit, copy, delete, refresh) ends in applyFilter.
 * applyFilter builds either the full tree or a filtered one, expands every group, switches the
 * center card between the tree and an empty-state label, and resyncs the toolbar buttons. Changes
 * go to the manager first and the tree is then rebuilt from its data, so tree nodes are never
 * edited in place. Double-clicking a connection, or choosing connect in the menu, asks the
 * terminal frame to open a new SSH tab for it.
 */
package com.jediterm.ssh;

import com.jediterm.ui.AbstractTerminalFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH 连接树面板 - 连接管理树形列表
 */
public class SshConnectionTreePanel extends JPanel {
    private static final Logger LOG = LoggerFactory.getLogger(SshConnectionTreePanel.class);

    /**
     * The single shared instance from getInstance(). The tree only mirrors its groups and
     * connections, and all add, edit and delete calls go through it.
     */
    private final SshConnectionManager connectionManager;
    /**
     * The target for opening SSH tabs. connectToSelected checks it for null before use.
     */
    private final AbstractTerminalFrame terminalFrame;

    // UI components
    private JTree tree;
    private DefaultTreeModel treeModel;
    /**
     * The hidden root. Its children are rebuilt from scratch on every rebuild or filter, and an
     * empty child list switches the center card to the empty label.
     */
    private DefaultMutableTreeNode rootNode;
    private JTextField searchField;
    private JButton addButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton refreshButton;
    private JPopupMenu contextMenu;
    private JMenuItem connectMenuItem;
    private JMenuItem editMenuItem;
    private JMenuItem deleteMenuItem;
    private JMenuItem copyMenuItem;
    /**
     * The renderer picks one of these two leaf icons from the connection's mode.
     */
    private Icon directIcon;
    private Icon jumpHostIcon;
    private JLabel emptyLabel;
    /**
     * Uses a CardLayout with cards named "tree" and "empty", and updateEmptyState switches between
     * them.
     */
    private JPanel centerPanel;
    private JScrollPane treeScrollPane;

    /**
     * 创建 SSH 连接树面板
     *
     * @param terminalFrame 终端框架，用于添加新标签页
     */
    public SshConnectionTreePanel(AbstractTerminalFrame terminalFrame) {
        this.connectionManager = SshConnectionManager.getInstance();
        this.terminalFrame = terminalFrame;

        // Order matters. layoutComponents adds what initComponents creates, and rebuildTree must
        // run last because updateEmptyState reads centerPanel, which exists only after
        // layoutComponents.
        createIcons();
        initComponents();
        layoutComponents();
        rebuildTree();
    }

    private void createIcons() {
        directIcon = createConnectionIcon(new Color(0x2196F3));
        jumpHostIcon = createConnectionIcon(new Color(0xFF9800));
    }

    /**
     * Draws on a transparent 16x16 image. A faint halo is filled at (1,1) with diameter 14 in the
     * color at alpha 40 of 255, then a solid dot at (4,4) with diameter 8, so the dot sits
     * centered in the halo.
     */
    private Icon createConnectionIcon(Color color) {
        int size = 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // 绘制外圈
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 40));
        g2.fillOval(1, 1, size - 2, size - 2);
        // 绘制圆形
        g2.setColor(color);
        g2.fillOval(4, 4, size - 8, size - 8);
        g2.dispose();
        return new ImageIcon(image);
    }

    private void initComponents() {
        // 树形结构
        rootNode = new DefaultMutableTreeNode("Connections");
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        // With the root hidden and root handles shown, each group appears as a top-level
        // expandable row.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new ConnectionTreeCellRenderer());
        tree.setRowHeight(24);
        // Single selection keeps getSelectedConnection unambiguous, since it only looks at one
        // path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // JTree shows renderer tooltips only after it is registered with the tooltip manager.
        // Without this, the tooltips set in ConnectionTreeCellRenderer never appear.
        ToolTipManager.sharedInstance().registerComponent(tree);

        // 搜索框
        searchField = new JTextField();
        searchField.putClientProperty("JTextField.placeholderText", "搜索连接...");
        // Each insert, removal or attribute change re-runs applyFilter, which rebuilds the whole
        // tree every time.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { applyFilter(); }
        });

        // 按钮
        addButton = new JButton("添加");
        addButton.setToolTipText("添加新的SSH连接");
        addButton.setFocusable(false);
        addButton.setMargin(new Insets(2, 6, 2, 6));
        addButton.addActionListener(e -> addConnection());

        editButton = new JButton("编辑");
        editButton.setToolTipText("编辑选中的连接");
        // Edit and delete start disabled. updateButtonStates enables them only while a connection
        // leaf is selected.
        editButton.setEnabled(false);
        editButton.setFocusable(false);
        editButton.setMargin(new Insets(2, 6, 2, 6));
        editButton.addActionListener(e -> editSelected());

        deleteButton = new JButton("删除");
        deleteButton.setToolTipText("删除选中的连接");
        deleteButton.setEnabled(false);
        deleteButton.setFocusable(false);
        deleteButton.setMargin(new Insets(2, 6, 2, 6));
        deleteButton.addActionListener(e -> deleteSelected());

        refreshButton = new JButton("刷新");
        refreshButton.setToolTipText("刷新连接列表");
        refreshButton.setFocusable(false);
        refreshButton.setMargin(new Insets(2, 6, 2, 6));
        // Refresh goes through applyFilter, so any current search text stays applied.
        refreshButton.addActionListener(e -> refreshTree());

        // 右键菜单
        contextMenu = new JPopupMenu();
        connectMenuItem = new JMenuItem("连接");
        connectMenuItem.addActionListener(e -> connectToSelected());
        contextMenu.add(connectMenuItem);
        contextMenu.addSeparator();
        editMenuItem = new JMenuItem("编辑");
        editMenuItem.addActionListener(e -> editSelected());
        contextMenu.add(editMenuItem);
        deleteMenuItem = new JMenuItem("删除");
        deleteMenuItem.addActionListener(e -> deleteSelected());
        contextMenu.add(deleteMenuItem);
        contextMenu.addSeparator();
        copyMenuItem = new JMenuItem("复制");
        copyMenuItem.addActionListener(e -> duplicateSelected());
        contextMenu.add(copyMenuItem);

        // 选择监听
        tree.addTreeSelectionListener(e -> updateButtonStates());

        // 双击连接
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of the pair has already selected the row, so
                // getSelectedConnection reflects the clicked node when it is a connection.
                if (e.getClickCount() == 2) {
                    SshConnection conn = getSelectedConnection();
                    if (conn != null) {
                        connectToSelected();
                    } else {
                        // 双击分组节点 → 展开/折叠
                        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                        if (path != null) {
                            if (tree.isExpanded(path)) {
                                tree.collapsePath(path);
                            } else {
                                tree.expandPath(path);
                            }
                        }
                    }
                }
            }

            // Popup triggers fire on press on some platforms and on release on others, so both
            // events are checked.
            @Override
            public void mousePressed(MouseEvent e) { handlePopup(e); }
            @Override
            public void mouseReleased(MouseEvent e) { handlePopup(e); }

            private void handlePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        // Selects the row under the cursor first, because every menu action reads
                        // the selection. A right click on empty space shows no menu.
                        tree.setSelectionPath(path);
                        // On a group node all four items are disabled, but the menu still shows.
                        updateContextMenuState();
                        contextMenu.show(tree, e.getX(), e.getY());
                    }
                }
            }
        });

        // 空状态标签
        emptyLabel = new JLabel("暂无连接，点击'添加'按钮创建新连接", SwingConstants.CENTER);
        emptyLabel.setForeground(Color.GRAY);
    }

    private void layoutComponents() {
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(4, 4, 4, 4));

        // 顶部: 搜索框 + 工具栏
        JPanel topPanel = new JPanel(new BorderLayout(3, 3));
        topPanel.add(searchField, BorderLayout.NORTH);

        JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        toolbarPanel.add(addButton);
        toolbarPanel.add(editButton);
        toolbarPanel.add(deleteButton);
        toolbarPanel.add(refreshButton);
        topPanel.add(toolbarPanel, BorderLayout.SOUTH);

        add(topPanel, BorderLayout.NORTH);

        // 中央: CardLayout 展示树 + 空状态
        centerPanel = new JPanel(new CardLayout());
        treeScrollPane = new JScrollPane(tree);
        treeScrollPane.setBorder(BorderFactory.createEmptyBorder());
        centerPanel.add(treeScrollPane, "tree");
        centerPanel.add(emptyLabel, "empty");
        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * 根据管理器数据重建树
     */
    private void rebuildTree() {
        // The previous nodes are dropped, so the old selection does not carry over.
        // updateButtonStates at the end resyncs the buttons to that.
        rootNode.removeAllChildren();

        // Group names are copied into a new list so they can be sorted. Natural String order is
        // case-sensitive, so "Prod" sorts before "dev".
        java.util.List<String> groups = new java.util.ArrayList<>(connectionManager.getAllGroups());
        java.util.Collections.sort(groups);

        for (String group : groups) {
            java.util.List<SshConnection> conns = connectionManager.getConnectionsByGroup(group);
            // A group with no connections gets no node.
            if (conns.isEmpty()) continue;

            // A null name is compared as an empty string, so such connections sort first instead
            // of making the comparator throw.
            conns.sort(java.util.Comparator.comparing(c -> c.getName() != null ? c.getName() : ""));

            // The label carries the count, so group "prod" with three connections shows as "prod
            // (3)". This String is the node's user object, which is how getSelectedConnection and
            // the renderer tell groups from connections.
            DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group + " (" + conns.size() + ")");
            for (SshConnection conn : conns) {
                groupNode.add(new DefaultMutableTreeNode(conn));
            }
            rootNode.add(groupNode);
        }

        // Connections without a group go into one extra node. It is added after all sorted groups,
        // so it always comes last.
        java.util.List<SshConnection> ungrouped = connectionManager.getUngroupedConnections();
        if (!ungrouped.isEmpty()) {
            ungrouped.sort(java.util.Comparator.comparing(c -> c.getName() != null ? c.getName() : ""));
            DefaultMutableTreeNode ungroupedNode = new DefaultMutableTreeNode("(未分组) (" + ungrouped.size() + ")");
            for (SshConnection conn : ungrouped) {
                ungroupedNode.add(new DefaultMutableTreeNode(conn));
            }
            rootNode.add(ungroupedNode);
        }

        // reload tells the JTree the whole structure changed. The nodes were replaced underneath
        // it, so without this the view would keep showing stale rows.
        treeModel.reload();
        // 展开所有分组节点
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            tree.expandPath(new TreePath(node.getPath()));
        }

        updateEmptyState();
        updateButtonStates();
    }

    /**
     * 根据搜索文本过滤连接
     */
    private void applyFilter() {
        String text = searchField.getText();
        // Blank or whitespace-only text falls back to the unfiltered rebuildTree.
        if (text == null || text.trim().isEmpty()) {
            rebuildTree();
            return;
        }

        // The text is lower-cased and trimmed once. For example, "  Web " becomes "web", which
        // matches a name "WebServer" or a host "web01".
        String lower = text.toLowerCase().trim();
        rootNode.removeAllChildren();

        java.util.List<String> groups = new java.util.ArrayList<>(connectionManager.getAllGroups());
        java.util.Collections.sort(groups);

        for (String group : groups) {
            // Only matching connections are kept, and a group appears only if at least one of its
            // connections matches. Its count shows the matches, not the group's total.
            java.util.List<SshConnection> conns = connectionManager.getConnectionsByGroup(group).stream()
                    .filter(c -> matchesFilter(c, lower))
                    .collect(java.util.stream.Collectors.toList());

            if (!conns.isEmpty()) {
                conns.sort(java.util.Comparator.comparing(c -> c.getName() != null ? c.getName() : ""));
                DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group + " (" + conns.size() + ")");
                for (SshConnection conn : conns) {
                    groupNode.add(new DefaultMutableTreeNode(conn));
                }
                rootNode.add(groupNode);
            }
        }

        java.util.List<SshConnection> ungrouped = connectionManager.getUngroupedConnections().stream()
                .filter(c -> matchesFilter(c, lower))
                .collect(java.util.stream.Collectors.toList());
        if (!ungrouped.isEmpty()) {
            ungrouped.sort(java.util.Comparator.comparing(c -> c.getName() != null ? c.getName() : ""));
            DefaultMutableTreeNode node = new DefaultMutableTreeNode("(未分组) (" + ungrouped.size() + ")");
            for (SshConnection conn : ungrouped) {
                node.add(new DefaultMutableTreeNode(conn));
            }
            rootNode.add(node);
        }

        // Same reload and expand steps as rebuildTree. If nothing matched, updateEmptyState shows
        // the empty label.
        treeModel.reload();
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            tree.expandPath(new TreePath(node.getPath()));
        }

        updateEmptyState();
        updateButtonStates();
    }

    /**
     * A case-insensitive substring match on name, host, username or group, skipping null fields.
     * Expects lower to be lower-cased already.
     */
    private boolean matchesFilter(SshConnection conn, String lower) {
        return (conn.getName() != null && conn.getName().toLowerCase().contains(lower))
            || (conn.getHost() != null && conn.getHost().toLowerCase().contains(lower))
            || (conn.getUsername() != null && conn.getUsername().toLowerCase().contains(lower))
            || (conn.getGroup() != null && conn.getGroup().toLowerCase().contains(lower));
    }

    /**
     * 获取当前选中的连接，如果选中的不是连接节点则返回 null
     */
    private SshConnection getSelectedConnection() {
        // Returns null for no selection, for the root and for group nodes, because only connection
        // leaves hold an SshConnection user object.
        TreePath path = tree.getSelectionPath();
        if (path == null) return null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node == null || node == rootNode) return null;
        Object userObject = node.getUserObject();
        if (userObject instanceof SshConnection) {
            return (SshConnection) userObject;
        }
        return null;
    }

    /**
     * 连接到选中的 SSH 连接
     */
    private void connectToSelected() {
        SshConnection conn = getSelectedConnection();
        // Does nothing for group nodes or when the panel was built without a frame.
        if (conn != null && terminalFrame != null) {
            try {
                terminalFrame.addNewSshTerminalTab(conn);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        "连接失败：" + e.getMessage(),
                        "错误",
                        JOptionPane.ERROR_MESSAGE);
                LOG.error("Failed to connect to {}", conn.getName(), e);
            }
        }
    }

    /**
     * 添加新连接
     */
    private void addConnection() {
        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        // Passing a null connection opens the dialog with nothing prefilled.
        SshConnectionDialog dialog = new SshConnectionDialog(owner, "添加连接", null);
        // isConfirmed is read right after setVisible returns, so this relies on the dialog
        // blocking until it is closed.
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            connectionManager.addConnection(dialog.getConnection());
            // Uses applyFilter rather than rebuildTree so the current search stays in effect. The
            // new entry stays hidden if it does not match the search.
            applyFilter();
        }
    }

    /**
     * 编辑选中连接
     */
    private void editSelected() {
        SshConnection conn = getSelectedConnection();
        if (conn == null) return;

        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        SshConnectionDialog dialog = new SshConnectionDialog(owner, "编辑连接", conn);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            // The dialog's result goes to the same addConnection call used for new entries. How it
            // relates to the existing entry is left to the manager.
            connectionManager.addConnection(dialog.getConnection());
            applyFilter();
        }
    }

    /**
     * 删除选中连接
     */
    private void deleteSelected() {
        SshConnection conn = getSelectedConnection();
        if (conn == null) return;

        // Asks for confirmation using the connection name. Only YES removes it; NO or closing the
        // dialog leaves it.
        int result = JOptionPane.showConfirmDialog(this,
                "确定要删除连接 \"" + conn.getName() + "\" 吗？",
                "确认删除",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            // The connection is removed by id, not by the object taken from the tree.
            connectionManager.removeConnection(conn.getId());
            applyFilter();
        }
    }

    /**
     * 复制选中连接
     */
    private void duplicateSelected() {
        SshConnection conn = getSelectedConnection();
        if (conn == null) return;

        // Create a copy with "(副本)" appended to name
        SshConnection copy = new SshConnection();
        copy.setName(conn.getName() + " (副本)");
        copy.setHost(conn.getHost());
        copy.setPort(conn.getPort());
        copy.setUsername(conn.getUsername());
        copy.setPassword(conn.getPassword());
        copy.setPrivateKeyPath(conn.getPrivateKeyPath());
        copy.setGroup(conn.getGroup());
        copy.setConnectionMode(conn.getConnectionMode());
        copy.setJumpPrompt(conn.getJumpPrompt());
        copy.setOsType(conn.getOsType());

        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        SshConnectionDialog dialog = new SshConnectionDialog(owner, "复制连接", copy);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            connectionManager.addConnection(dialog.getConnection());
            applyFilter();
        }
    }

    /**
     * 刷新连接树
     */
    private void refreshTree() {
        applyFilter();
    }

    /**
     * Called after every rebuild and on each selection change. Only a selected connection leaf
     * enables edit and delete.
     */
    private void updateButtonStates() {
        boolean hasSelection = getSelectedConnection() != null;
        editButton.setEnabled(hasSelection);
        deleteButton.setEnabled(hasSelection);
    }

    /**
     * Called just before the popup is shown, because the menu items are not tied to the selection
     * listener.
     */
    private void updateContextMenuState() {
        boolean hasSelection = getSelectedConnection() != null;
        connectMenuItem.setEnabled(hasSelection);
        editMenuItem.setEnabled(hasSelection);
        deleteMenuItem.setEnabled(hasSelection);
        copyMenuItem.setEnabled(hasSelection);
    }

    private void updateEmptyState() {
        CardLayout cl = (CardLayout) centerPanel.getLayout();
        // An empty root means either no connections at all or no match for the search, and both
        // show the same label.
        if (rootNode.getChildCount() == 0) {
            cl.show(centerPanel, "empty");
        } else {
            cl.show(centerPanel, "tree");
        }
    }

    /**
     * 自定义单元格渲染器 - 为树节点显示图标和文本
     */
    private class ConnectionTreeCellRenderer extends DefaultTreeCellRenderer {
        /**
         * Starts from the default rendering for selection colors, font and group text. It then
         * replaces icon and text only for connection leaves, so group nodes keep the default icon.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                       boolean selected, boolean expanded,
                                                       boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object userObject = node.getUserObject();

            if (userObject instanceof SshConnection) {
                SshConnection conn = (SshConnection) userObject;
                // The icon follows getConnectionMode, while the text prefix below follows
                // isJumpHostMode.
                if (conn.getConnectionMode() == SshConnection.ConnectionMode.JUMP_HOST) {
                    setIcon(jumpHostIcon);
                } else {
                    setIcon(directIcon);
                }
                // Name "db", user "root", host "db-host" and port 22 give "db (root@db-host:22)",
                // with the jump-host prefix in front when that mode is on.
                StringBuilder sb = new StringBuilder();
                if (conn.isJumpHostMode()) {
                    sb.append("[堡垒机] ");
                }
                sb.append(conn.getName());
                sb.append(" (").append(conn.getUsername());
                sb.append("@").append(conn.getHost()).append(":").append(conn.getPort());
                sb.append(")");
                setText(sb.toString());
                setToolTipText(conn.toString());
            } else {
                // Group node
                String groupText = userObject != null ? userObject.toString() : "";
                setToolTipText("分组: " + groupText);
            }

            // One renderer instance paints every row, so both branches set their own tooltip to
            // avoid carrying a value over from the previous row.
            return this;
        }
    }
}
