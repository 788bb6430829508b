/*
 * Builds a Swing panel that shows a local and a remote file table side by side over one SSH
 * connection and wires them to SFTP transfers, deletes and directory sync. The constructor creates
 * an SftpConnectionManager and a DirectorySyncManager from the given connection and terminal
 * widget, passes both managers to both file tables, then connects on a SwingWorker. Only after
 * that connection succeeds is the sync manager started and the starting directories loaded. Upload
 * requests come from the local table and download requests from the remote table, and deletes run
 * on background workers. The owning dialog is supplied later through setParentDialog, and closing
 * it calls cleanup.
 */
package com.jediterm.sftp;

import com.jediterm.app.CommandDetector;
import com.jediterm.ssh.SshConnection;
import com.jediterm.terminal.ui.JediTermWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP文件传输面板，包含本地和远程文件浏览器
 */
public class SftpFileTransferPanel extends JPanel {
    /**
     * Logger used for connection, transfer and delete events and for every status message set
     * through updateStatus.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SftpFileTransferPanel.class);
    
    /**
     * Kept for the lifetime of the panel; in the code here it is only handed to the
     * DirectorySyncManager.
     */
    private final JediTermWidget terminalWidget;
    /**
     * Source of the host and user shown in the toolbar and the status bar, and the basis of the
     * per-connection key for remote directory history.
     */
    private final SshConnection sshConnection;
    /**
     * One SFTP manager is shared by both file tables, the sync manager, the transfer dialogs and
     * the delete workers, so connect and disconnect here affect all of them.
     */
    private final SftpConnectionManager sftpManager;
    /**
     * Built with the same SFTP manager; it is started only after a successful connect and stopped
     * in cleanup.
     */
    private final DirectorySyncManager syncManager;
    
    // UI组件
    private JSplitPane splitPane;
    private FileTablePanel localPanel;
    private FileTablePanel remotePanel;
    private JPanel topToolbar;
    private JLabel connectionLabel;
    private JButton quickConnectButton;
    private JButton quickSyncButton;
    private JButton quickNewFolderButton;
    private JButton quickDeleteButton;
    private JPanel bottomStatusBar;
    private JLabel statusLabel;
    private JLabel transferStatusLabel;
    private JProgressBar transferProgressBar;
    /**
     * Stays null until setParentDialog is called; the connection-failure path closes it only if it
     * has been set by then.
     */
    private JDialog parentDialog;
    
    /**
     * The order of steps matters: setupListeners registers actions on buttons that initComponents
     * creates, and the connect starts last, so its done callback can rely on both panels and the
     * status label already existing.
     */
    public SftpFileTransferPanel(JediTermWidget terminalWidget, SshConnection sshConnection) {
        this.terminalWidget = terminalWidget;
        this.sshConnection = sshConnection;
        
        // 初始化管理器
        this.sftpManager = new SftpConnectionManager(sshConnection);
        // A fresh CommandDetector is created for each panel and is reachable only through the sync
        // manager.
        CommandDetector commandDetector = new CommandDetector();
        this.syncManager = new DirectorySyncManager(terminalWidget, sftpManager, commandDetector);
        
        // setupLayout adds the toolbar, split pane and status bar, so it must run after
        // initComponents has created them.
        initComponents();
        setupLayout();
        setupListeners();
        
        // 连接SFTP
        connectToSftp();
    }
    
    /**
     * Builds the toolbar, both file tables and the status bar. The tables are created before the
     * split pane because the pane takes them as its two sides, and this method places no component
     * in the panel itself.
     */
    private void initComponents() {
        // 顶部工具栏
        initTopToolbar();
        
        // 本地文件面板
        localPanel = new FileTablePanel(FileTablePanel.PanelType.LOCAL, sftpManager, syncManager);
        
        // 远程文件面板
        remotePanel = new FileTablePanel(FileTablePanel.PanelType.REMOTE, sftpManager, syncManager);
        
        // 分割面板
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, localPanel, remotePanel);
        // A weight of 0.5 gives each side half of any extra width when the panel is resized, so
        // the two tables stay roughly equal.
        splitPane.setResizeWeight(0.5); // 平均分割
        splitPane.setOneTouchExpandable(true);
        splitPane.setBorder(BorderFactory.createLineBorder(SftpUIResources.BORDER_PRIMARY));
        splitPane.setDividerSize(8);
        
