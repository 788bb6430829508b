/*
 * Follows the one command that is currently running in a terminal by watching the text typed in
 * and the text printed back. onUserInput parses the first command of a line into a CommandInfo,
 * marks it EXECUTING and registers it in activeCommands. onTerminalOutput stamps output time and
 * ends the command when the output matches a shell-prompt pattern. A single-thread scheduler runs
 * every minute and evicts entries idle longer than their timeout, which is longer for tail -f/-F
 * and less. The cleanup task, running on the scheduler's own thread, may also clear currentCommand
 * and currentState. Call shutdown when done so that thread stops.
 */
package com.jediterm.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令检测器
 * 解析用户输入的命令，识别 tail、less 等目标命令
 */
public class CommandDetector {
    private static final Logger LOG = LoggerFactory.getLogger(CommandDetector.class);
    
    // 命令类型枚举
    public enum CommandType {
        /**
         * Names are matched case-insensitively; OTHER is the fallback for any command that is not
         * tail, less or cat.
         */
        TAIL("tail"),
        LESS("less"),
        CAT("cat"),
        OTHER("other");
        
        private final String name;
        
        CommandType(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        @Nullable
        public static CommandType fromString(@Nullable String str) {
            // Returns null both for null and for a string that matches no name; "other" itself
            // maps to OTHER.
            if (str == null) return null;
            for (CommandType type : values()) {
                if (type.name.equalsIgnoreCase(str)) {
                    return type;
                }
            }
            return null;
        }
    }
    
    // 命令状态枚举
    public enum CommandState {
        IDLE,           // 空闲状态
        INPUTTING,      // 正在输入命令
        EXECUTING,      // 命令执行中
        FINISHED        // 命令结束
    }
    
    // 命令信息类
    public static class CommandInfo {
        /**
         * Holds the whole input line, including any pipes, while type and args come only from the
         * part before the first pipe or redirect character.
         */
        private final String rawCommand;        // 原始命令
        private final CommandType type;         // 命令类型
        private final List<String> args;        // 命令参数
        private final long startTime;           // 开始时间
        /**
         * The only mutable fields: state, lastOutputTime and hasOutput change as output arrives or
         * the command ends.
         */
        private CommandState state;             // 当前状态
        private long lastOutputTime;            // 最后输出时间
        private boolean hasOutput;              // 是否有输出
        
        public CommandInfo(@NotNull String rawCommand, @NotNull CommandType type, @NotNull List<String> args) {
            this.rawCommand = rawCommand;
            this.type = type;
            // The argument list is copied, so later changes to the caller's list do not reach this
            // object.
            this.args = new ArrayList<>(args);
            this.startTime = System.currentTimeMillis();
            this.state = CommandState.EXECUTING;
            // Starting lastOutputTime at startTime makes the idle timeout count from the start
            // when a command prints nothing.
            this.lastOutputTime = startTime;
            this.hasOutput = false;
        }
        
        public String getRawCommand() { return rawCommand; }
        public CommandType getType() { return type; }
        public List<String> getArgs() { return args; }
        public CommandState getState() { return state; }
        public void setState(CommandState state) { this.state = state; }
        public long getStartTime() { return startTime; }
        public long getLastOutputTime() { return lastOutputTime; }
        public void updateOutputTime() { 
            this.lastOutputTime = System.currentTimeMillis();
            this.hasOutput = true;
        }
        public boolean hasOutput() { return hasOutput; }
        
        /**
         * 判断是否为长时间运行的命令
         */
        public boolean isLongRunning() {
            if (type == CommandType.TAIL) {
                // Only a separate -f or -F token counts: "tail -n 5 -f app.log" is long-running,
                // but "tail -fn5 app.log" is not, because its token is "-fn5".
                return args.contains("-f") || args.contains("-F");
            }
            if (type == CommandType.LESS) {
                return true; // less 通常需要交互
            }
            if (type == CommandType.CAT) {
                return false; // cat 通常快速完成
            }
            return false;
        }
        
        /**
         * 获取命令执行时长（毫秒）
         */
        public long getDuration() {
            // Measured against the current clock, so it keeps growing after the command has
            // finished.
            return System.currentTimeMillis() - startTime;
        }
        
