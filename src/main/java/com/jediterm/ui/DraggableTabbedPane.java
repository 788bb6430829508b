/*
 * Lets the user reorder the tabs of this pane by dragging a tab header and dropping it elsewhere
 * in the same pane. The constructor creates a drag-source helper and a drop-target helper, which
 * share the outer fields dragIndex, dragTitle and dragComponent. The drag helper fills these
 * fields when a press-and-drag starts on a tab header and clears them when the drag ends. In
 * between, the drop helper accepts events only while dragIndex is a valid tab index and the
 * transfer carries the tab flavor, and it then calls moveTab. moveTab can also be called directly.
 */
package com.jediterm.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持拖拽的JTabbedPane包装类
 * 实现标签页的拖拽重排功能
 */
public class DraggableTabbedPane extends JTabbedPane {
    private static final Logger LOG = LoggerFactory.getLogger(DraggableTabbedPane.class);

    /**
     * A value of -1 means no drag is in progress, and isValidTabTransfer then rejects every
     * drag-over and drop event.
     */
    private int dragIndex = -1;  // 正在拖拽的标签索引
    private String dragTitle = null;  // 正在拖拽的标签标题
    private Component dragComponent = null;  // 正在拖拽的标签组件

    public DraggableTabbedPane(int tabPlacement) {
        super(tabPlacement);
        setupDragAndDrop();
    }

    /**
     * Each helper registers itself with this pane in its own constructor, so neither instance
     * needs to be kept.
     */
    private void setupDragAndDrop() {
        new TabDragSource();
        new TabDropTarget();
    }

    /**
     * 拖拽源处理类
     */
    private class TabDragSource extends DragSourceAdapter implements DragGestureListener {
        private final DragSource dragSource;

        public TabDragSource() {
            dragSource = new DragSource();
            // Makes this helper the pane's gesture listener and allows only the move action.
            dragSource.createDefaultDragGestureRecognizer(
                DraggableTabbedPane.this,
                DnDConstants.ACTION_MOVE,
                this
            );
        }

        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            Point clickPoint = dge.getDragOrigin();
            // indexAtLocation returns -1 when the press is not on a tab header, for example on the
            // tab content; the check below then starts no drag.
            dragIndex = indexAtLocation(clickPoint.x, clickPoint.y);

            if (dragIndex >= 0 && dragIndex < getTabCount()) {
                dragTitle = getTitleAt(dragIndex);
                dragComponent = getComponentAt(dragIndex);

                // 创建传输数据
                Transferable tab = new TabTransferable();
                // This helper is also passed as the drag source listener, so dragDropEnd runs when
                // the drag finishes, whether it was dropped or cancelled.
                dragSource.startDrag(
                    dge,
                    DragSource.DefaultMoveDrop,
                    tab,
                    this
                );

                LOG.debug("开始拖拽标签页: index={}, title={}", dragIndex, dragTitle);
            }
        }

