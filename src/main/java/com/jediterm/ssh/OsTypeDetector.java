/*
 * Guesses the remote host's operating system over a connected JSch session by running a fixed
 * series of shell probes, one exec channel each, and returning the first OsType a probe's output
 * matches. The order runs from a Windows version command, through /etc/os-release (read by
 * parseOsRelease with extractField), the redhat, SUSE and Debian marker files and lsb_release, to
 * uname. executeCommand turns any failure or empty output into null, so a failed probe just passes
 * control to the next one. UNKNOWN is returned for a missing or disconnected session, when nothing
 * matches, or when an exception escapes.
 */
package com.jediterm.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过SSH会话检测远程主机的操作系统类型
 */
public class OsTypeDetector {

    private static final Logger LOG = LoggerFactory.getLogger(OsTypeDetector.class);

    /**
     * 检测远程操作系统类型
     *
     * @param session SSH会话
     * @return 操作系统类型，无法确定时返回 UNKNOWN
     */
    public static SshConnection.OsType detectOsType(Session session) {
        // Without a live session no channel can be opened, so it returns UNKNOWN before running
        // any probe.
        if (session == null || !session.isConnected()) {
            LOG.warn("SSH会话未连接，无法检测操作系统类型");
            return SshConnection.OsType.UNKNOWN;
        }

        try {
            // 1. Windows系统 - 使用 ver 命令
            String windowsCheck = executeCommand(session, "ver 2>&1 || echo NOT_WINDOWS");
            if (windowsCheck != null && (windowsCheck.contains("Windows") || windowsCheck.contains("Microsoft"))) {
                LOG.info("检测到Windows系统");
                return SshConnection.OsType.WINDOWS;
            }

            // 2. 查看 /etc/os-release（现代Linux标准）
            String osRelease = executeCommand(session, "cat /etc/os-release 2>/dev/null");
            if (osRelease != null && !osRelease.isEmpty()) {
                SshConnection.OsType type = parseOsRelease(osRelease);
                // An UNKNOWN parse does not end detection; the marker-file probes below still run.
                if (type != SshConnection.OsType.UNKNOWN) {
                    return type;
                }
            }

            // 3. 查看 /etc/redhat-release（RHEL系列：CentOS、Rocky Linux、AlmaLinux）
            String redhatRelease = executeCommand(session, "cat /etc/redhat-release 2>/dev/null");
            if (redhatRelease != null && !redhatRelease.isEmpty()) {
                String lower = redhatRelease.toLowerCase();
                // Matching is case-insensitive after lowercasing, and every RHEL-like name is
                // reported as CENTOS.
                if (lower.contains("centos") || lower.contains("red hat") || lower.contains("rocky") 
                        || lower.contains("alma") || lower.contains("openeuler")) {
                    LOG.info("检测到RHEL系列系统: {}", redhatRelease.trim());
                    return SshConnection.OsType.CENTOS;
                }
            }

            // 4. 查看 /etc/SuSE-release（SUSE）
            String suseRelease = executeCommand(session, "cat /etc/SuSE-release 2>/dev/null || cat /etc/SUSE-brand 2>/dev/null");
            if (suseRelease != null && !suseRelease.isEmpty()) {
                if (suseRelease.toLowerCase().contains("suse")) {
                    LOG.info("检测到SUSE系统: {}", suseRelease.trim());
                    return SshConnection.OsType.SUSE;
                }
            }

            // 5. 查看 /etc/debian_version（Debian/Ubuntu）
            String debianVersion = executeCommand(session, "cat /etc/debian_version 2>/dev/null");
            // Any non-empty content counts, so plain Debian hosts are also reported as UBUNTU.
            if (debianVersion != null && !debianVersion.isEmpty()) {
                LOG.info("检测到Debian/Ubuntu系统");
                return SshConnection.OsType.UBUNTU;
            }

            // 6. 使用 lsb_release 命令（标准LSB工具）
            String lsbRelease = executeCommand(session, "lsb_release -si 2>/dev/null");
            if (lsbRelease != null && !lsbRelease.isEmpty()) {
                String distro = lsbRelease.trim().toLowerCase();
                if (distro.contains("ubuntu") || distro.contains("debian")) {
                    return SshConnection.OsType.UBUNTU;
                } else if (distro.contains("centos") || distro.contains("redhat") || distro.contains("rocky") 
                        || distro.contains("alma") || distro.contains("openeuler")) {
                    return SshConnection.OsType.CENTOS;
                } else if (distro.contains("suse") || distro.contains("opensuse")) {
                    return SshConnection.OsType.SUSE;
                }
            }

            // 7. 使用 uname -a（最后尝试）
            String uname = executeCommand(session, "uname -a 2>/dev/null");
            // This last probe matches only when a distribution name appears somewhere in the uname
            // output.
            if (uname != null && !uname.isEmpty()) {
                String unameLower = uname.toLowerCase();
                if (unameLower.contains("ubuntu") || unameLower.contains("debian")) {
                    return SshConnection.OsType.UBUNTU;
                } else if (unameLower.contains("centos") || unameLower.contains("redhat") 
                        || unameLower.contains("rocky") || unameLower.contains("alma")) {
                    return SshConnection.OsType.CENTOS;
                } else if (unameLower.contains("suse")) {
                    return SshConnection.OsType.SUSE;
                }
            }

            LOG.warn("无法确定操作系统类型，标记为未知");
            return SshConnection.OsType.UNKNOWN;

        } catch (Exception e) {
            // Any exception escaping the probes is logged with its stack trace and turned into
            // UNKNOWN, so the method does not throw.
            LOG.error("检测操作系统类型时出错: {}", e.getMessage(), e);
            return SshConnection.OsType.UNKNOWN;
        }
    }

