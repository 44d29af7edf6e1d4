package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** Stand-in for Brigadier's CommandNode: one node of the command tree, with its children. */
public abstract class CommandNode<S> {
  private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
  private final Predicate<S> requirement;
  private Command<S> command;

  protected CommandNode(Command<S> command, Predicate<S> requirement) {
    this.command = command;
    this.requirement = requirement;
  }

  public Command<S> getCommand() {
    return command;
  }

  public Collection<CommandNode<S>> getChildren() {
    return children.values();
  }

  public boolean canUse(S source) {
    return requirement.test(source);
  }

  public void addChild(CommandNode<S> node) {
    CommandNode<S> child = children.get(node.getName());
    if (child == null) {
      children.put(node.getName(), node);
      return;
    }
    // Registering the same name again merges the two nodes, as Brigadier does.
    if (node.getCommand() != null) {
      child.command = node.getCommand();
    }
    for (CommandNode<S> grandchild : node.getChildren()) {
      child.addChild(grandchild);
    }
  }

  // The literal child named by the next word when there is one, otherwise the argument children.
  public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
    int end = input.getString().indexOf(' ', input.getCursor());
    String word = input.getString().substring(input.getCursor(), end < 0 ? input.getString().length() : end);
    CommandNode<S> literal = children.get(word);
    if (literal instanceof LiteralCommandNode) {
      return List.of(literal);
    }
    List<CommandNode<S>> arguments = new ArrayList<>();
    for (CommandNode<S> child : children.values()) {
      if (child instanceof ArgumentCommandNode) {
        arguments.add(child);
      }
    }
    return arguments;
  }

  public abstract String getName();

  /** Reads this node's text at the reader's cursor; an argument node stores its value in arguments. */
  public abstract void parse(StringReader reader, Map<String, Object> arguments)
      throws CommandSyntaxException;

  public abstract CompletableFuture<Suggestions> listSuggestions(
      CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;
}
