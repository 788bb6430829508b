/*
 * Draws each cell of the file table from the FileItem in that row, not from the value Swing passes
 * in. It chooses an alignment per column, puts an icon string before the name, sets colours by
 * type, size and permissions, and builds an HTML tooltip. Each instance returns itself for every
 * cell, so every call resets the font, text, colours, border and tooltip. HeaderRenderer marks the
 * model's sort column with an arrow, while SizeRenderer and TimeRenderer run the base rendering
 * and then change the text or colour when the value is a Long. All of them cast the table's model
 * to FileTableModel.
 */
package com.jediterm.sftp;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 文件表格单元格渲染器
 * 负责自定义文件列表中每个单元格的显示样式
 */
public class FileTableCellRenderer extends DefaultTableCellRenderer {

    private final boolean isRemote;

    public FileTableCellRenderer(boolean isRemote) {
        this.isRemote = isRemote;

        // 设置默认样式
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                  boolean isSelected, boolean hasFocus,
                                                  int row, int column) {

        // 调用父类方法获取基本组件
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // 获取文件项
        FileTableModel model = (FileTableModel) table.getModel();
        // The row is used directly as an index into the model's filtered list, so view rows must
        // line up with model rows.
        FileItem item = model.getFileItemAt(row);

        // A row outside the filtered list keeps whatever text and colours the base renderer set.
        if (item == null) {
            return this;
        }

        // 设置字体
        setFont(SftpUIResources.FONT_MONO_NORMAL);

        // 根据列类型设置对齐方式
        FileItem.Column col = FileItem.Column.fromIndex(column);
        switch (col) {
            case SIZE:
                setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            case MODIFIED:
            case PERMISSIONS:
            case OWNER:
            case GROUP:
                setHorizontalAlignment(SwingConstants.CENTER);
                break;
            case NAME:
            case TYPE:
            default:
                setHorizontalAlignment(SwingConstants.LEFT);
                break;
        }

        // 获取显示文本
        String displayText = item.getDisplayValueAt(column);

        // 对于文件名列，添加图标前缀
        if (col == FileItem.Column.NAME) {
            String icon = getFileIcon(item);
            // For example, the ".." entry shows ICON_UP, a space, then "..".
            setText(icon + " " + displayText);
        } else {
            setText(displayText);
        }

        // 设置颜色和样式
        applyColors(item, col, isSelected, table);

        // 设置工具提示
        setToolTipText(getToolTipText(item, col));

        return this;
    }

    /**
     * 获取文件图标字符
     */
    private String getFileIcon(FileItem item) {
        // The order of checks settles overlaps: ".." is tested first among directories, and a
        // hidden executable file gets the executable icon because isExecutable is checked before
        // isHidden.
        if (item.isDirectory()) {
            if (item.getName().equals("..")) {
                return SftpUIResources.ICON_UP; // 返回上级
            }
            return SftpUIResources.ICON_FOLDER; // 目录
        } else if (item.isSymlink()) {
            return SftpUIResources.ICON_SYMLINK; // 符号链接
        } else if (item.isExecutable()) {
            return SftpUIResources.ICON_EXECUTABLE; // 可执行文件
        } else if (item.isHidden()) {
            return SftpUIResources.ICON_HIDDEN; // 隐藏文件
        } else {
            return SftpUIResources.ICON_FILE; // 普通文件
        }
    }

