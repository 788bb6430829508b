/*
 * Drives an interactive SSH login by typing into an existing terminal widget's TTY rather than
 * opening its own shell channel. After a 1-second delay it builds an ssh command line and writes
 * it on the Swing event thread. It then types the password 2 seconds later and, in jump-host mode,
 * a jump prompt 3 seconds after that. Separately, a JSch session is opened in the background to
 * probe the remote OS, and the result is pushed into the terminal panel. Every delay runs on one
 * single-threaded scheduler, which shutdown() stops.
 */
package com.jediterm.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshTerminalExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(SshTerminalExecutor.class);
    /**
     * One thread runs every delayed step, so a slow step, such as the OS probe's blocking connect,
     * holds back any other step that comes due meanwhile.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Returns immediately and defers all work. Timing is fixed, not driven by what the remote side
     * prints. The command goes out at about 1 s and the password about 2 s later. The jump prompt
     * follows about 3 s after the password, or after the command when no password is set. The OS
     * probe is scheduled right after the password step, or right after the command when there is
     * no password.
     */
    public void executeSshConnection(JediTermWidget widget, SshConnection connection) {
        LOG.info("Preparing to execute SSH connection: {}", connection);

        scheduler.schedule(() -> {
            try {
                // The terminal writes happen on the Swing event thread; the scheduler thread only
                // waits out the first delay.
                SwingUtilities.invokeLater(() -> {
                    try {
                        String sshCommand = buildSshCommand(connection);
                        LOG.info("Executing SSH command: {}", sshCommand);

                        TtyConnector ttyConnector = widget.getTtyConnector();
                        // With no connector on the widget, nothing is typed and no later step,
                        // including the OS probe, is scheduled.
                        if (ttyConnector != null) {
                            writeToTerminal(ttyConnector, sshCommand + "\r");

                            // A null and an empty password both take the branch below, where
                            // nothing is typed after the command except an optional jump prompt.
                            if (connection.getPassword() != null && !connection.getPassword().isEmpty()) {
                                scheduler.schedule(() -> {
                                    try {
                                        // Uses the secret writer so the password text never
                                        // reaches the log, unlike writeToTerminal, which logs what
                                        // it sends.
                                        writeSecretToTerminal(ttyConnector, connection.getPassword() + "\r");
                                        LOG.info("Password entered for connection: {}", connection.getName());

                                        // Runs only when jump-host mode is on and a prompt is set;
                                        // the prompt text is sent followed by a carriage return,
                                        // like a typed command.
                                        if (connection.isJumpHostMode() && connection.getJumpPrompt() != null) {
                                            scheduler.schedule(() -> {
                                                try {
                                                    writeToTerminal(ttyConnector, connection.getJumpPrompt() + "\r");
                                                    LOG.info("Jump prompt entered for connection: {}", connection.getName());
                                                } catch (Exception e) {
                                                    LOG.error("Failed to enter jump prompt for connection: {}", connection.getName(), e);
                                                }
                                            }, 3000, TimeUnit.MILLISECONDS);
                                        }

                                        // 在SSH连接完成后，通过SSH连接检测系统类型并设置到TerminalPanel
                                        setOsTypeToTerminalPanel(widget, connection);

                                    } catch (Exception e) {
                                        LOG.error("Failed to enter password for connection: {}", connection.getName(), e);
                                    }
                                }, 2000, TimeUnit.MILLISECONDS);
                            } else {
                                // Same jump-prompt step as in the password branch, but timed from
                                // the command write instead of the password write.
                                if (connection.isJumpHostMode() && connection.getJumpPrompt() != null) {
                                    scheduler.schedule(() -> {
                                        try {
                                            writeToTerminal(ttyConnector, connection.getJumpPrompt() + "\r");
                                            LOG.info("Jump prompt entered for connection: {}", connection.getName());
                                        } catch (Exception e) {
                                            LOG.error("Failed to enter jump prompt for connection: {}", connection.getName(), e);
                                        }
                                    }, 3000, TimeUnit.MILLISECONDS);
                                }

                                // 在SSH连接完成后，通过SSH连接检测系统类型并设置到TerminalPanel
                                setOsTypeToTerminalPanel(widget, connection);
                            }
                        } else {
                            LOG.error("TTY connector is null for widget");
                        }
                    } catch (Exception e) {
                        LOG.error("Failed to execute SSH command for connection: {}", connection.getName(), e);
                    }
                });
            } catch (Exception e) {
                LOG.error("Scheduled task failed for connection: {}", connection.getName(), e);
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Example: user admin, host srv, port 2222, key /k/id gives: ssh admin@srv -p 2222 -i "/k/id"
     * -o StrictHostKeyChecking=accept-new -o ServerAliveInterval=60 -o ServerAliveCountMax=3. With
     * port 22 the -p part is omitted, and with no key path the -i part is omitted.
     */
    private String buildSshCommand(SshConnection connection) {
        StringBuilder command = new StringBuilder("ssh ");
        command.append(connection.getUsername()).append("@").append(connection.getHost());

        if (connection.getPort() != 22) {
            command.append(" -p ").append(connection.getPort());
        }

        if (connection.getPrivateKeyPath() != null && !connection.getPrivateKeyPath().isEmpty()) {
            command.append(" -i \"").append(connection.getPrivateKeyPath()).append("\"");
        }

        // Under standard OpenSSH behaviour, this records an unseen host key on first connect and
        // still refuses a key that has changed.
        command.append(" -o StrictHostKeyChecking=accept-new");

        // 使用心跳管理器提供的心跳参数
        command.append(SshHeartbeatManager.getSshCommandHeartbeatOptions());

        return command.toString();
    }

    private void writeToTerminal(TtyConnector ttyConnector, String data) {
        try {
            // 记录执行的命令，便于调试
            if (data.contains("\r") || data.contains("\n")) {
                // Line breaks are stripped only for the log entry; the data written below keeps
                // its trailing carriage return.
                String command = data.replace("\r", "").replace("\n", "").trim();
                if (!command.isEmpty()) {
                    LOG.debug("[Command Executed] {}", command);
                }
            }

            // A write failure is logged and swallowed, so callers carry on scheduling later steps
            // as if the text had been delivered.
            ttyConnector.write(data);
            LOG.debug("Written to terminal: {}", data.replace("\r", "\\r").replace("\n", "\\n"));
        } catch (IOException e) {
            LOG.error("Failed to write to terminal: {}", data, e);
        }
    }

    // 写入敏感数据（如密码），日志中不记录内容
    private void writeSecretToTerminal(TtyConnector ttyConnector, String data) {
        try {
            ttyConnector.write(data);
            LOG.debug("Written secret to terminal");
        } catch (IOException e) {
            LOG.error("Failed to write secret to terminal", e);
        }
    }

    /**
     * After 3 seconds the scheduler thread opens its own JSch session, blocking for up to the
     * 10-second connect timeout plus detection, and then hands the result to the Swing thread. A
     * null or UNKNOWN result leaves the connection's stored OS type unchanged, but the panel still
     * receives UNKNOWN's description. A missing terminal panel means nothing is updated.
     */
    private void setOsTypeToTerminalPanel(JediTermWidget widget, SshConnection connection) {
        try {
            // 延迟检测OS类型，等待SSH连接完全建立
            scheduler.schedule(() -> {
                // 通过JSch SSH连接检测OS类型（在后台线程连接，不阻塞界面）
                SshConnection.OsType osTypeViaSsh = detectOsTypeViaSsh(connection);
                SwingUtilities.invokeLater(() -> {
                    try {
                        TerminalPanel terminalPanel = widget.getTerminalPanel();
                        if (terminalPanel != null) {
                            SshConnection.OsType detectedOsType = osTypeViaSsh;

                            // 更新SshConnection的OS类型
                            if (detectedOsType != null && detectedOsType != SshConnection.OsType.UNKNOWN) {
                                connection.setOsType(detectedOsType);
                                LOG.info("Detected OS type via SSH for connection {}: {} ({})",
                                        connection.getName(), detectedOsType.name(), detectedOsType.getDescription());
                            } else {
                                // 检测失败，标记为未知
                                detectedOsType = SshConnection.OsType.UNKNOWN;
                                LOG.warn("Could not detect OS type for connection {}, marked as UNKNOWN",
                                        connection.getName());
                            }

                            // 使用检测到的OS类型更新TerminalPanel
                            terminalPanel.setOsType(detectedOsType.getDescription());
                        }
                    } catch (Exception e) {
                        LOG.error("Failed to set OS type to TerminalPanel for connection: {}", connection.getName(), e);
                    }
                });
            }, 3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LOG.error("Failed to schedule OS type setting for connection: {}", connection.getName(), e);
        }
    }

    /**
     * 通过JSch SSH连接检测目标系统的OS类型
     */
    private SshConnection.OsType detectOsTypeViaSsh(SshConnection connection) {
        // Declared outside the try so the finally block can disconnect it whether detection
        // succeeds or throws.
        Session session = null;
        try {
            // 创建JSch实例
            JSch jsch = new JSch();
            // Host keys come only from what is applied to this JSch instance here. With
            // StrictHostKeyChecking set to yes below, any host whose key this instance cannot
            // verify makes connect throw, which yields UNKNOWN.
            SshKnownHosts.apply(jsch);

            // 创建SSH会话
            session = jsch.getSession(connection.getUsername(), connection.getHost(), connection.getPort());

            // 设置认证
            if (connection.getPassword() != null && !connection.getPassword().isEmpty()) {
                // Password and private key are each applied whenever present, so a connection can
                // offer both.
                session.setPassword(connection.getPassword());
            }

            if (connection.getPrivateKeyPath() != null && !connection.getPrivateKeyPath().isEmpty()) {
                jsch.addIdentity(connection.getPrivateKeyPath());
            }

            // 设置连接参数
            session.setConfig("StrictHostKeyChecking", "yes");
            // Timeout is in milliseconds. Any failure here or during detection is caught below and
            // reported as UNKNOWN, never thrown to the caller.
            session.connect(10000); // 10秒超时

            // 使用OsTypeDetector检测OS类型
            return OsTypeDetector.detectOsType(session);

        } catch (Exception e) {
            LOG.warn("Failed to detect OS type via SSH for {}: {}", connection.getHost(), e.getMessage());
            return SshConnection.OsType.UNKNOWN;
        } finally {
            // 清理SSH会话
            if (session != null && session.isConnected()) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    // 忽略断开连接时的异常
                }
            }
        }
    }

    /**
     * Already queued steps may still run for up to 5 seconds; after that the remaining ones are
     * cancelled. An interrupt while waiting also cancels them and restores the thread's interrupt
     * flag.
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
