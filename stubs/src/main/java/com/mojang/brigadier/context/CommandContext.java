package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

/** Stand-in for Brigadier's CommandContext: the source, the input and the parsed arguments of one run. */
public class CommandContext<S> {
  private final S source;
  private final Map<String, Object> arguments;

  /**
   * The input and command are dropped here, while Brigadier keeps them for getInput() and
   * getCommand().
   */
  public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
    this.source = source;
    this.arguments = arguments;
  }

  public S getSource() {
    return source;
  }

  @SuppressWarnings("unchecked")
  public <V> V getArgument(String name, Class<V> clazz) {
    Object value = arguments.get(name);
    if (value == null) {
      throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
    }
    Class<?> wanted = clazz == int.class ? Integer.class : clazz == boolean.class ? Boolean.class : clazz;
    if (!wanted.isInstance(value)) {
      throw new IllegalArgumentException("Argument '" + name + "' is defined as "
          + value.getClass().getSimpleName() + ", not " + clazz);
    }
    return (V) value;
  }
}