        /**
         * Runs after the drop handler, so drop still sees dragIndex; clearing it afterwards makes
         * later drag events fail isValidTabTransfer.
         */
        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
            // 清理拖拽状态
            dragIndex = -1;
            dragTitle = null;
            dragComponent = null;
            repaint();
        }
    }

    /**
     * 拖拽目标处理类
     */
    private class TabDropTarget extends DropTargetAdapter {
        private final DropTarget dropTarget;

        public TabDropTarget() {
            // Passing the pane as the component installs this adapter as the pane's drop target.
            dropTarget = new DropTarget(DraggableTabbedPane.this, this);
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            if (isValidTabTransfer(dtde)) {
                dtde.acceptDrag(DnDConstants.ACTION_MOVE);

                // 计算目标位置
                Point dropPoint = dtde.getLocation();
                int targetIndex = indexAtLocation(dropPoint.x, dropPoint.y);

                if (targetIndex >= 0 && targetIndex != dragIndex) {
                    dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                }
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            try {
                if (!isValidTabTransfer(dtde)) {
                    dtde.rejectDrop();
                    return;
                }

                Transferable transferable = dtde.getTransferable();
                if (transferable.isDataFlavorSupported(TabTransferable.TAB_DATA_FLAVOR)) {
                    // 计算目标位置
                    Point dropPoint = dtde.getLocation();
                    int targetIndex = indexAtLocation(dropPoint.x, dropPoint.y);

                    // A drop on the content area or on empty header space moves the tab to the
                    // end: with 4 tabs, targetIndex becomes 3.
                    if (targetIndex < 0) {
                        targetIndex = getTabCount() - 1;
                    }

                    // 执行标签页移动
                    moveTab(dragIndex, targetIndex);

                    dtde.acceptDrop(DnDConstants.ACTION_MOVE);
                    dtde.dropComplete(true);

                    // dragIndex still holds the source index here because dragDropEnd has not run
                    // yet.
                    LOG.debug("完成标签页拖拽: from={}, to={}", dragIndex, targetIndex);
                } else {
                    dtde.rejectDrop();
                }
            } catch (Exception e) {
                // Any exception while reading the transfer or moving the tab is logged, and the
                // drop is rejected.
                LOG.error("拖拽标签页时发生错误", e);
                dtde.rejectDrop();
            }
        }

        /**
         * Shared by dragOver and drop.
         */
        private boolean isValidTabTransfer(DropTargetEvent dtde) {
            // 检查是否在同一个JTabbedPane内拖拽
            if (dragIndex < 0 || dragIndex >= getTabCount()) {
                return false;
            }

            // 检查数据格式
            Transferable transferable = null;
            // DropTargetEvent has no getTransferable, so each of the two concrete event types is
            // cast separately; any other event type leaves transferable null and fails.
            if (dtde instanceof DropTargetDragEvent) {
                transferable = ((DropTargetDragEvent) dtde).getTransferable();
            } else if (dtde instanceof DropTargetDropEvent) {
                transferable = ((DropTargetDropEvent) dtde).getTransferable();
            }

            return transferable != null &&
                   transferable.isDataFlavorSupported(TabTransferable.TAB_DATA_FLAVOR);
        }
    }

    /**
     * 标签页数据传输类
     */
    private class TabTransferable implements Transferable {
        /**
         * Both sides test for this one flavor. The drop handler reads dragIndex directly and never
         * calls getTransferData.
         */
        public static final java.awt.datatransfer.DataFlavor TAB_DATA_FLAVOR =
            new java.awt.datatransfer.DataFlavor(String.class, "TabIndex");

        @Override
        public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
            return new java.awt.datatransfer.DataFlavor[]{TAB_DATA_FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
            return TAB_DATA_FLAVOR.equals(flavor);
        }

        @Override
        public Object getTransferData(java.awt.datatransfer.DataFlavor flavor)
                throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
            }
            // Reports dragIndex as it stands at call time, not at the moment the object was
            // created.
            return String.valueOf(dragIndex);
        }
    }

    /**
     * 移动标签页到新位置
     */
    public void moveTab(int fromIndex, int toIndex) {
        // Out-of-range or equal indices make this a no-op, so a drop onto the dragged tab's own
        // header changes nothing.
        if (fromIndex < 0 || fromIndex >= getTabCount() ||
            toIndex < 0 || toIndex >= getTabCount() ||
            fromIndex == toIndex) {
            return;
        }

        // 保存标签页信息
        String title = getTitleAt(fromIndex);
        // The title, icon, tooltip and enabled flag are read before removal because removeTabAt
        // discards them along with the tab.
        Component component = getComponentAt(fromIndex);
        Icon icon = getIconAt(fromIndex);
        String tip = getToolTipTextAt(fromIndex);
        boolean enabled = isEnabledAt(fromIndex);

        // 移除原标签页
        removeTabAt(fromIndex);

        // 在新位置插入
        insertTab(title, icon, component, tip, toIndex);
        // toIndex counts positions after the removal. With tabs A B C D, moving 0 to 2 leaves B C
        // D, and the insert yields B C A D. insertTab takes no enabled flag, so it is restored
        // here.
        setEnabledAt(toIndex, enabled);

        // 选中移动的标签页
        setSelectedIndex(toIndex);

        LOG.info("标签页已移动: {} -> {}", fromIndex, toIndex);
    }
}
