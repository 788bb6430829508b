/*
 * Converts a list of highlight rules plus a modification timestamp to and from pretty-printed JSON
 * with Gson. Rules are not written directly: toJson maps each rule into plain field holders (rule,
 * text style, color), and fromJson reads those holders back and rebuilds real rules, recompiling
 * each pattern. Colors are stored either as a palette index or as RGB components, depending on
 * whether the color is indexed. Two Gson adapters built on the same holders are registered for
 * TerminalColor and TextStyle.
 */
package com.jediterm.app;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jediterm.core.Color;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 关键词规则配置管理
 * 负责关键词高亮规则配置与JSON之间的相互转换
 */
public class KeywordRuleConfig {
    /** 规则列表 */
    private List<KeywordRule> rules = new ArrayList<>();
    
    /** 最后修改时间 */
    private long lastModified = System.currentTimeMillis();
    
    /** Gson实例 */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(TerminalColor.class, new TerminalColorAdapter())
            .registerTypeAdapter(TextStyle.class, new TextStyleAdapter())
            .create();
    
    /**
     * 获取规则列表
     * @return 规则列表
     */
    @NotNull
    public List<KeywordRule> getRules() {
        // Returns the live list, so changes made through it show up in the next toJson call.
        return rules;
    }
    
    /**
     * 设置规则列表
     * @param rules 规则列表
     */
    public void setRules(@NotNull List<KeywordRule> rules) {
        // Stores a copy, so later changes to the caller's list are not seen.
        this.rules = new ArrayList<>(rules);
    }
    
    /**
     * 获取最后修改时间
     * @return 最后修改时间
     */
    public long getLastModified() {
        return lastModified;
    }
    
    /**
     * 设置最后修改时间
     * @param lastModified 最后修改时间
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    /**
     * 将配置转换为JSON字符串
     * @return JSON字符串
     */
    @NotNull
    public String toJson() {
        // 创建可序列化的规则列表
        List<SerializableKeywordRule> serializableRules = new ArrayList<>();
        // Each rule is turned into plain fields that Gson can write by reflection.
        for (KeywordRule rule : rules) {
            serializableRules.add(new SerializableKeywordRule(rule));
        }
        
        // 创建可序列化的配置
        ConfigData configData = new ConfigData();
        configData.rules = serializableRules;
        configData.lastModified = lastModified;
        
        // The holder's field names become the JSON keys: "rules" and "lastModified" at the top
        // level.
        return GSON.toJson(configData);
    }
    
    /**
     * 从JSON字符串创建配置
     * @param json JSON字符串
     * @return 配置对象
     */
    @NotNull
    public static KeywordRuleConfig fromJson(@NotNull String json) {
        // Gson fills ConfigData fields by name; a key that is absent leaves that field at its Java
        // default.
        ConfigData configData = GSON.fromJson(json, ConfigData.class);
        
        KeywordRuleConfig config = new KeywordRuleConfig();
        // Replaces the creation-time timestamp with the stored one, so reading keeps the saved
        // modification time.
        config.lastModified = configData.lastModified;
        
        // 转换可序列化的规则列表
        List<KeywordRule> rules = new ArrayList<>();
        for (SerializableKeywordRule serializableRule : configData.rules) {
            // Each rule is rebuilt through the full KeywordRule constructor, so its pattern string
            // is compiled again here.
            rules.add(serializableRule.toKeywordRule());
        }
        config.rules = rules;
        
        return config;
    }
    
    /**
     * 用于序列化的配置数据
     */
    private static class ConfigData {
        List<SerializableKeywordRule> rules;
        long lastModified;
    }
    
    /**
     * 可序列化的关键词规则
     */
    private static class SerializableKeywordRule {
        String name;
        String pattern;
        SerializableTextStyle style;
        boolean enabled;
        String commandType;
        int priority;
        
        SerializableKeywordRule(@NotNull KeywordRule rule) {
            this.name = rule.getName();
            // Only the pattern source is stored; since KeywordRule compiles without flags, nothing
            // else is needed to rebuild the same Pattern.
            this.pattern = rule.getPattern().pattern();
            this.style = new SerializableTextStyle(rule.getStyle());
            this.enabled = rule.isEnabled();
            this.commandType = rule.getCommandType();
            this.priority = rule.getPriority();
        }
        
        @NotNull
        KeywordRule toKeywordRule() {
            return new KeywordRule(
                name,
                pattern,
                style.toTextStyle(),
                enabled,
                commandType,
                priority
            );
        }
    }
    
