/*
 * Keeps the full list of entries and a derived list that is filtered and sorted, and serves the
 * derived list to a JTable as its rows. setFileItems, addFileItem, removeFileItem, setFilterText
 * and setSortColumn each change state, rebuild the derived list through applyFilterAndSort, then
 * fire a table event; clear empties both lists directly. Row indexes therefore always refer to
 * filteredItems, and cell values come from FileItem.getValueAt. FileItemComparator keeps ".." and
 * then directories at the top in either sort direction.
 */
package com.jediterm.sftp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * 文件表格模型
 * 管理文件列表数据，支持排序和过滤
 */
public class FileTableModel extends AbstractTableModel {

    // 存储所有文件项
    private final List<FileItem> fileItems = new ArrayList<>();

    // 过滤后的文件项（用于显示）
    private final List<FileItem> filteredItems = new ArrayList<>();

    // 当前过滤器
    private String filterText = "";

    // 当前排序列和顺序
    private int sortColumn = FileItem.Column.NAME.getIndex(); // 默认按名称排序
    /**
     * Read together with sortColumn; setSortColumn flips this when the same column is chosen
     * again.
     */
    private boolean sortAscending = true;

    /**
     * 设置文件列表
     */
    public void setFileItems(List<FileItem> items) {
        // The caller's entries are copied into fileItems, so later changes to the caller's list do
        // not show here; null means an empty listing.
        fileItems.clear();
        if (items != null) {
            fileItems.addAll(items);
        }

        // 应用过滤和排序
        applyFilterAndSort();

        // 通知表格更新
        fireTableDataChanged();
    }

    /**
     * 添加文件项
     */
    public void addFileItem(FileItem item) {
        fileItems.add(item);
        applyFilterAndSort();
        // 排序后新项的位置不一定在末尾，被过滤掉时则不显示
        int row = filteredItems.indexOf(item);
        // indexOf matches by absolutePath, so if an equal entry is already present, the first
        // match's row is reported. A new entry hidden by the filter fires no event.
        if (row >= 0) {
            fireTableRowsInserted(row, row);
        }
    }

    /**
     * 删除文件项
     */
    public void removeFileItem(FileItem item) {
        // Only the first entry with a matching absolutePath is removed; an item not found fires no
        // event.
        int index = fileItems.indexOf(item);
        if (index >= 0) {
            fileItems.remove(index);
            applyFilterAndSort();
            fireTableDataChanged();
        }
    }

    /**
     * 清空所有文件项
     */
    public void clear() {
        fileItems.clear();
        // Both lists are emptied directly, so no rebuild is needed.
        filteredItems.clear();
        fireTableDataChanged();
    }

    /**
     * 获取指定行的文件项
     */
    public FileItem getFileItemAt(int rowIndex) {
        // A row out of range returns null rather than throwing, and the renderer checks for that.
        if (rowIndex >= 0 && rowIndex < filteredItems.size()) {
            return filteredItems.get(rowIndex);
        }
        return null;
    }

    /**
     * 获取所有文件项（不经过过滤）
     */
    public List<FileItem> getAllFileItems() {
        // Returns a copy, so callers cannot change the model's own list.
        return new ArrayList<>(fileItems);
    }

    /**
     * 获取过滤后的文件项
     */
    public List<FileItem> getFilteredFileItems() {
        return new ArrayList<>(filteredItems);
    }

    /**
     * 设置过滤文本
     */
    public void setFilterText(String text) {
        // The text is stored trimmed and lower-cased, so "  Doc " filters as "doc"; null clears
        // the filter.
        this.filterText = text != null ? text.trim().toLowerCase() : "";
        applyFilterAndSort();
        fireTableDataChanged();
    }

    /**
     * 获取当前过滤文本
     */
    public String getFilterText() {
        return filterText;
    }

    /**
     * 设置排序列和顺序
     */
    public void setSortColumn(int column) {
        // For example, with NAME ascending, choosing NAME again makes it descending; choosing SIZE
        // then gives SIZE ascending.
        if (sortColumn == column) {
            // 如果点击同一列，切换排序顺序
            sortAscending = !sortAscending;
        } else {
            sortColumn = column;
            sortAscending = true;
        }

        applyFilterAndSort();
        fireTableDataChanged();
    }

    /**
     * 获取当前排序列
     */
    public int getSortColumn() {
        return sortColumn;
    }

    /**
     * 获取当前排序顺序
     */
    public boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * 应用过滤和排序
     */
    private void applyFilterAndSort() {
        // 清空过滤列表
        filteredItems.clear();

        // 应用过滤器
        if (filterText.isEmpty()) {
            filteredItems.addAll(fileItems);
        } else {
            for (FileItem item : fileItems) {
                if (matchesFilter(item)) {
                    filteredItems.add(item);
                }
            }
        }

        // 应用排序
        if (!filteredItems.isEmpty()) {
            // Collections.sort is stable, so items the comparator treats as equal keep their order
            // from fileItems.
            Collections.sort(filteredItems, new FileItemComparator(sortColumn, sortAscending));
        }
    }

