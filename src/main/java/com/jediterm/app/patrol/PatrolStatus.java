/*
 * Lists the three states a patrol item can be in, each with a Chinese display label.
 */
package com.jediterm.app.patrol;

/**
 * 巡逻项状态枚举
 */
public enum PatrolStatus {
    RUNNING("运行中"),
    STOPPED("已关闭"),
    UNKNOWN("未知");

    private final String displayName;

    PatrolStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
