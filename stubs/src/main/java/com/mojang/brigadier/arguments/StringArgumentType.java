package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's StringArgumentType: one word, or the rest of the line (greedy). */
public class StringArgumentType implements ArgumentType<String> {
  public enum StringType {
    SINGLE_WORD,
    GREEDY_PHRASE
  }

  private final StringType type;

  private StringArgumentType(StringType type) {
    this.type = type;
  }

  public static StringArgumentType word() {
    return new StringArgumentType(StringType.SINGLE_WORD);
  }

  public static StringArgumentType greedyString() {
    return new StringArgumentType(StringType.GREEDY_PHRASE);
  }

  public static String getString(CommandContext<?> context, String name) {
    return context.getArgument(name, String.class);
  }

  public StringType getType() {
    return type;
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
