/*
 * Overrides the default terminal settings with user choices kept as JSON in a file under the
 * user's home directory, falling back to the parent's values for anything unset. A single lazily
 * created instance reads the file once; if the file is absent, it first seeds it from a classpath
 * resource of the same name. Each setter edits the in-memory copy and rewrites the whole file.
 * Font, colour and reset changes also notify listeners, while the API key and panel width setters
 * only save. Getters read the in-memory copy, never the file.
 */
package com.jediterm.terminal.ui.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.NotNull;

/**
 * 扩展的设置提供者，支持持久化用户配置
 */
public class ExtendedSettingsProvider extends DefaultSettingsProvider {
    private static final String PREFERENCES_NODE = "com.jediterm.terminal";
    private static final String YYSSH_DIR = ".yyssh";
    private static final String SETTINGS_FILE = ".jediterm_settings.json";
    private static ExtendedSettingsProvider instance;

    private final Preferences prefs;
    private final Gson gson;
    /**
     * Can be null after loading, because Gson returns null for an empty file or a literal null.
     * The accessors check for that, and the setters create a fresh object.
     */
    private UserSettings userSettings;
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside onSettingsChanged
     * without disturbing the loop in notifyListeners.
     */
    private final List<SettingsChangeListener> listeners = new CopyOnWriteArrayList<>();

    private ExtendedSettingsProvider() {
        this.prefs = Preferences.userRoot().node(PREFERENCES_NODE);
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.userSettings = loadUserSettings();
    }

    /**
     * Synchronized so concurrent first calls create one instance and read the settings file once.
     */
    public static synchronized ExtendedSettingsProvider getInstance() {
        if (instance == null) {
            instance = new ExtendedSettingsProvider();
        }
        return instance;
    }

    @Override
    public float getTerminalFontSize() {
        // A size of 0 or less means unset; for example, a fresh UserSettings holds 0 and falls
        // through to the parent's size.
        if (userSettings != null && userSettings.fontSize > 0) {
            return userSettings.fontSize;
        }
        return super.getTerminalFontSize();
    }

    @Override
    public Font getTerminalFont() {
        String fontName = null;
        if (userSettings != null && userSettings.fontName != null && !userSettings.fontName.isEmpty()) {
            fontName = userSettings.fontName;
        }

        if (fontName != null && !fontName.isEmpty()) {
            // The float size is truncated to int, so 13.5 gives 13.
            Font font = new Font(fontName, Font.PLAIN, (int) getTerminalFontSize());
            // 验证字体是否可用
            if (font.getFamily().equals(fontName)) {
                return font;
            }
        }

        return super.getTerminalFont();
    }

    @Override
    @NotNull
    public TextStyle getDefaultStyle() {
        // Both colours must be set; if only one is set, the parent's style is used for both.
        if (userSettings != null && userSettings.foregroundColor != null && userSettings.backgroundColor != null) {
            return new TextStyle(
                    userSettings.foregroundColor,
                    userSettings.backgroundColor
            );
        }
        return super.getDefaultStyle();
    }

    @Override
    @NotNull
    public TextStyle getSelectionColor() {
        if (userSettings != null && userSettings.selectionForegroundColor != null
                && userSettings.selectionBackgroundColor != null) {
            return new TextStyle(
                    userSettings.selectionForegroundColor,
                    userSettings.selectionBackgroundColor
            );
        }
        return super.getSelectionColor();
    }

