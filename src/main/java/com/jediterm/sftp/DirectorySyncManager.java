/*
 * Tracks the remote working directory of a terminal's SFTP session and reports changes to
 * registered DirectoryChangeListeners. queryCurrentDirectory and syncToDirectory run the SFTP call
 * on a SwingWorker background thread and report the result in done(). The isSyncing flag makes a
 * second request return early while one is still pending. processTerminalOutput updates
 * currentDirectory directly from output that looks like a path. start queries once and schedules a
 * periodic check, and stop shuts that scheduler down. Every listener call is wrapped, so one
 * failing listener is logged and the rest are still notified.
 */
package com.jediterm.sftp;

import com.jediterm.app.CommandDetector;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 目录同步管理器
 * 负责终端与SFTP远程目录之间的同步
 */
public class DirectorySyncManager {
    private static final Logger LOG = LoggerFactory.getLogger(DirectorySyncManager.class);
    
    private final JediTermWidget terminalWidget;
    private final SftpConnectionManager sftpManager;
    private final CommandDetector commandDetector;
    /**
     * addDirectoryChangeListener ignores null and listeners already present, by equals.
     */
    private final List<DirectoryChangeListener> listeners;
    private final ScheduledExecutorService scheduler;
    
    /**
     * Stays "." until a query, sync or detected path replaces it.
     */
    private String currentDirectory = ".";
    private boolean autoSyncEnabled = true;
    /**
     * Set before a worker starts and reset in its done() finally block, so it is cleared even when
     * handling the result fails.
     */
    private boolean isSyncing = false;
    
    public DirectorySyncManager(JediTermWidget terminalWidget, 
                               SftpConnectionManager sftpManager,
                               CommandDetector commandDetector) {
        this.terminalWidget = terminalWidget;
        this.sftpManager = sftpManager;
        this.commandDetector = commandDetector;
        this.listeners = new ArrayList<>();
        // One thread; it only runs the periodic check scheduled by start.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        
        LOG.info("目录同步管理器已创建");
    }
    
    /**
     * Must not be called after stop, because a shut-down executor rejects new schedules.
     */
    public void start() {
        LOG.info("启动目录同步");
        
        // 查询当前目录
        queryCurrentDirectory();
        
        // 定期检查目录变化（每5秒）
        scheduler.scheduleAtFixedRate(this::checkDirectoryChange, 5, 5, TimeUnit.SECONDS);
        
        LOG.info("目录同步已启动");
    }
    