    /**
     * 检查文件项是否匹配过滤器
     */
    private boolean matchesFilter(FileItem item) {
        // Matches a substring of the name, type label, permissions or owner, but not the group;
        // "rw" matches the permissions "rw-".
        if (filterText.isEmpty()) {
            return true;
        }

        // 检查文件名、类型、权限和所有者（filterText 已转为小写）
        return item.getName().toLowerCase().contains(filterText) ||
               item.getType().getDisplayName().toLowerCase().contains(filterText) ||
               (item.getPermissions() != null && item.getPermissions().toLowerCase().contains(filterText)) ||
               (item.getOwner() != null && item.getOwner().toLowerCase().contains(filterText));
    }

    // AbstractTableModel方法实现

    @Override
    public int getRowCount() {
        return filteredItems.size();
    }

    @Override
    public int getColumnCount() {
        // 使用枚举的列数量
        return FileItem.Column.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        // 使用枚举的显示名称
        return FileItem.Column.fromIndex(column).getDisplayName();
    }

    /**
     * These classes must match what getValueAt returns: a boxed Long for size and time, and
     * strings for the other columns.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // 根据列类型返回相应的Java类类型
        FileItem.Column column = FileItem.Column.fromIndex(columnIndex);
        switch (column) {
            case SIZE:
                return Long.class;  // 大小是数字
            case MODIFIED:
                return Long.class;  // 修改时间是时间戳，也用数字（Long）
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FileItem item = getFileItemAt(rowIndex);
        if (item != null) {
            // 委托给FileItem的方法
            return item.getValueAt(columnIndex);
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false; // 文件表格只读
    }

    /**
     * 文件项排序比较器
     */
    private static class FileItemComparator implements Comparator<FileItem> {
        private final int column;
        private final boolean ascending;

        public FileItemComparator(int column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        @Override
        public int compare(FileItem item1, FileItem item2) {
            // 特殊处理"返回上级"项（总是在最前面）
            if (item1.getName().equals("..") && !item2.getName().equals("..")) {
                // ".." goes first before the ascending flag is applied, so it stays on top when
                // descending, and the same holds for directories below.
                return -1;
            }
            if (!item1.getName().equals("..") && item2.getName().equals("..")) {
                return 1;
            }

            // 目录优先于文件
            if (item1.isDirectory() && !item2.isDirectory()) {
                return -1;
            }
            if (!item1.isDirectory() && item2.isDirectory()) {
                return 1;
            }

            // 按指定列排序
            Comparable<?> value1 = item1.getComparableValueAt(column);
            Comparable<?> value2 = item2.getComparableValueAt(column);

            // FileItem's getComparableValueAt does not return null, but a null value would sort
            // first when ascending and last when descending.
            if (value1 == null && value2 == null) {
                return 0;
            }
            if (value1 == null) {
                return ascending ? -1 : 1;
            }
            if (value2 == null) {
                return ascending ? 1 : -1;
            }

            // Both values come from the same column, so they share one type (String, Long or
            // Integer), and compareTo accepts the other value.
            int result = ((Comparable<Object>) value1).compareTo(value2);
            return ascending ? result : -result;
        }
    }

    /**
     * 查找文件项在过滤后列表中的位置
     */
    public int getIndexOf(FileItem item) {
        // Returns -1 when the item is filtered out or absent; the match is made by absolutePath.
        return filteredItems.indexOf(item);
    }

    /**
     * 获取选中项的总大小
     */
    public long getTotalSizeOfSelected(List<FileItem> selectedItems) {
        long total = 0;
        for (FileItem item : selectedItems) {
            // Only FILE entries count; directories, symlinks and unknown entries add nothing.
            if (item.isFile()) {
                total += item.getSize();
            }
        }
        return total;
    }

    /**
     * 获取过滤后的统计信息
     */
    public FileStats getFileStats() {
        int directoryCount = 0;
        int fileCount = 0;
        long totalSize = 0;

        for (FileItem item : filteredItems) {
            // Only the filtered rows are counted. Unlike getTotalSizeOfSelected, every entry that
            // is not a directory, including SYMLINK and UNKNOWN, counts as a file and adds its
            // size.
            if (item.isDirectory()) {
                directoryCount++;
            } else {
                fileCount++;
                totalSize += item.getSize();
            }
        }

        return new FileStats(directoryCount, fileCount, totalSize);
    }

    /**
     * 文件统计信息类
     */
    public static class FileStats {
        private final int directoryCount;
        private final int fileCount;
        private final long totalSize;

        public FileStats(int directoryCount, int fileCount, long totalSize) {
            this.directoryCount = directoryCount;
            this.fileCount = fileCount;
            this.totalSize = totalSize;
        }

        public int getDirectoryCount() { return directoryCount; }
        public int getFileCount() { return fileCount; }
        public long getTotalSize() { return totalSize; }

        @Override
        public String toString() {
            // Produces text such as "2 个目录, 3 个文件, 总计 " followed by the total size formatted by
            // SftpUIResources.
            return String.format("%d 个目录, %d 个文件, 总计 %s",
                directoryCount, fileCount, SftpUIResources.formatFileSize(totalSize));
        }
    }
}
