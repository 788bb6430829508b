/*
 * Keeps a saved list of application checks, each tied to an SSH host, and runs them one at a time
 * on a background thread in a snake order over the UI card grid. The list is loaded from a JSON
 * file in the user's home directory, and every add, update, remove or import writes it back.
 * Checks, start commands and stop commands all go through executeCommand, which reuses one cached
 * JSch session per connection. The patrol thread and the start/stop threads change item state and
 * then schedule the registered callback on the Swing event thread so the UI can redraw.
 * startPatrol must be called before anything is checked; stopPatrol interrupts the thread and
 * closes every cached session.
 */
package com.jediterm.app.patrol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jediterm.ssh.OsTypeDetector;
import com.jediterm.ssh.SshConnection;
import com.jediterm.ssh.SshConnectionManager;
import com.jediterm.ssh.SshHeartbeatManager;
import com.jediterm.ssh.SshKnownHosts;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡逻管理器
 */
public class PatrolManager {
    private static final Logger LOG = LoggerFactory.getLogger(PatrolManager.class);
    /**
     * Created on the first getInstance call; the SettingsProvider passed on any later call is
     * ignored.
     */
    private static PatrolManager instance;
    
    private static final String YYSSH_DIR = ".yyssh";
    private static final String PATROL_FILE = ".jediterm_patrol.json";
    /**
     * Shared between the patrol thread and UI callers; the synchronized wrapper locks on the list
     * itself, which patrolItemAt relies on to make its size check and get atomic.
     */
    private final List<PatrolItem> patrolItems = Collections.synchronizedList(new ArrayList<>());
    /**
     * At most one cached session per connection, reused across checks and commands; every access
     * holds the map's own monitor.
     */
    private final Map<SshConnection, Session> sshSessions = new HashMap<>();
    private final SettingsProvider settingsProvider;
    private final Gson gson;
    /**
     * A single JSch instance backs every session, so known hosts are re-applied to it and private
     * keys are added to it for each new session.
     */
    private final JSch jsch = new JSch();
    /**
     * Set by startPatrol, cleared by stopPatrol or briefly by resumePatrolIfIdle; the patrol loop
     * polls it between steps.
     */
    private boolean isRunning = false;
    private Thread patrolThread;
    private Runnable patrolUpdateCallback;
    /**
     * Column count of the card grid; getNextSnakeIndex divides by it, so setCardsPerRow keeps it
     * at least 1.
     */
    private int cardsPerRow = 4; // 默认值
    
    /**
     * 设置巡逻更新回调
     */
    public void setPatrolUpdateCallback(Runnable callback) {
        // Every call site runs the callback through SwingUtilities.invokeLater, so it always
        // executes on the event thread.
        this.patrolUpdateCallback = callback;
    }
    
    /**
     * 设置每行卡片数量
     */
    public void setCardsPerRow(int cardsPerRow) {
        // 当每行卡片数量变化时，设置重置标志
        if (this.cardsPerRow != cardsPerRow) {
            // Clamping to 1 keeps the divisor in getNextSnakeIndex nonzero; the running patrol
            // adopts the new width only through the reset flagged below.
            this.cardsPerRow = Math.max(1, cardsPerRow);
            // 设置重置标志，让巡逻线程重新开始
            resetRequested = true;
        }
    }
    
    /**
     * Volatile because the UI thread sets it while the patrol thread reads and clears it at the
     * top of each loop pass, restarting from index 0.
     */
    private volatile boolean resetRequested = false;
    
    private PatrolManager(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Loading runs in the constructor, so the first getInstance call reads the file before any
        // caller sees the list.
        loadPatrolItems();
    }

    public static synchronized PatrolManager getInstance(SettingsProvider settingsProvider) {
        if (instance == null) {
            instance = new PatrolManager(settingsProvider);
        }
        return instance;
    }

    public void addPatrolItem(PatrolItem item) {
        patrolItems.add(item);
        // 自动排序
        patrolItems.sort((a, b) -> a.getHostName().compareTo(b.getHostName()));
        // Saving follows the sort so the file keeps host-name order; resumePatrolIfIdle then
        // restarts a patrol thread that exited because the list was empty.
        savePatrolItems();
        resumePatrolIfIdle();
    }

