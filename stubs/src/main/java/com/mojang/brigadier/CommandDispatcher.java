/*
 * Ranks parses, throws errors and places suggestions as Brigadier does. But execute only runs the
 * last parsed node's command and returns its result, whereas Brigadier's dispatcher also follows
 * redirects and forks and passes results to a result consumer.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Stand-in for Brigadier's CommandDispatcher: the command tree, parsing, running and tab completion. */
public class CommandDispatcher<S> {
  public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

  private final RootCommandNode<S> root;

  public CommandDispatcher(RootCommandNode<S> root) {
    this.root = root;
  }

  public CommandDispatcher() {
    this(new RootCommandNode<>());
  }

  public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
    LiteralCommandNode<S> build = command.build();
    root.addChild(build);
    return build;
  }

  public int execute(String input, S source) throws CommandSyntaxException {
    return execute(new StringReader(input), source);
  }

  public int execute(StringReader input, S source) throws CommandSyntaxException {
    return execute(parse(input, source));
  }

  public int execute(ParseResults<S> parse) throws CommandSyntaxException {
    StringReader reader = parse.getReader();
    if (reader.canRead()) {
      if (parse.getExceptions().size() == 1) {
        throw parse.getExceptions().values().iterator().next();
      }
      throw error(parse.getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command", reader);
    }
    List<ParseResults.ParsedNode<S>> nodes = parse.getNodes();
    Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).node().getCommand();
    if (command == null) {
      throw error("Unknown command", reader);
    }
    return command.run(new CommandContext<>(parse.getSource(), reader.getString(), parse.getArguments(), command));
  }

  public ParseResults<S> parse(String command, S source) {
    return parse(new StringReader(command), source);
  }

  public ParseResults<S> parse(StringReader command, S source) {
    return parseNodes(root, command, source, command.getCursor(), new ArrayList<>(), new LinkedHashMap<>());
  }

  private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source, int start,
      List<ParseResults.ParsedNode<S>> path, Map<String, Object> arguments) {
    Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
    ParseResults<S> best = null;
    int cursor = original.getCursor();
    for (CommandNode<S> child : node.getRelevantNodes(original)) {
      if (!child.canUse(source)) {
        continue;
      }
      StringReader reader = new StringReader(original.getString());
      reader.setCursor(cursor);
      Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
      try {
        child.parse(reader, childArguments);
        if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
          throw error("Expected whitespace to end one argument, but found trailing data", reader);
        }
      } catch (CommandSyntaxException e) {
        errors.put(child, e);
        continue;
      }
      List<ParseResults.ParsedNode<S>> childPath = new ArrayList<>(path);
      childPath.add(new ParseResults.ParsedNode<>(child, cursor, reader.getCursor(), childArguments));
      ParseResults<S> result;
      // Go on to the children only when a separator and at least one more character follow.
      if (reader.getCursor() + 2 <= reader.getString().length() && !child.getChildren().isEmpty()) {
        reader.skip();
        result = parseNodes(child, reader, source, start, childPath, childArguments);
      } else {
        result = new ParseResults<>(source, reader, start, childPath, childArguments, Map.of());
      }
      if (best == null || rank(result) > rank(best)) {
        best = result;
      }
    }
    if (best != null) {
      return best;
    }
    StringReader reader = new StringReader(original.getString());
    reader.setCursor(cursor);
    return new ParseResults<>(source, reader, start, path, arguments, errors);
  }

  private static int rank(ParseResults<?> result) {
    return (result.getReader().canRead() ? 0 : 2) + (result.getExceptions().isEmpty() ? 1 : 0);
  }

  private static CommandSyntaxException error(String message, StringReader reader) {
    return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
  }

  public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
    return getCompletionSuggestions(parse, parse.getReader().getString().length());
  }

  public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
    String fullInput = parse.getReader().getString();
    String truncatedInput = fullInput.substring(0, cursor);
    String truncatedLowerCase = truncatedInput.toLowerCase(Locale.ROOT);
    // The node whose children are offered: the last one that ends before the cursor.
    CommandNode<S> parent = root;
    int start = parse.getStart();
    Map<String, Object> arguments = new LinkedHashMap<>();
    for (ParseResults.ParsedNode<S> parsed : parse.getNodes()) {
      if (parsed.end() >= cursor) {
        start = parsed.start();
        break;
      }
      parent = parsed.node();
      start = parsed.end() + 1;
      arguments = parsed.arguments();
    }
    if (start > cursor) {
      return Suggestions.empty();
    }
    CommandContext<S> context = new CommandContext<>(parse.getSource(), truncatedInput, arguments, null);
    List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
    for (CommandNode<S> child : parent.getChildren()) {
      if (!child.canUse(parse.getSource())) {
        continue;
      }
      try {
        futures.add(child.listSuggestions(context, new SuggestionsBuilder(truncatedInput, truncatedLowerCase, start)));
      } catch (CommandSyntaxException ignored) {
        futures.add(Suggestions.empty());
      }
    }
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
      List<Suggestions> all = new ArrayList<>();
      for (CompletableFuture<Suggestions> future : futures) {
        all.add(future.join());
      }
      return Suggestions.merge(fullInput, all);
    });
  }
}
