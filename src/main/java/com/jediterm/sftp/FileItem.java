/*
 * Holds one entry of a file listing, built from a local java.io.File, from values the caller
 * supplies, or as a placeholder such as "..". The nested Column enum maps a table column index to
 * a header name and a preferred width. getValueAt, getDisplayValueAt and getComparableValueAt each
 * turn a column index into that column's raw, formatted or sortable value. Equality and hashing
 * use only absolutePath, while compareTo puts directories first and then orders by name, ignoring
 * case.
 */
package com.jediterm.sftp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件项数据模型
 * 表示一个文件或目录的信息
 */
public class FileItem implements Comparable<FileItem> {

    /**
     * 文件类型枚举
     */
    public enum FileType {
        DIRECTORY("目录"),
        FILE("文件"),
        SYMLINK("链接"),
        UNKNOWN("未知");

        /**
         * This is the label shown in the TYPE column, and the table model's text filter also
         * searches it.
         */
        private final String displayName;

        FileType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * 表格列枚举
     */
    public enum Column {
        /**
         * The index must match the column position the table uses; fromIndex searches by this
         * field, not by ordinal, although both run from 0 to 6 here.
         */
        NAME("名称", 0, 300),
        SIZE("大小", 1, 100),
        TYPE("类型", 2, 80),
        MODIFIED("修改时间", 3, 150),
        PERMISSIONS("权限", 4, 80),
        OWNER("所有者", 5, 100),
        GROUP("组", 6, 100);

        private final String displayName;
        private final int index;
        private final int preferredWidth;

        Column(String displayName, int index, int preferredWidth) {
            this.displayName = displayName;
            this.index = index;
            this.preferredWidth = preferredWidth;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getIndex() {
            return index;
        }

        public int getPreferredWidth() {
            return preferredWidth;
        }

        /**
         * 根据索引获取列
         */
        public static Column fromIndex(int index) {
            // This is a linear search over the seven constants. An index with no match, such as -1
            // or 7, falls back to NAME, so every switch over the result receives a real constant.
            for (Column column : values()) {
                if (column.index == index) {
                    return column;
                }
            }
            return NAME; // 默认返回名称列
        }

        /**
         * 获取列总数
         */
        public static int getColumnCount() {
            // This is 7, which the table model reports as its column count.
            return values().length;
        }
    }

    // 私有字段，通过getter访问
    private String name;
    private String path;
    private String absolutePath;
    private long size;
    private long lastModified;
    private FileType type;
    private String permissions;
    private String owner;
    private String group;
    private boolean isHidden;

    /**
     * Owner and group stay null here, and the type is only DIRECTORY, FILE or UNKNOWN, never
     * SYMLINK. File reports a length and a timestamp of 0 when the file cannot be read.
     */
    public FileItem(File file) {
        this.name = file.getName();
        this.path = file.getPath();
        this.absolutePath = file.getAbsolutePath();
        this.size = file.length();
        this.lastModified = file.lastModified();
        this.type = file.isDirectory() ? FileType.DIRECTORY :
                    file.isFile() ? FileType.FILE : FileType.UNKNOWN;
        this.isHidden = file.isHidden();
        // The three characters reflect what the current process may do, not owner, group or other
        // mode bits.
        this.permissions = getFilePermissions(file);
    }

    /**
     * absolutePath is set to the same string as path, so equality between remote entries depends
     * on the path passed in. A name starting with a dot marks the entry hidden, and name must not
     * be null.
     */
    public FileItem(String name, String path, long size, long lastModified,
                   FileType type, String permissions, String owner, String group) {
        this.name = name;
        this.path = path;
        this.absolutePath = path;
        this.size = size;
        this.lastModified = lastModified;
        this.type = type;
        this.permissions = permissions;
        this.owner = owner;
        this.group = group;
        this.isHidden = name.startsWith(".");
    }

