package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** Stand-in for Brigadier's LiteralCommandNode: a fixed word such as "backup" or "create". */
public class LiteralCommandNode<S> extends CommandNode<S> {
  private final String literal;

  public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
    super(command, requirement);
    this.literal = literal;
  }

  @Override
  public String getName() {
    return literal;
  }

  @Override
  public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
    // This stub only moves the cursor: unlike Brigadier, it adds no node or range to a context,
    // and it leaves arguments untouched.
    int start = reader.getCursor();
    int end = start + literal.length();
    String input = reader.getString();
    if (input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')) {
      reader.setCursor(end);
      return;
    }
    throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal))
        .createWithContext(reader);
  }

  @Override
  public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
    if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
      return builder.suggest(literal).buildFuture();
    }
    return Suggestions.empty();
  }
}