        @Override
        public String toString() {
            return "CommandInfo{" +
                    "rawCommand='" + rawCommand + '\'' +
                    ", type=" + type +
                    ", state=" + state +
                    ", duration=" + getDuration() + "ms" +
                    '}';
        }
    }
    
    // 当前状态
    private CommandState currentState = CommandState.IDLE;
    /**
     * Only one command is current; a new input replaces it, while the earlier entry stays in
     * activeCommands until cleanup evicts it.
     */
    private CommandInfo currentCommand;
    private String lastPrompt = "";
    
    // 命令超时设置（毫秒）
    private final long commandTimeoutMs;
    private final long longRunningTimeoutMs;
    
    // 清理任务调度器
    private final ScheduledExecutorService scheduler;
    /**
     * A concurrent map because callers put and remove entries while the scheduler thread iterates
     * and removes them.
     */
    private final Map<String, CommandInfo> activeCommands;
    
    // 命令检测正则表达式
    private static final Pattern PROMPT_PATTERN = Pattern.compile(
        "\\$\\s*$|#\\s*$|>\\s*$|\\[.*@.*\\]\\$\\s*$",
        Pattern.MULTILINE
    );
    
    /**
     * Group 1 is the first non-space token and group 2 the rest: "tail -f app.log" gives "tail"
     * and "-f app.log"; a blank string does not match.
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile(
        "^\\s*(\\S+)(?:\\s+(.*))?$"
    );
    
    /**
     * Any one of these characters starts a new command segment, so "&&" and "||" split too.
     */
    private static final Pattern PIPE_REDIRECT_PATTERN = Pattern.compile(
        "[|&<>;]"
    );
    
    /**
     * 构造函数
     */
    public CommandDetector() {
        this(30000, 300000); // 默认命令超时30秒，长时间运行命令超时5分钟
    }
    
    /**
     * 构造函数
     * @param commandTimeoutMs 普通命令超时时间
     * @param longRunningTimeoutMs 长时间运行命令超时时间
     */
    public CommandDetector(long commandTimeoutMs, long longRunningTimeoutMs) {
        this.activeCommands = new ConcurrentHashMap<>();
        // Each detector owns its own scheduler thread, which lives until shutdown.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.commandTimeoutMs = commandTimeoutMs;
        // Because cleanup runs once a minute, a command is evicted between its timeout and one
        // minute after it.
        this.longRunningTimeoutMs = longRunningTimeoutMs;
        
        // 每分钟清理一次过期命令
        scheduler.scheduleAtFixedRate(this::cleanupStaleCommands, 1, 1, TimeUnit.MINUTES);
    }
    
    /**
     * 监听用户输入事件
     * @param input 用户输入的文本
     */
    public void onUserInput(@NotNull String input) {
        // Blank input leaves the current state and command untouched.
        if (input.trim().isEmpty()) {
            return; // 忽略空输入
        }
        
        LOG.debug("User input: {}", input);
        
        // Almost any non-blank line parses, since unknown names become OTHER; null arises when
        // nothing precedes the first pipe or redirect, as in "| grep x", or when parsing throws.
        CommandInfo commandInfo = parseCommand(input);
        if (commandInfo != null) {
            currentState = CommandState.EXECUTING;
            currentCommand = commandInfo;
            
            // 记录活跃命令
            String commandId = generateCommandId(commandInfo);
            // The key mixes type, start time and identity hash, so two commands started in the
            // same millisecond still get different keys.
            activeCommands.put(commandId, commandInfo);
            
            LOG.info("Command started: {} (type: {}, args: {})", 
                    commandInfo.getRawCommand(), commandInfo.getType(), commandInfo.getArgs());
            
            // 特别关注目标命令
            if (isTargetCommand(commandInfo.getType())) {
                LOG.info("Target command detected: {}", commandInfo.getType().getName());
            }
        } else {
            currentState = CommandState.INPUTTING;
            LOG.debug("No command parsed from input: {}", input);
        }
    }
    
