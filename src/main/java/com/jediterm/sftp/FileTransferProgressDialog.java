/*
 * Shows a modal Swing dialog that copies a list of file items between the local disk and an SFTP
 * connection, in either direction, and reports per-file and overall progress plus a timestamped
 * log. startTransfer runs performTransfer on a new background thread, which walks the items in
 * order and hands each to transferFile. Directories go to transferDirectory, which feeds each
 * child back into transferFile, so nested trees are handled recursively. The background thread and
 * the event dispatch thread share only the cancelled flag; every widget change goes through
 * SwingUtilities.invokeLater. The transfer must be started before setVisible(true), because
 * showing a modal dialog blocks the caller until the dialog closes.
 */
package com.jediterm.sftp;

import com.jcraft.jsch.SftpException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件传输进度对话框
 * 显示文件上传/下载进度
 */
public class FileTransferProgressDialog extends JDialog {
    
    private static final Logger LOG = LoggerFactory.getLogger(FileTransferProgressDialog.class);
    
    /**
     * 传输类型
     */
    public enum TransferType {
        UPLOAD("上传"),
        DOWNLOAD("下载");
        
        /**
         * Label text used in the window title, the heading and every log line, so the same code
         * path reads correctly for both directions.
         */
        private final String displayName;
        
        TransferType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    private final TransferType transferType;
    /**
     * Top-level items to transfer, read by index in performTransfer; its size is the denominator
     * for the overall count and bar.
     */
    private final List<FileItem> fileItems;
    /**
     * Destination directory: a remote path joined with "/" for uploads, or a local path joined
     * with File.separator for downloads.
     */
    private final String targetPath;
    /**
     * May be null; transferFile then fails every item with a "not connected" log line instead of
     * throwing.
     */
    private final SftpConnectionManager sftpManager;
    
    private JProgressBar overallProgressBar;
    private JProgressBar fileProgressBar;
    private JLabel currentFileLabel;
    private JLabel overallStatusLabel;
    private JLabel fileStatusLabel;
    private JTextArea logArea;
    private JButton cancelButton;
    private JButton closeButton;
    
    /**
     * Written by cancelTransfer on the event dispatch thread and polled by the transfer thread
     * between items, so it must be thread-safe.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Stays null until startTransfer runs, which cancelTransfer checks before interrupting it.
     */
    private Thread transferThread;
    