    public void removePatrolItem(PatrolItem item) {
        // Removal matches by equals; if the removed item is the one being patrolled, the loop
        // finishes its current check and patrolItemAt falls back to index 0 when the index is past
        // the end.
        patrolItems.remove(item);
        savePatrolItems();
    }

    /**
     * 更新巡逻项
     */
    public void updatePatrolItem(PatrolItem item) {
        // indexOf matches by equals; an item not found is ignored and nothing is saved.
        int index = patrolItems.indexOf(item);
        if (index != -1) {
            // 更新现有项
            patrolItems.set(index, item);
            // 重新排序（主机名可能改变）
            patrolItems.sort((a, b) -> a.getHostName().compareTo(b.getHostName()));
            savePatrolItems();
        }
    }

    public List<PatrolItem> getPatrolItems() {
        // A snapshot copy lets callers iterate without the list lock; it holds the same PatrolItem
        // objects, so status changes made by the patrol thread show through.
        return new ArrayList<>(patrolItems);
    }

    public void startPatrol() {
        // A second call while running does nothing; the daemon flag lets the JVM exit without
        // stopping the thread.
        if (!isRunning) {
            isRunning = true;
            patrolThread = new Thread(this::executePatrol, "Patrol-Thread");
            patrolThread.setDaemon(true);
            patrolThread.start();
            LOG.info("巡逻任务已启动");
        }
    }

    /**
     * 巡逻已启动、但巡逻线程因列表为空已结束时，重新启动巡逻线程
     */
    private void resumePatrolIfIdle() {
        // The patrol thread exits by itself when the list is empty at start or becomes empty,
        // while isRunning stays true; clearing the flag lets startPatrol spawn a fresh thread.
        // patrolThread is always set once isRunning is true.
        if (isRunning && !patrolThread.isAlive()) {
            isRunning = false;
            startPatrol();
        }
    }

    public void stopPatrol() {
        if (isRunning) {
            isRunning = false;
            if (patrolThread != null) {
                // The interrupt wakes the 1 s and 8 s sleeps here and the 100 ms polling sleep in
                // executeCommand, each of which breaks out.
                patrolThread.interrupt();
            }
            // With the cache cleared, the next startPatrol reconnects each host from scratch.
            disconnectAllSessions();
            LOG.info("巡逻任务已停止");
        }
    }

    /**
     * 蛇形模式计算下一个索引
     */
    private int getNextSnakeIndex(int currentIndex, int totalItems, int cardsPerRow) {
        // Example with 10 items and 4 per row: totalRows is (10+3)/4 = 3, and the visiting order
        // is 0,1,2,3,7,6,5,4,8,9, then back to 0.
        int currentRow = currentIndex / cardsPerRow;
        int currentCol = currentIndex % cardsPerRow;
        int totalRows = (totalItems + cardsPerRow - 1) / cardsPerRow;
        
        // 蛇形模式：偶数行从左到右，奇数行从右到左
        boolean isEvenRow = currentRow % 2 == 0;
        
        // The second test stops at the end of a short even row: from index 9 of 10 items, 10 < 10
        // fails, no row follows, so it returns 0.
        if (isEvenRow) {
            // 偶数行：从左到右
            if (currentCol < cardsPerRow - 1 && currentIndex + 1 < totalItems) {
                // 同一行内继续向右
                return currentIndex + 1;
            } else {
                // 行末（右侧），转到下一行（从右往左）
                if (currentRow + 1 < totalRows) {
                    // 下一行从右往左，所以从该行最右侧的位置开始
                    int nextRowStart = (currentRow + 1) * cardsPerRow;
                    // From index 3 with 10 items this is min(4+3, 9) = 7; with 7 items it is
                    // min(7, 6) = 6, the last card of a short odd row.
                    return Math.min(nextRowStart + cardsPerRow - 1, totalItems - 1);
                } else {
                    // 最后一行行末，重新开始
                    return 0;
                }
            }
        } else {
            // 奇数行：从右到左
            if (currentCol > 0) {
                // 同一行内继续向左
                return currentIndex - 1;
            } else {
                // 行末（左侧），转到下一行（从左往右）
                if (currentRow + 1 < totalRows) {
                    // 下一行从左往右，所以从行首（左侧）开始
                    return (currentRow + 1) * cardsPerRow;
                } else {
                    // 最后一行行末，重新开始
                    return 0;
                }
            }
        }
    }
    