    /**
     * 用于创建特殊项目（如"..返回上级"）
     */
    public FileItem(String name, FileType type) {
        // Size and lastModified stay 0 and permissions, owner and group stay null, so the
        // formatted time is empty and isHidden is false, even for "..".
        this.name = name;
        this.type = type;
        this.path = name;
        this.absolutePath = name;
    }

    /**
     * 获取文件权限字符串
     */
    private String getFilePermissions(File file) {
        // For example, a file that is readable and writable but not executable yields "rw-".
        StringBuilder perm = new StringBuilder();
        perm.append(file.canRead() ? "r" : "-");
        perm.append(file.canWrite() ? "w" : "-");
        perm.append(file.canExecute() ? "x" : "-");
        return perm.toString();
    }

    // Getter方法
    public String getName() { return name; }
    public String getPath() { return path; }
    public String getAbsolutePath() { return absolutePath; }
    public long getSize() { return size; }
    public long getLastModified() { return lastModified; }
    public FileType getType() { return type; }
    public String getPermissions() { return permissions; }
    public String getOwner() { return owner; }
    public String getGroup() { return group; }
    public boolean isHidden() { return isHidden; }

    /**
     * 检查是否是目录
     */
    public boolean isDirectory() {
        return type == FileType.DIRECTORY;
    }

    /**
     * 检查是否是文件
     */
    public boolean isFile() {
        return type == FileType.FILE;
    }

    /**
     * 检查是否是符号链接
     */
    public boolean isSymlink() {
        return type == FileType.SYMLINK;
    }

