/*
 * Holds one application to patrol on an SSH connection: the shell commands to check, start and
 * stop it, a keyword, and mutable result state (status, error message, host-check and patrolling
 * flags). Callers read and set these through plain getters and setters, with no validation.
 * Equality and hashing depend only on the app name and host, so an item keeps its identity while
 * its status and commands change.
 */
package com.jediterm.app.patrol;

import com.jediterm.ssh.SshConnection;

import java.util.Objects;

public class PatrolItem {
    private String appName;
    private SshConnection host;
    private String checkCommand;
    private String checkKeyword;
    private String runCommand;
    private String stopCommand;
    private PatrolStatus status;
    private String errorMessage;
    private boolean hostCheckSuccess;
    private boolean isPatrolling;

    /**
     * The no-arg constructor leaves the name, host and command strings null; only the status and
     * the two flags get defaults.
     */
    public PatrolItem() {
        this.status = PatrolStatus.UNKNOWN;
        this.hostCheckSuccess = false;
        this.isPatrolling = false;
    }

    public PatrolItem(String appName, SshConnection host, String checkCommand,
                      String checkKeyword, String runCommand, String stopCommand) {
        this.appName = appName;
        this.host = host;
        this.checkCommand = checkCommand;
        this.checkKeyword = checkKeyword;
        this.runCommand = runCommand;
        this.stopCommand = stopCommand;
        this.status = PatrolStatus.UNKNOWN;
        this.hostCheckSuccess = false;
        this.isPatrolling = false;
    }

    // Getters and Setters
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public SshConnection getHost() {
        return host;
    }

    public void setHost(SshConnection host) {
        this.host = host;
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

    public PatrolStatus getStatus() {
        return status;
    }

    public void setStatus(PatrolStatus status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isHostCheckSuccess() {
        return hostCheckSuccess;
    }

    public void setHostCheckSuccess(boolean hostCheckSuccess) {
        this.hostCheckSuccess = hostCheckSuccess;
    }

    public boolean isPatrolling() {
        return isPatrolling;
    }

    public void setPatrolling(boolean patrolling) {
        isPatrolling = patrolling;
    }

    /**
     * Prefers the connection's name and falls back to its host when the name is null. It returns
     * an empty string rather than null when no host is set, so toString yields "app@" instead of
     * "app@null".
     */
    public String getHostName() {
        if (host != null) {
            return host.getName() != null ? host.getName() : host.getHost();
        }
        return "";
    }

    @Override
    public String toString() {
        return appName + "@" + getHostName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PatrolItem that = (PatrolItem) o;

        // Two items for the same app on the same connection are equal even if their commands or
        // status differ. Changing appName or host while the item is a key in a hash set or map
        // would strand it there.
        return Objects.equals(appName, that.appName) && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal items hash alike; a null field
        // contributes 0.
        int result = Objects.hashCode(appName);
        result = 31 * result + Objects.hashCode(host);
        return result;
    }
}
