package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.Optional;

/** Stand-in for Minecraft's Component: chat text, with a style and appended parts. */
public interface Component extends Message, FormattedText {
  static MutableComponent literal(String text) {
    return MutableComponent.create(text);
  }

  static MutableComponent empty() {
    return MutableComponent.create("");
  }

  @Override
  default String getString() {
    return FormattedText.super.getString();
  }

  @Override
  <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style style);
}