    /**
     * 监听终端输出事件
     * @param output 终端输出文本
     */
    public void onTerminalOutput(@NotNull String output) {
        // Output counts only while a command is executing; a match of the prompt pattern anywhere
        // in the chunk ends it.
        if (currentCommand != null && currentState == CommandState.EXECUTING) {
            currentCommand.updateOutputTime();
            
            // 检查是否命令结束
            if (containsPrompt(output)) {
                onCommandFinished();
            }
        }
        
        // The last prompt is recorded for every chunk, whether or not a command is running.
        updateLastPrompt(output);
    }
    
    /**
     * 命令结束回调
     */
    public void onCommandFinished() {
        if (currentCommand != null) {
            currentCommand.setState(CommandState.FINISHED);
            LOG.info("Command finished: {}", currentCommand);
            
            // 从活跃命令中移除
            String commandId = findCommandId(currentCommand);
            if (commandId != null) {
                activeCommands.remove(commandId);
            }
            
            currentCommand = null;
        }
        // The state returns to IDLE even when no command was current.
        currentState = CommandState.IDLE;
    }
    
    /**
     * 获取当前监听的命令类型
     * @return 当前命令类型，如果没有则返回 null
     */
    @Nullable
    public CommandType getCurrentCommandType() {
        // A command still referenced but not in EXECUTING state reports null here.
        if (currentCommand != null && currentState == CommandState.EXECUTING) {
            return currentCommand.getType();
        }
        return null;
    }
    
    /**
     * 获取当前命令信息
     * @return 当前命令信息，如果没有则返回 null
     */
    @Nullable
    public CommandInfo getCurrentCommand() {
        return currentCommand;
    }
    
    /**
     * 获取当前状态
     * @return 当前状态
     */
    public CommandState getCurrentState() {
        return currentState;
    }
    
    /**
     * 检查指定类型的命令是否正在执行
     * @param type 命令类型
     * @return 是否正在执行
     */
    public boolean isExecutingCommand(@NotNull CommandType type) {
        return currentCommand != null && 
               currentCommand.getType() == type && 
               currentState == CommandState.EXECUTING;
    }
    
    /**
     * 检查是否正在执行目标命令（tail、less、cat）
     * @return 是否正在执行目标命令
     */
    public boolean isExecutingTargetCommand() {
        if (currentCommand != null && currentState == CommandState.EXECUTING) {
            CommandType type = currentCommand.getType();
            // Same set of types as isTargetCommand.
            return type == CommandType.TAIL || type == CommandType.LESS || type == CommandType.CAT;
        }
        return false;
    }
    
    /**
     * 获取当前正在执行的命令字符串
     * @return 命令字符串，如果没有则返回 null
     */
    @Nullable
    public String getCurrentCommandString() {
        // Returns the type's name, such as "tail" or "other", not the raw input, and does not
        // check currentState.
        if (currentCommand != null) {
            return currentCommand.getType().getName();
        }
        return null;
    }
    
