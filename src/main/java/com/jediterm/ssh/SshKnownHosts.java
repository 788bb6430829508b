package com.jediterm.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.File;

/**
 * JSch 连接与 ssh 命令共用 ~/.ssh/known_hosts 核对主机密钥
 */
public final class SshKnownHosts {

    private SshKnownHosts() {
        // 工具类，禁止实例化
    }

    /**
     * ~/.ssh/known_hosts 存在时，让 jsch 按它核对主机密钥
     */
    public static void apply(JSch jsch) throws JSchException {
        // user.home is read on every call, so a user.home changed at runtime (as the tests do)
        // takes effect on the next connection.
        File knownHosts = new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts");
        // A missing file, or a directory of that name, leaves jsch untouched.
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
        }
    }
}
