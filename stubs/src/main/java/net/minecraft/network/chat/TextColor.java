package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's TextColor: an RGB colour, named when it is one of the 16 chat colours. */
public final class TextColor {
  private final int value;
  private final String name;

  private TextColor(int value, String name) {
    this.value = value & 0xFFFFFF;
    this.name = name;
  }

  public static TextColor fromRgb(int color) {
    for (ChatFormatting formatting : ChatFormatting.values()) {
      if (formatting.isColor() && formatting.getColor() == (color & 0xFFFFFF)) {
        return new TextColor(color, formatting.getName());
      }
    }
    return new TextColor(color, null);
  }

  public static TextColor fromLegacyFormat(ChatFormatting formatting) {
    return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
  }

  public int getValue() {
    return value;
  }

  /** The colour's name ("red") when it has one, otherwise "#RRGGBB". */
  public String serialize() {
    return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
  }
}
