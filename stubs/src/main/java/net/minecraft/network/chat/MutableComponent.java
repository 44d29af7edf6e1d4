package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's MutableComponent: a literal text, its style and the parts appended to it. */
public final class MutableComponent implements Component {
  private final String text;
  private final List<Component> siblings = new ArrayList<>();
  private Style style = Style.EMPTY;

  private MutableComponent(String text) {
    this.text = text;
  }

  /**
   * Takes plain text here, while Minecraft's create takes ComponentContents.
   */
  public static MutableComponent create(String text) {
    return new MutableComponent(text);
  }

  public MutableComponent setStyle(Style style) {
    this.style = style;
    return this;
  }

  public MutableComponent append(Component sibling) {
    siblings.add(sibling);
    return this;
  }

  public MutableComponent withStyle(ChatFormatting format) {
    return setStyle(style.applyFormat(format));
  }

  public MutableComponent withColor(int color) {
    return setStyle(style.withColor(color));
  }

  @Override
  public <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style parentStyle) {
    Style full = style.applyTo(parentStyle);
    if (!text.isEmpty()) {
      Optional<T> result = acceptor.accept(full, text);
      if (result.isPresent()) {
        return result;
      }
    }
    for (Component sibling : siblings) {
      Optional<T> result = sibling.visit(acceptor, full);
      if (result.isPresent()) {
        return result;
      }
    }
    return Optional.empty();
  }
}