    /**
     * 执行巡逻任务（蛇形模式）
     */
    private void executePatrol() {
        // An empty list ends the thread at once, leaving isRunning true so resumePatrolIfIdle can
        // restart it once items arrive.
        if (patrolItems.isEmpty()) {
            return;
        }
        
        int currentIndex = 0;
        
        // 从第1个开始，立即设置第1个为巡逻状态
        PatrolItem currentItem = patrolItemAt(currentIndex);
        if (currentItem == null) {
            return;
        }
        // The first item is marked before its check runs so the UI highlights it right away.
        currentItem.setPatrolling(true);
        SwingUtilities.invokeLater(() -> {
            if (patrolUpdateCallback != null) {
                patrolUpdateCallback.run();
            }
        });
        
        // Besides a stop or interrupt, the loop also ends when the list becomes empty.
        while (isRunning && !patrolItems.isEmpty() && !Thread.currentThread().isInterrupted()) {
            // 检查是否需要重置巡逻
            if (resetRequested) {
                // The flag is cleared before resetting, so a width change made during the rest of
                // this pass triggers one more reset on the next pass.
                resetRequested = false;
                // 清除当前巡逻状态
                currentItem.setPatrolling(false);
                // 重置到第1个
                currentIndex = 0;
                currentItem = patrolItemAt(currentIndex);
                if (currentItem == null) {
                    break;
                }
                currentItem.setPatrolling(true);
                SwingUtilities.invokeLater(() -> {
                    if (patrolUpdateCallback != null) {
                        patrolUpdateCallback.run();
                    }
                });
            }
            
            // 执行当前项的检测和操作
            executePatrolItem(currentItem);
            
            // 等待1秒
            if (isRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    // Each item stays the current one for 1 second after its check before the
                    // cursor moves.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            // 计算下一个索引（巡逻中列表被删减、当前下标已越界时，视为一轮结束）
            int nextIndex = currentIndex < patrolItems.size()
                    ? getNextSnakeIndex(currentIndex, patrolItems.size(), cardsPerRow) : 0;
            
            // 检查是否在循环末尾需要批量等待
            boolean isFullRound = nextIndex == 0;
            
            // A next index of 0 marks the end of a round: the last item stays highlighted through
            // the 8 s wait, then the round restarts at index 0. With a single item every step is a
            // round end, so it is checked about every 9 seconds plus command time.
            if (isFullRound && isRunning && !Thread.currentThread().isInterrupted()) {
                // 循环末尾：等待8秒，然后重新开始
                try {
                    Thread.sleep(8000); // 8秒批量等待
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                
                // 重新开始循环，移除当前巡逻状态
                currentItem.setPatrolling(false);
                
                // 跳回到第1个位置
                currentIndex = 0;
                currentItem = patrolItemAt(currentIndex);
                if (currentItem == null) {
                    break;
                }
                currentItem.setPatrolling(true);
                
                // 立即更新UI
                SwingUtilities.invokeLater(() -> {
                    if (patrolUpdateCallback != null) {
                        patrolUpdateCallback.run();
                    }
                });
            } else {
                // 正常跳转到下一个位置
                if (isRunning && !Thread.currentThread().isInterrupted()) {
                    // 移除当前巡逻状态，设置下一个为巡逻状态
                    currentItem.setPatrolling(false);
                    
                    // 跳转到下一个位置
                    currentIndex = nextIndex;
                    // patrolItemAt tolerates a list that shrank since nextIndex was computed,
                    // falling back to the first item.
                    currentItem = patrolItemAt(currentIndex);
                    if (currentItem == null) {
                        break;
                    }
                    currentItem.setPatrolling(true);
                    
                    // 立即更新UI
                    SwingUtilities.invokeLater(() -> {
                        if (patrolUpdateCallback != null) {
                            patrolUpdateCallback.run();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * 取巡逻列表的第 index 项；列表可能在巡逻中被删减：下标越界时取第1项，列表已空时返回 null
     */
    private PatrolItem patrolItemAt(int index) {
        // Locking on the synchronized list keeps the emptiness check, the size check and the get
        // from interleaving with other list changes.
        synchronized (patrolItems) {
            if (patrolItems.isEmpty()) {
                return null;
            }
            // For example, with 3 items left, index 5 returns the item at 0.
            return patrolItems.get(index < patrolItems.size() ? index : 0);
        }
    }
    
    /**
     * Runs on the patrol thread and sets status directly on the shared item; only the redraw is
     * handed to the event thread.
     */
    private void executePatrolItem(PatrolItem item) {
        try {
            // 执行检查命令
            String output = executeCommand(item.getHost(), item.getCheckCommand());
            
            // 检查输出是否包含关键词（区分大小写）
            if (output.contains(item.getCheckKeyword())) {
                // RUNNING only when stdout contains the keyword exactly as given; a command that
                // exits nonzero with stderr text throws in executeCommand and ends up in the catch
                // as STOPPED.
                item.setStatus(PatrolStatus.RUNNING);
                item.setErrorMessage(null);
            } else {
                item.setStatus(PatrolStatus.STOPPED);
                item.setErrorMessage("检查命令执行结果未包含关键词");
            }
            
            SwingUtilities.invokeLater(() -> {
                if (patrolUpdateCallback != null) {
                    patrolUpdateCallback.run();
                }
            });
        } catch (Exception e) {
            // Any failure, including SSH connect errors, host-key rejection and command errors,
            // marks the item STOPPED with the exception message.
            item.setStatus(PatrolStatus.STOPPED);
            item.setErrorMessage(e.getMessage());
            LOG.error("执行巡逻项失败: " + e.getMessage(), e);
            
            SwingUtilities.invokeLater(() -> {
                if (patrolUpdateCallback != null) {
                    patrolUpdateCallback.run();
                }
            });
        }
    }
    
    /**
     * 启动应用
     */
    public void startApplication(PatrolItem item) {
        // 在后台线程中执行，避免阻塞UI
        Thread t = new Thread(() -> {
            try {
                // Runs on its own daemon thread, so it can overlap a patrol check that uses the
                // same cached session.
                LOG.info("执行启动命令: " + item.getRunCommand());
                // 这里不重试，直接执行
                executeCommand(item.getHost(), item.getRunCommand());
                
                // 在UI线程中更新状态
                SwingUtilities.invokeLater(() -> {
                    // RUNNING here only means the command returned without throwing; the next
                    // patrol check re-evaluates it against the keyword.
                    item.setStatus(PatrolStatus.RUNNING);
                    item.setErrorMessage(null);
                    LOG.info("启动命令已执行完成");
                    
                    if (patrolUpdateCallback != null) {
                        patrolUpdateCallback.run();
                    }
                    
                    // 显示成功提示
                    JOptionPane.showMessageDialog(null, 
                        "应用 \"" + item.getAppName() + "\" 启动成功", 
                        "执行成功", 
                        JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    item.setStatus(PatrolStatus.STOPPED);
                    item.setErrorMessage(e.getMessage());
                    
                    if (patrolUpdateCallback != null) {
                        patrolUpdateCallback.run();
                    }
                    
                    // 显示失败提示
                    JOptionPane.showMessageDialog(null, 
                        "应用 \"" + item.getAppName() + "\" 启动失败: " + e.getMessage(), 
                        "执行失败", 
                        JOptionPane.ERROR_MESSAGE);
                });
                
                LOG.error("启动应用失败: " + e.getMessage(), e);
            }
        }, "Start-Application-Thread");
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * 停止应用
     */
    public void stopApplication(PatrolItem item) {
        // 在后台线程中执行，避免阻塞UI
        Thread t = new Thread(() -> {
            try {
                LOG.info("执行停止命令: " + item.getStopCommand());
                // 这里不重试，直接执行
                executeCommand(item.getHost(), item.getStopCommand());
                
                // 在UI线程中更新状态
                SwingUtilities.invokeLater(() -> {
                    // Status becomes STOPPED only on success; in the catch below just the error
                    // message changes and the earlier status stays.
                    item.setStatus(PatrolStatus.STOPPED);
                    item.setErrorMessage(null);
                    LOG.info("停止命令已执行完成");
                    
                    if (patrolUpdateCallback != null) {
                        patrolUpdateCallback.run();
                    }
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    item.setErrorMessage(e.getMessage());
                    
                    if (patrolUpdateCallback != null) {
                        patrolUpdateCallback.run();
                    }
                });
                
                LOG.error("停止应用失败: " + e.getMessage(), e);
            }
        }, "Stop-Application-Thread");
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * 测试主机连接状态
     * 测试SSH会话是否正常连接
     */
    public void checkHost(PatrolItem item) {
        // Runs on the caller's thread and can block for the 10 s connect timeout when no live
        // session is cached; it never runs the update callback. A null host leaves the flag false
        // and sets no message.
        try {
            // 清除之前的状态
            item.setHostCheckSuccess(false);
            
            // 通过获取SSH会话来测试连接
            SshConnection host = item.getHost();
            if (host != null) {
                // 尝试获取或创建连接
                Session session = getOrCreateSession(host);
                
                // A cached live session counts as success without any new round trip to the host.
                if (session != null && session.isConnected()) {
                    // SSH会话正常，认为主机检测成功
                    item.setHostCheckSuccess(true);
                    item.setErrorMessage(null);
                    LOG.info("主机 " + host.getHost() + " 检测成功");
                } else {
                    // 会话无效，连接失败
                    item.setErrorMessage("主机连接失败");
                }
            }
        } catch (Exception e) {
            item.setHostCheckSuccess(false);
            item.setErrorMessage(e.getMessage());
            LOG.error("检查主机失败: " + e.getMessage(), e);
        }
    }
    
    private Session getOrCreateSession(SshConnection connection) throws Exception {
        synchronized (sshSessions) {
            // The lookup relies on the map's key equality for SshConnection.
            Session existingSession = sshSessions.get(connection);
            if (existingSession != null && existingSession.isConnected()) {
                return existingSession;
            }
            
            // A cached but disconnected session is closed and dropped before a new one is made,
            // keeping at most one entry per connection.
            if (existingSession != null) {
                try {
                    existingSession.disconnect();
                } catch (Exception e) {
                    // 忽略断开连接时的异常
                }
                sshSessions.remove(connection);
            }
            
            // Creation happens while holding the lock, so other threads needing any session wait
            // through this connect.
            Session session = createSession(connection);
            sshSessions.put(connection, session);
            return session;
        }
    }
    
    private Session createSession(SshConnection connection) throws Exception {
        // JSch全局设置：严格检查主机密钥
        JSch.setConfig("StrictHostKeyChecking", "yes");
        // Known hosts are loaded into the shared instance before each connect, so host-key checks
        // use the current list.
        SshKnownHosts.apply(jsch);
        
        String username = connection.getUsername();
        // Jump-host mode sends a composite user name: user "ops" with jump prompt "web01" becomes
        // "ops/web01/root".
        if (connection.getConnectionMode() == SshConnection.ConnectionMode.JUMP_HOST) {
            // 跳板链格式: username/jump_prompt/root
            username = username + "/" + connection.getJumpPrompt() + "/root";
        }

        Session session = jsch.getSession(
                username,
                connection.getHost(),
                connection.getPort()
        );

        // The password is set only when non-empty, so key-only connections rely on the identities
        // held by the shared JSch.
        if (connection.getPassword() != null && !connection.getPassword().isEmpty()) {
            session.setPassword(connection.getPassword());
        }

        if (connection.getPrivateKeyPath() != null && !connection.getPrivateKeyPath().isEmpty()) {
            // addIdentity registers the key on the shared JSch, so it is also offered to sessions
            // for other hosts created later.
            jsch.addIdentity(connection.getPrivateKeyPath());
        }

        // 严格检查主机密钥：不在 known_hosts 中或与之不符的主机拒绝连接
        session.setConfig("StrictHostKeyChecking", "yes");
        
        // 配置心跳包
        SshHeartbeatManager.configureHeartbeat(session);
        
        // 10 s connect timeout; a failure throws out of getOrCreateSession before anything is
        // cached.
        session.connect(10000);
        
        // 连接成功后检测操作系统类型
        LOG.info("SSH会话连接成功，开始检测操作系统类型...");
        SshConnection.OsType detectedOsType = OsTypeDetector.detectOsType(session);
        // The detected OS type is written onto the connection object itself, visible to all other
        // holders of it.
        connection.setOsType(detectedOsType);
        LOG.info("操作系统类型检测结果: {} ({})", 
            detectedOsType, detectedOsType.getDescription());
        
        LOG.info("SSH连接已建立: " + connection.getHost());
        
        return session;
    }
    
    private String executeCommand(SshConnection connection, String command) throws Exception {
        Session session = getOrCreateSession(connection);
        // Each command gets a fresh exec channel over the cached session; the streams are taken
        // before connect so output right after start is captured.
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        
        InputStream in = channel.getInputStream();
        InputStream err = channel.getErrStream();
        
        channel.connect(10000);
        
        // 使用非阻塞方式读取输出
        StringBuilder output = new StringBuilder();
        StringBuilder error = new StringBuilder();
        byte[] tmp = new byte[4096];
        
        // Output is polled every 100 ms instead of read blockingly, so a command that never closes
        // is cut off after about 10 seconds plus one poll.
        long startTime = System.currentTimeMillis();
        long maxWaitTime = 10000; // 最大等待10秒
        
        while (true) {
            // 读取标准输出
            while (in.available() > 0) {
                int i = in.read(tmp, 0, tmp.length);
                if (i < 0) break;
                output.append(new String(tmp, 0, i));
            }
            
            // 读取错误输出
            while (err.available() > 0) {
                int i = err.read(tmp, 0, tmp.length);
                if (i < 0) break;
                error.append(new String(tmp, 0, i));
            }
            
            // 检查通道是否关闭且数据已读完
            if (channel.isClosed()) {
                // 通道关闭后，再读取一次确保所有数据都读取了
                boolean hasMore = false;
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, tmp.length);
                    if (i > 0) {
                        output.append(new String(tmp, 0, i));
                        hasMore = true;
                    }
                }
                while (err.available() > 0) {
                    int i = err.read(tmp, 0, tmp.length);
                    if (i > 0) {
                        error.append(new String(tmp, 0, i));
                        hasMore = true;
                    }
                }
                // The loop exits only once the channel is closed and a pass finds no further
                // bytes, so output written just before close is kept.
                if (!hasMore) {
                    break;
                }
            }
            
            // 超时检查
            if (System.currentTimeMillis() - startTime > maxWaitTime) {
                // After a timeout the partial output is still judged like a finished run, with
                // whatever exit status the channel reports.
                LOG.warn("命令执行超时: " + command);
                break;
            }
            
            // 短暂休眠，避免CPU占用过高
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // 巡逻被停止：保留中断标志，不再等待输出
                Thread.currentThread().interrupt();
                // The interrupt flag is restored so the patrol loop sees it and stops after this
                // check.
                break;
            }
        }
        
        // JSch reports -1 here when no exit status has arrived yet, as after a timeout or
        // interrupt.
        int exitStatus = channel.getExitStatus();
        channel.disconnect();
        
        String result = output.toString();
        String errorStr = error.toString();
        
        // 记录输出用于调试
        LOG.debug("命令执行结果 (exit={}):\n{}", exitStatus, result);
        if (!errorStr.isEmpty()) {
            LOG.debug("命令执行错误输出:\n{}", errorStr);
        }
        
        // 如果退出状态非0且有错误输出，抛出异常
        if (exitStatus != 0 && !errorStr.isEmpty()) {
            // A nonzero exit with empty stderr still returns stdout and a zero exit ignores
            // stderr, so callers get an exception only when both indicate failure.
            throw new RuntimeException("命令执行失败: " + errorStr);
        }
        
        return result;
    }
    
    private void disconnectAllSessions() {
        synchronized (sshSessions) {
            // Each session is disconnected on its own so one failure does not keep the rest open;
            // the map is cleared afterwards either way.
            for (Session session : sshSessions.values()) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    LOG.warn("断开SSH连接失败: " + e.getMessage(), e);
                }
            }
            sshSessions.clear();
        }
    }
    
    private void savePatrolItems() {
        // 保存到用户主目录下的 .yyssh 目录
        File yysshDir = new File(System.getProperty("user.home"), YYSSH_DIR);
        // If the directory cannot be created, FileWriter throws below and the error is only
        // logged; the in-memory list is unaffected.
        if (!yysshDir.exists()) {
            yysshDir.mkdirs();
        }
        
        File file = new File(yysshDir, PATROL_FILE);
        try (Writer writer = new FileWriter(file)) {
            // The whole list is written each time, replacing the previous file contents.
            gson.toJson(patrolItems, writer);
            LOG.info("巡逻项已保存到配置文件");
        } catch (IOException e) {
            LOG.error("保存巡逻项失败: " + e.getMessage(), e);
        }
    }
    
    private void loadPatrolItems() {
        // 从用户主目录下的 .yyssh 目录加载
        File yysshDir = new File(System.getProperty("user.home"), YYSSH_DIR);
        File file = new File(yysshDir, PATROL_FILE);
        // A missing file means an empty list, with nothing logged.
        if (!file.exists()) {
            return;
        }
        
        try (Reader reader = new FileReader(file)) {
            Type listType = new TypeToken<List<PatrolItem>>(){}.getType();
            List<PatrolItem> loaded = gson.fromJson(reader, listType);
            // Gson returns null for an empty file, which also leaves the list empty.
            if (loaded != null) {
                patrolItems.addAll(loaded);
                // 重置状态为未知，避免显示错误的状态
                for (PatrolItem item : patrolItems) {
                    // Saved status is discarded; items show UNKNOWN until the patrol checks them
                    // again.
                    item.setStatus(PatrolStatus.UNKNOWN);
                }
                // 加载后自动排序
                patrolItems.sort((a, b) -> a.getHostName().compareTo(b.getHostName()));
                LOG.info("从配置文件加载了 " + loaded.size() + " 个巡逻项");
            }
        } catch (IOException | JsonParseException e) {
            // On a read or parse error the list stays empty, since items are added only after
            // parsing succeeds.
            LOG.error("加载巡逻项失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 导出巡逻配置
     * 只导出: appName, hostName, checkCommand, checkKeyword, runCommand, stopCommand
     */
    public void exportPatrolConfig(File file) {
        List<ExportPatrolItem> exportItems = new ArrayList<>();
        // Only the six fields copied by ExportPatrolItem are written; the SshConnection itself is
        // reduced to its host name string.
        for (PatrolItem item : patrolItems) {
            exportItems.add(new ExportPatrolItem(item));
        }
        
        try (Writer writer = new FileWriter(file)) {
            // Uses the same pretty printing as the saved file; failures are only logged, so the
            // caller gets no signal.
            gson.toJson(exportItems, writer);
            LOG.info("巡逻项配置已导出到 " + file.getAbsolutePath());
        } catch (IOException e) {
            LOG.error("导出巡逻项配置失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 导入巡逻配置
     * 从配置文件读取巡逻项，根据hostName查找主机（优先使用name，其次使用host）
     */
    public void importPatrolConfig(File file) {
        try (Reader reader = new FileReader(file)) {
            Type listType = new TypeToken<List<ExportPatrolItem>>(){}.getType();
            List<ExportPatrolItem> imported = gson.fromJson(reader, listType);
            
            // The current list is replaced only after the file parses; a read or parse error
            // leaves it untouched.
            if (imported != null) {
                // 清空现有巡逻项
                patrolItems.clear();
                
                // 导入新的巡逻项
                for (ExportPatrolItem exportItem : imported) {
                    // Entries whose host name matches no known connection come back null and are
                    // dropped.
                    PatrolItem item = exportItem.toPatrolItem();
                    if (item != null) {
                        patrolItems.add(item);
                    }
                }
                
                // 排序并保存
                patrolItems.sort((a, b) -> a.getHostName().compareTo(b.getHostName()));
                savePatrolItems();
                resumePatrolIfIdle();
                
                // The logged count is the number of entries in the file, including any skipped for
                // an unknown host.
                LOG.info("从 " + file.getAbsolutePath() + " 导入了 " + imported.size() + " 个巡逻项");
            }
        } catch (IOException | JsonParseException e) {
            LOG.error("导入巡逻项配置失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 导出巡逻项配置（精简版）
     */
    private static class ExportPatrolItem {
        /**
         * Portable form of a patrol item holding names and commands only; the host is kept as a
         * string that toPatrolItem resolves against the current connection list.
         */
        private String appName;
        private String hostName;  // 使用name或host作为主机标识
        private String checkCommand;
        private String checkKeyword;
        private String runCommand;
        private String stopCommand;
        
        public ExportPatrolItem() {
            // Gson反序列化需要
        }
        
        public ExportPatrolItem(PatrolItem patrolItem) {
            this.appName = patrolItem.getAppName();
            // Stored as given by getHostName; on import it is matched first against connection
            // names, then host addresses.
            this.hostName = patrolItem.getHostName();
            this.checkCommand = patrolItem.getCheckCommand();
            this.checkKeyword = patrolItem.getCheckKeyword();
            this.runCommand = patrolItem.getRunCommand();
            this.stopCommand = patrolItem.getStopCommand();
        }
        
        /**
         * 将导出项转换为PatrolItem
         * 根据hostName查找主机连接
         */
        public PatrolItem toPatrolItem() {
            // 查找主机连接（优先使用name，其次使用host）
            SshConnection host = null;
            
            // 首先尝试通过name查找
            for (SshConnection conn : SshConnectionManager.getInstance().getAllConnections()) {
                // The first connection whose name equals the string wins, so duplicate names
                // resolve to the earliest in the manager's list.
                if (conn.getName() != null && conn.getName().equals(hostName)) {
                    host = conn;
                    break;
                }
            }
            
            // 如果name找不到，尝试通过host查找
            if (host == null) {
                // Address lookup runs only when no name matched, so a name match takes priority
                // even if another connection's address equals the same string.
                for (SshConnection conn : SshConnectionManager.getInstance().getAllConnections()) {
                    if (conn.getHost() != null && conn.getHost().equals(hostName)) {
                        host = conn;
                        break;
                    }
                }
            }
            
            if (host == null) {
                LOG.warn("未找到主机: " + hostName);
                return null;
            }
            
            // The new item gets its starting status from the PatrolItem constructor; saving and
            // sorting are left to importPatrolConfig.
            return new PatrolItem(appName, host, checkCommand, checkKeyword, runCommand, stopCommand);
        }
        
        public String getAppName() {
            return appName;
        }
        
        public void setAppName(String appName) {
            this.appName = appName;
        }
        
        public String getHostName() {
            return hostName;
        }
        
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
        
        public String getCheckCommand() {
            return checkCommand;
        }
        
        public void setCheckCommand(String checkCommand) {
            this.checkCommand = checkCommand;
        }
        
        public String getCheckKeyword() {
            return checkKeyword;
        }
        
        public void setCheckKeyword(String checkKeyword) {
            this.checkKeyword = checkKeyword;
        }
        
        public String getRunCommand() {
            return runCommand;
        }
        
        public void setRunCommand(String runCommand) {
            this.runCommand = runCommand;
        }
        
        public String getStopCommand() {
            return stopCommand;
        }
        
        public void setStopCommand(String stopCommand) {
            this.stopCommand = stopCommand;
        }
    }
}
