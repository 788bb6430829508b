/*
 * Shows patrol items from a PatrolManager as fixed-size cards in a wrapping, vertically scrolling
 * grid. It has bottom buttons to add, refresh, export and import, and per-card buttons that start,
 * stop, check, copy, edit or delete an item. Every change goes through PatrolManager and is
 * followed by refreshCards, which throws away all cards and rebuilds them from getPatrolItems, so
 * no card holds state past a refresh. The constructor resets item states, draws the cards,
 * registers refreshCards as the manager's update callback and then starts patrolling, and the
 * manager is told how many cards fit in a row whenever that changes. A modal PatrolItemDialog
 * collects item fields and hands back an item only after OK.
 */
package com.jediterm.app.patrol;

import com.jediterm.ssh.SshConnection;
import com.jediterm.ssh.SshConnectionManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡逻面板，显示巡逻项卡片
 */
public class PatrolPanel extends JPanel {
    private static final Logger LOG = LoggerFactory.getLogger(PatrolPanel.class);
    
    private final PatrolManager patrolManager;
    private final JFrame parentFrame;
    private final JPanel cardContainer;
    /**
     * Maps each shown item to its current card; it is cleared and refilled on every refreshCards,
     * so entries point only at cards from the latest rebuild.
     */
    private final Map<PatrolItem, JPanel> cardMap = new HashMap<>();
    