    public FileTransferProgressDialog(Frame owner, TransferType transferType, 
                                    List<FileItem> fileItems, String targetPath,
                                    SftpConnectionManager sftpManager) {
        // The third argument makes the dialog modal, so setVisible(true) blocks until the dialog
        // is disposed.
        super(owner, transferType.getDisplayName() + "进度", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.transferType = transferType;
        this.fileItems = fileItems;
        this.targetPath = targetPath;
        this.sftpManager = sftpManager;
        
        // initComponents must run first, because setupLayout and setupListeners use the widgets it
        // creates.
        initComponents();
        setupLayout();
        setupListeners();
        
        // pack sizes the window from the preferred sizes of the laid-out children, so it must
        // follow setupLayout; centring then uses that size.
        pack();
        setLocationRelativeTo(owner);
    }
    
    /**
     * 初始化组件
     */
    private void initComponents() {
        // 总进度条
        overallProgressBar = new JProgressBar(0, 100);
        overallProgressBar.setStringPainted(true);
        // Both bars use a 0 to 100 range, so the values pushed later are whole percentages.
        overallProgressBar.setValue(0);
        
        // 当前文件进度条
        fileProgressBar = new JProgressBar(0, 100);
        fileProgressBar.setStringPainted(true);
        fileProgressBar.setValue(0);
        
        // 当前文件标签
        currentFileLabel = new JLabel("准备中...");
        currentFileLabel.setFont(currentFileLabel.getFont().deriveFont(Font.BOLD));
        
        // 总体状态标签
        overallStatusLabel = new JLabel("总体进度: 0/" + fileItems.size());
        
        // 文件状态标签
        fileStatusLabel = new JLabel("文件进度: 0%");
        
        // 日志区域
        logArea = new JTextArea(10, 50);
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        
        // 按钮
        cancelButton = new JButton("取消");
        closeButton = new JButton("关闭");
        // Stays disabled until performTransfer reaches its final block or its error handler, so
        // the dialog cannot be closed with this button mid-transfer.
        closeButton.setEnabled(false);
    }
    
    /**
     * 设置布局
     */
    private void setupLayout() {
        setLayout(new BorderLayout(10, 10));
        
        // 主面板
        JPanel mainPanel = new JPanel();
        // BoxLayout aligns children by their alignmentX, so every child below is set to
        // LEFT_ALIGNMENT; mixing alignments would shift rows sideways.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 标题
        JLabel titleLabel = new JLabel(transferType.getDisplayName() + "文件到: " + targetPath);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(titleLabel);
        mainPanel.add(Box.createVerticalStrut(10));
        
        // 当前文件信息
        currentFileLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(currentFileLabel);
        mainPanel.add(Box.createVerticalStrut(5));
        
        // 文件进度
        JPanel fileProgressPanel = new JPanel(new BorderLayout(5, 0));
        fileProgressPanel.add(fileProgressBar, BorderLayout.CENTER);
        fileProgressPanel.add(fileStatusLabel, BorderLayout.EAST);
        fileProgressPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(fileProgressPanel);
        mainPanel.add(Box.createVerticalStrut(15));
        
        // 总体进度
        JLabel overallLabel = new JLabel("总体进度:");
        overallLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(overallLabel);
        mainPanel.add(Box.createVerticalStrut(5));
        
        JPanel overallProgressPanel = new JPanel(new BorderLayout(5, 0));
        overallProgressPanel.add(overallProgressBar, BorderLayout.CENTER);
        overallProgressPanel.add(overallStatusLabel, BorderLayout.EAST);
        overallProgressPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(overallProgressPanel);
        mainPanel.add(Box.createVerticalStrut(15));
        
        // 日志标签
        JLabel logLabel = new JLabel("传输日志:");
        logLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(logLabel);
        mainPanel.add(Box.createVerticalStrut(5));
        
        // 日志区域
        JScrollPane logScrollPane = new JScrollPane(logArea);
        logScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(logScrollPane);
        
        // The progress and log content fills the centre, while the right-aligned buttons sit below
        // it.
        add(mainPanel, BorderLayout.CENTER);
        
        // 按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        buttonPanel.add(cancelButton);
        buttonPanel.add(closeButton);
        
        add(buttonPanel, BorderLayout.SOUTH);
    }
    
    /**
     * 设置事件监听器
     */
    private void setupListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancelling only sets the flag and interrupts the thread; the dialog stays open
                // so the final summary can be read.
                cancelTransfer();
            }
        });
        
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only reachable once the transfer has ended, because the button is enabled only
                // then.
                dispose();
            }
        });
        
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // With DISPOSE_ON_CLOSE the window is disposed after this, but the transfer thread
                // is still told to stop.
                cancelTransfer();
            }
        });
    }
    
    /**
     * 开始传输
     */
    public void startTransfer() {
        logMessage("开始" + transferType.getDisplayName() + " " + fileItems.size() + " 个文件到: " + targetPath);
        logMessage("=" .repeat(60));
        
        // A plain thread keeps the blocking SFTP calls off the event dispatch thread, which must
        // stay free to paint progress and handle Cancel.
        transferThread = new Thread(this::performTransfer);
        transferThread.start();
    }
    
    /**
     * 执行文件传输
     */
    private void performTransfer() {
        try {
            int totalFiles = fileItems.size();
            int[] completedFiles = {0};  // 使用数组以便在lambda中修改
            // Only top-level items that report isFile count, so directory contents do not add to
            // this logged total.
            long totalSize = calculateTotalSize();
            long transferredSize = 0;
            
            logMessage("总文件大小: " + formatSize(totalSize));
            
            // Items are handled strictly in list order, one at a time.
            for (int i = 0; i < totalFiles; i++) {
                // Cancellation is seen only between top-level items here; a file in flight is
                // stopped by the interrupt from cancelTransfer instead.
                if (cancelled.get()) {
                    logMessage("传输已被用户取消");
                    break;
                }
                
                FileItem fileItem = fileItems.get(i);
                String fileName = fileItem.getName();
                
                // 更新UI（必须在EDT中）
                SwingUtilities.invokeLater(() -> {
                    currentFileLabel.setText("正在" + transferType.getDisplayName() + ": " + fileName);
                    fileProgressBar.setValue(0);
                    fileStatusLabel.setText("0%");
                });
                
                // fileName is effectively final, so the lambda above can capture it even though it
                // runs later on the event dispatch thread.
                logMessage("开始" + transferType.getDisplayName() + ": " + fileName + " (" + fileItem.getFormattedSize() + ")");
                
                // 执行文件传输
                boolean success = transferFile(fileItem, i);
                
                // A failed item is logged and skipped; the loop goes on to the next item instead
                // of aborting.
                if (success) {
                    completedFiles[0]++;
                    transferredSize += fileItem.getSize();
                    
                    // 更新总体进度
                    final int currentCompleted = completedFiles[0];
                    // The overall bar counts finished items, not bytes: 2 of 3 done gives (2 *
                    // 100.0) / 3 = 66.67, truncated to 66.
                    final int overallPercent = (int)((currentCompleted * 100.0) / totalFiles);
                    SwingUtilities.invokeLater(() -> {
                        overallProgressBar.setValue(overallPercent);
                        overallStatusLabel.setText("总体进度: " + currentCompleted + "/" + totalFiles);
                    });
                    
                    logMessage("✓ " + transferType.getDisplayName() + "完成: " + fileName);
                } else {
                    logMessage("✗ " + transferType.getDisplayName() + "失败: " + fileName);
                }
            }
            
            // Copied into a final local so the lambda below sees the count as it was when the loop
            // ended.
            final int finalCompleted = completedFiles[0];
            
            // 传输完成
            SwingUtilities.invokeLater(() -> {
                // The flag is read on the event dispatch thread, so a cancel that arrived after
                // the last item still labels the run as cancelled.
                if (cancelled.get()) {
                    currentFileLabel.setText("传输已取消");
                    overallStatusLabel.setText("已取消 - 完成 " + finalCompleted + "/" + totalFiles);
                } else {
                    currentFileLabel.setText("传输完成");
                    overallStatusLabel.setText("完成 - " + finalCompleted + "/" + totalFiles);
                }
                
                cancelButton.setEnabled(false);
                closeButton.setEnabled(true);
                
                // A cancelled or partly failed run lands in the "partial" branch, since only a
                // full count equals totalFiles.
                if (finalCompleted == totalFiles) {
                    logMessage("=" .repeat(60));
                    logMessage("所有文件" + transferType.getDisplayName() + "完成!");
                } else {
                    logMessage("=" .repeat(60));
                    logMessage(transferType.getDisplayName() + "部分完成: " + finalCompleted + "/" + totalFiles);
                }
            });
            
        } catch (Exception e) {
            // Reached only by exceptions outside transferFile, which catches its own; the dialog
            // is still left closable.
            LOG.error("文件传输失败: {}", e.getMessage(), e);
            SwingUtilities.invokeLater(() -> {
                currentFileLabel.setText("传输出错: " + e.getMessage());
                logMessage("错误: " + e.getMessage());
                cancelButton.setEnabled(false);
                closeButton.setEnabled(true);
            });
        }
    }
    
    /**
     * 传输单个文件
     */
    private boolean transferFile(FileItem fileItem, int fileIndex) {
        // The null custom path makes transferFile fall back to the dialog's targetPath, as it does
        // for top-level items.
        return transferFile(fileItem, fileIndex, null);
    }
    
    /**
     * 传输单个文件（带自定义目标路径）
     */
    private boolean transferFile(FileItem fileItem, int fileIndex, String customTargetPath) {
        // Every failure path returns false rather than throwing, so callers can simply AND the
        // results together.
        try {
            // 检查连接状态
            if (sftpManager == null || !sftpManager.isConnected()) {
                // Checked per item, so a connection lost mid-run fails each remaining item
                // separately.
                logMessage("✗ SFTP未连接，无法传输");
                return false;
            }
            
            // Directories are not counted in bytes or percent here; their children are transferred
            // one by one through transferDirectory.
            if (fileItem.isDirectory()) {
                // 处理目录传输
                logMessage("处理目录: " + fileItem.getName());
                return transferDirectory(fileItem, customTargetPath);
            }
            
            // 获取源路径（优先使用绝对路径，如果没有则使用相对路径）
            String sourcePath = fileItem.getAbsolutePath() != null ? 
                fileItem.getAbsolutePath() : fileItem.getPath();
            
            // 使用自定义目标路径或默认目标路径
            String effectiveTargetPath = customTargetPath != null ? customTargetPath : targetPath;
            
            // 创建进度监控器
            FileTransferProgressMonitor monitor = null;
            
            // For uploads the source is local and the destination remote, so the remote path is
            // joined with "/" no matter which platform runs this.
            if (transferType == TransferType.UPLOAD) {
                // 检查本地文件是否存在
                File localFile = new File(sourcePath);
                // Checked before calling the manager, so a missing local file fails with a clear
                // log line instead of an SFTP error.
                if (!localFile.exists()) {
                    logMessage("✗ 本地文件不存在: " + sourcePath);
                    return false;
                }
                
                // 上传文件
                String destPath = effectiveTargetPath.endsWith("/") ? 
                    effectiveTargetPath + fileItem.getName() : 
                    effectiveTargetPath + "/" + fileItem.getName();
                
                // For example, target "/tmp" and name "a.txt" give "/tmp/a.txt", and target
                // "/tmp/" gives the same result without a doubled slash.
                logMessage("开始上传: " + fileItem.getName() + " (" + fileItem.getFormattedSize() + ")");
                logMessage("  源: " + sourcePath);
                logMessage("  目标: " + destPath);
                
                // 创建新的监控器，正确设置回调
                monitor = new FileTransferProgressMonitor(
                    fileItem.getName(),
                    fileItem.getSize(),
                    progress -> {
                        // 在EDT中更新UI
                        if (SwingUtilities.isEventDispatchThread()) {
                            fileProgressBar.setValue(progress);
                            fileStatusLabel.setText(progress + "%");
                        } else {
                            // The monitor may call back on the transfer thread, so widget updates
                            // are reposted to the event dispatch thread unless already there.
                            SwingUtilities.invokeLater(() -> {
                                fileProgressBar.setValue(progress);
                                fileStatusLabel.setText(progress + "%");
                            });
                        }
                    }
                );
                
                // Blocks the transfer thread until the upload finishes or fails; an interrupt from
                // Cancel surfaces here as an exception.
                sftpManager.uploadFile(sourcePath, destPath, monitor);
                logMessage("✓ 上传完成: " + fileItem.getName());
                
            } else {
                // 下载文件 - 本地路径使用系统默认的分隔符
                String destPath;
                
                // Downloads write locally, so the platform separator is used, for example "C:\dl"
                // plus "a.txt" gives "C:\dl\a.txt" on Windows.
                if (effectiveTargetPath.endsWith(File.separator)) {
                    destPath = effectiveTargetPath + fileItem.getName();
                } else {
                    // Add system default separator
                    destPath = effectiveTargetPath + File.separator + fileItem.getName();
                }
                
                // Rejects names that would land outside the target, for example "../x", which
                // normalises to a sibling of the target, or "." which resolves to the target
                // itself.
                if (!isInsideDirectory(effectiveTargetPath, destPath)) {
                    logMessage("✗ 无效的文件名: " + fileItem.getName());
                    return false;
                }
                
                logMessage("开始下载: " + fileItem.getName() + " (" + fileItem.getFormattedSize() + ")");
                logMessage("  源: " + sourcePath);
                logMessage("  目标: " + destPath);
                
                // 创建新的监控器，正确设置回调
                monitor = new FileTransferProgressMonitor(
                    fileItem.getName(),
                    fileItem.getSize(),
                    progress -> {
                        // 在EDT中更新UI
                        if (SwingUtilities.isEventDispatchThread()) {
                            fileProgressBar.setValue(progress);
                            fileStatusLabel.setText(progress + "%");
                        } else {
                            SwingUtilities.invokeLater(() -> {
                                fileProgressBar.setValue(progress);
                                fileStatusLabel.setText(progress + "%");
                            });
                        }
                    }
                );
                
                // Blocks until the remote file is fully written to destPath; the monitor drives
                // the per-file bar while it runs.
                sftpManager.downloadFile(sourcePath, destPath, monitor);
                logMessage("✓ 下载完成: " + fileItem.getName());
            }
            
            // Reached only when the upload or download call returned without throwing.
            return true;
            
        } catch (Exception e) {
            // Every failure is logged, but only non-interrupt failures also pop up an error box,
            // so a user's Cancel does not produce one per file.
            LOG.error("传输文件失败 {}: {}", fileItem.getName(), e.getMessage(), e);
            logMessage("✗ 传输失败: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            
            // 检查是否是中断导致的异常（用户取消）
            boolean isInterrupted = isInterruptedException(e);
            
            // 如果不是中断异常，显示错误对话框
            if (!isInterrupted) {
                // The message is captured here because the dialog box is shown later on the event
                // dispatch thread.
                final String errorMessage = e.getMessage();
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(
                        this,
                        "文件传输失败:\n" + fileItem.getName() + "\n\n错误信息: " + errorMessage,
                        "传输错误",
                        JOptionPane.ERROR_MESSAGE
                    );
                });
            }
            
            // The caller counts this as a failed item and carries on with the rest of the list.
            return false;
        }
    }
    
    /**
     * 传输目录（下载或上传）
     */
    private boolean transferDirectory(FileItem dirItem) {
        // Same fallback as the single-file overload: a null custom path means the dialog's
        // targetPath.
        return transferDirectory(dirItem, null);
    }
    
    /**
     * 传输目录（下载或上传）- 带自定义目标路径
     */
    private boolean transferDirectory(FileItem dirItem, String customTargetPath) {
        try {
            // The absolute path is preferred as the source; the relative path is used only when it
            // is null.
            String sourcePath = dirItem.getAbsolutePath() != null ? 
                dirItem.getAbsolutePath() : dirItem.getPath();
            
            // 使用自定义目标路径或默认目标路径
            String effectiveTargetPath = customTargetPath != null ? customTargetPath : targetPath;
            
            // Upload creates the directory on the remote side first, then sends each local child
            // into it.
            if (transferType == TransferType.UPLOAD) {
                // 上传目录：在远程目标路径创建目录
                String destDirPath = effectiveTargetPath.endsWith("/") ? 
                    effectiveTargetPath + dirItem.getName() : 
                    effectiveTargetPath + "/" + dirItem.getName();
                
                logMessage("创建远程目录: " + destDirPath);
                
                // 创建远程目录
                try {
                    // Any exception here is swallowed, so a directory that already exists does not
                    // stop its contents from uploading.
                    sftpManager.createRemoteDirectory(destDirPath);
                } catch (Exception e) {
                    // 目录可能已存在，忽略错误
                }
                
                // 递归上传目录内容
                File localDir = new File(sourcePath);
                // listFiles returns null when the path is not a readable directory, which the
                // branch below treats as nothing to send.
                File[] files = localDir.listFiles();
                
                if (files != null) {
                    // Uses &= instead of an early return, so one failed child still lets its
                    // siblings transfer while the overall result turns false.
                    boolean allTransferred = true;
                    for (File file : files) {
                        // Checked before each child, so a cancel also stops deep in a tree, not
                        // just between top-level items.
                        if (cancelled.get()) {
                            return false;
                        }
                        // 创建临时FileItem来传输
                        FileItem childItem = new FileItem(file);
                        // 设置自定义目标路径，避免重复创建目录
                        allTransferred &= transferFile(childItem, 0, destDirPath);
                    }
                    // True only if every child, including nested directories, reported success.
                    return allTransferred;
                }
                // An unreadable or empty local directory counts as success once the remote
                // directory step ran.
                return true;
            } else {
                // 下载目录：在本地目标路径创建目录
                // 使用File.separator确保跨平台兼容
                String destDirPath;
                // Download creates the directory locally, so the name is joined with the platform
                // separator, as for single files.
                if (effectiveTargetPath.endsWith(File.separator)) {
                    destDirPath = effectiveTargetPath + dirItem.getName();
                } else {
                    destDirPath = effectiveTargetPath + File.separator + dirItem.getName();
                }
                
                // The same containment check as for files keeps a remote directory name from
                // creating a local folder outside the target.
                if (!isInsideDirectory(effectiveTargetPath, destDirPath)) {
                    logMessage("✗ 无效的目录名: " + dirItem.getName());
                    return false;
                }
                
                logMessage("创建本地目录: " + destDirPath);
                
                // 确保本地目录存在
                File localDir = new File(destDirPath);
                if (!localDir.exists()) {
                    // mkdirs also creates missing parents; its boolean result is not checked, so a
                    // failure shows up later when children are written.
                    localDir.mkdirs();
                }
                
                // 递归下载目录内容
                List<FileItem> remoteItems = sftpManager.listRemoteDirectory(sourcePath);
                // Starts true so an empty remote directory counts as a successful download.
                boolean allTransferred = true;
                
                // Each remote entry becomes its own transferFile call targeting destDirPath, so
                // subdirectories recurse through transferDirectory again.
                for (FileItem item : remoteItems) {
                    if (cancelled.get()) {
                        return false;
                    }
                    
                    // 跳过.和..
                    if (!item.getName().equals(".") && !item.getName().equals("..")) {
                        // 设置自定义目标路径，避免重复创建目录
                        allTransferred &= transferFile(item, 0, destDirPath);
                    }
                }
                
                // False if any child failed, even though later children were still attempted.
                return allTransferred;
            }
        } catch (Exception e) {
            // Catches failures such as a failed remote listing, so one bad directory fails only
            // its own item.
            LOG.error("传输目录失败 {}: {}", dirItem.getName(), e.getMessage(), e);
            logMessage("错误: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 检查本地路径是否位于指定目录之下
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        // Both paths are made absolute and normalised, so "." and ".." segments are resolved
        // before comparing.
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/dl2/x" is not treated as inside
        // "/dl"; equality is rejected so the result is strictly below the base.
        return target.startsWith(base) && !target.equals(base);
    }
    
    /**
     * 计算总文件大小
     */
    private long calculateTotalSize() {
        // Sums sizes of plain files only; directory entries add nothing.
        long total = 0;
        for (FileItem item : fileItems) {
            // Uses isFile, so an item that is neither file nor directory is also left out.
            if (item.isFile()) {
                total += item.getSize();
            }
        }
        return total;
    }
    
    /**
     * 格式化文件大小
     */
    private String formatSize(long size) {
        // Each range divides by the next power of 1024 with one decimal, for example 1536 gives
        // "1.5 KB" and 5,242,880 gives "5.0 MB".
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", size / (1024.0 * 1024.0 * 1024.0));
        }
    }
    
    /**
     * 记录日志消息
     */
    private void logMessage(String message) {
        // Safe to call from any thread, because the append always runs on the event dispatch
        // thread.
        SwingUtilities.invokeLater(() -> {
            // The timestamp is taken when the runnable runs, not when logMessage was called, and
            // is formatted as hours:minutes:seconds.
            String timestamp = String.format("[%tT]", new Date());
            logArea.append(timestamp + " " + message + "\n");
            // Moving the caret to the end makes the scroll pane follow the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }
    
    /**
     * 取消传输
     */
    private void cancelTransfer() {
        // compareAndSet lets only the first call act, so the Cancel button and the window-close
        // handler cannot run this twice.
        if (cancelled.compareAndSet(false, true)) {
            logMessage("正在取消传输...");
            // Disabled right away so further clicks do nothing while the thread winds down.
            cancelButton.setEnabled(false);
            cancelButton.setText("取消中...");
            
            // The interrupt lets a blocking SFTP call fail early; isInterruptedException later
            // recognises that failure as a cancel.
            if (transferThread != null && transferThread.isAlive()) {
                transferThread.interrupt();
            }
        }
    }
    
    /**
     * 检查异常链中是否包含中断相关的异常
     */
    private boolean isInterruptedException(Throwable e) {
        // The loop below walks the cause chain until getCause returns null, so the whole chain is
        // checked, not just the top exception.
        if (e == null) {
            return false;
        }
        
        Throwable current = e;
        while (current != null) {
            // 检查是否是InterruptedIOException
            if (current instanceof InterruptedIOException) {
                return true;
            }
            // 检查是否是SftpException，且消息包含Interrupted
            if (current instanceof SftpException) {
                // An SftpException counts as an interrupt only by its message text, matched
                // case-sensitively against the two substrings.
                String message = current.getMessage();
                if (message != null && (message.contains("Interrupted") || message.contains("interrupt"))) {
                    return true;
                }
            }
            // 检查是否是InterruptedException
            if (current instanceof InterruptedException) {
                return true;
            }
            // Moves one level down the cause chain.
            current = current.getCause();
        }
        
        // 如果当前线程已被中断，认为也是中断异常
        if (Thread.currentThread().isInterrupted()) {
            // Runs on the transfer thread, so this catches a cancel whose exception carried no
            // interrupt type or text.
            return true;
        }
        
        return false;
    }
    
    /**
     * 显示传输对话框
     */
    public static void showTransferDialog(Window owner, TransferType transferType,
                                         List<FileItem> fileItems, String targetPath,
                                         SftpConnectionManager sftpManager) {
        // Runs on the calling thread and returns only after the modal dialog has closed.
        LOG.info("创建文件传输对话框...");
        
        // Find a Frame to use as owner
        Frame ownerFrame = null;
        // JDialog's constructor here takes a Frame, so a Window owner is converted; any other
        // owner type leaves the owner null.
        if (owner instanceof Frame) {
            ownerFrame = (Frame) owner;
        } else if (owner instanceof Dialog) {
            // If owner is a Dialog, try to get its parent Frame
            Container parent = owner.getParent();
            // For a Dialog owner, climbs the parent chain to the nearest Frame; if none is found
            // the dialog has no owner and is centred on screen.
            while (parent != null && !(parent instanceof Frame)) {
                parent = parent.getParent();
            }
            if (parent instanceof Frame) {
                ownerFrame = (Frame) parent;
            }
        }
        
        FileTransferProgressDialog dialog = new FileTransferProgressDialog(
            ownerFrame,
            transferType,
            fileItems,
            targetPath,
            sftpManager
        );
        
        LOG.info("启动传输线程...");
        // Must come before setVisible, because setVisible(true) on a modal dialog does not return
        // until the dialog is closed.
        dialog.startTransfer();
        
        LOG.info("显示对话框...");
        // Blocks here while the transfer thread runs and the event dispatch thread keeps updating
        // the dialog.
        dialog.setVisible(true);
        LOG.info("对话框已关闭");
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) {
        // 创建测试文件列表
        List<FileItem> testFiles = new ArrayList<>();
        // These items point at relative paths in the working directory; with a null manager each
        // one fails with the "not connected" log line.
        testFiles.add(new FileItem(new File("test1.txt")));
        testFiles.add(new FileItem(new File("test2.txt")));
        testFiles.add(new FileItem(new File("test3.txt")));
        
        JFrame testFrame = new JFrame("测试");
        testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        testFrame.setSize(300, 200);
        // The frame must exist as a Frame so showTransferDialog can use it directly as the owner.
        testFrame.setVisible(true);
        
        // 显示传输对话框
        showTransferDialog(
            testFrame,
            TransferType.UPLOAD,
            testFiles,
            "/tmp",
            null // SftpConnectionManager为null用于测试
        );
    }
}
