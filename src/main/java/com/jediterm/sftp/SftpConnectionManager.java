/*
 * Manages one SFTP connection to the host described by an SshConnection. connect() builds a JSch
 * session with host-key checking, an optional key and password, a 30-second timeout and a
 * heartbeat, records the detected remote OS type on the SshConnection, then opens a primary sftp
 * channel. Navigation, listing, mkdir, rm, rmdir, stat and chmod run on that primary channel,
 * while each upload or download opens and closes its own channel on the same session. Every remote
 * operation checks isConnected() first, so connect() must succeed before them; disconnect() resets
 * all state so connect() can be called again.
 */
package com.jediterm.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jediterm.ssh.OsTypeDetector;
import com.jediterm.ssh.SshConnection;
import com.jediterm.ssh.SshHeartbeatManager;
import com.jediterm.ssh.SshKnownHosts;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP连接管理器
 * 管理SFTP连接的建立、维护和关闭
 */
public class SftpConnectionManager {
    private static final Logger LOG = LoggerFactory.getLogger(SftpConnectionManager.class);
    
    /**
     * Source of host, credentials and mode; connect() also writes the detected OS type back into
     * it, so other holders of the same object see it.
     */
    private SshConnection sshConnection;
    /**
     * Set by connect() and nulled by disconnect(); the primary channel and every per-transfer
     * channel are opened on it.
     */
    private Session session;
    private ChannelSftp channel;
    /**
     * Becomes true only after the session, OS detection, the channel and pwd() have all succeeded,
     * so a partial connect never leaves it set.
     */
    private boolean connected = false;
    /**
     * Holds "." until connect() replaces it with the server's absolute start directory;
     * disconnect() does not reset it.
     */
    private String currentRemoteDirectory = "."; // 当前远程目录
    
    public SftpConnectionManager(SshConnection sshConnection) {
        this.sshConnection = sshConnection;
    }
    
    /**
     * 连接SFTP服务器
     * @throws JSchException 连接失败时抛出
     * @throws SftpException SFTP操作失败时抛出
     */
    public synchronized void connect() throws JSchException, SftpException {
        // A second call while connected returns without building a new session, so the existing
        // session and channel stay in place.
        if (connected) {
            LOG.warn("SFTP连接已建立");
            return;
        }
        
        LOG.info("正在建立SFTP连接: {}", sshConnection);
        
        try {
            JSch jsch = new JSch();
            SshKnownHosts.apply(jsch);
            
            // 配置密钥（如果提供）
            if (sshConnection.getPrivateKeyPath() != null && !sshConnection.getPrivateKeyPath().isEmpty()) {
                // A missing key file only logs a warning; the connection still proceeds and can
                // authenticate with the password if one is set.
                File keyFile = new File(sshConnection.getPrivateKeyPath());
                if (keyFile.exists()) {
                    jsch.addIdentity(keyFile.getAbsolutePath());
                    LOG.debug("已添加私钥: {}", keyFile.getAbsolutePath());
                } else {
                    LOG.warn("私钥文件不存在: {}", sshConnection.getPrivateKeyPath());
                }
            }
            
            // 创建会话
            String username = sshConnection.getUsername();
            // In jump-host mode the login name becomes a composite, e.g. user "admin" with prompt
            // "web01" gives "admin/web01/root".
            if (sshConnection.getConnectionMode() == SshConnection.ConnectionMode.JUMP_HOST) {
                // 跳板机模式下需要拼接提示文本
                username = username + "/" + sshConnection.getJumpPrompt() + "/root";
            }
            session = jsch.getSession(username, sshConnection.getHost(), sshConnection.getPort());
            
            // 设置密码（如果提供）
            if (sshConnection.getPassword() != null && !sshConnection.getPassword().isEmpty()) {
                session.setPassword(sshConnection.getPassword());
            }
            
            // 配置会话属性
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes"); // 不在 known_hosts 中或与之不符的主机拒绝连接
            // Public-key authentication is offered before password, so a loaded key is tried
            // first.
            config.put("PreferredAuthentications", "publickey,password");
            session.setConfig(config);
            
            // 设置超时和心跳
            session.setTimeout(30000); // 30秒超时，避免无限等待
            SshHeartbeatManager.configureHeartbeat(session); // 配置心跳，检测连接断开
            
            // 连接会话
            LOG.debug("正在连接SSH会话...");
            // Blocks for up to the 30-second timeout; a failure throws JSchException, which the
            // catch below turns into a cleanup through disconnect().
            session.connect();
            
            // 立即检测远程系统类型
            LOG.info("SSH会话连接成功，开始检测操作系统类型...");
            // Runs on the connected session before any sftp channel exists.
            SshConnection.OsType detectedOsType = OsTypeDetector.detectOsType(session);
            sshConnection.setOsType(detectedOsType);
            LOG.info("操作系统类型检测结果: {} ({})", detectedOsType, detectedOsType.getDescription());
            
            // 打开SFTP通道
            LOG.debug("正在打开SFTP通道...");
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            
            // 获取初始目录
            currentRemoteDirectory = channel.pwd();
            LOG.info("SFTP连接成功，当前目录: {}", currentRemoteDirectory);
            
            connected = true;
            
        } catch (JSchException e) {
            LOG.error("SFTP连接失败: {}", e.getMessage(), e);
            // The session may already be set here, so disconnect() gets past its early return and
            // closes whatever was opened; exceptions of other types are not caught and skip this
            // cleanup.
            disconnect();
            throw e;
        } catch (SftpException e) {
            LOG.error("SFTP操作失败: {}", e.getMessage(), e);
            disconnect();
            throw e;
        }
    }
    