    /**
     * 解析命令输入
     * @param input 原始输入
     * @return 解析后的命令信息
     */
    @Nullable
    private CommandInfo parseCommand(@NotNull String input) {
        try {
            String trimmed = input.trim();
            if (trimmed.isEmpty()) {
                return null;
            }
            
            // 检查是否包含管道或重定向
            if (containsPipeOrRedirect(trimmed)) {
                // 只处理第一个命令
                String[] parts = PIPE_REDIRECT_PATTERN.split(trimmed, 2);
                trimmed = parts[0].trim();
            }
            
            Matcher matcher = COMMAND_PATTERN.matcher(trimmed);
            if (!matcher.find()) {
                return null;
            }
            
            String commandName = matcher.group(1);
            String argsStr = matcher.group(2);
            
            // 解析命令类型
            CommandType type = parseCommandType(commandName);
            if (type == null) {
                type = CommandType.OTHER;
            }
            
            // 解析参数
            List<String> args = new ArrayList<>();
            if (argsStr != null && !argsStr.trim().isEmpty()) {
                // 简单分割，不处理引号等复杂情况
                String[] argArray = argsStr.split("\\s+");
                for (String arg : argArray) {
                    if (!arg.trim().isEmpty()) {
                        args.add(arg.trim());
                    }
                }
            }
            
            // Stores the untrimmed original input, not the segment that was parsed.
            return new CommandInfo(input, type, args);
            
        } catch (Exception e) {
            LOG.error("Failed to parse command '{}': {}", input, e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 解析命令类型
     * @param commandName 命令名称
     * @return 命令类型
     */
    @Nullable
    private CommandType parseCommandType(@NotNull String commandName) {
        // 提取命令名称（去掉路径）
        String name = commandName;
        int lastSlash = commandName.lastIndexOf('/');
        // The second check keeps a name that ends in a slash whole: "/usr/bin/" is compared as is,
        // matches nothing and becomes OTHER.
        if (lastSlash >= 0 && lastSlash < commandName.length() - 1) {
            name = commandName.substring(lastSlash + 1);
        }
        
        for (CommandType type : CommandType.values()) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        
        return null;
    }
    
    /**
     * 检查是否包含管道或重定向
     * @param input 输入文本
     * @return 是否包含
     */
    private boolean containsPipeOrRedirect(@NotNull String input) {
        return PIPE_REDIRECT_PATTERN.matcher(input).find();
    }
    
    /**
     * 检查输出是否包含提示符
     * @param output 输出文本
     * @return 是否包含提示符
     */
    private boolean containsPrompt(@NotNull String output) {
        // MULTILINE lets $ match at any line end, so a chunk with any line ending in $, # or >
        // (with optional trailing spaces) counts as a prompt.
        return PROMPT_PATTERN.matcher(output).find();
    }
    
    /**
     * 更新最后提示符
     * @param output 输出文本
     */
    private void updateLastPrompt(@NotNull String output) {
        Matcher matcher = PROMPT_PATTERN.matcher(output);
        if (matcher.find()) {
            lastPrompt = matcher.group();
        }
    }
    
    /**
     * 生成命令ID
     * @param commandInfo 命令信息
     * @return 命令ID
     */
    private String generateCommandId(@NotNull CommandInfo commandInfo) {
        // Produces keys like "TAIL_<start millis>_<identity hash>".
        return commandInfo.getType().name() + "_" + commandInfo.getStartTime() + "_" + 
               System.identityHashCode(commandInfo);
    }
    
    /**
     * 查找命令ID
     * @param commandInfo 命令信息
     * @return 命令ID
     */
    @Nullable
    private String findCommandId(@NotNull CommandInfo commandInfo) {
        for (Map.Entry<String, CommandInfo> entry : activeCommands.entrySet()) {
            if (entry.getValue() == commandInfo) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * 清理过期命令
     */
    private void cleanupStaleCommands() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, CommandInfo>> iterator = activeCommands.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<String, CommandInfo> entry = iterator.next();
            CommandInfo command = entry.getValue();
            
            // A cat that last printed 40 s ago has 40000 > 30000 with the default timeouts and is
            // removed; a tail -f idle for 4 minutes has 240000 < 300000 and is kept.
            long timeout = command.isLongRunning() ? longRunningTimeoutMs : commandTimeoutMs;
            // lastOutputTime starts at startTime and only moves forward, so this is in effect the
            // time of the last output.
            long lastActivity = Math.max(command.getStartTime(), command.getLastOutputTime());
            
            if (now - lastActivity > timeout) {
                LOG.info("Removing stale command: {}", command);
                // Removing through the iterator is what lets the loop delete entries while it
                // walks the map.
                iterator.remove();
                
                // If the evicted entry is the current command, the detector also drops back to
                // IDLE.
                if (command == currentCommand) {
                    currentCommand = null;
                    currentState = CommandState.IDLE;
                }
            }
        }
    }
    
    /**
     * 关闭检测器
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            // Waits up to five seconds for a running cleanup, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see that its thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 获取活跃命令数量
     * @return 活跃命令数量
     */
    public int getActiveCommandCount() {
        return activeCommands.size();
    }
    
    /**
     * 获取所有活跃命令
     * @return 活跃命令列表
     */
    @NotNull
    public List<CommandInfo> getActiveCommands() {
        // Returns a snapshot copy; later changes to the map do not affect it.
        return new ArrayList<>(activeCommands.values());
    }
    
    /**
     * 检查是否为目标命令类型
     * @param type 命令类型
     * @return 是否为目标命令类型
     */
    private boolean isTargetCommand(@NotNull CommandType type) {
        return type == CommandType.TAIL || type == CommandType.LESS || type == CommandType.CAT;
    }
}
