package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's Style: colour and text formats; unset parts come from the parent. */
public final class Style {
  public static final Style EMPTY = new Style(null, null, null, null, null);

  private final TextColor color;
  private final Boolean bold;
  private final Boolean italic;
  private final Boolean underlined;
  private final Boolean strikethrough;

  private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough) {
    this.color = color;
    this.bold = bold;
    this.italic = italic;
    this.underlined = underlined;
    this.strikethrough = strikethrough;
  }

  public TextColor getColor() {
    return color;
  }

  public boolean isBold() {
    return bold == Boolean.TRUE;
  }

  public boolean isItalic() {
    return italic == Boolean.TRUE;
  }

  public boolean isUnderlined() {
    return underlined == Boolean.TRUE;
  }

  public boolean isStrikethrough() {
    return strikethrough == Boolean.TRUE;
  }

  public boolean isEmpty() {
    return this.equals(EMPTY);
  }

  public Style withColor(TextColor color) {
    return new Style(color, bold, italic, underlined, strikethrough);
  }

  public Style withColor(ChatFormatting formatting) {
    return withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting));
  }

  public Style withColor(int rgb) {
    return withColor(TextColor.fromRgb(rgb));
  }

  public Style withBold(Boolean bold) {
    return new Style(color, bold, italic, underlined, strikethrough);
  }

  public Style withItalic(Boolean italic) {
    return new Style(color, bold, italic, underlined, strikethrough);
  }

  public Style withUnderlined(Boolean underlined) {
    return new Style(color, bold, italic, underlined, strikethrough);
  }

  public Style withStrikethrough(Boolean strikethrough) {
    return new Style(color, bold, italic, underlined, strikethrough);
  }

  public Style applyFormat(ChatFormatting formatting) {
    switch (formatting) {
      case BOLD:
        return withBold(true);
      case ITALIC:
        return withItalic(true);
      case UNDERLINE:
        return withUnderlined(true);
      case STRIKETHROUGH:
        return withStrikethrough(true);
      case OBFUSCATED:
        return this;
      case RESET:
        return EMPTY;
      default:
        return withColor(formatting);
    }
  }

  public Style applyFormats(ChatFormatting... formats) {
    Style style = this;
    for (ChatFormatting format : formats) {
      style = style.applyFormat(format);
    }
    return style;
  }

  /** This style with its unset parts taken from parent. */
  public Style applyTo(Style parent) {
    if (this == EMPTY) {
      return parent;
    }
    return new Style(
        color != null ? color : parent.color,
        bold != null ? bold : parent.bold,
        italic != null ? italic : parent.italic,
        underlined != null ? underlined : parent.underlined,
        strikethrough != null ? strikethrough : parent.strikethrough);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Style s
        && java.util.Objects.equals(s.color, color)
        && java.util.Objects.equals(s.bold, bold)
        && java.util.Objects.equals(s.italic, italic)
        && java.util.Objects.equals(s.underlined, underlined)
        && java.util.Objects.equals(s.strikethrough, strikethrough);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(color, bold, italic, underlined, strikethrough);
  }

  @Override
  public String toString() {
    return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic
        + ", underlined=" + underlined + ", strikethrough=" + strikethrough + "}";
  }
}
