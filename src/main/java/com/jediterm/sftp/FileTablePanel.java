/*
 * Shows one directory listing, either from the local file system or from a remote SFTP session,
 * and lets the user browse, filter, sort and act on the listed files. Each directory load runs on
 * a SwingWorker. Its result is applied on the event thread only if no newer load was requested
 * since; applying it updates the table model, the current path, the path field, the optional
 * history and the listeners. Upload, download, delete and selection changes are only forwarded to
 * registered FileListListener objects, while folder creation, renaming and chmod are done here
 * through java.io.File or the SFTP manager. A remote panel also follows directory changes pushed
 * by the sync manager and shows sync progress in its status label.
 */
package com.jediterm.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jediterm.ssh.SshConnection;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件表格面板组件 - 文件管理器
 * 支持文件浏览、搜索、排序、拖拽等功能，显示完整的目录结构
 */
public class FileTablePanel extends JPanel implements DirectoryChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(FileTablePanel.class);
    // 面板配置与UI组件
    private final PanelType panelType;
    /**
     * May be null when the panel is built with the one-argument constructor; a remote panel then
     * loads an empty list.
     */
    private final SftpConnectionManager sftpManager;
    /**
     * Used only by the auto-sync checkbox; when null, toggling the checkbox changes nothing
     * outside this panel.
     */
    private final DirectorySyncManager syncManager;
    private JTable fileTable;
    /**
     * Holds the listed items and applies filtering and sorting; rows passed to getFileItemAt are
     * row indexes of this model.
     */
    private FileTableModel tableModel;
    private JScrollPane scrollPane;
    private JLabel pathLabel;
    private JButton refreshButton;
    private JButton upButton;
    private JButton homeButton;
    private JTextField pathField;
    private JTextField searchField;
    private JButton clearSearchButton;
    private JLabel statusLabel;
    /**
     * Created only for remote panels and null otherwise, which is why every use checks for null or
     * for isRemote first.
     */
    private JCheckBox autoSyncCheckBox;

    /**
     * 面板类型枚举
     */
    public enum PanelType {
        /**
         * The display name becomes the prefix of the path label and of the titled border, for
         * example "本地路径:".
         */
        LOCAL("本地"),
        REMOTE("远程");

        private final String displayName;

        PanelType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Callbacks through which the panel reports loads and selection and hands off upload, download
     * and delete; the panel never transfers or deletes files itself.
     */
    public interface FileListListener {
        void onDirectoryLoaded(String path, int fileCount);

        void onSelectionChanged(List<FileItem> selectedItems);

        void onUploadRequested(List<FileItem> files);

        void onDownloadRequested(List<FileItem> files);

        void onDeleteRequested(List<FileItem> files);
    }

    // 数据和状态
    private String currentPath = ".";
    /**
     * Example: a load of A takes sequence 1, then a load of B takes 2; if A finishes last, its
     * done() sees 1 != 2 and drops A's result.
     */
    private int loadSequence = 0; // 最近一次请求加载目录的序号，只显示最后请求的目录
    /**
     * Derived once from panelType and never changed, so local and remote behaviour is fixed for
     * the panel's lifetime.
     */
    private boolean isRemote;
    /**
     * Notified in registration order; addFileListListener rejects null and duplicates.
     */
    private List<FileListListener> listeners = new ArrayList<>();

    public FileTablePanel(PanelType panelType, SftpConnectionManager sftpManager, DirectorySyncManager syncManager) {
        this.panelType = panelType;
        this.sftpManager = sftpManager;
        this.syncManager = syncManager;
        this.isRemote = (panelType == PanelType.REMOTE);

        // initComponents must run first because setupLayout and setupDragAndDrop use the table,
        // fields and buttons it creates.
        initComponents();
        setupLayout();
        setupDragAndDrop();
        // The load is asynchronous, so the table starts empty until the worker finishes; a remote
        // panel that isn't connected yet gets an empty list.
        loadDirectory(currentPath, false); // 初始加载不保存历史
    }

    /**
     * 没有连接管理器和同步管理器的构造函数
     */
    public FileTablePanel(PanelType panelType) {
        // Both managers are null here, so remote loading, chmod, remote rename and auto-sync have
        // no manager to work through.
        this(panelType, null, null);
    }

    /**
     * 初始化组件
     */
    private void initComponents() {
        // 表格模型
        tableModel = new FileTableModel();

        // 表格
        fileTable = new JTable(tableModel);
        SftpUIResources.applyTableStyle(fileTable);
        // 设置渲染器
        setupTableRenderers();

        // 选择模式 - 多选
        fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Whole-row selection keeps getSelectedRows meaningful as a list of files rather than of
        // cells.
        fileTable.setRowSelectionAllowed(true);
        fileTable.setColumnSelectionAllowed(false);

        // 设置列宽
        setupTableColumns();

        // 滚动面板
        scrollPane = new JScrollPane(fileTable);
        scrollPane.setPreferredSize(new Dimension(500, 400));

        // 路径标签和输入框
        pathLabel = new JLabel(panelType.getDisplayName() + "路径:");
        SftpUIResources.applySubtitleStyle(pathLabel);

        // Starts as "."; after that the field is rewritten only when the newest requested load
        // succeeds, so text typed for a failed load stays in the field.
        pathField = new JTextField(currentPath);
        SftpUIResources.applyInputStyle(pathField);
        // Pressing Enter in the field navigates; navigateToPath trims the text and ignores it when
        // blank.
        pathField.addActionListener(e -> navigateToPath(pathField.getText()));

        // 搜索框
        searchField = new JTextField();
        searchField.setToolTipText("搜索文件...");
        searchField.putClientProperty("JTextField.placeholderText", "搜索文件...");
        SftpUIResources.applyInputStyle(searchField);
        // Every insert or removal re-filters at once, including programmatic setText("") from the
        // clear button and from refresh().
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filterTable();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filterTable();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                filterTable();
            }
        });

        // 清除搜索按钮
        clearSearchButton = new JButton("×");
        clearSearchButton.setToolTipText("清除搜索");
        clearSearchButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        clearSearchButton.setPreferredSize(new Dimension(30, 30));
        // Clearing through setText fires removeUpdate, which resets the model filter; focus
        // returns to the field for the next search.
        clearSearchButton.addActionListener(e -> {
            searchField.setText("");
            searchField.requestFocus();
        });

        // 操作按钮
        refreshButton = new JButton("🔄 刷新");
        SftpUIResources.applySecondaryButtonStyle(refreshButton);
        refreshButton.addActionListener(e -> refresh());
        upButton = new JButton("⬆️ 上级");
        SftpUIResources.applySecondaryButtonStyle(upButton);
        upButton.addActionListener(e -> navigateUp());
        homeButton = new JButton("🏠 主页");
        SftpUIResources.applySecondaryButtonStyle(homeButton);
        homeButton.addActionListener(e -> navigateHome());
        // 状态标签
        statusLabel = new JLabel("就绪");
        statusLabel.setFont(SftpUIResources.FONT_SMALL);
        statusLabel.setForeground(SftpUIResources.TEXT_SECONDARY);

        // 自动同步复选框（仅远程面板）
        if (isRemote) {
            // Starts checked; the listener added later reacts only to user clicks, so the initial
            // state is not pushed to the sync manager here.
            autoSyncCheckBox = new JCheckBox("自动同步目录", true);
            autoSyncCheckBox.setFont(SftpUIResources.FONT_SMALL);
            autoSyncCheckBox.setToolTipText("启用后，SSH终端目录变化会自动同步到SFTP界面");
        }

        // 添加事件监听器
        fileTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int row = fileTable.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        FileItem selected = tableModel.getFileItemAt(row);
                        if (selected != null && selected.isDirectory()) {
                            navigateToItem(selected);
                        }
                    }
                }
            }
        });

        fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Mouse-drag selection fires many intermediate events; only the final one notifies
                // listeners and recomputes the status text.
                if (!e.getValueIsAdjusting()) {
                    fireSelectionChanged();
                    updateStatus();
                }
            }
        });

        // 键盘监听
        fileTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // getSelectedRow gives the lowest selected row, so with several rows selected
                // Enter opens the first one if it is a directory.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int row = fileTable.getSelectedRow();
                    if (row >= 0) {
                        FileItem selected = tableModel.getFileItemAt(row);
                        if (selected != null && selected.isDirectory()) {
                            navigateToItem(selected);
                        }
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    // Backspace goes up regardless of which rows are selected.
                    navigateUp();
                }
            }
        });

        // 创建右键菜单
        createContextMenu();

        // 表头点击排序
        JTableHeader header = fileTable.getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                // Passes the header column index straight to the model, which decides the sort
                // order; repainting lets the header renderer draw with the new sort state.
                tableModel.setSortColumn(column);
                header.repaint();
            }
        });

        // 自动同步复选框事件（仅远程面板）
        if (autoSyncCheckBox != null) {
            autoSyncCheckBox.addActionListener(e -> {
                boolean enabled = autoSyncCheckBox.isSelected();
                // With no sync manager, the checkbox only changes its own checked state.
                if (syncManager != null) {
                    syncManager.setAutoSyncEnabled(enabled);
                    if (enabled) {
                        // 启用时立即查询当前目录
                        syncManager.queryCurrentDirectory();
                    }
                }
            });
        }
    }

    /**
     * 设置表格渲染器
     */
    private void setupTableRenderers() {
        // 表头渲染器
        fileTable.getTableHeader().setDefaultRenderer(new FileTableCellRenderer.HeaderRenderer());

        // 列渲染器
        for (int i = 0; i < fileTable.getColumnCount(); i++) {
            // Each table column position is mapped to the FileItem.Column at that index, so the
            // renderer choice follows that enum's index order.
            FileItem.Column column = FileItem.Column.fromIndex(i);

            switch (column) {
                case SIZE:
                    // Size and modified-time columns get dedicated renderers; every other column
                    // gets the generic one. All of them receive isRemote.
                    fileTable.getColumnModel().getColumn(i).setCellRenderer(
                            new FileTableCellRenderer.SizeRenderer(isRemote)
                    );
                    break;
                case MODIFIED:
                    fileTable.getColumnModel().getColumn(i).setCellRenderer(
                            new FileTableCellRenderer.TimeRenderer(isRemote)
                    );
                    break;
                default:
                    fileTable.getColumnModel().getColumn(i).setCellRenderer(
                            new FileTableCellRenderer(isRemote)
                    );
                    break;
            }
        }
    }

    /**
     * 设置表格列
     */
    private void setupTableColumns() {
        TableColumnModel columnModel = fileTable.getColumnModel();

        // 设置列宽
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            FileItem.Column column = FileItem.Column.fromIndex(i);
            TableColumn tableColumn = columnModel.getColumn(i);

            // Every column keeps at least 50 pixels; NAME may grow to 500 and the others only to
            // 200.
            tableColumn.setPreferredWidth(column.getPreferredWidth());
            tableColumn.setMinWidth(50);
            tableColumn.setMaxWidth(column == FileItem.Column.NAME ? 500 : 200);
        }
    }

    /**
     * 设置布局
     */
    private void setupLayout() {
        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                        panelType.getDisplayName() + "文件管理器"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));

        // 顶部面板 - 路径和搜索
        JPanel topPanel = new JPanel(new BorderLayout(5, 5));

        // 路径面板
        JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
        pathPanel.add(pathLabel, BorderLayout.WEST);
        pathPanel.add(pathField, BorderLayout.CENTER);

        // 路径按钮组
        JPanel pathButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        pathButtonPanel.add(homeButton);
        pathButtonPanel.add(upButton);
        pathButtonPanel.add(refreshButton);
        pathPanel.add(pathButtonPanel, BorderLayout.EAST);

        topPanel.add(pathPanel, BorderLayout.NORTH);

        // 搜索面板
        JPanel searchPanel = new JPanel(new BorderLayout(5, 0));
        JLabel searchLabel = new JLabel("🔍 搜索:");
        searchLabel.setFont(SftpUIResources.FONT_SMALL);
        searchPanel.add(searchLabel, BorderLayout.WEST);
        
        // 搜索框和清除按钮
        JPanel searchFieldPanel = new JPanel(new BorderLayout(0, 0));
        searchFieldPanel.add(searchField, BorderLayout.CENTER);
        searchFieldPanel.add(clearSearchButton, BorderLayout.EAST);
        searchPanel.add(searchFieldPanel, BorderLayout.CENTER);
        
        topPanel.add(searchPanel, BorderLayout.SOUTH);

        add(topPanel, BorderLayout.NORTH);

        // 中央文件表格
        add(scrollPane, BorderLayout.CENTER);

        // 底部状态栏
        JPanel bottomPanel = new JPanel(new BorderLayout(5, 0));
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        // 左侧：状态和选项
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        leftPanel.add(statusLabel);
        if (isRemote && autoSyncCheckBox != null) {
            leftPanel.add(autoSyncCheckBox);
        }
        bottomPanel.add(leftPanel, BorderLayout.WEST);

        // 右侧：统计信息
        JLabel statsLabel = new JLabel();
        statsLabel.setFont(SftpUIResources.FONT_SMALL);
        statsLabel.setForeground(SftpUIResources.TEXT_SECONDARY);
        bottomPanel.add(statsLabel, BorderLayout.EAST);

        // 更新统计信息
        Timer statsTimer = new Timer(1000, e -> {
            FileTableModel.FileStats stats = tableModel.getFileStats();
            statsLabel.setText(stats.toString());
        });
        statsTimer.start();

        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * 设置拖拽支持
     */
    private void setupDragAndDrop() {
        FileTransferHandler transferHandler = new FileTransferHandler(this, sftpManager);
        
        // 为文件表格设置拖拽支持
        fileTable.setDragEnabled(true);
        // One handler instance serves the table, its containers and the panel, so drag and drop
        // goes through the same transfer logic on each of them.
        fileTable.setTransferHandler(transferHandler);
        
        // 确保滚动面板和视口也支持拖放
        Container parent = fileTable.getParent();
        if (parent instanceof JScrollPane scrollPane) {
            scrollPane.setTransferHandler(transferHandler);
            
            // 为视口也设置拖放支持
            JViewport viewport = scrollPane.getViewport();
            if (viewport != null) {
                viewport.setTransferHandler(transferHandler);
            }
        }
        
        // 为整个面板也设置拖放支持
        this.setTransferHandler(transferHandler);
        
        // Drag and drop is wired after initComponents has placed the table in its scroll pane.
        LOG.debug("已为{}面板启用拖拽支持", panelType.getDisplayName());
    }

    /**
     * 创建右键上下文菜单
     */
    private void createContextMenu() {
        // The items depend on panel type: local panels get upload, remote panels get download and
        // chmod, and both get new folder, rename, delete and properties.
        JPopupMenu contextMenu = new JPopupMenu();

        JMenuItem refreshItem = new JMenuItem("刷新");
        refreshItem.addActionListener(e -> refresh());
        contextMenu.add(refreshItem);

        contextMenu.addSeparator();

        // 上传菜单项（仅本地面板显示）
        if (panelType == PanelType.LOCAL) {
            JMenuItem uploadItem = new JMenuItem("上传选中文件");
            // Upload only fires listeners, and only when at least one row is selected.
            uploadItem.addActionListener(e -> uploadSelectedFiles());
            contextMenu.add(uploadItem);
        } else {
            // 下载菜单项（仅远程面板显示）
            JMenuItem downloadItem = new JMenuItem("下载选中文件");
            downloadItem.addActionListener(e -> downloadSelectedFiles());
            contextMenu.add(downloadItem);
        }

        // 添加分隔线和执行权限菜单项（仅远程面板显示）
        if (panelType == PanelType.REMOTE) {
            contextMenu.addSeparator();

            JMenuItem chmodItem = new JMenuItem("设置为可执行");
            // chmod goes through sftpManager, so this item exists only on remote panels.
            chmodItem.addActionListener(e -> setSelectedFilesExecutable());
            contextMenu.add(chmodItem);
        }

        contextMenu.addSeparator();

        // 添加新建文件夹菜单项（本地和远程面板都显示）
        JMenuItem newFolderItem = new JMenuItem("新建文件夹");
        newFolderItem.addActionListener(e -> createNewFolder());
        contextMenu.add(newFolderItem);

        // 添加重命名菜单项（本地和远程面板都显示）
        JMenuItem renameItem = new JMenuItem("重命名");
        renameItem.addActionListener(e -> renameSelectedFile());
        contextMenu.add(renameItem);

        contextMenu.addSeparator();

        JMenuItem deleteItem = new JMenuItem("删除选中文件");
        deleteItem.addActionListener(e -> deleteSelectedFiles());
        contextMenu.add(deleteItem);

        JMenuItem propertiesItem = new JMenuItem("属性");
        propertiesItem.addActionListener(e -> showFileProperties());
        contextMenu.add(propertiesItem);

        fileTable.setComponentPopupMenu(contextMenu);
    }

    /**
     * 过滤表格
     */
    private void filterTable() {
        // The model filters its own rows, so the following status shows the number of matching
        // rows, not the whole directory.
        tableModel.setFilterText(searchField.getText());
        updateStatus();
    }

    /**
     * 更新状态标签
     */
    private void updateStatus() {
        List<FileItem> selected = getSelectedItems();
        int totalItems = tableModel.getRowCount();
        int selectedCount = selected.size();

        // Example: with nothing selected and 12 matching rows the label reads "共 12 个项目"; with 2
        // rows selected it shows the model's combined size, formatted by formatFileSize.
        if (selectedCount == 0) {
            statusLabel.setText("共 " + totalItems + " 个项目");
        } else {
            long totalSize = tableModel.getTotalSizeOfSelected(selected);
            statusLabel.setText(String.format("选中 %d 个项目，总计 %s",
                    selectedCount, SftpUIResources.formatFileSize(totalSize)));
        }
    }

    /**
     * 加载目录
     */
    public void loadDirectory(String path) {
        // Every user navigation, refresh and sync-driven change goes through here and therefore
        // records history.
        loadDirectory(path, true);
    }

    /**
     * 加载目录（指定是否保存历史）
     */
    public void loadDirectory(String path, boolean saveHistory) {
        LOG.debug("加载目录: {} (类型: {}, 保存历史: {})", path, panelType, saveHistory);
        // The sequence number is taken on the calling thread before the worker starts, so a later
        // call always gets a higher value.
        int sequence = ++loadSequence;

        SwingWorker<List<FileItem>, Void> worker = new SwingWorker<List<FileItem>, Void>() {
            @Override
            protected List<FileItem> doInBackground() throws Exception {
                try {
                    // There are three outcomes: a connected remote panel lists over SFTP, a local
                    // panel reads the disk, and an unconnected remote panel gets an empty list.
                    if (isRemote && sftpManager != null && sftpManager.isConnected()) {
                        // 加载远程目录
                        return sftpManager.listRemoteDirectory(path);
                    } else if (!isRemote) {
                        // 加载本地目录
                        return loadLocalDirectory(path);
                    } else {
                        // 远程面板但SFTP未连接
                        LOG.warn("无法加载目录: SFTP未连接");
                        // An empty list counts as a successful load, so the table is cleared and
                        // listeners are told 0 files, with no error dialog.
                        return Collections.emptyList();
                    }
                } catch (Exception e) {
                    LOG.error("加载目录失败 {}: {}", path, e.getMessage(), e);
                    // Rethrowing makes get() in done() fail, which takes the error-dialog branch
                    // and leaves the current path and path field unchanged.
                    throw e;
                }
            }

            @Override
            protected void done() {
                // Stale failures are dropped as well, so only the newest request can show an error
                // dialog.
                if (sequence != loadSequence) {
                    return; // 之后又请求了别的目录，丢弃这次较早的结果
                }
                try {
                    // done() runs after doInBackground has finished, so get() returns or throws at
                    // once without blocking the event thread.
                    List<FileItem> items = get();
                    tableModel.setFileItems(items);
                    // currentPath changes only here, after a successful load; later navigation
                    // builds child and parent paths from it.
                    currentPath = path;
                    pathField.setText(path);

                    // 保存目录历史（仅在需要时）
                    if (saveHistory) {
                        saveDirectoryHistory(path);
                    }

                    // The count includes the ".." entry when one was added; a local directory with
                    // 3 entries that is not "/" or "." reports 4.
                    fireDirectoryLoaded(path, items.size());
                    updateStatus();
                } catch (Exception e) {
                    LOG.error("更新文件列表失败: {}", e.getMessage(), e);
                    // SwingWorker wraps the worker's exception, so the text shown is the wrapped
                    // exception's message, which includes the cause's class name.
                    JOptionPane.showMessageDialog(FileTablePanel.this,
                            "加载目录失败: " + e.getMessage(),
                            "错误",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
    }

    /**
     * 加载本地目录
     */
    private List<FileItem> loadLocalDirectory(String path) {
        // Runs on the worker thread and touches only the file system and a new list, never Swing
        // components.
        List<FileItem> items = new ArrayList<>();
        File directory = new File(path);

        // A path that doesn't exist or isn't a directory yields an empty list instead of an error,
        // so the load still completes and that path becomes current.
        if (directory.exists() && directory.isDirectory()) {
            // 添加上级目录项
            if (!path.equals("/") && !path.equals(".")) {
                items.add(FileItem.createParentDirectory());
            }

            // 添加文件和目录
            File[] files = directory.listFiles();
            // listFiles returns null when the directory can't be read; the list then holds at most
            // the ".." entry.
            if (files != null) {
                for (File file : files) {
                    items.add(new FileItem(file));
                }
            }

            // 排序
            Collections.sort(items);
        } else {
            LOG.warn("目录不存在或不是目录: {}", path);
        }

        return items;
    }

    /**
     * 刷新当前目录
     */
    public void refresh() {
        // The load is asynchronous, so the search is cleared before the new listing arrives.
        // Because this goes through the one-argument loadDirectory, the path is also written to
        // history again.
        loadDirectory(currentPath);
        // 清除搜索
        searchField.setText("");
    }

    /**
     * 返回上级目录
     */
    public void navigateUp() {
        // "/" and "." are both treated as the top, so a relative "." is never resolved to its real
        // parent.
        if (currentPath.equals("/") || currentPath.equals(".")) {
            return;
        }

        String parent;
        if (isRemote) {
            // 处理远程路径
            if (currentPath.equals("~")) {
                return; // 已经在主目录
            }
            // A trailing slash is stripped unless the path is just "/". Example: "/home/user/"
            // becomes "/home/user", the last slash is at index 5, and the parent is "/home".
            String path = currentPath.endsWith("/") && currentPath.length() > 1 ?
                    currentPath.substring(0, currentPath.length() - 1) : currentPath;
            int lastSlashIndex = path.lastIndexOf('/');
            // Index 0 or -1 means the path is like "/home" or a bare relative name such as "docs";
            // both go to "/".
            if (lastSlashIndex <= 0) {
                parent = "/";
            } else {
                parent = path.substring(0, lastSlashIndex);
            }
        } else {
            // 处理本地路径
            File file = new File(currentPath);
            // Example: "/home/user" gives "/home"; a single relative name like "docs" has no
            // parent in File and falls back to ".".
            parent = file.getParent();
            if (parent == null) {
                parent = ".";
            }
        }

        loadDirectory(parent);
    }

    /**
     * 导航到主目录
     */
    public void navigateHome() {
        if (isRemote) {
            // SFTP 不展开 "~"：远程主页是 SFTP 会话开始时所在的目录
            try {
                // Any failure, including one from getHome, is only logged; the panel stays where
                // it is and no dialog is shown.
                loadDirectory(sftpManager.getChannel().getHome());
            } catch (Exception e) {
                LOG.error("获取远程主目录失败: {}", e.getMessage(), e);
            }
        } else {
            loadDirectory(System.getProperty("user.home"));
        }
    }

    /**
     * 导航到指定路径
     */
    public void navigateToPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return;
        }

        // The path is loaded exactly as typed after trimming; a relative remote path is passed to
        // listRemoteDirectory unchanged.
        loadDirectory(path.trim());
    }

    /**
     * 导航到文件项
     */
    public void navigateToItem(FileItem item) {
        if (item == null) {
            return;
        }

        // ".." is matched by name and routed to navigateUp, so the parent is computed rather than
        // appended to the path.
        if (item.getName().equals("..")) {
            navigateUp();
        } else if (item.isDirectory()) {
            String newPath;
            // Example: "/" plus "etc" gives "/etc", and "/home" plus "user" gives "/home/user".
            // Local panels use "/" too, which java.io.File also accepts on Windows.
            if (currentPath.endsWith("/")) {
                newPath = currentPath + item.getName();
            } else {
                newPath = currentPath + "/" + item.getName();
            }
            loadDirectory(newPath);
        }
    }

    /**
     * 获取选中的文件项
     */
    public List<FileItem> getSelectedItems() {
        List<FileItem> selected = new ArrayList<>();
        // getSelectedRows returns rows in ascending order; rows whose item lookup returns null are
        // skipped.
        int[] rows = fileTable.getSelectedRows();

        for (int row : rows) {
            FileItem item = tableModel.getFileItemAt(row);
            if (item != null) {
                selected.add(item);
            }
        }

        return selected;
    }

    /**
     * 获取当前路径
     */
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * 获取面板类型
     */
    public PanelType getPanelType() {
        return panelType;
    }

    /**
     * 是否是远程面板
     */
    public boolean isRemote() {
        return isRemote;
    }

    /**
     * 获取文件表格
     */
    public JTable getFileTable() {
        return fileTable;
    }

    /**
     * 获取表格模型
     */
    public FileTableModel getTableModel() {
        return tableModel;
    }

    /**
     * 上传选中的文件
     */
    private void uploadSelectedFiles() {
        List<FileItem> selected = getSelectedItems();
        // Nothing is requested for an empty selection; the actual transfer is left to the
        // listeners.
        if (selected.isEmpty()) {
            return;
        }

        fireUploadRequested(selected);
    }

    /**
     * 下载选中的文件
     */
    private void downloadSelectedFiles() {
        List<FileItem> selected = getSelectedItems();
        // Same rule as upload: an empty selection is a no-op, and listeners perform the download.
        if (selected.isEmpty()) {
            return;
        }

        fireDownloadRequested(selected);
    }

    /**
     * 删除选中的文件
     */
    private void deleteSelectedFiles() {
        List<FileItem> selected = getSelectedItems();
        // Deletion is only requested; the listeners confirm and delete, so this panel doesn't
        // refresh afterwards.
        if (selected.isEmpty()) {
            return;
        }

        fireDeleteRequested(selected);
    }

    /**
     * 设置选中文件为可执行
     */
    private void setSelectedFilesExecutable() {
        List<FileItem> selected = getSelectedItems();
        if (selected.isEmpty()) {
            return;
        }

        int count = 0;
        for (FileItem item : selected) {
            // Directories are skipped, and each file is handled on its own: a failure shows its
            // own dialog and the loop goes on to the next file.
            if (!item.isDirectory()) {
                try {
                    // 设置为可执行权限 (755)
                    sftpManager.setFilePermissions(item.getPath(), 0755);
                    count++;
                } catch (Exception e) {
                    LOG.error("设置文件权限失败: {}", item.getPath(), e);
                    JOptionPane.showMessageDialog(this,
                            "设置权限失败: " + item.getName() + "\n" + e.getMessage(),
                            "错误",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        // Refreshes only when at least one file succeeded; for example, 3 files with 1 failure
        // give count 2 and one refresh.
        if (count > 0) {
            // 刷新文件列表以显示权限变化
            refresh();
        }
    }

    /**
     * 创建新文件夹
     */
    public void createNewFolder() {
        // Returns null when the dialog is cancelled, which the next check treats like blank input.
        String folderName = JOptionPane.showInputDialog(
                this,
                "请输入新文件夹名称:",
                "新建文件夹",
                JOptionPane.QUESTION_MESSAGE
        );

        if (folderName == null || folderName.trim().isEmpty()) {
            return;
        }

        folderName = folderName.trim();
        // This local variable shadows the field but reads the same value through
        // getCurrentDirectory.
        String currentPath = getCurrentDirectory();
        String fullPath;

        // The same join rule as navigateToItem: "/" plus "new" gives "/new", and "/data" plus
        // "new" gives "/data/new".
        if (currentPath.endsWith("/")) {
            fullPath = currentPath + folderName;
        } else {
            fullPath = currentPath + "/" + folderName;
        }

        try {
            if (panelType == PanelType.LOCAL) {
                // 本地创建文件夹
                File newFolder = new File(fullPath);
                if (newFolder.exists()) {
                    JOptionPane.showMessageDialog(this,
                            "文件夹已存在: " + folderName,
                            "错误",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // mkdirs also creates missing intermediate folders, so a name such as "a/b"
                // creates both levels.
                if (newFolder.mkdirs()) {
                    JOptionPane.showMessageDialog(this,
                            "本地文件夹创建成功: " + folderName,
                            "成功",
                            JOptionPane.INFORMATION_MESSAGE);
                    // 刷新目录
                    refresh();
                } else {
                    // Thrown so the shared catch below shows the error dialog and logs the full
                    // path.
                    throw new IOException("无法创建文件夹");
                }
            } else if (panelType == PanelType.REMOTE) {
                // 远程创建文件夹
                sftpManager.createRemoteDirectory(fullPath);
                JOptionPane.showMessageDialog(this,
                        "远程文件夹创建成功: " + folderName,
                        "成功",
                        JOptionPane.INFORMATION_MESSAGE);
                // 刷新目录
                refresh();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    "创建文件夹失败: " + e.getMessage(),
                    "错误",
                    JOptionPane.ERROR_MESSAGE);
            LOG.error("创建文件夹失败: {}", fullPath, e);
        }
    }

    /**
     * 重命名选中的文件或文件夹
     */
    private void renameSelectedFile() {
        List<FileItem> selected = getSelectedItems();
        // Exactly one selected row is required; zero or several rows give the same warning.
        if (selected.size() != 1) {
            JOptionPane.showMessageDialog(this,
                    "请选择单个文件进行重命名",
                    "提示",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        FileItem item = selected.get(0);
        // The seventh argument pre-fills the input with the current name; the dialog returns an
        // Object, so it is cast to String.
        String newName = (String) JOptionPane.showInputDialog(
                this,
                "请输入新名称:",
                "重命名",
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                item.getName()
        );

        // Cancel, blank input or an unchanged name all return silently, without a dialog.
        if (newName == null || newName.trim().isEmpty() || newName.equals(item.getName())) {
            return;
        }

        newName = newName.trim();
        String currentPath = getCurrentDirectory();
        String oldFullPath;
        String newFullPath;

        // Both paths are built from currentPath and the item's name rather than from the item's
        // own path.
        if (currentPath.endsWith("/")) {
            oldFullPath = currentPath + item.getName();
            newFullPath = currentPath + newName;
        } else {
            oldFullPath = currentPath + "/" + item.getName();
            newFullPath = currentPath + "/" + newName;
        }

        try {
            if (panelType == PanelType.LOCAL) {
                // 本地重命名
                File oldFile = new File(oldFullPath);
                File newFile = new File(newFullPath);

                // An existing target is never replaced locally; the user is told and nothing is
                // renamed.
                if (newFile.exists()) {
                    JOptionPane.showMessageDialog(this,
                            "目标文件已存在: " + newName,
                            "错误",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // renameTo reports failure through its return value, so false is turned into an
                // exception for the shared catch.
                if (oldFile.renameTo(newFile)) {
                    JOptionPane.showMessageDialog(this,
                            "重命名成功: " + item.getName() + " -> " + newName,
                            "成功",
                            JOptionPane.INFORMATION_MESSAGE);
                    // 刷新目录
                    refresh();
                } else {
                    throw new IOException("重命名失败");
                }
            } else if (panelType == PanelType.REMOTE) {
                // 远程重命名
                ChannelSftp channel = sftpManager.getChannel();
                // Without a channel or connection the rename is refused with an IOException, which
                // ends up in the same error dialog.
                if (channel != null && sftpManager.isConnected()) {
                    // Errors raised by ChannelSftp.rename are caught below like local failures.
                    channel.rename(oldFullPath, newFullPath);
                    JOptionPane.showMessageDialog(this,
                            "重命名成功: " + item.getName() + " -> " + newName,
                            "成功",
                            JOptionPane.INFORMATION_MESSAGE);
                    // 刷新目录
                    refresh();
                } else {
                    throw new IOException("SFTP未连接");
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    "重命名失败: " + e.getMessage(),
                    "错误",
                    JOptionPane.ERROR_MESSAGE);
            LOG.error("重命名失败: {} -> {}", oldFullPath, newFullPath, e);
        }
    }

    /**
     * 显示文件属性
     */
    private void showFileProperties() {
        List<FileItem> selected = getSelectedItems();
        if (selected.isEmpty()) {
            return;
        }

        StringBuilder message = new StringBuilder();
        // One dialog lists every selected item; size is shown only for regular files, while path
        // and modified time are shown for all.
        message.append("选中 ").append(selected.size()).append(" 个文件:\n\n");

        for (FileItem item : selected) {
            message.append("名称: ").append(item.getName()).append("\n");
            message.append("类型: ").append(item.getType().getDisplayName()).append("\n");

            if (item.isFile()) {
                message.append("大小: ").append(item.getFormattedSize()).append("\n");
            }

            message.append("路径: ").append(item.getPath()).append("\n");
            message.append("修改时间: ").append(item.getFormattedLastModified()).append("\n");
            message.append("\n");
        }

        JOptionPane.showMessageDialog(this, message.toString(), "文件属性", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void onDirectoryChanged(String newDirectory, String source) {
        // Local panels ignore pushed directory changes; source is only logged.
        if (isRemote) {
            LOG.debug("远程目录变化: {} (来源: {})", newDirectory, source);
            // 在EDT线程中更新界面
            SwingUtilities.invokeLater(() -> {
                loadDirectory(newDirectory);
            });
        }
    }

    /**
     * 获取当前目录
     */
    public String getCurrentDirectory() {
        return currentPath;
    }

    /**
     * A queried directory is reported without moving the panel; only onDirectoryChanged triggers a
     * load.
     */
    @Override
    public void onCurrentDirectoryQueried(String currentDirectory) {
        // 查询结果不触发跳转
    }

    @Override
    public void onDirectorySyncStarted() {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText("正在同步目录...");
            // Refresh stays disabled until onDirectorySyncCompleted runs, which re-enables it
            // whether sync succeeded or not.
            refreshButton.setEnabled(false);
        });
    }

    @Override
    public void onDirectorySyncCompleted(boolean success, String errorMessage) {
        SwingUtilities.invokeLater(() -> {
            refreshButton.setEnabled(true);
            // On failure the status shows the error text reported by the sync manager.
            if (success) {
                statusLabel.setText("目录同步完成");
            } else {
                statusLabel.setText("目录同步失败: " + errorMessage);
            }
        });
    }

    @Override
    public void onDirectorySyncError(String error) {
        LOG.error("目录同步错误: {}", error);
        SwingUtilities.invokeLater(() -> {
            // Only the status text changes here; logging happens on the calling thread before the
            // UI update is scheduled.
            statusLabel.setText("同步错误: " + error);
        });
    }

    public void addFileListListener(FileListListener listener) {
        // contains uses equals, so a listener equal to one already registered is not added twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeFileListListener(FileListListener listener) {
        // Removing a listener that was never added has no effect.
        listeners.remove(listener);
    }

    private void fireDirectoryLoaded(String path, int fileCount) {
        for (FileListListener listener : listeners) {
            // Each listener is isolated by its own try/catch, so one failing listener doesn't stop
            // the rest from being notified.
            try {
                listener.onDirectoryLoaded(path, fileCount);
            } catch (Exception e) {
                LOG.error("触发目录加载事件失败: {}", e.getMessage(), e);
            }
        }
    }

    private void fireSelectionChanged() {
        // The selection is read once and the same list is passed to every listener.
        List<FileItem> selected = getSelectedItems();
        for (FileListListener listener : listeners) {
            try {
                listener.onSelectionChanged(selected);
            } catch (Exception e) {
                LOG.error("触发选择变化事件失败: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Public, so code outside the panel can raise the same upload request as the context menu,
     * with any list.
     */
    public void fireUploadRequested(List<FileItem> files) {
        for (FileListListener listener : listeners) {
            try {
                listener.onUploadRequested(files);
            } catch (Exception e) {
                LOG.error("触发上传请求事件失败: {}", e.getMessage(), e);
            }
        }
    }

    public void fireDownloadRequested(List<FileItem> files) {
        for (FileListListener listener : listeners) {
            try {
                listener.onDownloadRequested(files);
            } catch (Exception e) {
                LOG.error("触发下载请求事件失败: {}", e.getMessage(), e);
            }
        }
    }

    public void fireDeleteRequested(List<FileItem> files) {
        for (FileListListener listener : listeners) {
            try {
                listener.onDeleteRequested(files);
            } catch (Exception e) {
                LOG.error("触发删除请求事件失败: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * 保存目录历史
     */
    private void saveDirectoryHistory(String path) {
        // Any failure while saving history is only logged, so it never interrupts a load that has
        // already been applied.
        try {
            String key = generateHistoryKey();
            if (key != null) {
                DirectoryHistoryManager manager = DirectoryHistoryManager.getInstance();
                if (isRemote) {
                    manager.saveRemoteDirectory(key, path);
                    LOG.debug("保存远程目录历史: {} -> {}", key, path);
                } else {
                    manager.saveLocalDirectory(key, path);
                    LOG.debug("保存本地目录历史: {} -> {}", key, path);
                }
            }
        } catch (Exception e) {
            LOG.error("保存目录历史失败: {}", e.getMessage(), e);
        }
    }

    /**
     * 生成历史记录键
     */
    private String generateHistoryKey() {
        // Key choice: a remote panel with a manager uses a key built from its SSH connection, or
        // "remote:default" when there is no connection or reading it fails; every other case uses
        // "local:default".
        if (isRemote && sftpManager != null) {
            // 远程面板：基于SSH连接信息生成键
            try {
                SshConnection connection = sftpManager.getSshConnection();
                if (connection == null) {
                    return "remote:default";
                }
                return DirectoryHistoryManager.generateConnectionKey(connection);
            } catch (Exception e) {
                LOG.warn("无法获取SSH连接信息，使用默认键", e);
                return "remote:default";
            }
        } else {
            // 本地面板：使用固定键
            return "local:default";
        }
    }
}
