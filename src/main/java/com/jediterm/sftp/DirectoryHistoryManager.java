/*
 * Remembers, per SSH connection key, the last local and the last remote directory, and keeps them
 * in a JSON file in the user's home directory. The single eagerly created instance loads that file
 * once, when the class is initialized. Getters read only the in-memory maps. Each save call
 * updates one map and then rewrites the whole file, both maps, through a temporary file that is
 * moved into place. Keys normally come from generateConnectionKey, in the form username@host:port.
 */
package com.jediterm.sftp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jediterm.ssh.SshConnection;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 目录历史管理器
 * 负责保存和加载本地目录、远程目录的浏览历史
 * 使用连接信息（用户名@主机:端口）作为键
 */
public class DirectoryHistoryManager {
    private static final Logger LOG = LoggerFactory.getLogger(DirectoryHistoryManager.class);
    
    private static final String CONFIG_FILE = ".sftp_directory_history.json";
    /**
     * Eager creation means loadHistory runs during class initialization, before the first
     * getInstance call returns.
     */
    private static final DirectoryHistoryManager INSTANCE = new DirectoryHistoryManager();
    
    /**
     * Maps a connection key to the last directory; it is written to the file together with
     * remoteDirectoryHistory on every save.
     */
    private final Map<String, String> localDirectoryHistory;
    private final Map<String, String> remoteDirectoryHistory;
    
    private DirectoryHistoryManager() {
        this.localDirectoryHistory = new HashMap<>();
        this.remoteDirectoryHistory = new HashMap<>();
        loadHistory();
    }
    
    public static DirectoryHistoryManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * 保存本地目录历史
     */
    public void saveLocalDirectory(String connectionKey, String directory) {
        // Replaces any earlier directory for the key; if the file write fails, it is only logged
        // and the new value stays in memory.
        localDirectoryHistory.put(connectionKey, directory);
        saveHistory();
    }
    
    /**
     * 保存远程目录历史
     */
    public void saveRemoteDirectory(String connectionKey, String directory) {
        remoteDirectoryHistory.put(connectionKey, directory);
        saveHistory();
    }
    
    /**
     * 获取本地目录历史
     */
    public String getLocalDirectory(String connectionKey) {
        // Returns null for a key never saved, and for every key when the file was missing or could
        // not be read.
        return localDirectoryHistory.get(connectionKey);
    }
    
    /**
     * 获取远程目录历史
     */
    public String getRemoteDirectory(String connectionKey) {
        return remoteDirectoryHistory.get(connectionKey);
    }
    
    private void loadHistory() {
        try {
            Path configPath = getConfigPath();
            // A missing file leaves both maps empty without logging an error.
            if (Files.exists(configPath)) {
                try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                    Gson gson = new Gson();
                    // Any parse or type failure, including a value that is not a JSON string,
                    // lands in the catch below; entries put before the failure stay loaded.
                    JsonObject root = gson.fromJson(reader, JsonObject.class);
                    
                    // 加载本地目录历史
                    if (root.has("local")) {
                        JsonObject localObj = root.getAsJsonObject("local");
                        for (String key : localObj.keySet()) {
                            localDirectoryHistory.put(key, localObj.get(key).getAsString());
                        }
                    }
                    
                    // 加载远程目录历史
                    if (root.has("remote")) {
                        JsonObject remoteObj = root.getAsJsonObject("remote");
                        for (String key : remoteObj.keySet()) {
                            remoteDirectoryHistory.put(key, remoteObj.get(key).getAsString());
                        }
                    }
                    
                    LOG.debug("加载目录历史成功: 本地={}, 远程={}", 
                        localDirectoryHistory.size(), remoteDirectoryHistory.size());
                }
            }
        } catch (Exception e) {
            LOG.error("加载目录历史失败: {}", e.getMessage(), e);
        }
    }
    
    private void saveHistory() {
        try {
            Path configPath = getConfigPath();
            // For a path under user.home this is the home directory itself, so createDirectories
            // normally does nothing.
            Path configDir = configPath.getParent();
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }
            
            JsonObject root = new JsonObject();
            
            // 保存本地目录历史
            JsonObject localObj = new JsonObject();
            for (Map.Entry<String, String> entry : localDirectoryHistory.entrySet()) {
                localObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("local", localObj);
            
            // 保存远程目录历史
            JsonObject remoteObj = new JsonObject();
            for (Map.Entry<String, String> entry : remoteDirectoryHistory.entrySet()) {
                remoteObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("remote", remoteObj);
            
            // 写入临时文件后原子替换
            Path tempPath = configPath.resolveSibling(configPath.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tempPath, StandardCharsets.UTF_8)) {
                Gson gson = new Gson();
                gson.toJson(root, writer);
            }
            // With ATOMIC_MOVE a reader sees either the old or the new file, never a partly
            // written one; if the move throws, the error is logged and the old file is kept.
            Files.move(tempPath, configPath, 
                StandardCopyOption.REPLACE_EXISTING, 
                StandardCopyOption.ATOMIC_MOVE);
            
            LOG.debug("保存目录历史成功: 本地={}, 远程={}", 
                localDirectoryHistory.size(), remoteDirectoryHistory.size());
        } catch (Exception e) {
            LOG.error("保存目录历史失败: {}", e.getMessage(), e);
        }
    }
    
    private Path getConfigPath() {
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, CONFIG_FILE);
    }
    
    /**
     * 生成连接键
     * 格式: username@host:port
     */
    public static String generateConnectionKey(String host, int port, String username) {
        return username + "@" + host + ":" + port;
    }
    
    /**
     * 从SSH连接生成连接键
     */
    public static String generateConnectionKey(SshConnection connection) {
        // Uses the connection's host, port and username, so the connection must not be null.
        return generateConnectionKey(
            connection.getHost(),
            connection.getPort(),
            connection.getUsername()
        );
    }
}