    /**
     * 格式化文件大小（用于显示）
     */
    public String getFormattedSize() {
        // Uses binary units with one decimal: 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB".
        // String.format uses the default locale, so the decimal mark may be a comma, and a
        // negative size lands in this first branch.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", size / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * 格式化修改时间（用于显示）
     */
    public String getFormattedLastModified() {
        // A value of 0 comes from placeholders and unreadable local files, and it prints as empty
        // rather than as the epoch.
        if (lastModified <= 0) {
            return "";
        }
        // A new formatter is created on each call, and it formats in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(lastModified));
    }

    /**
     * 获取文件类型的图标（或前缀）
     */
    public String getTypeIcon() {
        switch (type) {
            case DIRECTORY: return "[DIR]";
            case FILE: return "[FILE]";
            case SYMLINK: return "[LINK]";
            default: return "[?]";
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * 用于排序的比较方法
     * 目录在前，文件在后，按名称排序
     */
    @Override
    public int compareTo(FileItem other) {
        // 目录优先于文件
        if (this.isDirectory() && !other.isDirectory()) {
            // Only being a directory decides the first step, so SYMLINK and UNKNOWN entries sort
            // together with FILE. Within a group, "readme" and "README" compare as 0 even though
            // equals compares their absolute paths.
            return -1;
        }
        if (!this.isDirectory() && other.isDirectory()) {
            return 1;
        }
        // 按名称排序（忽略大小写）
        return this.name.compareToIgnoreCase(other.name);
    }

    /**
     * 重写equals方法
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        FileItem other = (FileItem) obj;
        // Name, size and type are ignored, so two entries with the same absolutePath are equal;
        // the table model's indexOf and remove depend on this.
        return absolutePath.equals(other.absolutePath);
    }

    /**
     * 重写hashCode方法
     */
    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so the two stay consistent.
        return absolutePath.hashCode();
    }

    /**
     * 创建"返回上级"特殊项目
     */
    public static FileItem createParentDirectory() {
        // The comparator and the renderer recognise this entry by the exact name "..", not by its
        // path.
        return new FileItem("..", FileType.DIRECTORY);
    }

    /**
     * 创建根目录项目
     */
    public static FileItem createRootDirectory(String name) {
        // The given name is only shown on screen; path and absolutePath are "/", so any two root
        // entries are equal.
        FileItem item = new FileItem(name, FileType.DIRECTORY);
        item.path = "/";
        item.absolutePath = "/";
        return item;
    }

    /**
     * 根据列索引获取对应的值
     */
    public Object getValueAt(int columnIndex) {
        // Because fromIndex maps an unknown index to NAME, an out-of-range column returns the name
        // here.
        Column column = Column.fromIndex(columnIndex);

        switch (column) {
            case NAME:
                return getName();
            case SIZE:
                // Size and time come back as boxed Long values, matching the Long column classes
                // the table model declares.
                return getSize();
            case TYPE:
                return getType().getDisplayName();
            case MODIFIED:
                return getLastModified();
            case PERMISSIONS:
                return getPermissions();
            case OWNER:
                return getOwner();
            case GROUP:
                return getGroup();
            default:
                return "";
        }
    }

    /**
     * 获取显示文本（用于表格渲染）
     */
    public String getDisplayValueAt(int columnIndex) {
        Column column = Column.fromIndex(columnIndex);

        switch (column) {
            case NAME:
                return getName();
            case SIZE:
                return getFormattedSize();
            case TYPE:
                return getType().getDisplayName();
            case MODIFIED:
                return getFormattedLastModified();
            case PERMISSIONS:
                // Null permissions, owner and group become "", so the renderer never receives null
                // text.
                return getPermissions() != null ? getPermissions() : "";
            case OWNER:
                return getOwner() != null ? getOwner() : "";
            case GROUP:
                return getGroup() != null ? getGroup() : "";
            default:
                return "";
        }
    }

    /**
     * 获取可比较的值（用于排序）
     */
    public Comparable<?> getComparableValueAt(int columnIndex) {
        Column column = Column.fromIndex(columnIndex);

        switch (column) {
            case NAME:
                // Lower-casing the name makes sorting by name ignore case.
                return getName().toLowerCase();
            case SIZE:
                return getSize();
            case TYPE:
                // The ordinal order is DIRECTORY 0, FILE 1, SYMLINK 2 and UNKNOWN 3.
                return getType().ordinal(); // 使用枚举的ordinal作为排序依据
            case MODIFIED:
                return getLastModified();
            case PERMISSIONS:
                return getPermissions() != null ? getPermissions() : "";
            case OWNER:
                return getOwner() != null ? getOwner() : "";
            case GROUP:
                return getGroup() != null ? getGroup() : "";
            default:
                return "";
        }
    }

    /**
     * 获取文件扩展名（小写）
     */
    public String getExtension() {
        if (isDirectory() || name == null) {
            return "";
        }

        // dotIndex > 0 skips names that begin with a dot, and the upper bound skips a trailing
        // dot. "Archive.TAR.GZ" gives "gz", while ".bashrc" and "notes." give "".
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < name.length() - 1) {
            return name.substring(dotIndex + 1).toLowerCase();
        }

        return "";
    }

    /**
     * 检查是否是可执行文件（基于权限）
     */
    public boolean isExecutable() {
        if (permissions == null) {
            return false;
        }
        // Any 'x' or 'X' counts, wherever it sits in the string.
        return permissions.contains("x") || permissions.contains("X");
    }

    /**
     * 获取文件类型详细描述
     */
    public String getDetailedType() {
        if (isDirectory()) {
            return "文件夹";
        } else if (isSymlink()) {
            return "符号链接";
        } else {
            String ext = getExtension();
            if (!ext.isEmpty()) {
                // For example, "photo.JPG" gives "JPG 文件".
                return ext.toUpperCase() + " 文件";
            } else {
                return "文件";
            }
        }
    }

    /**
     * 获取权限的完整字符串表示
     */
    public String getFullPermissions() {
        // Null, or a string shorter than three characters, gives "---"; a longer string is
        // returned whole.
        if (permissions == null || permissions.length() < 3) {
            return "---";
        }

        return permissions;
    }
}