    public void stop() {
        LOG.info("停止目录同步");
        
        try {
            scheduler.shutdown();
            // Waits up to 5 seconds for a running check, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt.
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        LOG.info("目录同步已停止");
    }
    
    /**
     * Returns without doing anything in every case.
     */
    private void checkDirectoryChange() {
        // 目前不做任何检查
        if (!autoSyncEnabled || isSyncing) {
            return;
        }
    }
    
    /**
     * 查询当前目录
     */
    public void queryCurrentDirectory() {
        // Returns silently, with no events, when auto sync is off, a request is pending or SFTP is
        // not connected.
        if (!autoSyncEnabled || isSyncing || !sftpManager.isConnected()) {
            return;
        }
        
        isSyncing = true;
        fireDirectorySyncStarted();
        
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                try {
                    String directory = sftpManager.getCurrentRemoteDirectory();
                    LOG.debug("查询到当前目录: {}", directory);
                    return directory;
                } catch (Exception e) {
                    LOG.error("查询当前目录失败: {}", e.getMessage(), e);
                    fireDirectorySyncError("查询目录失败: " + e.getMessage());
                    // After an error, done() gets null and fires no completed event, so listeners
                    // see started and then error only.
                    return null;
                }
            }
            
            @Override
            protected void done() {
                try {
                    String newDirectory = get();
                    // For example, with currentDirectory "/home/a", a result of "/var/log" fires
                    // changed and completed, while a result of "/home/a" fires queried and
                    // completed.
                    if (newDirectory != null && !newDirectory.equals(currentDirectory)) {
                        currentDirectory = newDirectory;
                        fireDirectoryChanged(newDirectory, "pwd查询");
                        fireDirectorySyncCompleted(true, null);
                    } else if (newDirectory != null) {
                        fireCurrentDirectoryQueried(newDirectory);
                        fireDirectorySyncCompleted(true, null);
                    }
                } catch (Exception e) {
                    LOG.error("处理目录查询结果失败: {}", e.getMessage(), e);
                    fireDirectorySyncCompleted(false, e.getMessage());
                } finally {
                    isSyncing = false;
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * 同步到指定目录
     */
    public void syncToDirectory(String directory) {
        if (!autoSyncEnabled || isSyncing || !sftpManager.isConnected()) {
            return;
        }
        
        isSyncing = true;
        fireDirectorySyncStarted();
        
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    LOG.debug("同步到目录: {}", directory);
                    sftpManager.changeRemoteDirectory(directory);
                    // Written on the worker thread and read by done() after get() returns.
                    currentDirectory = sftpManager.getCurrentRemoteDirectory();
                    return null;
                } catch (Exception e) {
                    LOG.error("同步到目录失败 {}: {}", directory, e.getMessage(), e);
                    // The rethrow makes get() in done() throw, which turns into completed(false,
                    // message); this path fires no error event.
                    throw e;
                }
            }
            
            @Override
            protected void done() {
                try {
                    get();
                    fireDirectoryChanged(currentDirectory, "手动同步");
                    fireDirectorySyncCompleted(true, null);
                } catch (Exception e) {
                    LOG.error("目录同步失败: {}", e.getMessage(), e);
                    fireDirectorySyncCompleted(false, e.getMessage());
                } finally {
                    isSyncing = false;
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * 执行pwd命令查询当前目录
     */
    public void executePwdCommand() {
        // Unlike the sync methods, this ignores autoSyncEnabled and isSyncing; the "\r" acts as
        // Enter, and the printed result is not read here.
        if (terminalWidget == null || terminalWidget.getTtyConnector() == null) {
            LOG.warn("终端部件或TTY连接器不可用");
            return;
        }
        
        try {
            // 发送pwd命令到终端
            TtyConnector ttyConnector = terminalWidget.getTtyConnector();
            ttyConnector.write("pwd\r");
            LOG.debug("已发送pwd命令");
        } catch (Exception e) {
            LOG.error("发送pwd命令失败: {}", e.getMessage(), e);
        }
    }
    
    /**
     * 处理终端输出（用于检测命令和提取目录）
     */
    public void processTerminalOutput(String output) {
        if (!autoSyncEnabled || output == null || output.trim().isEmpty()) {
            return;
        }
        
        // 检查是否输出了目录路径
        if (output.contains("/") && !output.contains(" ")) {
            // 可能是pwd命令的输出
            String path = output.trim();
            // Rejects relative text such as "a/b" while accepting "~/work" and "./x".
            if (path.startsWith("/") || path.startsWith("~") || path.startsWith(".")) {
                LOG.debug("检测到可能的目录路径: {}", path);
                
                // Only a changed event fires here, with no started or completed events around it.
                if (!path.equals(currentDirectory)) {
                    currentDirectory = path;
                    fireDirectoryChanged(path, "终端输出");
                }
            }
        }
    }
    
    /**
     * 处理用户输入（用于检测cd命令）
     */
    public void processUserInput(String input) {
        if (!autoSyncEnabled || input == null || input.trim().isEmpty()) {
            return;
        }
        
        String trimmed = input.trim();
        
        // 检测cd命令
        if (trimmed.startsWith("cd ")) {
            LOG.debug("检测到cd命令输入: {}", trimmed);
            // "cd /tmp" gives "/tmp"; a bare "cd" is trimmed to "cd", does not match "cd ", and no
            // state changes either way.
            String targetDir = trimmed.substring(3).trim();
            if (!targetDir.isEmpty()) {
                // 这里只记录日志，不立即同步
                LOG.debug("cd命令目标目录: {}", targetDir);
            }
        }
    }
    
    public void addDirectoryChangeListener(DirectoryChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeDirectoryChangeListener(DirectoryChangeListener listener) {
        // Removing a listener that is absent or null does nothing.
        listeners.remove(listener);
    }
    
    private void fireDirectoryChanged(String newDirectory, String source) {
        for (DirectoryChangeListener listener : listeners) {
            try {
                listener.onDirectoryChanged(newDirectory, source);
            } catch (Exception e) {
                LOG.error("触发目录变化事件失败: {}", e.getMessage(), e);
            }
        }
    }
    
    private void fireCurrentDirectoryQueried(String currentDirectory) {
        for (DirectoryChangeListener listener : listeners) {
            try {
                listener.onCurrentDirectoryQueried(currentDirectory);
            } catch (Exception e) {
                LOG.error("触发当前目录查询事件失败: {}", e.getMessage(), e);
            }
        }
    }
    
    private void fireDirectorySyncStarted() {
        for (DirectoryChangeListener listener : listeners) {
            try {
                listener.onDirectorySyncStarted();
            } catch (Exception e) {
                LOG.error("触发目录同步开始事件失败: {}", e.getMessage(), e);
            }
        }
    }
    
    private void fireDirectorySyncCompleted(boolean success, String errorMessage) {
        for (DirectoryChangeListener listener : listeners) {
            try {
                listener.onDirectorySyncCompleted(success, errorMessage);
            } catch (Exception e) {
                LOG.error("触发目录同步完成事件失败: {}", e.getMessage(), e);
            }
        }
    }
    
    private void fireDirectorySyncError(String error) {
        for (DirectoryChangeListener listener : listeners) {
            try {
                listener.onDirectorySyncError(error);
            } catch (Exception e) {
                LOG.error("触发目录同步错误事件失败: {}", e.getMessage(), e);
            }
        }
    }
    
    public String getCurrentDirectory() {
        return currentDirectory;
    }
    
    public boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }
    
    /**
     * Disabling makes later query, sync and processing calls return early, but does not cancel a
     * worker already running.
     */
    public void setAutoSyncEnabled(boolean autoSyncEnabled) {
        this.autoSyncEnabled = autoSyncEnabled;
        LOG.info("自动目录同步 {}", autoSyncEnabled ? "已启用" : "已禁用");
    }
    
    public boolean isSyncing() {
        return isSyncing;
    }
    
    public SftpConnectionManager getSftpManager() {
        return sftpManager;
    }
    
    public CommandDetector getCommandDetector() {
        return commandDetector;
    }
}