    /**
     * 解析 /etc/os-release 内容
     *
     * @param content os-release 文件内容
     * @return 操作系统类型，无法识别时返回 UNKNOWN
     */
    private static SshConnection.OsType parseOsRelease(String content) {
        if (content == null || content.isEmpty()) {
            return SshConnection.OsType.UNKNOWN;
        }

        // 先检查 ID 字段（最准确）
        String id = extractField(content, "ID");
        if (id != null) {
            id = id.toLowerCase().replaceAll("\"", "").trim();
            if (id.contains("ubuntu") || id.contains("debian") || id.contains("linuxmint") || id.contains("elementary")) {
                LOG.info("检测到Ubuntu/Debian系列系统 (ID={})", id);
                return SshConnection.OsType.UBUNTU;
            } else if (id.contains("rhel") || id.contains("centos") || id.contains("rocky") 
                    || id.contains("alma") || id.contains("openeuler") || id.contains("fedora")
                    || id.contains("oracle") || id.contains("amzn")) {
                LOG.info("检测到RHEL系列系统 (ID={})", id);
                return SshConnection.OsType.CENTOS;
            } else if (id.contains("suse") || id.contains("opensuse")) {
                LOG.info("检测到SUSE系列系统 (ID={})", id);
                return SshConnection.OsType.SUSE;
            }
        }

        // 检查 NAME 字段
        String name = extractField(content, "NAME");
        if (name != null) {
            String nameLower = name.toLowerCase();
            if (nameLower.contains("ubuntu") || nameLower.contains("debian")) {
                return SshConnection.OsType.UBUNTU;
            } else if (nameLower.contains("centos") || nameLower.contains("red hat") 
                    || nameLower.contains("rocky") || nameLower.contains("alma") 
                    || nameLower.contains("openeuler")) {
                return SshConnection.OsType.CENTOS;
            } else if (nameLower.contains("suse")) {
                return SshConnection.OsType.SUSE;
            }
        }

        return SshConnection.OsType.UNKNOWN;
    }

    /**
     * 从 os-release 内容中提取字段值
     *
     * @param content os-release 文件内容
     * @param fieldName 字段名
     * @return 字段值，未找到时返回null
     */
    private static String extractField(String content, String fieldName) {
        if (content == null || content.isEmpty()) {
            return null;
        }

        // Lines are split on newline and trimmed, which also strips a trailing carriage return.
        // Requiring the field name plus "=" at the start keeps "ID" from matching VERSION_ID= or
        // ID_LIKE= lines and "NAME" from matching PRETTY_NAME=. The first matching line wins.
        String[] lines = content.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith(fieldName + "=")) {
                String value = line.substring(fieldName.length() + 1);
                // 去除引号
                value = value.replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
                return value;
            }
        }
        return null;
    }

    /**
     * 在远程主机上执行命令
     *
     * @param session SSH会话
     * @param command 要执行的命令
     * @return 命令输出（标准输出），失败或输出为空返回null
     */
    private static String executeCommand(Session session, String command) {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            // No stdin is supplied, so the remote command runs without input.
            channel.setInputStream(null);
            // The stdout stream is obtained before connecting, the usual JSch order, so it is in
            // place when output starts to arrive.
            InputStream stdout = channel.getInputStream();
            // The 5000 ms limit covers only opening the channel; the read loop below waits until
            // the remote side closes stdout.
            channel.connect(5000); // 5秒超时

            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stdout, StandardCharsets.UTF_8));
            String line;
            // Only stdout is collected, re-joined with newlines; stderr is not read here, which is
            // why the probes redirect it.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            channel.disconnect();

            String result = output.toString().trim();
            // Whitespace-only output is treated like no output and returned as null.
            return result.isEmpty() ? null : result;

        } catch (Exception e) {
            // Failures are logged at debug level and reported as null so the caller moves on to
            // its next probe. The channel is disconnected only if it is still connected.
            LOG.debug("执行命令失败 [{}]: {}", command, e.getMessage());
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
            return null;
        }
    }
}
