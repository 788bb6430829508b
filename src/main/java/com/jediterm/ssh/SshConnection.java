/*
 * Holds the settings of one SSH target: name, host, port, credentials, group, direct or jump-host
 * mode with its prompt text, and the remote OS type, each with a plain getter and setter. Identity
 * is the id alone: equals and hashCode ignore every other field, so an edited connection still
 * equals its earlier state, and two entries for the same host with different ids stay distinct.
 * The nested enums pair each constant with the text shown for it.
 */
package com.jediterm.ssh;

import java.util.Objects;
import java.util.UUID;

/**
 * SSH连接配置（由 SshConnectionManager 以 JSON 保存）
 */
public class SshConnection {

    /**
     * 连接模式
     */
    public enum ConnectionMode {
        /**
         * The display names are user-facing text; code that compares modes uses the constants, as
         * isJumpHostMode does.
         */
        DIRECT("直连"),
        JUMP_HOST("堡垒机");

        private final String displayName;

        ConnectionMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * 远程操作系统类型
     */
    public enum OsType {
        UBUNTU("Ubuntu/Debian"),
        CENTOS("CentOS/RHEL"),
        SUSE("SUSE"),
        WINDOWS("Windows"),
        /**
         * UNKNOWN is the starting value of osType for a new connection.
         */
        UNKNOWN("未知");

        private final String description;

        OsType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    // 新建的连接得到新的ID，从文件读回的连接保留原ID
    private String id = UUID.randomUUID().toString();
    private String name;
    private String host;
    /**
     * A new connection starts at the standard SSH port 22 and in DIRECT mode.
     */
    private int port = 22;
    private String username;
    private String password;
    private String privateKeyPath;
    private String group;
    private ConnectionMode connectionMode = ConnectionMode.DIRECT;
    private String jumpPrompt;
    private OsType osType = OsType.UNKNOWN;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public boolean isJumpHostMode() {
        return connectionMode == ConnectionMode.JUMP_HOST;
    }

    public String getJumpPrompt() {
        return jumpPrompt;
    }

    public void setJumpPrompt(String jumpPrompt) {
        this.jumpPrompt = jumpPrompt;
    }

    public OsType getOsType() {
        return osType;
    }

    public void setOsType(OsType osType) {
        this.osType = osType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance of a subclass never equals an SshConnection, even
        // with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((SshConnection) o).id);
    }

    @Override
    public int hashCode() {
        // Built from id only, matching equals, so a connection can be looked up in hash-based
        // collections after any field other than id changes.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return (name != null ? name + " " : "") + "(" + username + "@" + host + ":" + port + ")";
    }
}