    /**
     * 应用颜色和样式
     */
    private void applyColors(FileItem item, FileItem.Column column,
                            boolean isSelected, JTable table) {

        // 默认颜色
        Color foreground = SftpUIResources.TEXT_PRIMARY;
        // Rows that are not selected take the table's own background.
        Color background = isSelected ? SftpUIResources.BACKGROUND_SELECTED : table.getBackground();

        // 根据文件类型设置颜色
        if (column == FileItem.Column.NAME) {
            // Hidden status beats type, so a hidden directory is drawn in FILE_HIDDEN; the ".."
            // check below overrides all of these.
            if (item.isHidden()) {
                foreground = SftpUIResources.FILE_HIDDEN;
            } else if (item.isDirectory()) {
                foreground = SftpUIResources.FILE_DIRECTORY;
            } else if (item.isSymlink()) {
                foreground = SftpUIResources.FILE_SYMLINK;
            } else if (item.isExecutable()) {
                foreground = SftpUIResources.FILE_EXECUTABLE;
            }

            // 特殊项目（如..）的颜色
            if (item.getName().equals("..")) {
                foreground = SftpUIResources.TEXT_SECONDARY;
            }
        }

        // 大小列的颜色（大文件突出显示）
        if (column == FileItem.Column.SIZE && item.isFile()) {
            long size = item.getSize();
            // The thresholds are 104,857,600 and 10,485,760 bytes. A 50 MB file gets
            // TEXT_SECONDARY, a 200 MB file gets STATUS_WARNING, and smaller ones keep
            // TEXT_PRIMARY; only FILE entries are checked.
            if (size > 100 * 1024 * 1024) { // 大于100MB
                foreground = SftpUIResources.STATUS_WARNING;
            } else if (size > 10 * 1024 * 1024) { // 大于10MB
                foreground = SftpUIResources.TEXT_SECONDARY;
            }
        }

        // 类型列的颜色
        if (column == FileItem.Column.TYPE) {
            if (item.isDirectory()) {
                foreground = SftpUIResources.FILE_DIRECTORY;
            } else if (item.isSymlink()) {
                foreground = SftpUIResources.FILE_SYMLINK;
            }
        }

        // 权限列的颜色
        if (column == FileItem.Column.PERMISSIONS && item.getPermissions() != null) {
            String perms = item.getPermissions();
            // "rwxr-xr-x" contains "rwx" and gets the success colour, "r--" gets the info colour,
            // and "-w-" keeps the primary colour.
            if (perms.contains("rwx") || perms.contains("RWX")) {
                foreground = SftpUIResources.STATUS_SUCCESS;
            } else if (perms.contains("r") || perms.contains("R")) {
                foreground = SftpUIResources.STATUS_INFO;
            }
        }

        setForeground(foreground);
        setBackground(background);

        // 选中时的边框
        if (isSelected) {
            // The selected border is a 1-pixel line plus 3 pixels of padding, 4 in all, against 5
            // pixels of padding otherwise.
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(SftpUIResources.PRIMARY_COLOR, 1),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)
            ));
        } else {
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
    }

    /**
     * 转义HTML特殊字符，避免文件名等内容被当作HTML解析
     */
    private static String escapeHtml(String text) {
        // The ampersand is replaced first, so the "&lt;" and "&gt;" added afterwards are not
        // turned into "&amp;lt;". String.valueOf turns null into "null".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * 获取工具提示文本
     */
    private String getToolTipText(FileItem item, FileItem.Column column) {
        StringBuilder tooltip = new StringBuilder();
        // The html prefix makes Swing render the tooltip as HTML, which is why names, paths,
        // permissions, owner and group go through escapeHtml.
        tooltip.append("<html>");
        tooltip.append("<b>").append(escapeHtml(item.getName())).append("</b><br>");

        // 基本信息
        if (item.isDirectory()) {
            tooltip.append("类型: 目录<br>");
        } else if (item.isSymlink()) {
            tooltip.append("类型: 符号链接<br>");
        } else {
            tooltip.append("类型: 文件<br>");
            // The size line appears only for entries that are neither directories nor symlinks.
            tooltip.append("大小: ").append(item.getFormattedSize()).append("<br>");
        }

        tooltip.append("路径: ").append(escapeHtml(item.getPath())).append("<br>");

        // 修改时间
        if (item.getLastModified() > 0) {
            // Placeholder entries, whose time is 0, skip this line.
            tooltip.append("修改时间: ").append(item.getFormattedLastModified()).append("<br>");
        }

        // 权限信息
        if (item.getPermissions() != null && !item.getPermissions().isEmpty()) {
            tooltip.append("权限: ").append(escapeHtml(item.getPermissions())).append("<br>");
        }

        // 所有者信息
        if (item.getOwner() != null && !item.getOwner().isEmpty()) {
            tooltip.append("所有者: ").append(escapeHtml(item.getOwner()));
            // The group appears only after an owner; a group without an owner produces no line.
            if (item.getGroup() != null && !item.getGroup().isEmpty()) {
                tooltip.append(" / ").append(escapeHtml(item.getGroup()));
            }
            tooltip.append("<br>");
        }

        // 特定列的额外信息
        switch (column) {
            case SIZE:
                if (item.isFile()) {
                    tooltip.append("<br>原始大小: ").append(item.getSize()).append(" 字节");
                }
                break;
            case PERMISSIONS:
                if (item.getPermissions() != null) {
                    tooltip.append("<br>权限说明: ");
                    String perms = item.getPermissions();
                    // Positions 0 to 2 are read as r, w and x, the layout FileItem builds from a
                    // local File; "rw-" gives 可读 可写 不可执行. Only lowercase letters match.
                    if (perms.length() >= 3) {
                        tooltip.append(perms.charAt(0) == 'r' ? "可读 " : "不可读 ");
                        tooltip.append(perms.charAt(1) == 'w' ? "可写 " : "不可写 ");
                        tooltip.append(perms.charAt(2) == 'x' ? "可执行" : "不可执行");
                    }
                }
                break;
            case NAME:
                if (item.isHidden()) {
                    tooltip.append("<br><i>这是一个隐藏文件</i>");
                }
                if (item.isExecutable()) {
                    tooltip.append("<br><i>这是一个可执行文件</i>");
                }
                break;
        }

        tooltip.append("</html>");
        return tooltip.toString();
    }

    /**
     * 获取表头的渲染器
     */
    public static class HeaderRenderer extends DefaultTableCellRenderer {
        public HeaderRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(SftpUIResources.BORDER_TABLE_HEADER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                      boolean isSelected, boolean hasFocus,
                                                      int row, int column) {

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            setFont(SftpUIResources.FONT_BOLD);
            setForeground(SftpUIResources.TEXT_PRIMARY);
            setBackground(SftpUIResources.BACKGROUND_SECONDARY);

            // 添加排序指示器
            FileTableModel model = (FileTableModel) table.getModel();
            // The view's column index is compared with the model's sort index, so the two orders
            // must agree.
            if (column == model.getSortColumn()) {
                // For example, sorting by name in descending order shows "名称 ▼".
                String arrow = model.isSortAscending() ? " ▲" : " ▼";
                setText(value + arrow);
            } else {
                setText(value.toString());
            }

            return this;
        }
    }

    /**
     * 文件大小单元格渲染器（支持颜色）
     */
    public static class SizeRenderer extends FileTableCellRenderer {
        public SizeRenderer(boolean isRemote) {
            super(isRemote);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                      boolean isSelected, boolean hasFocus,
                                                      int row, int column) {

            // The base rendering first sets the text, colours, border and tooltip; this renderer
            // replaces only the text.
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // 如果是数字值，使用带颜色的HTML大小文本
            if (value instanceof Long) {
                long size = (Long) value;
                // A size of zero or less keeps the base text, such as "0 B".
                if (size > 0) {
                    setText(SftpUIResources.formatFileSizeWithColor(size));
                }
            }

            return comp;
        }
    }

    /**
     * 文件修改时间单元格渲染器
     */
    public static class TimeRenderer extends FileTableCellRenderer {
        /**
         * This is 86,400,000 milliseconds.
         */
        private static final long ONE_DAY = 24 * 60 * 60 * 1000;

        public TimeRenderer(boolean isRemote) {
            super(isRemote);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                      boolean isSelected, boolean hasFocus,
                                                      int row, int column) {

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // 如果是时间值，根据时间远近设置颜色
            if (value instanceof Long) {
                long time = (Long) value;
                if (time > 0) {
                    long now = System.currentTimeMillis();
                    // A timestamp in the future gives a negative difference and therefore the
                    // one-day colour. A file three days old has a difference of 3 × ONE_DAY, which
                    // misses the first test and passes the second, so it gets STATUS_INFO.
                    long diff = now - time;

                    // Overrides the foreground that applyColors set during the base rendering.
                    if (diff < ONE_DAY) {
                        // 一天内
                        setForeground(SftpUIResources.STATUS_SUCCESS);
                    } else if (diff < 7 * ONE_DAY) {
                        // 一周内
                        setForeground(SftpUIResources.STATUS_INFO);
                    } else if (diff < 30 * ONE_DAY) {
                        // 三十天内
                        setForeground(SftpUIResources.TEXT_SECONDARY);
                    } else {
                        // 更久
                        setForeground(SftpUIResources.TEXT_DISABLED);
                    }
                }
            }

            return comp;
        }
    }
}
