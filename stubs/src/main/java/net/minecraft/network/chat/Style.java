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
}
