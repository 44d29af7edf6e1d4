package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's StringArgumentType: one word, or the rest of the line (greedy). */
public class StringArgumentType implements ArgumentType<String> {
  /**
   * Only GREEDY_PHRASE exists, unlike Brigadier, which also has SINGLE_WORD and QUOTABLE_PHRASE.
   */
  public enum StringType {
    GREEDY_PHRASE
  }

  private final StringType type;

  private StringArgumentType(StringType type) {
    this.type = type;
  }

  public static StringArgumentType greedyString() {
    return new StringArgumentType(StringType.GREEDY_PHRASE);
  }

  public static String getString(CommandContext<?> context, String name) {
    return context.getArgument(name, String.class);
  }

  @Override
  public String parse(StringReader reader) {
    if (type == StringType.GREEDY_PHRASE) {
      String text = reader.getRemaining();
      reader.setCursor(reader.getString().length());
      return text;
    }
    return reader.readUnquotedString();
  }
}