    /**
     * 断开SFTP连接
     */
    public synchronized void disconnect() {
        // Returns early only when neither flag nor session is set, so a session left by a failed
        // connect() is still closed.
        if (!connected && session == null) {
            return;
        }
        
        LOG.info("正在断开SFTP连接...");
        
        // Channel and session are closed in separate try blocks so an error closing the channel
        // does not stop the session from closing.
        try {
            // 关闭SFTP通道
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
                LOG.debug("SFTP通道已断开");
            }
        } catch (Exception e) {
            LOG.warn("断开SFTP通道时出错: {}", e.getMessage());
        }
        
        try {
            // 关闭SSH会话
            if (session != null && session.isConnected()) {
                session.disconnect();
                LOG.debug("SSH会话已断开");
            }
        } catch (Exception e) {
            LOG.warn("断开SSH会话时出错: {}", e.getMessage());
        }
        
        // 清理状态
        channel = null;
        // Fields are cleared even if either close threw, leaving the object ready for a fresh
        // connect().
        session = null;
        connected = false;
        
        LOG.info("SFTP连接已断开");
    }
    
    /**
     * 检查连接是否已建立
     * 
     * @return true如果已连接，false否则
     */
    public boolean isConnected() {
        // Also checks the channel's live state, so a dropped channel reads as disconnected even
        // while the flag is still true.
        return connected && channel != null && channel.isConnected();
    }
    
    /**
     * 获取当前远程目录
     * 
     * @return 当前远程目录路径
     * @throws SftpException 获取目录失败时抛出
     */
    public String getCurrentRemoteDirectory() throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        // Asks the channel each time instead of returning the cached field.
        return channel.pwd();
    }
    
    /**
     * 切换远程目录
     * 
     * @param path 目标目录路径
     * @throws SftpException 切换目录失败时抛出
     */
    public void changeRemoteDirectory(String path) throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        
        LOG.debug("更改远程目录: {}", path);
        channel.cd(path);
        // Re-reads pwd so the cache holds the server's resolved form, e.g. cd("..") from
        // /home/admin stores /home.
        currentRemoteDirectory = channel.pwd();
        LOG.debug("当前远程目录: {}", currentRemoteDirectory);
    }
    
    /**
     * 列出远程目录内容
     * 
     * @param path 目录路径
     * @return 文件项目列表
     * @throws SftpException 列出目录失败时抛出
     */
    @SuppressWarnings("unchecked")
    public List<FileItem> listRemoteDirectory(String path) throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        
        List<FileItem> fileItems = new ArrayList<>();
        
        try {
            // 添加父目录项（..）除非是根目录
            if (!path.equals("/") && !path.equals(".")) {
                fileItems.add(FileItem.createParentDirectory());
            }
            
            // 获取目录内容
            Vector<ChannelSftp.LsEntry> entries = channel.ls(path);
            
            // The server's own "." and ".." entries are dropped so only the synthetic parent item
            // appears.
            for (ChannelSftp.LsEntry entry : entries) {
                // 跳过当前目录和父目录（已经处理过）
                if (entry.getFilename().equals(".") || entry.getFilename().equals("..")) {
                    continue;
                }
                
                // 确定文件类型
                FileItem.FileType type;
                // Directory is tested before link, so an entry flagged as both is typed DIRECTORY.
                if (entry.getAttrs().isDir()) {
                    type = FileItem.FileType.DIRECTORY;
                } else if (entry.getAttrs().isLink()) {
                    type = FileItem.FileType.SYMLINK;
                } else {
                    type = FileItem.FileType.FILE;
                }
                
                // 创建文件项目
                FileItem item = new FileItem(
                    entry.getFilename(),
                    path + "/" + entry.getFilename(),
                    entry.getAttrs().getSize(),
                    entry.getAttrs().getMTime() * 1000L, // 转换为毫秒
                    type,
                    entry.getAttrs().getPermissionsString(),
                    String.valueOf(entry.getAttrs().getUId()),
                    String.valueOf(entry.getAttrs().getGId())
                );
                
                // The full path is plain concatenation: "/home" gives "/home/a.txt" but "/" gives
                // "//a.txt" and "." gives "./a.txt"; mtime in seconds is multiplied by 1000L, so
                // the product is a long, not an overflowing int.
                fileItems.add(item);
            }
            
            // The logged count includes the synthetic parent entry.
            LOG.debug("列出目录 {} 内容，找到 {} 个文件/目录", path, fileItems.size());
            
        } catch (SftpException e) {
            LOG.error("列出目录失败 {}: {}", path, e.getMessage(), e);
            throw e;
        }
        
        return fileItems;
    }
    
    /**
     * 列出当前远程目录内容
     * 
     * @return 文件项目列表
     * @throws SftpException 列出目录失败时抛出
     */
    public List<FileItem> listCurrentRemoteDirectory() throws SftpException {
        // Lists whatever the cached directory holds; before connect() isConnected() fails first
        // and this throws.
        return listRemoteDirectory(currentRemoteDirectory);
    }
    
    /**
     * 上传文件
     * 
     * @param localPath 本地文件路径
     * @param remotePath 远程文件路径
     * @throws Exception 上传失败时抛出
     */
    public void uploadFile(String localPath, String remotePath) throws Exception {
        // A null monitor selects the plain put without progress reporting.
        uploadFile(localPath, remotePath, null);
    }
    
    /**
     * 上传文件（带进度监控）
     * 
     * @param localPath 本地文件路径
     * @param remotePath 远程文件路径
     * @param progressMonitor 进度监控器（可选）
     * @throws Exception 上传失败时抛出
     */
    public void uploadFile(String localPath, String remotePath, SftpProgressMonitor progressMonitor) throws Exception {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        
        File localFile = new File(localPath);
        // Only the local file is checked before a channel is opened; the remote path is left for
        // the server to reject.
        if (!localFile.exists()) {
            throw new IllegalArgumentException("本地文件不存在: " + localPath);
        }
        
        LOG.info("上传文件: {} -> {}", localPath, remotePath);
        
        ChannelSftp operationChannel = null;
        try {
            // 为文件操作创建独立的SFTP通道
            operationChannel = (ChannelSftp) session.openChannel("sftp");
            operationChannel.connect();
            
            if (progressMonitor != null) {
                operationChannel.put(localPath, remotePath, progressMonitor, ChannelSftp.OVERWRITE);
            } else {
                operationChannel.put(localPath, remotePath);
            }
            
            LOG.info("文件上传成功: {}", remotePath);
        } catch (Exception e) {
            LOG.error("文件上传失败 {} -> {}: {}", localPath, remotePath, e.getMessage(), e);
            throw e;
        } finally {
            // 关闭文件操作通道
            if (operationChannel != null && operationChannel.isConnected()) {
                operationChannel.disconnect();
            }
        }
    }
    
    /**
     * 下载文件
     * 
     * @param remotePath 远程文件路径
     * @param localPath 本地文件路径
     * @throws Exception 下载失败时抛出
     */
    public void downloadFile(String remotePath, String localPath) throws Exception {
        // A null monitor selects the plain get without progress reporting.
        downloadFile(remotePath, localPath, null);
    }
    
    /**
     * 下载文件（带进度监控）
     * 
     * @param remotePath 远程文件路径
     * @param localPath 本地文件路径
     * @param progressMonitor 进度监控器（可选）
     * @throws Exception 下载失败时抛出
     */
    public void downloadFile(String remotePath, String localPath, SftpProgressMonitor progressMonitor) throws Exception {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        
        LOG.info("下载文件: {} -> {}", remotePath, localPath);
        
        ChannelSftp operationChannel = null;
        try {
            // 为文件操作创建独立的SFTP通道
            operationChannel = (ChannelSftp) session.openChannel("sftp");
            operationChannel.connect();
            
            if (progressMonitor != null) {
                operationChannel.get(remotePath, localPath, progressMonitor, ChannelSftp.OVERWRITE);
            } else {
                operationChannel.get(remotePath, localPath);
            }
            
            LOG.info("文件下载成功: {}", localPath);
        } catch (Exception e) {
            LOG.error("文件下载失败 {} -> {}: {}", remotePath, localPath, e.getMessage(), e);
            
            // 检查是否是传输中断导致的异常
            if (isInterruptedException(e)) {
                LOG.warn("检测到传输中断，正在清理连接...");
                // This tears down the whole connection, so the caller must call connect() again
                // before any further operation.
                cleanupAfterInterrupt();
            }
            
            // The original exception still reaches the caller after any cleanup.
            throw e;
        } finally {
            // 关闭文件操作通道
            if (operationChannel != null && operationChannel.isConnected()) {
                // Closes only this transfer's channel; after an interrupt cleanup the session is
                // already gone.
                operationChannel.disconnect();
            }
        }
    }
    
    /**
     * 创建远程目录
     * 
     * @param path 目录路径
     * @throws SftpException 创建目录失败时抛出
     */
    public void createRemoteDirectory(String path) throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        
        LOG.debug("创建远程目录: {}", path);
        // Runs on the primary channel, so a relative path resolves against the current remote
        // directory; it creates one level only.
        channel.mkdir(path);
    }
    
    /**
     * 删除远程文件
     * 
     * @param path 文件路径
     * @throws SftpException 删除文件失败时抛出
     */
    public void deleteRemoteFile(String path) throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        
        LOG.debug("删除远程文件: {}", path);
        // Also runs on the primary channel and resolves relative paths the same way.
        channel.rm(path);
    }
    
    /**
     * 删除远程目录
     * 
     * @param path 目录路径
     * @throws SftpException 删除目录失败时抛出
     */
    public void deleteRemoteDirectory(String path) throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        
        LOG.debug("删除远程目录: {}", path);
        // Removes the directory through the primary channel, resolving relative paths like the
        // calls above.
        channel.rmdir(path);
    }
    
    /**
     * 获取SSH连接配置
     * 
     * @return SSH连接配置
     */
    public SshConnection getSshConnection() {
        return sshConnection;
    }
    
    /**
     * 获取远程文件信息
     * 
     * @param path 文件路径
     * @return 文件属性
     * @throws SftpException 获取文件信息失败时抛出
     */
    public SftpATTRS getFileInfo(String path) throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        // stat follows symbolic links, so the attributes describe the link target.
        return channel.stat(path);
    }
    
    /**
     * 检查远程文件是否存在
     * 
     * @param path 文件路径
     * @return true如果存在，false否则
     */
    public boolean exists(String path) {
        if (!isConnected()) {
            return false;
        }
        try {
            // Any SftpException, including permission denied, returns false, so false does not
            // prove the path is absent.
            channel.stat(path);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }
    
    /**
     * 获取SFTP通道（用于高级操作）
     * 
     * @return SFTP通道
     */
    public ChannelSftp getChannel() {
        // Returns null before connect() and after disconnect(); callers share the same channel
        // this class uses for its own operations.
        return channel;
    }
    
    /**
     * 设置远程文件权限
     * 
     * @param path 文件路径
     * @param permissions 权限值（八进制格式，如0755）
     * @throws SftpException 设置权限失败时抛出
     */
    public void setFilePermissions(String path, int permissions) throws SftpException {
        if (!isConnected()) {
            throw new SftpException(ChannelSftp.SSH_FX_CONNECTION_LOST, "未连接");
        }
        // The value is logged in octal, e.g. 493 decimal (0755) logs as "755".
        LOG.info("设置文件权限: {} -> {}", path, Integer.toOctalString(permissions));
        channel.chmod(permissions, path);
    }
    
    /**
     * 关闭连接（disconnect的别名）
     */
    public void close() {
        disconnect();
    }
    
    /**
     * 检查异常是否为传输中断导致的
     * 检查InterruptedIOException或SftpException中包含"Interrupted"信息
     * 
     * @param e 需要检查的异常
     * @return true如果是中断异常，false否则
     */
    private boolean isInterruptedException(Throwable e) {
        if (e == null) {
            return false;
        }
        
        // 遍历异常链，检查是否包含中断异常
        Throwable current = e;
        // Walks the whole cause chain, so an SftpException wrapping an InterruptedIOException
        // matches on the second step.
        while (current != null) {
            // 检查InterruptedIOException
            if (current instanceof InterruptedIOException) {
                return true;
            }
            
            // 检查SftpException是否包含"Interrupted"信息
            if (current instanceof SftpException) {
                String message = current.getMessage();
                // The match is case-sensitive: "Interrupted" and lowercase "interrupt" match,
                // "INTERRUPTED" does not.
                if (message != null && (message.contains("Interrupted") || message.contains("interrupt"))) {
                    return true;
                }
            }
            
            // 检查InterruptedException
            if (current instanceof InterruptedException) {
                return true;
            }
            
            current = current.getCause();
        }
        
        // 检查当前线程的中断标志
        return Thread.currentThread().isInterrupted();
    }
    
    /**
     * 清理传输中断后的SFTP通道
     * 断开主SFTP通道并清除其引用
     */
    private synchronized void cleanupAfterInterrupt() {
        LOG.info("正在清理中断后的连接状态...");
        
        try {
            // 断开仍然连接的通道
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
        } catch (Exception e) {
            LOG.warn("清理连接时发生异常: {}", e.getMessage());
            // This return still runs the finally block, so the session is torn down whether or not
            // closing the channel threw.
            return;
        } finally {
            // With the channel already nulled, the disconnect() below skips the channel step and
            // only closes the session and clears the flag.
            channel = null;
            // 主通道已不可用：断开会话并复位连接状态，之后可以重新 connect()
            disconnect();
            LOG.info("连接状态已重置");
        }
    }
}
