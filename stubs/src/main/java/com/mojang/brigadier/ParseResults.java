package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/** Stand-in for Brigadier's ParseResults: how far a command line was read, and what went wrong. */
public class ParseResults<S> {
  /** One node that was read, the part of the line it covers, and the arguments known after it. */
  record ParsedNode<S>(CommandNode<S> node, int start, int end, Map<String, Object> arguments) {}

  private final S source;
  private final StringReader reader;
  private final int start;
  private final List<ParsedNode<S>> nodes;
  private final Map<String, Object> arguments;
  private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

  ParseResults(S source, StringReader reader, int start, List<ParsedNode<S>> nodes,
      Map<String, Object> arguments, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
    this.source = source;
    this.reader = reader;
    this.start = start;
    this.nodes = nodes;
    this.arguments = arguments;
    this.exceptions = exceptions;
  }

  public S getSource() {
    return source;
  }

  public StringReader getReader() {
    return reader;
  }

  public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
    return exceptions;
  }

  int getStart() {
    return start;
  }

  List<ParsedNode<S>> getNodes() {
    return nodes;
  }

  Map<String, Object> getArguments() {
    return arguments;
  }
}
