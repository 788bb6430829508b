/*
 * Appends previews of remote files to a command string: it lists the current remote directory over
 * SSH, finds file names that occur in the command, and adds the first characters of each matched
 * file's last line. Every remote step goes through execOnRemote, which opens a new exec channel on
 * one cached JSch session that is created on demand and reused until close. setCurrentDirectory
 * must be called before enrich, which otherwise returns the command unchanged, and any failure
 * along the way also gives back the original command. getOrCreateSession and close share the
 * instance lock, so creating and closing the session never overlap.
 */
package com.jediterm.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jediterm.ai.FileContextEnricher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH 文件上下文增强器。
 *
 * <p>本增强器在发送命令前，通过独立的 JSch channel 连接远程目标，
 * ls CWD 获取文件列表，然后检查命令中是否包含这些文件名，并读取匹配文件最后一行前 100 字符预览。
 *
 * <p>连接策略：
 * <ul>
 *   <li>非跳板机：直连 SSH 服务器，使用配置中的用户名。</li>
 *   <li>跳板机：直连 SSH 服务器，使用 {@code user/jumpPrompt/root} 格式的用户名。</li>
 * </ul>
 *
 * <p>使用前务必调用 {@link #setCurrentDirectory(String)} 设置文件解析根目录。
 */
public class SshFileContextEnricher implements FileContextEnricher {
  private static final Logger LOG = LoggerFactory.getLogger(SshFileContextEnricher.class);

  /** 命令超时时间（毫秒） */
  private static final int CHANNEL_TIMEOUT_MS = 5000;

  /** 文件末行最多读取字符数 */
  private static final int MAX_FILE_TAIL_CHARS = 100;

  /** 最多处理的文件数量 */
  private static final int MAX_MATCHED_FILES = 3;

  /**
   * Connection settings are read once in the constructor, so later setter calls on the
   * SshConnection do not reach this instance.
   */
  private final String host;
  private final int port;
  private final String username;
  private final String password;
  private final String privateKeyPath;
  private final boolean isJumpHost;
  private final String jumpPrompt;

  /**
   * Reused across enrich calls; replaced when found disconnected and set to null by close.
   */
  private Session cachedSession;

  /** 文件搜索根目录，必须由调用方通过 setCurrentDirectory 设置 */
  private String currentDirectory;

  public SshFileContextEnricher(SshConnection connection) {
    this.host = connection.getHost();
    this.port = connection.getPort();
    this.username = connection.getUsername();
    this.password = connection.getPassword();
    this.privateKeyPath = connection.getPrivateKeyPath();
    this.isJumpHost = connection.isJumpHostMode();
    this.jumpPrompt = connection.getJumpPrompt();
  }

  @Override
  public void setCurrentDirectory(String dir) {
    this.currentDirectory = dir;
  }

  @Override
  public String enrich(String command) {
    // A null or empty directory skips all remote work.
    if (currentDirectory == null || currentDirectory.isEmpty()) {
      LOG.debug("No CWD set, skipping file context enrichment");
      return command;
    }

    try {
      // 1. ls CWD 获取文件列表
      Set<String> fileNames = listFiles();
      if (fileNames.isEmpty()) {
        LOG.debug("Empty directory or ls failed, skipping enrichment");
        return command;
      }
      LOG.debug("Files in {}: {}", currentDirectory, fileNames);

      // 2. 查找命令中出现的文件名
      List<String> matchedFiles = matchFileNames(command, fileNames);
      if (matchedFiles.isEmpty()) {
        LOG.debug("No file names matched in command");
        return command;
      }
      LOG.info("Matched files in command: {}", matchedFiles);

      // 3. 读取每个匹配文件的最后一行前 100 字符
      StringBuilder fileContexts = new StringBuilder();
      // Each match costs one more remote command; a file whose tail is null or blank, from a read
      // failure or an empty last line, adds nothing.
      for (String fileName : matchedFiles) {
        String tail = readFileTail(fileName);
        if (tail != null && !tail.isEmpty()) {
          // For a match app.log whose last line is ERROR x, the suffix is ex-[文件: app.log
          // 末行首(100字): ERROR x], joined straight onto the command with no separator.
          fileContexts.append("ex-[文件: ").append(fileName)
              .append(" 末行首(").append(MAX_FILE_TAIL_CHARS).append("字): ")
              .append(truncate(tail, MAX_FILE_TAIL_CHARS))
              .append("]");
        }
      }

      if (fileContexts.length() > 0) {
        String enriched = command + fileContexts;
        LOG.info("Enriched command: {}", enriched);
        return enriched;
      }

      return command;
    } catch (Exception e) {
      LOG.warn("File context enrichment failed, returning original command: {}", e.getMessage());
      return command;
    }
  }

  // ==================== 文件名匹配 ====================

  /**
   * 查找命令中以子串形式出现的文件名。
   *
   * @param command   发送给 AI 的原始命令
   * @param fileNames ls CWD 得到的文件名集合
   * @return 命令中出现的文件名列表
   */
  private List<String> matchFileNames(String command, Set<String> fileNames) {
    // A plain substring test, so a file named a matches any command that contains that letter; at
    // most MAX_MATCHED_FILES (3) are kept, and since fileNames is a HashSet, which three win when
    // more match does not follow listing order.
    List<String> matched = new ArrayList<>();

    for (String fileName : fileNames) {
      if (command.contains(fileName) && matched.size() < MAX_MATCHED_FILES) {
        matched.add(fileName);
      }
    }

    return matched;
  }

  // ==================== 独立 channel 操作 ====================

  /**
   * 通过独立的 exec channel 执行 ls CWD 获取文件列表。
   */
  private Set<String> listFiles() {
    // ls -1 prints one name per line, and the directory is quoted so spaces in it stay one
    // argument; null or empty output gives an empty set.
    String output = execOnRemote("ls -1 " + shellEscape(currentDirectory));
    if (output == null || output.isEmpty()) {
      return Collections.emptySet();
    }
    Set<String> files = new HashSet<>();
    // Trimming after splitting on \n also removes a trailing \r; blank lines and the . and ..
    // entries are dropped.
    for (String line : output.split("\n")) {
      String name = line.trim();
      if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
        files.add(name);
      }
    }
    return files;
  }

  /**
   * 读取指定文件最后一行的前 {@value #MAX_FILE_TAIL_CHARS} 个字符。
   *
   * @param fileName 纯文件名（非路径），与 currentDirectory 拼接后读取
   */
  private String readFileTail(String fileName) {
    // fileName comes from the ls listing; for example, /var/log and app.log give /var/log/app.log.
    String filePath = currentDirectory + "/" + fileName;
    // tail keeps the last line and cut -c 1-100 shortens it on the remote side, so little more
    // than the preview travels back.
    String output = execOnRemote("tail -n 1 " + shellEscape(filePath)
        + " | cut -c 1-" + MAX_FILE_TAIL_CHARS + " ");
    if (output == null) {
      return null;
    }
    return output.trim();
  }

  // ==================== 独立 channel 通用方法 ====================

  /**
   * Shell 路径转义：始终用单引号包裹，并转义其中的单引号。
   */
  private String shellEscape(String path) {
    // For example, it's becomes 'it'\''s': the quote is closed, an escaped quote is added, and
    // quoting reopens.
    return "'" + path.replace("'", "'\\''") + "'";
  }

  /**
   * 在远程主机上执行命令。
   *
   * @param command shell 命令
   * @return 命令输出，失败返回 null
   */
  private String execOnRemote(String command) {
    ChannelExec channel = null;
    try {
      Session session = getOrCreateSession();
      if (session == null) {
        return null;
      }

      channel = (ChannelExec) session.openChannel("exec");
      channel.setCommand(command);
      InputStream in = channel.getInputStream();
      // connect waits up to 5000 ms for the channel to open; the read loop below then has its own
      // 5000 ms budget.
      channel.connect(CHANNEL_TIMEOUT_MS);

      byte[] buf = new byte[4096];
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      long startTime = System.currentTimeMillis();

      // Polls instead of blocking: it drains what is available, stops once the channel closes
      // after a final drain, or gives up after 5000 ms, sleeping 50 ms between empty checks; on
      // timeout the output collected so far is still returned.
      while (true) {
        if (in.available() > 0) {
          int n = in.read(buf, 0, Math.min(buf.length, in.available()));
          if (n >= 0) {
            output.write(buf, 0, n);
            continue;
          }
        }
        if (channel.isClosed()) {
          while (in.available() > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, in.available()));
            if (n <= 0) break;
            output.write(buf, 0, n);
          }
          break;
        }
        if (System.currentTimeMillis() - startTime > CHANNEL_TIMEOUT_MS) {
          LOG.warn("Command timed out: {}", command);
          break;
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          // Restores the interrupt flag and returns what had been read up to then.
          Thread.currentThread().interrupt();
          break;
        }
      }

      // 读完再整体解码，跨块的多字节字符才不会被拆坏
      return output.toString("UTF-8");
    } catch (Exception e) {
      LOG.warn("Failed to execute remote command '{}': {}", command, e.getMessage());
      return null;
    } finally {
      // Only the channel is closed here; the session stays open for later commands.
      if (channel != null) {
        try {
          channel.disconnect();
        } catch (Exception ignored) {
        }
      }
    }
  }

  // ==================== JSch Session 管理 ====================

  private synchronized Session getOrCreateSession() {
    try {
      // A live session is reused; a stale one is disconnected before a new one replaces it, and
      // null on failure tells callers to skip the remote step.
      if (cachedSession != null && cachedSession.isConnected()) {
        return cachedSession;
      }
      if (cachedSession != null) {
        try {
          cachedSession.disconnect();
        } catch (Exception ignored) {
        }
      }
      cachedSession = createSession();
      return cachedSession;
    } catch (Exception e) {
      LOG.warn("Failed to create JSch session: {}", e.getMessage());
      return null;
    }
  }

  /**
   * 创建 JSch 远程连接。
   *
   * <p>策略：
   * <ul>
   *   <li>普通模式：以配置的用户名登录目标主机（密码/密钥认证）。</li>
   *   <li>跳板机模式：连接同一目标主机，使用 {@code user/jumpPrompt/root} 格式的用户名。</li>
   * </ul>
   *
   * <p><b>注意：</b>本方法抛出的 {@link Exception} 会被 {@link #getOrCreateSession()} 捕获并记录，
   * 此时后续的文件上下文增强操作（ls、读取文件内容等）会失败。
   */
  private Session createSession() throws Exception {
    JSch jsch = new JSch();
    // With StrictHostKeyChecking set to yes, a host key that the known-hosts setup does not accept
    // makes connect throw, which getOrCreateSession turns into null.
    JSch.setConfig("StrictHostKeyChecking", "yes");
    SshKnownHosts.apply(jsch);

    String effectiveUsername = username;
    if (isJumpHost) {
      // 跳板机模式使用 user/jumpPrompt/root 格式的用户名
      effectiveUsername = username + "/" + jumpPrompt + "/root";
    }

    Session session = jsch.getSession(effectiveUsername, host, port);

    // Password and key are each applied only when non-empty, and both may be set.
    if (password != null && !password.isEmpty()) {
      session.setPassword(password);
    }
    if (privateKeyPath != null && !privateKeyPath.isEmpty()) {
      jsch.addIdentity(privateKeyPath);
    }

    session.setConfig("StrictHostKeyChecking", "yes");
    SshHeartbeatManager.configureHeartbeat(session);
    // Waits up to 10000 ms for the login.
    session.connect(10000);
    LOG.info("JSch session created for FileContextEnricher: {}@{}:{}",
        effectiveUsername, host, port);
    return session;
  }

  /**
   * 关闭缓存的 JSch 会话（终端或连接关闭时调用）；之后再增强命令会重新连接。
   */
  public synchronized void close() {
    if (cachedSession != null) {
      cachedSession.disconnect();
      // Clearing the field makes getOrCreateSession build a new session instead of checking a
      // disconnected one.
      cachedSession = null;
    }
  }

  private static String truncate(String text, int maxChars) {
    // Adds the ellipsis only when text is cut; for example, 120 characters give the first 100 plus
    // ..., 103 in all.
    if (text.length() <= maxChars) {
      return text;
    }
    return text.substring(0, maxChars) + "...";
  }
}
