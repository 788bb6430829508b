package com.jediterm.ssh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * SSH连接管理器
 * 负责管理SSH连接配置的增删改查，支持从 ~/.yyssh/ 目录加载配置
 */
public class SshConnectionManager {

    /**
     * The file lives at ~/.yyssh/.jediterm_connections.json. The same file name is looked up on
     * the classpath as the default config.
     */
    private static final String YYSSH_DIR = ".yyssh";
    private static final String CONNECTIONS_FILE = ".jediterm_connections.json";
    private static SshConnectionManager instance;

    private final List<SshConnection> connections;
    private final Gson gson;

    /**
     * 获取单例实例
     */
    public static synchronized SshConnectionManager getInstance() {
        if (instance == null) {
            instance = new SshConnectionManager();
        }
        return instance;
    }

    /**
     * The file is read only once, here. Later external edits are not picked up.
     */
    private SshConnectionManager() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.connections = loadConnections();
    }

    /**
     * 添加连接配置
     *
     * @param connection 连接配置
     */
    public void addConnection(@NotNull SshConnection connection) {
        // 如果已存在相同ID的连接，先删除
        connections.removeIf(conn -> conn.getId().equals(connection.getId()));
        // Every stored connection must have a non-null ID. Replacing by ID moves the edited entry
        // to the end, and every change rewrites the whole file.
        connections.add(connection);
        saveConnections();
    }

    /**
     * 删除连接配置
     *
     * @param connectionId 连接ID
     * @return 是否删除成功
     */
    public boolean removeConnection(@NotNull String connectionId) {
        // An unknown ID returns false without writing the file.
        boolean removed = connections.removeIf(conn -> conn.getId().equals(connectionId));
        if (removed) {
            saveConnections();
        }
        return removed;
    }

    /**
     * 获取所有连接配置
     *
     * @return 连接列表
     */
    public List<SshConnection> getAllConnections() {
        // This returns a copy of the list but not of its elements, so edits to a returned
        // connection are persisted by the next save.
        return new ArrayList<>(connections);
    }

    /**
     * 根据ID获取连接配置
     *
     * @param connectionId 连接ID
     * @return 连接配置，如果不存在返回null
     */
    public SshConnection getConnectionById(String connectionId) {
        // A null ID matches nothing and yields null.
        return connections.stream()
                .filter(conn -> conn.getId().equals(connectionId))
                .findFirst()
                .orElse(null);
    }

    /**
     * 获取所有分组名称
     *
     * @return 分组名称列表（排序后）
     */
    public List<String> getAllGroups() {
        // Null groups are dropped, but an empty-string group would be listed. Sorting is
        // case-sensitive String order.
        return connections.stream()
                .map(SshConnection::getGroup)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * 根据分组获取连接列表
     *
     * @param group 分组名称
     * @return 该分组下的连接列表
     */
    public List<SshConnection> getConnectionsByGroup(String group) {
        // Passing null returns only null-group entries. getUngroupedConnections also counts
        // empty-string groups.
        return connections.stream()
                .filter(conn -> Objects.equals(conn.getGroup(), group))
                .collect(Collectors.toList());
    }

    /**
     * 获取未分组的连接列表
     *
     * @return 未分组的连接列表
     */
    public List<SshConnection> getUngroupedConnections() {
        return connections.stream()
                .filter(conn -> conn.getGroup() == null || conn.getGroup().isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 搜索连接（支持名称、主机、用户名、分组搜索）
     *
     * @param keyword 搜索关键词
     * @return 匹配的连接列表
     */
    public List<SshConnection> searchConnections(String keyword) {
        // A blank keyword returns everything. Otherwise the keyword is not trimmed, so surrounding
        // spaces must match literally.
        if (keyword == null || keyword.trim().isEmpty()) {
            return getAllConnections();
        }
        // Matching is case-insensitive by lowercasing both sides in the default locale.
        String lowerKeyword = keyword.toLowerCase();
        return connections.stream()
                .filter(conn -> (conn.getName() != null && conn.getName().toLowerCase().contains(lowerKeyword)) ||
                        (conn.getHost() != null && conn.getHost().toLowerCase().contains(lowerKeyword)) ||
                        (conn.getUsername() != null && conn.getUsername().toLowerCase().contains(lowerKeyword)) ||
                        (conn.getGroup() != null && conn.getGroup().toLowerCase().contains(lowerKeyword)))
                .collect(Collectors.toList());
    }

    /**
     * 保存连接配置到文件
     */
    private void saveConnections() {
        // If the directory cannot be created, the FileWriter below fails and the error is reported
        // there.
        File yysshDir = new File(System.getProperty("user.home"), YYSSH_DIR);
        if (!yysshDir.exists()) {
            yysshDir.mkdirs();
        }
        File file = new File(yysshDir, CONNECTIONS_FILE);

        // FileWriter truncates and rewrites the file. On failure only a message is printed and the
        // in-memory list keeps the change.
        try (Writer writer = new FileWriter(file)) {
            gson.toJson(connections, writer);
        } catch (IOException e) {
            // 记录错误，但不抛出异常
            System.err.println("Failed to save SSH connections: " + e.getMessage());
        }
    }

    /**
     * 从文件加载连接配置
     * 优先从 ~/.yyssh/ 目录加载，如果不存在则从 resources 目录复制
     */
    private List<SshConnection> loadConnections() {
        File yysshDir = new File(System.getProperty("user.home"), YYSSH_DIR);
        File file = new File(yysshDir, CONNECTIONS_FILE);

        // 如果文件不存在，尝试从 resources 目录复制
        if (!file.exists()) {
            // The file is checked again because the resource may be absent or the copy may fail.
            copyDefaultConfigFromResources(CONNECTIONS_FILE, yysshDir, file);
            if (!file.exists()) {
                return new ArrayList<>();
            }
        }

        try (Reader reader = new FileReader(file)) {
            Type listType = new TypeToken<List<SshConnection>>() {
            }.getType();
            // Gson returns null for an empty file, hence the fallback. Malformed JSON yields an
            // empty list, and the next save then overwrites the file.
            List<SshConnection> loaded = gson.fromJson(reader, listType);
            return loaded != null ? loaded : new ArrayList<>();
        } catch (IOException | JsonParseException e) {
            System.err.println("Failed to load SSH connections: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * 从 resources 目录复制默认配置文件到外部目录
     *
     * @param fileName  配置文件名
     * @param targetDir 目标目录
     * @param targetFile 目标文件
     */
    private void copyDefaultConfigFromResources(String fileName, File targetDir, File targetFile) {
        try {
            // 确保目标目录存在
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            // 从 classpath 加载资源文件
            InputStream is = getClass().getClassLoader().getResourceAsStream(fileName);
            // If the resource is absent, nothing is copied and the caller starts with an empty
            // list.
            if (is != null) {
                // 复制资源文件到目标位置
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((length = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                    System.out.println("Copied default config from resources: " + fileName);
                } finally {
                    // The input stream is closed here. The output stream is closed by
                    // try-with-resources.
                    is.close();
                }
            }
        } catch (Exception e) {
            // Any failure is only printed. A file partly written before the failure stays in place
            // and is parsed by loadConnections.
            System.err.println("Failed to copy default config " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * 测试连接配置是否有效
     *
     * @param connection 连接配置
     * @return 目前总是返回true（不进行任何检查）
     */
    public boolean testConnection(SshConnection connection) {
        return true;
    }
}
