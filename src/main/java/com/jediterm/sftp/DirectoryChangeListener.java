package com.jediterm.sftp;

/**
 * 目录变化监听器接口
 * 当终端中的目录发生变化时触发回调
 */
public interface DirectoryChangeListener {
    
    /**
     * 当终端当前目录发生变化时调用
     * 
     * @param newDirectory 新的目录路径
     * @param source 目录变化来源（如"pwd查询"、"终端输出"等）
     */
    void onDirectoryChanged(String newDirectory, String source);
    
    /**
     * 当获取到当前目录时调用
     * 
     * @param currentDirectory 当前目录路径
     */
    void onCurrentDirectoryQueried(String currentDirectory);
    
    /**
     * 当目录同步开始时调用
     */
    void onDirectorySyncStarted();
    
    /**
     * 当目录同步完成时调用
     * 
     * @param success 是否成功
     * @param message 结果消息
     */
    void onDirectorySyncCompleted(boolean success, String message);
    
    /**
     * 当目录同步出错时调用
     * 
     * @param error 错误信息
     */
    void onDirectorySyncError(String error);
}
