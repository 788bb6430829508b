/*
 * Holds one fixed keep-alive policy: a 60-second interval and a limit of 3 unanswered probes. It
 * exposes that policy in two ways, applied directly to a JSch session or as an option string
 * appended to a command-line ssh invocation, so both connection paths use the same values.
 */
package com.jediterm.ssh;

import com.jcraft.jsch.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH心跳管理工具类
 * 提供SSH连接的心跳检测功能
 */
public final class SshHeartbeatManager {
    private static final Logger LOG = LoggerFactory.getLogger(SshHeartbeatManager.class);

    // 心跳间隔（毫秒）：60秒
    private static final int DEFAULT_SERVER_ALIVE_INTERVAL_MS = 60000;
    // 心跳计数阈值：连续3次无响应则判定连接失效
    private static final int DEFAULT_SERVER_ALIVE_COUNT_MAX = 3;

    // SSH命令行心跳参数（秒为单位）
    private static final String SSH_COMMAND_HEARTBEAT_OPTIONS =
            " -o ServerAliveInterval=" + (DEFAULT_SERVER_ALIVE_INTERVAL_MS / 1000) +
            " -o ServerAliveCountMax=" + DEFAULT_SERVER_ALIVE_COUNT_MAX;

    private SshHeartbeatManager() {
        // 工具类，禁止实例化
    }

    /**
     * 为JSch Session配置心跳参数
     * 启用SSH心跳检测，发现连接失效
     *
     * @param session JSch SSH会话对象
     */
    public static void configureHeartbeat(Session session) {
        // A null session is ignored without logging anything.
        if (session == null) {
            return;
        }

        try {
            session.setServerAliveInterval(DEFAULT_SERVER_ALIVE_INTERVAL_MS);
            session.setServerAliveCountMax(DEFAULT_SERVER_ALIVE_COUNT_MAX);
            LOG.debug("SSH heartbeat configured: interval={}ms, countMax={}",
                      DEFAULT_SERVER_ALIVE_INTERVAL_MS, DEFAULT_SERVER_ALIVE_COUNT_MAX);
        } catch (Exception e) {
            // Failures are only logged, so the caller's connection goes ahead without the
            // heartbeat settings.
            LOG.warn("Failed to configure SSH heartbeat: {}", e.getMessage());
        }
    }

    /**
     * 获取SSH命令行心跳参数
     * 用于构建ssh命令，启用服务器存活检测
     *
     * @return 心跳参数字符串
     */
    public static String getSshCommandHeartbeatOptions() {
        return SSH_COMMAND_HEARTBEAT_OPTIONS;
    }
}
