package com.jediterm.app;

import com.jediterm.terminal.model.hyperlinks.HyperlinkFilter;
import com.jediterm.terminal.model.hyperlinks.LinkResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smart keyword filter that integrates with CommandDetector
 * Provides intelligent keyword highlighting based on command context
 */
public class SmartKeywordFilter implements HyperlinkFilter {

  private static final Logger LOG = LoggerFactory.getLogger(SmartKeywordFilter.class);

  private final KeywordHighlightConfig config;
  private final CommandDetector commandDetector;

  // Performance optimization: cache filters for different command types
  private final Map<String, KeywordHighlighterFilter> filterCache;
  private final AtomicBoolean enabled;

  // Line-level cache to avoid re-processing same lines
  private static final int LINE_CACHE_SIZE = 100;
  private final LinkedHashMap<String, LinkResult> lineCache;

  public SmartKeywordFilter(@NotNull KeywordHighlightConfig config, @NotNull CommandDetector commandDetector) {
    this.config = config;
    this.commandDetector = commandDetector;
    this.filterCache = new ConcurrentHashMap<>();
    this.enabled = new AtomicBoolean(true);
    // Access-ordered map that drops the least recently used line beyond LINE_CACHE_SIZE
    this.lineCache = new LinkedHashMap<String, LinkResult>(LINE_CACHE_SIZE, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, LinkResult> eldest) {
        // Checked after every put, so the map never holds more than LINE_CACHE_SIZE entries. The
        // 101st distinct line evicts the entry least recently read or written. With access order
        // on, get also reorders entries, so lookups change the map too.
        return size() > LINE_CACHE_SIZE;
      }
    };
  }

  public SmartKeywordFilter(@NotNull KeywordHighlightConfig config) {
    this(config, new CommandDetector());
  }

  @Override
  public @Nullable LinkResult apply(String line) {
    // Disabled, null and empty lines return null before the cache is consulted, so
    // setEnabled(false) takes effect on the next call.
    if (!enabled.get() || line == null || line.isEmpty()) {
      LOG.debug("Filter disabled or empty line");
      return null;
    }

    // Check line cache first
    LinkResult cachedResult = lineCache.get(line);
    // Entries are keyed by line text alone, so a hit is returned whatever the current command type
    // is. onCommandFinished and setEnabled(false) empty the cache.
    if (cachedResult != null) {
      LOG.debug("Using cached result for line: {}", line.substring(0, Math.min(50, line.length())));
      return cachedResult;
    }

    // Get current command type from detector
    String commandType = getCurrentCommandType();
    LOG.debug("Current command type: {}", commandType);

    // Check if we should highlight for this command type
    if (!shouldHighlightForCommand(commandType)) {
      LOG.debug("Skipping highlight for command type: {}", commandType);
      return null;
    }

    // Get or create filter for this command type
    KeywordHighlighterFilter filter = getOrCreateFilter(commandType);
    // Null means this key has no rules. Target commands pass shouldHighlightForCommand even
    // without rules and end up here.
    if (filter == null) {
      LOG.debug("No filter for command type: {}", commandType);
      return null;
    }

    LOG.debug("Applying filter for command type: {} with {} rules", commandType, filter.getRules().size());
    // Apply filter and cache result
    LinkResult result = filter.apply(line);
    // Only non-null results are cached, so a line with no matches is filtered again on every call.
    if (result != null) {
      lineCache.put(line, result);
      LOG.debug("Found {} matches in line", result.getItems().size());
    } else {
      LOG.debug("No matches found in line");
    }
    return result;
  }

  /**
   * Get current command type from command detector
   *
   * @return Command type string or null if not available
   */
  private @Nullable String getCurrentCommandType() {
    CommandDetector.CommandType type = commandDetector.getCurrentCommandType();
    // Lower-cased so the name compares with the lowercase literals in isTargetCommand and matches
    // the filterCache keys.
    return type != null ? type.getName().toLowerCase() : null;
  }

  /**
   * Check if should highlight for the current command type
   *
   * @param commandType Command type
   * @return true if should highlight
   */
  private boolean shouldHighlightForCommand(@Nullable String commandType) {
    // Always check config.isEnabled()
    if (!config.isEnabled()) {
      return false;
    }

    // If no specific command, allow global rules
    if (commandType == null) {
      // Only apply global rules if they exist
      return !config.getRulesForCommand(null).isEmpty();
    }

    // Check if this is a target command
    if (isTargetCommand(commandType)) {
      // Target commands pass even without command-specific rules. Whether anything gets
      // highlighted then depends on getOrCreateFilter.
      return true;
    }

    // For non-target commands, check if they have specific rules
    return !config.getRulesForCommand(commandType).isEmpty();
  }

  /**
   * Check if command type is one of the target commands (tail, less, cat)
   *
   * @param commandType Command type
   * @return true if it's a target command
   */
  private boolean isTargetCommand(@NotNull String commandType) {
    return commandType.equals("tail") || commandType.equals("less") || commandType.equals("cat");
  }

  /**
   * Check if current command is long-running
   *
   * @return true if current command is long-running
   */
  public boolean isCurrentCommandLongRunning() {
    CommandDetector.CommandInfo currentCmd = getCurrentCommand();
    return currentCmd != null && currentCmd.isLongRunning();
  }

  /**
   * Get or create filter for specific command type
   *
   * @param commandType Command type or null for global rules
   * @return KeywordHighlighterFilter or null
   */
  private @Nullable KeywordHighlighterFilter getOrCreateFilter(@Nullable String commandType) {
    // Every null command type shares the single "global" entry.
    String cacheKey = commandType != null ? commandType : "global";

    // When the mapping function returns null, computeIfAbsent stores nothing. Command types
    // without rules are therefore looked up in the config again on each call.
    return filterCache.computeIfAbsent(cacheKey, key -> {
      // Get rules for this command type
      List<KeywordRule> rules = config.getRulesForCommand(commandType);
      if (rules.isEmpty()) {
        return null;
      }

      // Create new filter
      KeywordHighlighterFilter filter = new KeywordHighlighterFilter(rules, false);
      LOG.debug("Created filter for command type '{}' with {} rules",
          cacheKey, rules.size());
      return filter;
    });
  }

  /**
   * Update command detector with user input
   *
   * @param input User input text
   */
  public void onUserInput(@NotNull String input) {
    commandDetector.onUserInput(input);
  }

  /**
   * Update command detector with terminal output
   *
   * @param output Terminal output line
   */
  public void onTerminalOutput(@NotNull String output) {
    commandDetector.onTerminalOutput(output);
  }

  /**
   * Notify command detector when command finishes
   */
  public void onCommandFinished() {
    commandDetector.onCommandFinished();

    // With the filter cache dropped, filters are rebuilt from the config's current rules on next
    // use.
    clearCache(); // Clear caches for next command
  }

  /**
   * Enable or disable filter
   *
   * @param enabled true to enable, false to disable
   */
  public void setEnabled(boolean enabled) {
    this.enabled.set(enabled);
    if (!enabled) {
      // Only disabling clears the caches. Re-enabling starts from whatever is left, which is empty
      // unless lines arrived in between.
      clearCache();
    }
    LOG.info("SmartKeywordFilter {}", enabled ? "enabled" : "disabled");
  }

  /**
   * Check if filter is enabled
   *
   * @return true if enabled
   */
  public boolean isEnabled() {
    return enabled.get();
  }

  /**
   * Clear all caches
   */
  public void clearCache() {
    filterCache.clear();
    lineCache.clear();
    LOG.debug("Cleared all caches");
  }

  /**
   * Get command detector
   *
   * @return CommandDetector instance
   */
  public @NotNull CommandDetector getCommandDetector() {
    return commandDetector;
  }

  /**
   * Get current configuration
   *
   * @return KeywordHighlightConfig
   */
  public @NotNull KeywordHighlightConfig getConfig() {
    return config;
  }

  /**
   * Check if currently executing a target command
   *
   * @return true if executing tail, less, or cat
   */
  public boolean isExecutingTargetCommand() {
    return commandDetector.isExecutingTargetCommand();
  }

  /**
   * Get current executing command info
   *
   * @return CommandInfo or null
   */
  public @Nullable CommandDetector.CommandInfo getCurrentCommand() {
    return commandDetector.getCurrentCommand();
  }

  /**
   * Get cache statistics
   *
   * @return Cache statistics
   */
  public @NotNull CacheStats getCacheStats() {
    return new CacheStats(
        filterCache.size(),
        lineCache.size(),
        LINE_CACHE_SIZE
    );
  }

  /**
   * Cache statistics
   */
  public static class CacheStats {
    private final int filterCacheSize;
    private final int lineCacheSize;
    private final int maxLineCacheSize;

    public CacheStats(int filterCacheSize, int lineCacheSize, int maxLineCacheSize) {
      this.filterCacheSize = filterCacheSize;
      this.lineCacheSize = lineCacheSize;
      this.maxLineCacheSize = maxLineCacheSize;
    }

    public int getFilterCacheSize() {
      return filterCacheSize;
    }

    public int getLineCacheSize() {
      return lineCacheSize;
    }

    public int getMaxLineCacheSize() {
      return maxLineCacheSize;
    }

    public double getLineCacheUsage() {
      // Share of the line cache in use, e.g. 25 / 100 = 0.25, shown by toString as 25.0%. A max of
      // 0 yields NaN or Infinity rather than an exception.
      return (double) lineCacheSize / maxLineCacheSize;
    }

    @Override
    public String toString() {
      return String.format("CacheStats{filterCache=%d, lineCache=%d/%d (%.1f%%)}",
          filterCacheSize, lineCacheSize, maxLineCacheSize, getLineCacheUsage() * 100);
    }
  }

  /**
   * Shutdown and cleanup resources
   */
  public void shutdown() {
    commandDetector.shutdown();
    // The detector is shut down first, then the caches are emptied. The enabled flag is left as it
    // was.
    clearCache();
    LOG.info("SmartKeywordFilter shutdown completed");
  }
}
