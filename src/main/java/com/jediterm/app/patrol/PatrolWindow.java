/*
 * Opens at most one patrol-management window at a time. showWindow either builds and shows a new
 * frame or refocuses the one held in the static instance field. Building the frame gets the shared
 * PatrolManager, adds a PatrolPanel and starts patrolling. Closing the window stops patrolling and
 * clears instance, so the next showWindow call builds a fresh window.
 */
package com.jediterm.app.patrol;

import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡逻功能主窗口
 * 单例模式，确保同时只能打开一个窗口
 */
public class PatrolWindow extends JFrame {
    private static final Logger LOG = LoggerFactory.getLogger(PatrolWindow.class);
    /**
     * Set only by showWindow and cleared only by the windowClosing handler; while it is non-null,
     * showWindow refocuses instead of creating.
     */
    private static PatrolWindow instance;
    
    private final PatrolManager patrolManager;
    
    private PatrolWindow(SettingsProvider settingsProvider) {
        super("巡逻管理");
        
        this.patrolManager = PatrolManager.getInstance(settingsProvider);
        
        // 设置窗口属性，使用DISPOSE_ON_CLOSE
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(800, 600);
        setLocationRelativeTo(null);
        
        // 创建主面板
        PatrolPanel patrolPanel = new PatrolPanel(this, patrolManager);
        add(patrolPanel);
        
        // 启动巡逻管理器
        patrolManager.startPatrol();
        
        // 添加窗口监听器
        addWindowListener(new WindowAdapter() {
            // Fires on a close request from the window system; disposing the frame directly would
            // skip this, leaving patrol running and instance set.
            @Override
            public void windowClosing(WindowEvent e) {
                // 停止巡逻管理器
                patrolManager.stopPatrol();
                // 释放单例实例，允许再次打开
                instance = null;
            }
        });
    }
    
    /**
     * Synchronized, so two concurrent first calls cannot both construct a window and start patrol
     * twice.
     */
    public static synchronized void showWindow(SettingsProvider settingsProvider) {
        if (instance == null) {
            instance = new PatrolWindow(settingsProvider);
            instance.setVisible(true);
        } else {
            // 如果窗口已存在，请求焦点
            instance.requestFocus();
        }
    }
}
