package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** Stand-in for Brigadier's CommandSyntaxException: a checked command error, with the place in the input. */
public class CommandSyntaxException extends Exception {
  public static final int CONTEXT_AMOUNT = 10;

  private final Message message;
  private final String input;
  private final int cursor;

  public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
    // This stub never records stack traces, while Brigadier records them unless
    // ENABLE_COMMAND_STACK_TRACES is switched off.
    super(message.getString(), null, false, false);
    this.message = message;
    this.input = input;
    this.cursor = cursor;
  }

  @Override
  public String getMessage() {
    String context = getContext();
    return context == null
        ? message.getString()
        : message.getString() + " at position " + cursor + ": " + context;
  }

  public String getContext() {
    if (input == null || cursor < 0) {
      return null;
    }
    int shown = Math.min(input.length(), cursor);
    StringBuilder builder = new StringBuilder();
    if (shown > CONTEXT_AMOUNT) {
      builder.append("...");
    }
    builder.append(input, Math.max(0, shown - CONTEXT_AMOUNT), shown);
    builder.append("<--[HERE]");
    return builder.toString();
  }
}
