/*
 * Lets file-table panels exchange files by drag and drop, and turns drops between a local and a
 * remote panel into SFTP uploads or downloads. Every handler registers its panel in a static
 * shared list, so any handler can find the panel under the mouse pointer. Starting a drag records
 * the source panel in static state, which the receiving handler reads to tell a download from an
 * upload. Export end clears that state again. A drop is converted to a FileItem list, sent to
 * upload or download by panel types, and then shown in a progress dialog before the target panel
 * refreshes.
 */
package com.jediterm.sftp;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件传输处理器
 * 处理文件拖拽和剪贴板操作
 */
public class FileTransferHandler extends TransferHandler {
  private static final Logger LOG = LoggerFactory.getLogger(FileTransferHandler.class);

  /**
   * In-process flavor carrying the FileItem list itself. The file-list flavor is also offered so
   * drags can be read as plain local files.
   */
  private static final DataFlavor FILE_ITEM_FLAVOR = new DataFlavor(FileItem.class, "FileItem");
  private static final DataFlavor[] SUPPORTED_FLAVORS = {
      DataFlavor.javaFileListFlavor,
      FILE_ITEM_FLAVOR
  };

  /**
   * Becomes dragSourcePanel when a drag starts from this handler's table.
   */
  private final FileTablePanel sourcePanel;
  /**
   * Used for the connection check and passed to the progress dialog for the actual transfer.
   */
  private final SftpConnectionManager sftpManager;

  // 全局注册的文件表格面板列表
  private static final List<FileTablePanel> ALL_PANELS = new ArrayList<>();

  // 本程序内拖拽的来源面板（拖拽结束时清空）；从桌面拖入的文件没有来源面板，都是本地文件
  private static FileTablePanel dragSourcePanel;

  /**
   * The panel is added to the static ALL_PANELS list at most once, and nothing in this class
   * removes it, so every handler ever created can locate it as a drop target.
   */
  public FileTransferHandler(FileTablePanel sourcePanel, SftpConnectionManager sftpManager) {
    this.sourcePanel = sourcePanel;
    this.sftpManager = sftpManager;
    // 注册面板（不重复添加）
    synchronized (ALL_PANELS) {
      if (!ALL_PANELS.contains(sourcePanel)) {
        ALL_PANELS.add(sourcePanel);
      }
    }
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Both actions are offered, but exportDone ignores the action and deletes nothing at the
    // source.
    return COPY | MOVE;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    // Non-table components and empty selections return null, and Swing then starts no drag.
    if (c instanceof JTable) {
      JTable table = (JTable) c;
      int[] rows = table.getSelectedRows();
      List<FileItem> selectedItems = new ArrayList<FileItem>();

      for (int row : rows) {
        FileTableModel model = (FileTableModel) table.getModel();
        FileItem item = model.getFileItemAt(row);
        if (item != null) {
          selectedItems.add(item);
        }
      }

      if (!selectedItems.isEmpty()) {
        // Static so that the handler of whichever panel receives the drop can tell where the drag
        // came from.
        dragSourcePanel = sourcePanel;
        return new FileItemTransferable(selectedItems);
      }
    }
    return null;
  }

  @Override
  protected void exportDone(JComponent source, Transferable data, int action) {
    // Cleared after every export, including cancelled drags, so a later desktop drop is not
    // mistaken for one from this panel.
    dragSourcePanel = null;
  }

  @Override
  public boolean canImport(TransferSupport support) {
    // Clipboard pastes are refused; only drops are handled.
    if (!support.isDrop()) {
      return false;
    }

    // 检查支持的数据流类型
    for (DataFlavor flavor : SUPPORTED_FLAVORS) {
      if (support.isDataFlavorSupported(flavor)) {
        // 获取当前鼠标位置来判断目标面板
        Point mousePoint = MouseInfo.getPointerInfo().getLocation();
        FileTablePanel targetPanel = findTargetPanelAt(mousePoint);
        return targetPanel != null;
      }
    }
    return false;
  }

  /**
   * 根据屏幕坐标查找目标面板
   */
  private FileTablePanel findTargetPanelAt(Point screenPoint) {
    // The first panel in registration order whose screen rectangle contains the point wins, which
    // settles overlapping panels.
    List<FileTablePanel> allPanels = findAllFileTablePanels();

    for (FileTablePanel panel : allPanels) {
      // getLocationOnScreen throws when a panel is not showing, so hidden panels are skipped
      // rather than failing the search.
      try {
        // 检查鼠标位置是否在面板范围内
        Rectangle bounds = new Rectangle();
        bounds.setLocation(panel.getLocationOnScreen());
        bounds.setSize(panel.getSize());

        if (bounds.contains(screenPoint)) {
          return panel;
        }
      } catch (Exception e) {
        // 忽略
      }
    }

    return null;
  }