    public PatrolPanel(JFrame parentFrame, PatrolManager patrolManager) {
        this.parentFrame = parentFrame;
        this.patrolManager = patrolManager;
        setLayout(new BorderLayout());

        // 创建卡片容器，使用FlowLayout实现自适应排列
        cardContainer = new JPanel() {
            // Starts at 4, so computeSize notifies the manager only when its computed count
            // differs from 4; the invokeLater step in the constructor sends a first count either
            // way.
            private int lastCardsPerRow = 4; // 用于检测每行卡片数量变化
            
            // Reports a width equal to the parent's (the scroll viewport's) so FlowLayout wraps
            // cards instead of growing sideways, and a height equal to what the rows need so the
            // vertical scrollbar can appear. A missing parent or zero width falls back to 800.
            @Override
            public Dimension getPreferredSize() {
                // 获取父容器宽度
                int width = getParent() != null ? getParent().getSize().width : 800;
                if (width == 0) width = 800;
                
                return computeSize(width);
            }
            
            // Counts each card slot as 340 pixels wide and 100 high, minus 20 pixels of border.
            // Example: width 1000 gives (1000 - 20) / 340 = 2 per row; 5 cards give (5 + 2 - 1) /
            // 2 = 3 rows and a height of 3 * 100 + 20 = 320. With no cards the height is zero.
            private Dimension computeSize(int containerWidth) {
                int cardWidth = 340; // 包含间距
                int cardHeight = 100;
                int componentCount = getComponentCount();
                
                if (componentCount == 0) {
                    return new Dimension(containerWidth, 0);
                }
                
                // 计算每行可以放置的卡片数量
                int cardsPerRow = Math.max(1, (containerWidth - 20) / cardWidth);
                
                // 如果每行卡片数量变化，通知PatrolManager
                if (cardsPerRow != lastCardsPerRow) {
                    // This runs during layout sizing, so the manager hears of a new row count each
                    // time a resize changes it.
                    lastCardsPerRow = cardsPerRow;
                    patrolManager.setCardsPerRow(cardsPerRow);
                }
                
                // 计算总行数
                int rows = (componentCount + cardsPerRow - 1) / cardsPerRow;
                
                return new Dimension(containerWidth, rows * cardHeight + 20);
            }
        };
        // The 10-pixel gaps on both sides of a 320-pixel card make up the 340-pixel slot assumed
        // in computeSize.
        cardContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10)); // 左对齐，水平和垂直间距各10px
        cardContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        cardContainer.setBackground(new Color(245, 245, 245));
        
        // 添加组件监听器，当面板大小变化时，重新计算布局
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The container's preferred size depends on the parent's width, so it must be
                // revalidated on every resize for rows to rewrap and the scroll height to follow.
                cardContainer.revalidate();
                cardContainer.repaint();
            }
        });
        
        // 创建滚动面板
        JScrollPane scrollPane = new JScrollPane(cardContainer);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With no sideways scrolling the viewport width stays equal to the visible width, which
        // the container's getPreferredSize reads to decide wrapping.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
        
        // 创建底部按钮面板
        JPanel buttonPanel = new JPanel();
        JButton addButton = new JButton("新增");
        JButton refreshButton = new JButton("刷新");
        JButton exportButton = new JButton("导出");
        JButton importButton = new JButton("导入");
        
        buttonPanel.add(addButton);
        buttonPanel.add(refreshButton);
        buttonPanel.add(exportButton);
        buttonPanel.add(importButton);
        add(buttonPanel, BorderLayout.SOUTH);
        
        // 添加按钮事件
        addButton.addActionListener(e -> addPatrolItem());
        refreshButton.addActionListener(e -> refreshCards());
        exportButton.addActionListener(e -> exportPatrolConfig());
        importButton.addActionListener(e -> importPatrolConfig());
        
        // 重置所有巡逻实例的状态
        for (PatrolItem item : patrolManager.getPatrolItems()) {
            // Clears status, patrolling flag and error text left from earlier runs before the
            // first cards are drawn, so each card starts neutral until patrolling reports again.
            item.setStatus(PatrolStatus.UNKNOWN);
            item.setPatrolling(false);
            item.setErrorMessage(null);
        }
        
        // 刷新卡片
        refreshCards();
        
        // 设置回调
        patrolManager.setPatrolUpdateCallback(this::refreshCards);
        
        // 计算每行卡片数量并通知PatrolManager
        SwingUtilities.invokeLater(() -> {
            // Deferred so the panel has been laid out and has a real width; an unsized panel
            // counts as 800 pixels, giving (800 - 20) / 340 = 2 cards per row.
            int containerWidth = getWidth();
            if (containerWidth == 0) containerWidth = 800;
            int cardWidth = 340;
            int cardsPerRow = Math.max(1, (containerWidth - 20) / cardWidth);
            patrolManager.setCardsPerRow(cardsPerRow);
        });
        
        // 启动巡逻循环（自动开始巡逻）
        patrolManager.startPatrol();
    }
    
    /**
     * 刷新卡片
     */
    private void refreshCards() {
        // 清空现有卡片
        cardContainer.removeAll();
        // Removing the old cards also takes their pulse dots out of the hierarchy, whose
        // removeNotify stops each displayed dot's timer.
        cardMap.clear();
        
        // 创建新卡片
        List<PatrolItem> items = patrolManager.getPatrolItems();
        // Cards appear in the order getPatrolItems returns.
        for (PatrolItem item : items) {
            JPanel card = createCard(item);
            cardContainer.add(card);
            cardMap.put(item, card);
        }
        
        // 重新布局
        cardContainer.revalidate();
        cardContainer.repaint();
    }
    
    /**
     * 创建巡逻项卡片
     */
    private JPanel createCard(PatrolItem item) {
        // Builds one 320 by 80 card with a name row and a row of action buttons, tinted by status,
        // with a pulsing dot over its left edge while the item is patrolling; every button acts on
        // the captured item through PatrolManager.
        JPanel card = new JPanel();
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createLineBorder(new Color(224, 224, 224), 1));
        
        // 根据状态设置背景色
        Color cardBg = Color.WHITE;
        // RUNNING gives light green, STOPPED light red, and any other status keeps white; the same
        // colour is set on the inner panels so the card looks uniform.
        if (item.getStatus() == PatrolStatus.RUNNING) {
            cardBg = new Color(227, 253, 235); // 浅绿色
        } else if (item.getStatus() == PatrolStatus.STOPPED) {
            cardBg = new Color(255, 235, 238); // 浅红色
        }
        card.setBackground(cardBg);
        card.setOpaque(true);
        // Fixing preferred, minimum and maximum size keeps every card the same size, which the
        // slot arithmetic in computeSize relies on.
        card.setPreferredSize(new Dimension(320, 80));
        card.setMinimumSize(new Dimension(320, 80));
        card.setMaximumSize(new Dimension(320, 80));
        
        // 内容面板（承载主要内容）
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        // The 20-pixel left inset leaves room for the pulse dot drawn at the card's left edge.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 20, 12, 12));
        contentPanel.setBackground(cardBg);
        contentPanel.setOpaque(true);
        
        // 第一行：应用名和主机
        JPanel firstRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        firstRow.setOpaque(false);
        JLabel appNameLabel = new JLabel(item.getAppName());
        appNameLabel.setFont(new Font(appNameLabel.getFont().getName(), Font.BOLD, 14));
        appNameLabel.setForeground(new Color(33, 37, 41));
        JLabel hostLabel = new JLabel(" (" + item.getHostName() + ")");
        hostLabel.setFont(new Font(hostLabel.getFont().getName(), Font.PLAIN, 12));
        hostLabel.setForeground(new Color(108, 117, 125));
        firstRow.add(appNameLabel);
        firstRow.add(hostLabel);
        
        // 第二行：所有操作按钮
        JPanel secondRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        secondRow.setOpaque(false);
        // 操作按钮，使用更好看的颜色
        JButton startButton = createLinkButton("开启", new Color(40, 167, 69));
        JButton stopButton = createLinkButton("关闭", new Color(220, 53, 69));
        // 检测按钮，根据主机检测结果显示不同的文字
        String checkButtonText = item.isHostCheckSuccess() ? "检测√" : "检测";
        // The label gains a check mark when isHostCheckSuccess is true at the time the card is
        // built.
        JButton checkButton = createLinkButton(checkButtonText, new Color(0, 123, 255));
        JButton copyButton = createLinkButton("复制", new Color(111, 66, 193));
        JButton editButton = createLinkButton("编辑", new Color(108, 117, 125));
        JButton deleteButton = createLinkButton("删除", new Color(220, 53, 69));
        
        // 添加按钮事件
        startButton.addActionListener(e -> {
            // 临时禁用按钮
            disableButtonTemporarily(startButton, 3000);
            // 启动应用
            patrolManager.startApplication(item);
        });
        
        // Stopping asks first; only a Yes acts, so No or closing the prompt leaves the item alone.
        stopButton.addActionListener(e -> {
            // 弹出确认对话框
            int confirm = JOptionPane.showConfirmDialog(
                this,
                "确定要关闭应用 \"" + item.getAppName() + "\" 吗？",
                "确认关闭",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
            );
            
            if (confirm == JOptionPane.YES_OPTION) {
                // 临时禁用按钮
                disableButtonTemporarily(stopButton, 3000);
                // 关闭应用
                patrolManager.stopApplication(item);
                // 立即更新UI
                refreshCards();
            }
        });
        
        // Runs the host check through the manager and rebuilds every card at once, so the check
        // label and tint show whatever the item holds when checkHost returns.
        checkButton.addActionListener(e -> {
            // 临时禁用按钮
            disableButtonTemporarily(checkButton, 3000);
            // 手动检测主机
            patrolManager.checkHost(item);
            // 立即更新UI
            refreshCards();
        });
        
        copyButton.addActionListener(e -> copyPatrolItem(item));
        editButton.addActionListener(e -> editPatrolItem(item));
        deleteButton.addActionListener(e -> {
            // 确认删除
            int confirm = JOptionPane.showConfirmDialog(
                this,
                "确定要删除巡逻项 \"" + item.getAppName() + "\" 吗？",
                "确认删除",
                JOptionPane.YES_NO_OPTION
            );
            
            // Only a Yes removes the item; the rebuild that follows drops its card.
            if (confirm == JOptionPane.YES_OPTION) {
                patrolManager.removePatrolItem(item);
                refreshCards();
            }
        });
        
        secondRow.add(startButton);
        secondRow.add(stopButton);
        secondRow.add(checkButton);
        secondRow.add(copyButton);
        secondRow.add(editButton);
        secondRow.add(deleteButton);
        
        // 将两行添加到内容面板
        contentPanel.add(firstRow);
        contentPanel.add(Box.createVerticalStrut(8)); // 行间距
        contentPanel.add(secondRow);
        
        // 使用JLayeredPane实现层叠效果
        JLayeredPane layeredPane = new JLayeredPane();
        // With a null layout, children are placed only by the explicit bounds set below; the
        // content panel covers the whole 320 by 80 card.
        layeredPane.setLayout(null);
        layeredPane.setBackground(cardBg);
        layeredPane.setOpaque(true);
        
        // 放置内容面板在默认层
        contentPanel.setBounds(0, 0, 320, 80);
        layeredPane.add(contentPanel, JLayeredPane.DEFAULT_LAYER);
        
        // 如果正在巡逻，放置圆点在更高层
        if (item.isPatrolling()) {
            // 创建圆点（左侧位置）
            CirclePanel dot = new CirclePanel(new Color(40, 167, 69), 20);
            // PALETTE_LAYER sits above DEFAULT_LAYER, so the dot paints over the content's left
            // inset; the 40 by 40 box starting 20 pixels down is centred on the 80-pixel card
            // height, and the circle is drawn in its top-left 20 pixels.
            dot.setBounds(0, 20, 40, 40); // 圆点在卡片左侧
            layeredPane.add(dot, JLayeredPane.PALETTE_LAYER);
        }
        
        card.add(layeredPane, BorderLayout.CENTER);
        
        // 添加双击事件编辑
        card.putClientProperty("patrolItem", item);
        // A double click on the card opens the same editor as the Edit button.
        card.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editPatrolItem(item);
                }
            }
        });
        
        return card;
    }
    
    /**
     * 圆点面板类，绘制绿色圆点并定时重绘
     */
    private static class CirclePanel extends JPanel {
        private final Color color;
        private final int diameter;
        /**
         * Advanced by 0.08 on every 50 ms tick and reset to 0 once past 2π, which happens on the
         * 79th tick, about 4 seconds.
         */
        private float animationPhase = 0.0f;
        private Timer animationTimer;
        
        public CirclePanel(Color color, int diameter) {
            this.color = color;
            this.diameter = diameter;
            setOpaque(false);
            
            // 启动动画定时器
            animationTimer = new Timer(50, e -> {
                animationPhase += 0.08f;
                if (animationPhase > Math.PI * 2) {
                    animationPhase = 0.0f;
                }
                // Repaints about 20 times a second on the Swing event thread while the timer runs.
                repaint();
            });
            animationTimer.start();
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            
            // All geometry scales from the diameter; with 20: centre (10, 10), a glow of radius 12
            // over the whole 20-pixel square, a body oval from 2 to 18, and highlights of 5 pixels
            // at (4, 4) and 2 pixels at (6, 5).
            int size = diameter;
            int centerX = size / 2;
            int centerY = size / 2;
            
            // 绘制发光外环
            float[] innerFractions = {0.0f, 0.6f, 1.0f};
            Color[] innerColors = {
                new Color(120, 255, 170, 220),
                new Color(80, 230, 130, 150),
                new Color(40, 200, 80, 0)
            };
            // The glow fades from nearly opaque light green at the centre to fully transparent at
            // 0.6 times the size, giving a soft halo.
            RadialGradientPaint innerGlow = new RadialGradientPaint(
                centerX, centerY, size * 0.6f, innerFractions, innerColors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
            g2d.setPaint(innerGlow);
            g2d.fillOval(0, 0, size, size);
            
            // 绘制主体圆环
            float[] circleFractions = {0.0f, 0.7f, 1.0f};
            Color[] circleColors = {
                new Color(140, 255, 190),
                new Color(60, 220, 110),
                new Color(30, 180, 70)
            };
            // The body gradient is centred up and left of the middle, at (7, 7) for size 20, with
            // a radius equal to the size, so the lighter colour falls toward the top-left.
            RadialGradientPaint circlePaint = new RadialGradientPaint(
                centerX - size/6, centerY - size/6, size, circleFractions, circleColors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
            g2d.setPaint(circlePaint);
            g2d.fillOval(2, 2, size - 4, size - 4);
            
            // 绘制边框
            g2d.setColor(new Color(200, 255, 220, 180));
            g2d.setStroke(new BasicStroke(2.5f));
            g2d.drawOval(2, 2, size - 4, size - 4);
            
            // 添加高光效果
            g2d.setColor(new Color(255, 255, 255, 200));
            g2d.fillOval(size/5, size/5, size/4, size/4);
            g2d.setColor(new Color(255, 255, 255, 150));
            g2d.fillOval(size/3, size/4, size/8, size/8);
        }
        
        @Override
        public Dimension getPreferredSize() {
            // Adds 8 pixels to the diameter, 28 for a diameter of 20; inside a card the dot is
            // sized by setBounds instead.
            return new Dimension(diameter + 8, diameter + 8); // 增加边距以显示发光效果
        }
        
        @Override
        public void removeNotify() {
            // Stops the repaint timer once the dot leaves a displayed hierarchy, as when
            // refreshCards removes all cards, so discarded dots stop repainting.
            super.removeNotify();
            if (animationTimer != null) {
                animationTimer.stop();
            }
        }
    }
    
    /**
     * 创建链接风格的按钮
     */
    private JButton createLinkButton(String text, Color color) {
        // Styles a button as coloured text only: no border, fill or focus ring, with a hand cursor
        // and a small margin.
        JButton button = new JButton(text);
        button.setFont(new Font(button.getFont().getName(), Font.PLAIN, 12));
        button.setForeground(color);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.setMargin(new Insets(2, 4, 2, 4));
        button.setOpaque(false);
        return button;
    }
    
    /**
     * 临时禁用按钮
     */
    private void disableButtonTemporarily(JButton button, int milliseconds) {
        // Disables the button and shows the default cursor, then a Swing timer restores both on
        // the event thread after the delay; the start, stop and check actions pass 3000 ms to
        // block repeat clicks.
        button.setEnabled(false);
        button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        
        Timer timer = new Timer(milliseconds, e -> {
            button.setEnabled(true);
            button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        });
        // Without this the timer would fire again every interval instead of once.
        timer.setRepeats(false);
        timer.start();
    }
    
    /**
     * 添加巡逻项
     */
    private void addPatrolItem() {
        // The dialog is modal, so setVisible blocks until it closes; a null result means it was
        // cancelled or closed without OK, and nothing is added.
        PatrolItemDialog dialog = new PatrolItemDialog(parentFrame, null);
        dialog.setVisible(true);
        
        PatrolItem item = dialog.getPatrolItem();
        if (item != null) {
            patrolManager.addPatrolItem(item);
            refreshCards();
        }
    }
    
    /**
     * 编辑巡逻项
     */
    private void editPatrolItem(PatrolItem item) {
        // In edit mode the dialog writes the new values into the passed item itself on OK, so
        // updatedItem is that same object handed to updatePatrolItem.
        PatrolItemDialog dialog = new PatrolItemDialog(parentFrame, item);
        dialog.setVisible(true);
        
        PatrolItem updatedItem = dialog.getPatrolItem();
        if (updatedItem != null) {
            patrolManager.updatePatrolItem(updatedItem);
            refreshCards();
        }
    }
    
    /**
     * 复制巡逻项
     */
    private void copyPatrolItem(PatrolItem item) {
        // The copy takes every constructor field from the source and appends _copy to the name, so
        // web becomes web_copy; the source item is not touched.
        PatrolItem copyItem = new PatrolItem(
                item.getAppName() + "_copy",
                item.getHost(),
                item.getCheckCommand(),
                item.getCheckKeyword(),
                item.getRunCommand(),
                item.getStopCommand()
        );
        
        // Copy mode changes only the title; since the copy is non-null, OK edits it in place and
        // it is then added as a new item.
        PatrolItemDialog dialog = new PatrolItemDialog(parentFrame, copyItem, true); // true表示是复制操作
        dialog.setVisible(true);
        
        PatrolItem newItem = dialog.getPatrolItem();
        if (newItem != null) {
            patrolManager.addPatrolItem(newItem);
            refreshCards();
        }
    }
    
    /**
     * 导出巡逻配置
     */
    private void exportPatrolConfig() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("导出巡逻项配置");
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories stay listed so the user can navigate; files match on a
                // case-insensitive .json ending.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".json");
            }

            @Override
            public String getDescription() {
                return "JSON文件 (*.json)";
            }
        });

        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // 确保文件名以.json结尾
            if (!file.getName().toLowerCase().endsWith(".json")) {
                file = new File(file.getAbsolutePath() + ".json");
            }

            // The success message follows whenever exportPatrolConfig returns without throwing.
            patrolManager.exportPatrolConfig(file);
            JOptionPane.showMessageDialog(this,
                "巡逻项配置已成功导出到 " + file.getAbsolutePath(),
                "导出成功",
                JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * 导入巡逻配置
     */
    private void importPatrolConfig() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("导入巡逻项配置");
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".json");
            }

            @Override
            public String getDescription() {
                return "JSON文件 (*.json)";
            }
        });

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // The chosen file is passed as selected, with no extension check.
            File file = fileChooser.getSelectedFile();
            
            patrolManager.importPatrolConfig(file);
            // Cards are rebuilt at once so imported items show without waiting for a manager
            // callback.
            refreshCards(); // 立即刷新卡片
            JOptionPane.showMessageDialog(this,
                "巡逻项配置已成功导入",
                "导入成功",
                JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * 巡逻项编辑对话框
     */
    private static class PatrolItemDialog extends JDialog {
        /**
         * Holds the item passed in, or the one built on OK when none was passed; Cancel sets it to
         * null.
         */
        private PatrolItem patrolItem;
        private boolean confirmed = false; // 只有按“确定”关闭才返回巡逻项
        private final JTextField appNameField;
        private final JComboBox<SshConnection> hostComboBox;
        private final JTextField checkCommandField;
        private final JTextField checkKeywordField;
        private final JTextField runCommandField;
        private final JTextField stopCommandField;
        
        public PatrolItemDialog(JFrame parent, PatrolItem item) {
            this(parent, item, false); // 默认不是复制操作
        }
        
        public PatrolItemDialog(JFrame parent, PatrolItem item, boolean isCopy) {
            // No item means add, otherwise copy or edit by isCopy; the final true makes the dialog
            // modal, which callers rely on to read the result right after setVisible.
            super(parent, item == null ? "新增巡逻项" : isCopy ? "复制巡逻项" : "编辑巡逻项", true);
            this.patrolItem = item;
            
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 5, 5);
            // Each row puts a label in column 0 and a field spanning columns 1 and 2; gridwidth is
            // reset to 1 before every label because the same constraints object is reused.
            gbc.fill = GridBagConstraints.HORIZONTAL;
            
            // 应用名
            gbc.gridx = 0;
            gbc.gridy = 0;
            add(new JLabel("应用名："), gbc);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            appNameField = new JTextField(20);
            add(appNameField, gbc);
            
            // 主机
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            add(new JLabel("主机："), gbc);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            // The host choices are a snapshot of all SSH connections taken when the dialog opens.
            hostComboBox = new JComboBox<>(SshConnectionManager.getInstance().getAllConnections().toArray(new SshConnection[0]));
            add(hostComboBox, gbc);
            
            // 检查命令
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            add(new JLabel("检查命令："), gbc);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            checkCommandField = new JTextField(20);
            add(checkCommandField, gbc);
            
            // 检查关键词
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.gridwidth = 1;
            add(new JLabel("检查关键词："), gbc);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            checkKeywordField = new JTextField(20);
            add(checkKeywordField, gbc);
            
            // 运行命令
            gbc.gridx = 0;
            gbc.gridy = 4;
            gbc.gridwidth = 1;
            add(new JLabel("运行命令："), gbc);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            runCommandField = new JTextField(20);
            add(runCommandField, gbc);
            
            // 关闭命令
            gbc.gridx = 0;
            gbc.gridy = 5;
            gbc.gridwidth = 1;
            add(new JLabel("关闭命令："), gbc);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            stopCommandField = new JTextField(20);
            add(stopCommandField, gbc);
            
            // 按钮
            gbc.gridx = 0;
            gbc.gridy = 6;
            // The button row spans all three columns.
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.CENTER;
            JPanel buttonPanel = new JPanel();
            JButton okButton = new JButton("确定");
            JButton cancelButton = new JButton("取消");
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            add(buttonPanel, gbc);
            
            // 填充数据
            if (item != null) {
                appNameField.setText(item.getAppName());
                // The stored host is matched against the listed connections to preselect it.
                hostComboBox.setSelectedItem(item.getHost());
                checkCommandField.setText(item.getCheckCommand());
                checkKeywordField.setText(item.getCheckKeyword());
                runCommandField.setText(item.getRunCommand());
                stopCommandField.setText(item.getStopCommand());
            }
            
            // 按钮事件
            okButton.addActionListener(e -> {
                // Every field is trimmed before the checks below.
                String appName = appNameField.getText().trim();
                SshConnection host = (SshConnection) hostComboBox.getSelectedItem();
                String checkCommand = checkCommandField.getText().trim();
                String checkKeyword = checkKeywordField.getText().trim();
                String runCommand = runCommandField.getText().trim();
                String stopCommand = stopCommandField.getText().trim();
                
                // All six values are required; on any blank field or missing host an error is
                // shown, the item is not changed and the dialog stays open.
                if (appName.isEmpty() || host == null || checkCommand.isEmpty() || checkKeyword.isEmpty() || runCommand.isEmpty() || stopCommand.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "所有字段都不能为空", "错误", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // With no starting item a new PatrolItem is built; otherwise the existing one is
                // overwritten field by field.
                if (patrolItem == null) {
                    // 新增
                    patrolItem = new PatrolItem(appName, host, checkCommand, checkKeyword, runCommand, stopCommand);
                } else {
                    // 编辑
                    patrolItem.setAppName(appName);
                    patrolItem.setHost(host);
                    patrolItem.setCheckCommand(checkCommand);
                    patrolItem.setCheckKeyword(checkKeyword);
                    patrolItem.setRunCommand(runCommand);
                    patrolItem.setStopCommand(stopCommand);
                }
                
                // Set before dispose so getPatrolItem returns the item; closing the window by its
                // frame leaves this false.
                confirmed = true;
                dispose();
            });
            
            cancelButton.addActionListener(e -> {
                patrolItem = null;
                dispose();
            });
            
            pack();
            // Centres the dialog over the parent after pack has fixed its size.
            setLocationRelativeTo(parent);
        }
        
        public PatrolItem getPatrolItem() {
            // Returns null unless OK passed validation.
            return confirmed ? patrolItem : null;
        }
    }
}