        // 底部状态栏
        initBottomStatusBar();
    }
    
    /**
     * The toolbar uses a BorderLayout: the connection label sits WEST and the three quick-action
     * buttons sit EAST inside a right-aligned flow panel. The buttons get icons and tooltips here,
     * and their actions are added in setupListeners.
     */
    private void initTopToolbar() {
        topToolbar = new JPanel(new BorderLayout(10, 5));
        topToolbar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, SftpUIResources.BORDER_PRIMARY),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        topToolbar.setBackground(SftpUIResources.BACKGROUND_SECONDARY);
        
        // 左侧：连接状态
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        leftPanel.setOpaque(false);
        
        connectionLabel = new JLabel();
        connectionLabel.setFont(SftpUIResources.FONT_BOLD);
        connectionLabel.setForeground(SftpUIResources.TEXT_PRIMARY);
        // connectionLabel must be created before this call, because updateConnectionLabel writes
        // straight into it.
        updateConnectionLabel();
        leftPanel.add(connectionLabel);
        
        leftPanel.add(SftpUIResources.createVerticalSeparator());
        
        topToolbar.add(leftPanel, BorderLayout.WEST);
        
        // 右侧：快速操作按钮
        JPanel rightPanel = new JPanel(new BorderLayout(10, 0));
        rightPanel.setOpaque(false);
        
        JPanel quickActionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        quickActionsPanel.setOpaque(false);
        
        // 按钮动作在 setupListeners 中注册
        quickSyncButton = new JButton(SftpUIResources.ICON_SYNC);
        quickSyncButton.setToolTipText("同步目录");
        SftpUIResources.applySecondaryButtonStyle(quickSyncButton);
        
        quickNewFolderButton = new JButton(SftpUIResources.ICON_NEW_FOLDER);
        quickNewFolderButton.setToolTipText("新建文件夹");
        SftpUIResources.applySecondaryButtonStyle(quickNewFolderButton);
        
        quickDeleteButton = new JButton(SftpUIResources.ICON_DELETE);
        quickDeleteButton.setToolTipText("删除选中文件");
        SftpUIResources.applySecondaryButtonStyle(quickDeleteButton);
        
        quickActionsPanel.add(quickSyncButton);
        quickActionsPanel.add(quickNewFolderButton);
        quickActionsPanel.add(quickDeleteButton);
        
        rightPanel.add(quickActionsPanel, BorderLayout.EAST);
        topToolbar.add(rightPanel, BorderLayout.EAST);
    }
    
    /**
     * The status bar has two labels: the left one with a progress bar that starts hidden, for
     * transfer progress, and the right one for general messages written by updateStatus. An empty,
     * transparent centre panel fills the space between them.
     */
    private void initBottomStatusBar() {
        bottomStatusBar = new JPanel(new BorderLayout(10, 5));
        bottomStatusBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, SftpUIResources.BORDER_PRIMARY),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        bottomStatusBar.setBackground(SftpUIResources.BACKGROUND_SECONDARY);
        
        // 左侧：传输状态
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        leftPanel.setOpaque(false);
        
        transferStatusLabel = new JLabel("就绪");
        transferStatusLabel.setFont(SftpUIResources.FONT_SMALL);
        transferStatusLabel.setForeground(SftpUIResources.TEXT_SECONDARY);
        
        transferProgressBar = new JProgressBar();
        transferProgressBar.setPreferredSize(new Dimension(150, 20));
        // Hidden at first; updateTransferStatus shows it only when it is given a progress value of
        // zero or more.
        transferProgressBar.setVisible(false);
        
        leftPanel.add(transferStatusLabel);
        leftPanel.add(transferProgressBar);
        
        bottomStatusBar.add(leftPanel, BorderLayout.WEST);
        
        // 中间：空
        JPanel centerPanel = new JPanel();
        centerPanel.setOpaque(false);
        bottomStatusBar.add(centerPanel, BorderLayout.CENTER);
        
        // 右侧：状态消息
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        rightPanel.setOpaque(false);
        
        statusLabel = new JLabel("就绪");
        statusLabel.setFont(SftpUIResources.FONT_SMALL);
        statusLabel.setForeground(SftpUIResources.TEXT_PRIMARY);
        rightPanel.add(statusLabel);
        
        bottomStatusBar.add(rightPanel, BorderLayout.EAST);
    }
    
    private void setupLayout() {
        // Places the three regions on the panel itself and sets a 1000 by 700 preferred size,
        // which the enclosing dialog can use when it is packed.
        setLayout(new BorderLayout(0, 0));
        add(topToolbar, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
        add(bottomStatusBar, BorderLayout.SOUTH);
        
        // 设置首选大小
        setPreferredSize(new Dimension(1000, 700));
    }
    
    /**
     * Connects every user action and background event to this panel's handlers. Each file table
     * gets its own FileListListener: the local one handles uploads and deletes and ignores
     * downloads, and the remote one handles downloads and deletes and ignores uploads. Sync
     * callbacks are wrapped in SwingUtilities.invokeLater, so they touch the button and labels on
     * the event dispatch thread whichever thread raises them.
     */
    private void setupListeners() {
        // 快速操作按钮
        quickSyncButton.addActionListener(e -> {
            // Asks the sync manager for the current directory and then sets the status at once;
            // the outcome arrives later through the DirectoryChangeListener below.
            syncManager.queryCurrentDirectory();
            updateStatus("正在同步目录...");
        });
        
        quickNewFolderButton.addActionListener(e -> createNewFolder());
        quickDeleteButton.addActionListener(e -> deleteSelectedFiles());
        
        // 文件面板事件监听
        localPanel.addFileListListener(new FileTablePanel.FileListListener() {
            @Override
            public void onDirectoryLoaded(String path, int fileCount) {
                updateStatus("本地目录加载完成: " + path + " (" + fileCount + "个项目)");
            }
            
            @Override
            public void onSelectionChanged(List<FileItem> selectedItems) {
                // The flag true marks the message as local; the quick-delete button is then
                // re-evaluated across both panels, not just this one.
                updateSelectionStatus(selectedItems, true);
                updateQuickActionsState();
            }
            
            @Override
            public void onUploadRequested(List<FileItem> files) {
                // Files selected in the local table go to the remote table's current path.
                uploadFiles(files);
            }
            
            @Override
            public void onDownloadRequested(List<FileItem> files) {
                // 本地面板不处理下载
            }
            
            @Override
            public void onDeleteRequested(List<FileItem> files) {
                // Local deletes go through the same confirmation and background worker as the
                // toolbar delete button.
                deleteLocalFiles(files);
            }
        });
        
        remotePanel.addFileListListener(new FileTablePanel.FileListListener() {
            @Override
            public void onDirectoryLoaded(String path, int fileCount) {
                updateStatus("远程目录加载完成: " + path + " (" + fileCount + "个项目)");
            }
            
            @Override
            public void onSelectionChanged(List<FileItem> selectedItems) {
                updateSelectionStatus(selectedItems, false);
                updateQuickActionsState();
            }
            
            @Override
            public void onUploadRequested(List<FileItem> files) {
                // 远程面板不处理上传
            }
            
            @Override
            public void onDownloadRequested(List<FileItem> files) {
                // Remote files selected here are downloaded into the local table's current path.
                downloadFiles(files);
            }
            
            @Override
            public void onDeleteRequested(List<FileItem> files) {
                deleteRemoteFiles(files);
            }
        });
        
        // 同步管理器监听器
        syncManager.addDirectoryChangeListener(new DirectoryChangeListener() {
            @Override
            public void onDirectoryChanged(String newDirectory, String source) {
                SwingUtilities.invokeLater(() -> {
                    updateStatus("目录已同步: " + newDirectory + " (来源: " + source + ")");
                });
            }
            
            @Override
            public void onCurrentDirectoryQueried(String currentDirectory) {
            }
            
            @Override
            public void onDirectorySyncStarted() {
                SwingUtilities.invokeLater(() -> {
                    // The sync button stays disabled from sync start until
                    // onDirectorySyncCompleted turns it back on, whether that sync succeeded or
                    // failed.
                    quickSyncButton.setEnabled(false);
                    updateStatus("正在同步目录...");
                });
            }
            
            @Override
            public void onDirectorySyncCompleted(boolean success, String errorMessage) {
                SwingUtilities.invokeLater(() -> {
                    quickSyncButton.setEnabled(true);
                    if (success) {
                        updateStatus("目录同步完成");
                    } else {
                        updateStatus("目录同步失败: " + errorMessage);
                        // Failures are both written to the status bar and shown in a modal error
                        // dialog; onDirectorySyncError below only updates the status text.
                        JOptionPane.showMessageDialog(SftpFileTransferPanel.this, 
                                "目录同步失败: " + errorMessage, "错误", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
            
            @Override
            public void onDirectorySyncError(String error) {
                SwingUtilities.invokeLater(() -> {
                    updateStatus("目录同步错误: " + error);
                });
            }
        });
    }
    
    /**
     * Falls back to placeholder host and user strings when sshConnection is null. The text always
     * carries the connected prefix, including when this runs during construction before the SFTP
     * connect has finished.
     */
    private void updateConnectionLabel() {
        String host = sshConnection != null ? sshConnection.getHost() : "未知主机";
        String user = sshConnection != null ? sshConnection.getUsername() : "未知用户";
        connectionLabel.setText("🔌 已连接: " + user + "@" + host);
    }
    
    /**
     * Asks where to create the folder and passes the request to the chosen panel. Choice 0 means
     * local and 1 means remote; "cancel" (2) or closing the dialog (-1) does nothing.
     */
    private void createNewFolder() {
        // 显示选择对话框
        String[] options = {"本地", "远程", "取消"};
        int choice = JOptionPane.showOptionDialog(this, "在哪个位置创建新文件夹？", 
                "新建文件夹", JOptionPane.DEFAULT_OPTION, 
                JOptionPane.QUESTION_MESSAGE, null, 
                options, options[0]);
        
        if (choice == 0) {
            localPanel.createNewFolder();
        } else if (choice == 1) {
            remotePanel.createNewFolder();
        }
    }
    
    /**
     * Chooses a target panel by the current keyboard focus owner: the panel's table itself or any
     * component inside that panel. Nothing happens if that panel has no selection, and a warning
     * is shown if focus lies in neither panel.
     */
    private void deleteSelectedFiles() {
        // 获取当前焦点面板
        java.awt.Component focusOwner = java.awt.KeyboardFocusManager
            .getCurrentKeyboardFocusManager().getFocusOwner();
        
        List<FileItem> selectedFiles = new ArrayList<>();
        if (focusOwner == localPanel.getFileTable() || SwingUtilities.isDescendingFrom(focusOwner, localPanel)) {
            selectedFiles = localPanel.getSelectedItems();
            if (!selectedFiles.isEmpty()) {
                deleteLocalFiles(selectedFiles);
            }
        } else if (focusOwner == remotePanel.getFileTable() || SwingUtilities.isDescendingFrom(focusOwner, remotePanel)) {
            selectedFiles = remotePanel.getSelectedItems();
            if (!selectedFiles.isEmpty()) {
                deleteRemoteFiles(selectedFiles);
            }
        } else {
            JOptionPane.showMessageDialog(this, "请先选择一个文件面板", "提示", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Enables delete when either table has a selection, so a selection in one panel keeps the
     * button on even after the other panel's selection is cleared. The button starts enabled until
     * the first selection event arrives.
     */
    private void updateQuickActionsState() {
        boolean hasSelection = !localPanel.getSelectedItems().isEmpty() || !remotePanel.getSelectedItems().isEmpty();
        quickDeleteButton.setEnabled(hasSelection);
    }
    
    /**
     * A negative progress hides the bar and a value of zero or more shows it with that value. The
     * update is posted with invokeLater, so it may be called from any thread.
     */
    private void updateTransferStatus(String message, int progress) {
        SwingUtilities.invokeLater(() -> {
            transferStatusLabel.setText(message);
            if (progress >= 0) {
                transferProgressBar.setValue(progress);
                transferProgressBar.setVisible(true);
            } else {
                transferProgressBar.setVisible(false);
            }
        });
    }
    
    /**
     * Connects on a background thread so the UI does not block. done() runs on the event dispatch
     * thread, where get() rethrows any connect failure, and only on success does it start the sync
     * manager, load the starting directories and refresh the labels.
     */
    private void connectToSftp() {
        updateStatus("正在连接SFTP服务器...");
        
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    sftpManager.connect();
                    return null;
                } catch (Exception e) {
                    // The exception is logged here and rethrown, so done() sees it through get()
                    // and logs it once more with its wrapper.
                    LOG.error("SFTP连接失败: {}", e.getMessage(), e);
                    throw e;
                }
            }
            
            @Override
            protected void done() {
                try {
                    get(); // 检查异常
                    
                    // 启动同步管理器
                    syncManager.start();
                    
                    // 加载初始目录
                    loadInitialDirectories();
                    
                    updateConnectionLabel();
                    // This line reads the host without a null check, unlike updateConnectionLabel.
                    updateStatus("SFTP连接成功 - " + sshConnection.getHost());
                    
                } catch (Exception e) {
                    LOG.error("SFTP连接过程失败: {}", e.getMessage(), e);
                    updateStatus("SFTP连接失败: " + e.getMessage());
                    
                    JOptionPane.showMessageDialog(SftpFileTransferPanel.this,
                            "SFTP连接失败: " + e.getMessage() + 
                            "\n\n请检查SSH连接是否正常。",
                            "连接错误",
                            JOptionPane.ERROR_MESSAGE);
                    
                    // Disposing the dialog fires windowClosed rather than windowClosing, so the
                    // cleanup listener added in setParentDialog does not run on this path.
                    if (parentDialog != null) {
                        parentDialog.dispose();
                    }
                }
            }
        };
        
        // execute returns at once, so the constructor finishes before the connection is made.
        worker.execute();
    }
    
    /**
     * Rejects a null or empty list with a warning. Otherwise it reads the remote table's current
     * path at call time as the target and hands the files, target and shared SFTP manager to
     * FileTransferProgressDialog. After that call returns it refreshes the remote table and sets
     * the status to a completion message.
     */
    private void uploadFiles(List<FileItem> files) {
        LOG.info("=== 开始上传流程 ===");
        LOG.info("文件数量: {}", files != null ? files.size() : 0);
        
        if (files == null || files.isEmpty()) {
            LOG.warn("没有选中的文件");
            JOptionPane.showMessageDialog(this,
                    "请先选择要上传的文件",
                    "提示",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        updateStatus("准备上传 " + files.size() + " 个文件...");
        
        // 记录目标路径
        LOG.info("远程目标路径: {}", remotePanel.getCurrentPath());
        
        // The target is read once; changing the remote directory later does not change where this
        // batch goes.
        String targetPath = remotePanel.getCurrentPath();
        LOG.info("显示传输进度对话框...");
        
        FileTransferProgressDialog.showTransferDialog(
                SwingUtilities.getWindowAncestor(this),
                FileTransferProgressDialog.TransferType.UPLOAD,
                files,
                targetPath,
                sftpManager
        );
        
        LOG.info("=== 上传流程结束 ===");
        
        // 刷新远程面板
        remotePanel.refresh();
        updateStatus("上传完成");
    }
    
    /**
     * Mirrors uploadFiles in the other direction: the target is the local table's current path,
     * the dialog is started with the DOWNLOAD type, and the local table is refreshed when the call
     * returns.
     */
    private void downloadFiles(List<FileItem> files) {
        LOG.info("=== 开始下载流程 ===");
        LOG.info("文件数量: {}", files != null ? files.size() : 0);
        
        if (files == null || files.isEmpty()) {
            LOG.warn("没有选中的文件");
            JOptionPane.showMessageDialog(this,
                    "请先选择要下载的文件",
                    "提示",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        updateStatus("准备下载 " + files.size() + " 个文件...");
        
        // 记录目标路径
        LOG.info("本地目标路径: {}", localPanel.getCurrentPath());
        
        String targetPath = localPanel.getCurrentPath();
        LOG.info("显示传输进度对话框...");
        
        FileTransferProgressDialog.showTransferDialog(
                SwingUtilities.getWindowAncestor(this),
                FileTransferProgressDialog.TransferType.DOWNLOAD,
                files,
                targetPath,
                sftpManager
        );
        
        LOG.info("=== 下载流程结束 ===");
        
        // 刷新本地面板
        localPanel.refresh();
        updateStatus("下载完成");
    }
    
    /**
     * Asks for confirmation, then deletes each item on a SwingWorker. Each item is counted as one
     * success or one failure, and one item's failure does not stop the rest. A summary dialog
     * appears only when at least one item failed; in every case the local table is then refreshed.
     */
    private void deleteLocalFiles(List<FileItem> files) {
        if (files.isEmpty()) return;
        
        int confirm = JOptionPane.showConfirmDialog(
            this,
            "确定要删除选中的 " + files.size() + " 个本地文件吗？\n" +
            "此操作不可撤销！",
            "确认删除",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        
        if (confirm == JOptionPane.YES_OPTION) {
            updateStatus("正在删除本地文件...");
            
            // 使用SwingWorker在后台线程执行删除操作
            new SwingWorker<Void, String>() {
                // These counters belong to this worker. They are written in doInBackground and
                // read in done(), which runs after the loop has finished.
                private int successCount = 0;
                private int failCount = 0;
                private StringBuilder errorMessages = new StringBuilder();
                
                @Override
                protected Void doInBackground() throws Exception {
                    for (FileItem file : files) {
                        try {
                            java.io.File localFile = new java.io.File(file.getPath());
                            
                            if (file.isDirectory()) {
                                deleteDirectoryRecursively(localFile);
                            } else {
                                // File.delete reports failure only by returning false, so this
                                // turns it into an exception that the catch below counts and
                                // records by name.
                                if (!localFile.delete()) {
                                    throw new IOException("无法删除文件: " + file.getName());
                                }
                            }
                            // Reached only when the whole item, including all of a directory's
                            // contents, was removed. A failure deep inside a directory counts
                            // once, against the top-level item.
                            successCount++;
                            publish("已删除: " + file.getName());
                        } catch (Exception e) {
                            failCount++;
                            errorMessages.append("删除失败: ").append(file.getName())
                                       .append(" - ").append(e.getMessage()).append("\n");
                            LOG.error("删除本地文件失败: {}", file.getPath(), e);
                        }
                    }
                    return null;
                }
                
                @Override
                protected void process(List<String> chunks) {
                    for (String message : chunks) {
                        LOG.debug(message);
                    }
                }
                
                @Override
                protected void done() {
                    try {
                        get(); // 检查异常
                        
                        // 显示结果
                        if (failCount > 0) {
                            StringBuilder resultMessage = new StringBuilder();
                            resultMessage.append("删除完成:\n");
                            resultMessage.append("成功: ").append(successCount).append(" 个\n");
                            resultMessage.append("失败: ").append(failCount).append(" 个\n\n");
                            resultMessage.append("错误详情:\n").append(errorMessages.toString());
                            
                            JOptionPane.showMessageDialog(
                                SftpFileTransferPanel.this,
                                resultMessage.toString(),
                                "删除结果",
                                JOptionPane.WARNING_MESSAGE
                            );
                        }
                        
                        localPanel.refresh();
                        updateStatus("本地文件删除完成");
                        
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(SftpFileTransferPanel.this,
                                "删除过程中发生错误: " + e.getMessage(),
                                "错误",
                                JOptionPane.ERROR_MESSAGE);
                        updateStatus("删除失败");
                        LOG.error("删除本地文件过程中发生错误", e);
                    }
                }
                
                // Depth-first: children are removed before their parent, because a non-empty
                // directory cannot be deleted. If listFiles returns null, for example on an I/O
                // error, no children are deleted, and the delete of the directory itself then
                // fails and throws.
                private void deleteDirectoryRecursively(java.io.File dir) throws IOException {
                    // 符号链接只删除链接本身，不进入它指向的目录
                    if (dir.isDirectory() && !java.nio.file.Files.isSymbolicLink(dir.toPath())) {
                        java.io.File[] children = dir.listFiles();
                        if (children != null) {
                            for (java.io.File child : children) {
                                deleteDirectoryRecursively(child);
                            }
                        }
                    }
                    // The first failure anywhere in the tree propagates up and stops the rest of
                    // that tree, leaving the entries already removed deleted.
                    if (!dir.delete()) {
                        throw new IOException("无法删除目录: " + dir.getAbsolutePath());
                    }
                }
            }.execute();
        }
    }
    
    /**
     * Same flow as deleteLocalFiles, but each item is removed through the shared SFTP manager, and
     * the remote table is refreshed when the worker finishes.
     */
    private void deleteRemoteFiles(List<FileItem> files) {
        if (files.isEmpty()) return;
        
        int confirm = JOptionPane.showConfirmDialog(
            this,
            "确定要删除选中的 " + files.size() + " 个远程文件吗？\n" +
            "此操作不可撤销！",
            "确认删除",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        
        if (confirm == JOptionPane.YES_OPTION) {
            updateStatus("正在删除远程文件...");
            
            // 使用SwingWorker在后台线程执行删除操作
            new SwingWorker<Void, String>() {
                private int successCount = 0;
                private int failCount = 0;
                private StringBuilder errorMessages = new StringBuilder();
                
                @Override
                protected Void doInBackground() throws Exception {
                    for (FileItem file : files) {
                        try {
                            // The path from the FileItem is used as it is; the table supplies it.
                            String remotePath = file.getPath();
                            
                            if (file.isDirectory()) {
                                // 递归删除远程目录
                                deleteRemoteDirectoryRecursively(remotePath);
                            } else {
                                // 删除远程文件
                                sftpManager.deleteRemoteFile(remotePath);
                            }
                            successCount++;
                            publish("已删除: " + file.getName());
                        } catch (Exception e) {
                            failCount++;
                            errorMessages.append("删除失败: ").append(file.getName())
                                       .append(" - ").append(e.getMessage()).append("\n");
                            LOG.error("删除远程文件失败: {}", file.getPath(), e);
                        }
                    }
                    return null;
                }
                
                @Override
                protected void process(List<String> chunks) {
                    for (String message : chunks) {
                        LOG.debug(message);
                    }
                }
                
                @Override
                protected void done() {
                    try {
                        get(); // 检查异常
                        
                        // 显示结果
                        if (failCount > 0) {
                            StringBuilder resultMessage = new StringBuilder();
                            resultMessage.append("删除完成:\n");
                            resultMessage.append("成功: ").append(successCount).append(" 个\n");
                            resultMessage.append("失败: ").append(failCount).append(" 个\n\n");
                            resultMessage.append("错误详情:\n").append(errorMessages.toString());
                            
                            JOptionPane.showMessageDialog(
                                SftpFileTransferPanel.this,
                                resultMessage.toString(),
                                "删除结果",
                                JOptionPane.WARNING_MESSAGE
                            );
                        }
                        
                        remotePanel.refresh();
                        updateStatus("远程文件删除完成");
                        
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(SftpFileTransferPanel.this,
                                "删除过程中发生错误: " + e.getMessage(),
                                "错误",
                                JOptionPane.ERROR_MESSAGE);
                        updateStatus("删除失败");
                        LOG.error("删除远程文件过程中发生错误", e);
                    }
                }
                
                // Lists the directory over SFTP, deletes files and recurses into subdirectories,
                // then removes the directory itself once it is empty. Child paths are built by
                // joining with "/", so for "/srv/a" and child "b.txt" the path is "/srv/a/b.txt".
                private void deleteRemoteDirectoryRecursively(String dirPath) throws Exception {
                    // 获取目录内容
                    List<FileItem> items = sftpManager.listRemoteDirectory(dirPath);
                    
                    // 递归删除子项
                    for (FileItem item : items) {
                        // Skips the "." and ".." entries that a listing may return; recursing into
                        // them would walk into the same or the parent directory.
                        if (!item.getName().equals(".") && !item.getName().equals("..")) {
                            String childPath = dirPath + "/" + item.getName();
                            if (item.isDirectory()) {
                                deleteRemoteDirectoryRecursively(childPath);
                            } else {
                                sftpManager.deleteRemoteFile(childPath);
                            }
                        }
                    }
                    
                    // 删除当前目录
                    sftpManager.deleteRemoteDirectory(dirPath);
                }
            }.execute();
        }
    }
    
    /**
     * Touches the label directly and does no thread hand-off, so callers must be on the event
     * dispatch thread; the callers here either are, or wrap the call in invokeLater.
     */
    private void updateStatus(String message) {
        statusLabel.setText(message);
        LOG.debug("状态更新: {}", message);
    }
    
    /**
     * Counts directories and files separately and sums sizes for files only. An empty selection
     * returns early and leaves the previous message in place. For example, two files of 1000 and
     * 1048 bytes plus one directory sum to 2048 bytes, shown as "2 files (2.0 KB), 1 directory"
     * with the side appended.
     */
    private void updateSelectionStatus(List<FileItem> selectedItems, boolean isLocal) {
        if (selectedItems.isEmpty()) {
            return;
        }
        
        long totalSize = 0;
        int dirCount = 0;
        int fileCount = 0;
        
        for (FileItem item : selectedItems) {
            if (item.isDirectory()) {
                dirCount++;
            } else {
                fileCount++;
                totalSize += item.getSize();
            }
        }
        
        StringBuilder status = new StringBuilder();
        status.append("选中: ");
        if (fileCount > 0) {
            status.append(fileCount).append(" 个文件");
            // A size total of zero is omitted, so a selection of empty files shows only its count.
            if (totalSize > 0) {
                status.append(" (").append(formatSize(totalSize)).append(")");
            }
        }
        if (dirCount > 0) {
            if (fileCount > 0) status.append(", ");
            status.append(dirCount).append(" 个目录");
        }
        status.append(" (").append(isLocal ? "本地" : "远程").append(")");
        
        updateStatus(status.toString());
    }
    
    /**
     * Uses 1024-based units with one decimal: 500 gives "500 B", 1536 gives "1.5 KB" and 3145728
     * gives "3.0 MB". The GB threshold, 1024 cubed, is 1073741824, which still fits in an int.
     */
    private String formatSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        if (size < 1024 * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
        return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
    }
    
    /**
     * 设置父对话框
     */
    public void setParentDialog(JDialog parentDialog) {
        // Also lets a connect failure close this dialog. Calling it more than once adds one more
        // closing listener each time.
        this.parentDialog = parentDialog;
        
        // 添加窗口关闭监听器
        if (parentDialog != null) {
            parentDialog.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    // Runs when the user closes the window, so the sync manager is stopped and the
                    // SFTP session is closed.
                    cleanup();
                }
            });
        }
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        // Stops the sync manager before disconnecting, so it is stopped before the connection it
        // was given is closed. The status label is updated last, so this must be called on the
        // event dispatch thread.
        LOG.info("清理SFTP文件传输面板资源");
        
        // 停止同步管理器
        syncManager.stop();
        
        // 断开SFTP连接
        sftpManager.disconnect();
        
        updateStatus("资源已清理");
    }
    
    /**
     * 获取SFTP连接管理器
     */
    public SftpConnectionManager getSftpManager() {
        // Returns the shared manager, the same instance the tables and workers use.
        return sftpManager;
    }
    
    /**
     * 获取目录同步管理器
     */
    public DirectorySyncManager getSyncManager() {
        return syncManager;
    }
    
    /**
     * 获取本地文件面板
     */
    public FileTablePanel getLocalPanel() {
        // No getter for the remote table is present alongside this one.
        return localPanel;
    }
    
    /**
     * 加载初始目录（从历史记录或使用默认值）
     */
    private void loadInitialDirectories() {
        // Remote history is keyed per connection and local history under one fixed key, so every
        // connection shares the same saved local directory. A saved remote path is used only if it
        // still exists over SFTP, and a saved local path only if it exists and is a directory;
        // otherwise the remote table opens "." and the local table opens the user home.
        try {
            DirectoryHistoryManager historyManager = DirectoryHistoryManager.getInstance();
            String connectionKey = DirectoryHistoryManager.generateConnectionKey(sshConnection);
            
            // 加载远程目录历史
            String remoteDirectory = historyManager.getRemoteDirectory(connectionKey);
            if (remoteDirectory != null && !remoteDirectory.isEmpty()) {
                // 验证远程目录是否存在
                try {
                    if (sftpManager.exists(remoteDirectory)) {
                        remotePanel.loadDirectory(remoteDirectory);
                        LOG.info("加载远程目录历史: {}", remoteDirectory);
                    } else {
                        LOG.warn("远程目录不存在，使用默认目录: {}", remoteDirectory);
                        // "." is passed to the remote table as it is, a path relative to the SFTP
                        // session's starting directory.
                        remotePanel.loadDirectory(".");
                    }
                } catch (Exception e) {
                    LOG.warn("验证远程目录失败，使用默认目录: {}", remoteDirectory, e);
                    remotePanel.loadDirectory(".");
                }
            } else {
                // 使用默认目录
                remotePanel.loadDirectory(".");
            }
            
            // 加载本地目录历史（使用固定的本地key）
            String localDirectory = historyManager.getLocalDirectory("local:default");
            if (localDirectory != null && !localDirectory.isEmpty()) {
                // 验证本地目录是否存在
                java.io.File localDir = new java.io.File(localDirectory);
                if (localDir.exists() && localDir.isDirectory()) {
                    localPanel.loadDirectory(localDirectory);
                    LOG.info("加载本地目录历史: {}", localDirectory);
                } else {
                    LOG.warn("本地目录不存在，使用默认目录: {}", localDirectory);
                    localPanel.loadDirectory(System.getProperty("user.home"));
                }
            } else {
                // 使用默认目录
                localPanel.loadDirectory(System.getProperty("user.home"));
            }
            
        } catch (Exception e) {
            LOG.error("加载初始目录失败: {}", e.getMessage(), e);
            // 失败时使用默认目录
            remotePanel.loadDirectory(".");
            localPanel.loadDirectory(System.getProperty("user.home"));
        }
    }
}