    /**
     * 可序列化的文本样式
     */
    private static class SerializableTextStyle {
        SerializableTerminalColor foreground;
        SerializableTerminalColor background;
        boolean bold, italic, underlined, dim, inverse, hidden;
        
        SerializableTextStyle(@NotNull TextStyle style) {
            // A null color stays null here; Gson skips null fields by default, so the key is
            // absent in the JSON and reads back as null.
            this.foreground = style.getForeground() != null ? 
                new SerializableTerminalColor(style.getForeground()) : null;
            this.background = style.getBackground() != null ? 
                new SerializableTerminalColor(style.getBackground()) : null;
            // Each of the six options is saved as its own boolean, so a style round-trips option
            // by option.
            this.bold = style.hasOption(TextStyle.Option.BOLD);
            this.italic = style.hasOption(TextStyle.Option.ITALIC);
            this.underlined = style.hasOption(TextStyle.Option.UNDERLINED);
            this.dim = style.hasOption(TextStyle.Option.DIM);
            this.inverse = style.hasOption(TextStyle.Option.INVERSE);
            this.hidden = style.hasOption(TextStyle.Option.HIDDEN);
        }
        
        @NotNull
        TextStyle toTextStyle() {
            TextStyle.Builder builder = new TextStyle.Builder();
            
            // A missing color leaves the builder's default in place instead of setting a color.
            if (foreground != null) {
                builder.setForeground(foreground.toTerminalColor());
            }
            
            if (background != null) {
                builder.setBackground(background.toTerminalColor());
            }
            
            // Every option is set, including false ones, so the rebuilt style depends only on the
            // stored flags.
            builder.setOption(TextStyle.Option.BOLD, bold);
            builder.setOption(TextStyle.Option.ITALIC, italic);
            builder.setOption(TextStyle.Option.UNDERLINED, underlined);
            builder.setOption(TextStyle.Option.DIM, dim);
            builder.setOption(TextStyle.Option.INVERSE, inverse);
            builder.setOption(TextStyle.Option.HIDDEN, hidden);
            
            return builder.build();
        }
    }
    
    /**
     * 可序列化的终端颜色
     */
    private static class SerializableTerminalColor {
        boolean isIndexed;
        int colorIndex;
        int red, green, blue;
        
        SerializableTerminalColor(@NotNull TerminalColor color) {
            // An indexed color saves only its index and leaves red, green and blue at 0; an RGB
            // color leaves the index at 0.
            this.isIndexed = color.isIndexed();
            if (isIndexed) {
                this.colorIndex = color.getColorIndex();
            } else {
                Color rgbColor = color.toColor();
                this.red = rgbColor.getRed();
                this.green = rgbColor.getGreen();
                this.blue = rgbColor.getBlue();
            }
        }
        
        @NotNull
        TerminalColor toTerminalColor() {
            if (isIndexed) {
                // isIndexed decides which saved fields are read back, which matches the branch
                // used when saving.
                return TerminalColor.index(colorIndex);
            } else {
                return TerminalColor.rgb(red, green, blue);
            }
        }
    }
    
    /**
     * Gson适配器，用于序列化TerminalColor
     */
    private static class TerminalColorAdapter implements JsonSerializer<TerminalColor>, JsonDeserializer<TerminalColor> {
        @Override
        public JsonElement serialize(TerminalColor src, Type typeOfSrc, JsonSerializationContext context) {
            // Converts the color to its holder form and lets Gson write that object, giving the
            // same JSON shape as colors written inside SerializableTextStyle.
            SerializableTerminalColor serializable = new SerializableTerminalColor(src);
            return context.serialize(serializable);
        }
        
        @Override
        public TerminalColor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            SerializableTerminalColor serializable = context.deserialize(json, SerializableTerminalColor.class);
            return serializable.toTerminalColor();
        }
    }
    
    /**
     * Gson适配器，用于序列化TextStyle
     */
    private static class TextStyleAdapter implements JsonSerializer<TextStyle>, JsonDeserializer<TextStyle> {
        @Override
        public JsonElement serialize(TextStyle src, Type typeOfSrc, JsonSerializationContext context) {
            SerializableTextStyle serializable = new SerializableTextStyle(src);
            return context.serialize(serializable);
        }
        
        @Override
        public TextStyle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Reads the JSON into the style holder, then rebuilds the TextStyle with every option
            // set explicitly.
            SerializableTextStyle serializable = context.deserialize(json, SerializableTextStyle.class);
            return serializable.toTextStyle();
        }
    }
}