    // 设置方法
    public void setFontSize(float fontSize) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        userSettings.fontSize = fontSize;
        saveUserSettings();
        notifyListeners();
    }

    public void setFontName(String fontName) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        userSettings.fontName = fontName;
        saveUserSettings();
        notifyListeners();
    }

    public void setForegroundColor(TerminalColor color) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        userSettings.foregroundColor = color;
        saveUserSettings();
        notifyListeners();
    }

    public void setBackgroundColor(TerminalColor color) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        userSettings.backgroundColor = color;
        saveUserSettings();
        notifyListeners();
    }

    public void setSelectionForegroundColor(TerminalColor color) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        userSettings.selectionForegroundColor = color;
        saveUserSettings();
        notifyListeners();
    }

    public void setSelectionBackgroundColor(TerminalColor color) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        userSettings.selectionBackgroundColor = color;
        saveUserSettings();
        notifyListeners();
    }

    // 获取当前设置
    public float getFontSize() {
        return getTerminalFontSize();
    }

    /**
     * Returns a stored name even when that font is unavailable, whereas getTerminalFont would fall
     * back to the parent's font.
     */
    public String getFontName() {
        if (userSettings != null && userSettings.fontName != null) {
            return userSettings.fontName;
        }
        return getTerminalFont().getFamily();
    }

    public TextStyle getCurrentDefaultStyle() {
        return getDefaultStyle();
    }

    public TextStyle getCurrentSelectionColor() {
        return getSelectionColor();
    }

    // API密钥管理
    public String getApiKey() {
        if (userSettings != null) {
            return userSettings.apiKey;
        }
        return null;
    }

    public void setApiKey(String apiKey) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        userSettings.apiKey = apiKey;
        saveUserSettings();
    }

    public String getUrlCheck() {
        if (userSettings != null && userSettings.urlCheck != null) {
            return userSettings.urlCheck;
        }
        // Returns an empty string rather than null when unset, so callers can test it without a
        // null check.
        return "";
    }

    public String getUrlApi() {
        if (userSettings != null && userSettings.urlApi != null) {
            return userSettings.urlApi;
        }
        return "";
    }

    public String getUrlUpdate() {
        if (userSettings != null && userSettings.urlUpdate != null) {
            return userSettings.urlUpdate;
        }
        return "";
    }

    /**
     * 获取左侧面板宽度百分比
     */
    public int getLeftPanelWidthPercent() {
        if (userSettings != null) {
            // Values loaded from the file are returned as stored; only the setter limits the
            // range.
            return userSettings.leftPanelWidthPercent;
        }
        return 30; // 默认30%
    }

    /**
     * 设置左侧面板宽度百分比
     */
    public void setLeftPanelWidthPercent(int percent) {
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        // Clamps to 5 through 80; for example, 2 becomes 5 and 95 becomes 80.
        userSettings.leftPanelWidthPercent = Math.max(5, Math.min(80, percent)); // 限制在5%-80%之间
        saveUserSettings();
    }

    // 重置为默认值
    public void resetToDefaults() {
        // Replaces every field, including the API key, URLs and panel width, not only the display
        // settings.
        userSettings = new UserSettings();
        saveUserSettings();
        notifyListeners();
    }

    // 监听器管理
    public interface SettingsChangeListener {
        void onSettingsChanged();
    }

    public void addSettingsChangeListener(SettingsChangeListener listener) {
        listeners.add(listener);
    }

    public void removeSettingsChangeListener(SettingsChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (SettingsChangeListener listener : listeners) {
            listener.onSettingsChanged();
        }
    }

    // 私有方法
    private void saveUserSettings() {
        try {
            // 确保 .yyssh 目录存在
            File yysshDir = new File(System.getProperty("user.home"), YYSSH_DIR);
            if (!yysshDir.exists()) {
                yysshDir.mkdirs();
            }

            // JSON 文件保存在 .yyssh 目录中
            File file = new File(yysshDir, SETTINGS_FILE);
            // Rewrites the whole file from memory each time, so edits made to the file while the
            // program runs are overwritten.
            try (Writer writer = new FileWriter(file)) {
                gson.toJson(userSettings, writer);
            }
        } catch (IOException e) {
            System.err.println("Failed to save user settings: " + e.getMessage());
        }
    }

    private UserSettings loadUserSettings() {
        // JSON 文件路径：.yyssh 目录中
        File yysshDir = new File(System.getProperty("user.home"), YYSSH_DIR);
        File file = new File(yysshDir, SETTINGS_FILE);

        // Seeding happens only when the file is absent; an existing but unreadable file stays in
        // place and only yields defaults in memory.
        if (!file.exists()) {
            // 如果文件不存在，从 resources 复制默认配置
            copyDefaultConfigFromResources(SETTINGS_FILE, yysshDir, file);
        }

        // Checked again because the resource may be missing or the copy may have failed before
        // creating the file.
        if (!file.exists()) {
            return new UserSettings();
        }

        try (Reader reader = new FileReader(file)) {
            return gson.fromJson(reader, UserSettings.class);
        } catch (IOException | JsonParseException e) {
            System.err.println("Failed to load user settings: " + e.getMessage());
            return new UserSettings();
        }
    }

    /**
     * 从 resources 复制默认配置到 .yyssh 目录
     */
    private void copyDefaultConfigFromResources(String fileName, File targetDir, File targetFile) {
        try {
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            // Looked up at the classpath root under the same name as the target file.
            InputStream is = getClass().getClassLoader().getResourceAsStream(fileName);
            if (is != null) {
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                    System.out.println("Copied default config from resources: " + fileName);
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            // A failed copy can leave a partly written file; the load that follows parses it and
            // falls back to defaults if the JSON is invalid.
            System.err.println("Failed to copy default config " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * 用户设置的数据类
     */
    private static class UserSettings {
        /**
         * Field names serve as the JSON keys that Gson reads and writes, so renaming a field drops
         * that value from existing files.
         */
        float fontSize = 0; // 0表示使用默认值
        String fontName; // null表示使用默认值
        TerminalColor foregroundColor; // null表示使用默认值
        TerminalColor backgroundColor; // null表示使用默认值
        TerminalColor selectionForegroundColor; // null表示使用默认值
        TerminalColor selectionBackgroundColor; // null表示使用默认值
        String apiKey; // API密钥
        String urlCheck; // 检查URL
        String urlApi; // 智能命令服务URL
        String urlUpdate; // 更新URL
        int leftPanelWidthPercent = 30; // 左侧面板宽度百分比，默认30%
    }
}
