package net.minecraft.network.chat;

import java.util.Optional;

/** Stand-in for Minecraft's FormattedText: text that can be walked piece by piece with its style. */
public interface FormattedText {
  /** Called for each piece of text with its full style; a present result stops the walk. */
  @FunctionalInterface
  interface StyledContentConsumer<T> {
    Optional<T> accept(Style style, String text);
  }

  <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style style);

  default String getString() {
    StringBuilder builder = new StringBuilder();
    visit((style, text) -> {
      builder.append(text);
      return Optional.empty();
    }, Style.EMPTY);
    return builder.toString();
  }
}
