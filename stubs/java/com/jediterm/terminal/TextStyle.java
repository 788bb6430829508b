// JediTerm 库的替身（stand-in）：文本样式（前景色、背景色和选项）。
package com.jediterm.terminal;

import java.util.EnumSet;

public class TextStyle {
  public enum Option {
    BOLD, ITALIC, BLINK, DIM, INVERSE, UNDERLINED, HIDDEN
  }

  private final TerminalColor foreground;
  private final TerminalColor background;
  private final EnumSet<Option> options;

  public TextStyle(TerminalColor foreground, TerminalColor background) {
    this(foreground, background, EnumSet.noneOf(Option.class));
  }

  public TextStyle(TerminalColor foreground, TerminalColor background, EnumSet<Option> options) {
    this.foreground = foreground;
    this.background = background;
    this.options = EnumSet.copyOf(options);
  }

  public TerminalColor getForeground() {
    return foreground;
  }

  public TerminalColor getBackground() {
    return background;
  }

  public boolean hasOption(Option option) {
    return options.contains(option);
  }

  public static class Builder {
    private TerminalColor foreground;
    private TerminalColor background;
    private final EnumSet<Option> options = EnumSet.noneOf(Option.class);

    public Builder setForeground(TerminalColor foreground) {
      this.foreground = foreground;
      return this;
    }

    public Builder setBackground(TerminalColor background) {
      this.background = background;
      return this;
    }

    public Builder setOption(Option option, boolean value) {
      if (value) {
        options.add(option);
      } else {
        options.remove(option);
      }
      return this;
    }

    public TextStyle build() {
      return new TextStyle(foreground, background, options);
    }
  }
}