  /**
   * 查找所有文件表格面板（返回注册的所有面板）
   */
  private List<FileTablePanel> findAllFileTablePanels() {
    // Iteration works on a copy taken under the lock, so callers never hold the lock while walking
    // the panels.
    synchronized (ALL_PANELS) {
      return new ArrayList<FileTablePanel>(ALL_PANELS);
    }
  }

  @Override
  public boolean importData(TransferSupport support) {
    // The same pointer test runs again, so a drop fails if the pointer is no longer over a
    // registered panel.
    if (!canImport(support)) {
      return false;
    }

    try {
      Transferable transferable = support.getTransferable();

      // 处理FileItem列表
      if (transferable.isDataFlavorSupported(FILE_ITEM_FLAVOR)) {
        @SuppressWarnings("unchecked")
        List<FileItem> fileItems = (List<FileItem>) transferable.getTransferData(FILE_ITEM_FLAVOR);
        return handleFileItemImport(fileItems, support);
      }

      // 处理标准文件列表
      if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        @SuppressWarnings("unchecked")
        List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
        return handleFileImport(files, support);
      }

      return false;
    } catch (Exception e) {
      // Any failure, such as an unsupported flavor or an I/O error, is logged and reported to
      // Swing as a failed import.
      LOG.error("拖拽导入失败: {}", e.getMessage(), e);
      return false;
    }
  }

  /**
   * 处理FileItem导入
   */
  private boolean handleFileItemImport(List<FileItem> fileItems, TransferSupport support) {
    if (fileItems == null || fileItems.isEmpty()) {
      return false;
    }

    // 获取当前鼠标位置来判断目标面板
    Point mousePoint = MouseInfo.getPointerInfo().getLocation();
    FileTablePanel targetPanel = findTargetPanelAt(mousePoint);

    if (targetPanel == null) {
      return false;
    }

    // 判断是本地面板还是远程面板：本地文件拖到远程面板是上传，远程文件拖到本地面板是下载
    boolean fromRemote = dragSourcePanel != null && dragSourcePanel.isRemote();
    boolean isUpload = targetPanel.getPanelType() == FileTablePanel.PanelType.REMOTE && !fromRemote &&
                      !fileItems.isEmpty() && fileItems.get(0).getAbsolutePath() != null;
    boolean isDownload = targetPanel.getPanelType() == FileTablePanel.PanelType.LOCAL && fromRemote;

    if (isUpload) {
      // 拖到远程面板 - 上传
      return handleUpload(fileItems, targetPanel);
    } else if (isDownload) {
      // 拖到本地面板 - 下载
      return handleDownload(fileItems, targetPanel);
    }

    return false;
  }

  /**
   * 处理文件导入
   */
  private boolean handleFileImport(List<File> files, TransferSupport support) {
    // Desktop files are wrapped as FileItems and then follow the same path as in-app drags.
    if (files == null || files.isEmpty()) {
      return false;
    }

    // 将File列表转换为FileItem列表
    List<FileItem> fileItems = new ArrayList<FileItem>();
    for (File file : files) {
      fileItems.add(new FileItem(file));
    }

    return handleFileItemImport(fileItems, support);
  }

  /**
   * 处理上传操作
   */
  private boolean handleUpload(List<FileItem> fileItems, FileTablePanel targetPanel) {
    // Without a live connection an error dialog appears over the target panel, and false tells
    // Swing the drop was not done.
    if (sftpManager == null || !sftpManager.isConnected()) {
      JOptionPane.showMessageDialog(
          targetPanel,
          "SFTP未连接，无法上传文件",
          "错误",
          JOptionPane.ERROR_MESSAGE
      );
      return false;
    }

    // The upload goes into the directory the target panel shows at drop time.
    String targetPath = targetPanel.getCurrentPath();
    performUpload(fileItems, targetPath, targetPanel);
    // True only means the transfer dialog was started, not that the upload succeeded.
    return true;
  }

  /**
   * 处理下载操作
   */
  private boolean handleDownload(List<FileItem> fileItems, FileTablePanel targetPanel) {
    if (sftpManager == null || !sftpManager.isConnected()) {
      JOptionPane.showMessageDialog(
          targetPanel,
          "SFTP未连接，无法下载文件",
          "错误",
          JOptionPane.ERROR_MESSAGE
      );
      return false;
    }

    // Downloads land in the local panel's current directory.
    String targetPath = targetPanel.getCurrentPath();
    performDownload(fileItems, targetPath, targetPanel);
    // True only means the transfer dialog was started, not that the download succeeded.
    return true;
  }

  /**
   * 执行上传操作
   */
  private void performUpload(List<FileItem> fileItems, String targetPath, FileTablePanel targetPanel) {
    // 获取父窗口
    Window owner = SwingUtilities.getWindowAncestor(targetPanel);

    // 显示传输进度对话框
    FileTransferProgressDialog.showTransferDialog(
        owner,
        FileTransferProgressDialog.TransferType.UPLOAD,
        fileItems,
        targetPath,
        sftpManager
    );

    // 刷新远程目录
    targetPanel.refresh();
  }

  /**
   * 上传目录
   */
  private void uploadDirectory(String localDirPath, String remoteParentPath, String dirName) throws Exception {
    String remoteDirPath = remoteParentPath.endsWith("/") ? remoteParentPath + dirName : remoteParentPath + "/" + dirName;

    // 创建远程目录
    try {
      sftpManager.createRemoteDirectory(remoteDirPath);
    } catch (Exception e) {
      // 忽略创建失败
    }

    // 上传目录内容
    File localDir = new File(localDirPath);
    File[] files = localDir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          uploadDirectory(file.getAbsolutePath(), remoteDirPath, file.getName());
        } else {
          String remoteFilePath = remoteDirPath.endsWith("/") ? remoteDirPath + file.getName() : remoteDirPath + "/" + file.getName();
          sftpManager.uploadFile(file.getAbsolutePath(), remoteFilePath);
        }
      }
    }
  }

  /**
   * 执行下载操作
   */
  private void performDownload(List<FileItem> fileItems, String targetPath, FileTablePanel targetPanel) {
    // 获取父窗口
    Window owner = SwingUtilities.getWindowAncestor(targetPanel);

    // 显示传输进度对话框
    FileTransferProgressDialog.showTransferDialog(
        owner,
        FileTransferProgressDialog.TransferType.DOWNLOAD,
        fileItems,
        targetPath,
        sftpManager
    );

    // 刷新本地目录
    targetPanel.refresh();
  }

  /**
   * 下载目录
   */
  private void downloadDirectory(String remoteDirPath, String localDirPath) throws Exception {
    File localDir = new File(localDirPath);
    if (!localDir.exists()) {
      localDir.mkdirs();
    }

    // 列出远程目录内容
    List<FileItem> remoteItems = sftpManager.listRemoteDirectory(remoteDirPath);

    for (FileItem item : remoteItems) {
      if (item.getName().equals(".") || item.getName().equals("..")) {
        continue;
      }

      String localItemPath = localDirPath.endsWith(File.separator) ? localDirPath + item.getName() : localDirPath + File.separator + item.getName();

      if (item.isDirectory()) {
        downloadDirectory(item.getPath(), localItemPath);
      } else {
        sftpManager.downloadFile(item.getPath(), localItemPath);
      }
    }
  }

  /**
   * FileItem传输辅助类
   */
  private static class FileItemTransferable implements Transferable {
    private final List<FileItem> fileItems;

    public FileItemTransferable(List<FileItem> fileItems) {
      // The list is copied, so later changes to the caller's list do not alter the drag data.
      this.fileItems = new ArrayList<FileItem>(fileItems);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return SUPPORTED_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      for (DataFlavor supported : SUPPORTED_FLAVORS) {
        if (supported.equals(flavor)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      // For FILE_ITEM_FLAVOR the internal list itself is returned. For the file-list flavor, each
      // item becomes a File from its absolute path, and items with no path or no existing local
      // file are dropped. For example, two remote items plus one existing local file yield a
      // one-element list.
      if (flavor.equals(FILE_ITEM_FLAVOR)) {
        return fileItems;
      } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
        // 转换为标准File列表
        List<File> files = new ArrayList<File>();
        for (FileItem item : fileItems) {
          if (item.getAbsolutePath() != null) {
            File file = new File(item.getAbsolutePath());
            if (file.exists()) {
              files.add(file);
            }
          }
        }
        return files;
      }
      // Any other flavor is rejected as the Transferable contract requires.
      throw new UnsupportedFlavorException(flavor);
    }
  }
}
