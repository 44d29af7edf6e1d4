package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** Stand-in for Brigadier's Suggestion: a text that replaces a range of the command line. */
public class Suggestion {
  /**
   * This stub has no tooltip, unlike Brigadier's Suggestion, so equals and expand use only the
   * range and text.
   */
  private final StringRange range;
  private final String text;

  public Suggestion(StringRange range, String text) {
    this.range = range;
    this.text = text;
  }

  public StringRange getRange() {
    return range;
  }

  public String getText() {
    return text;
  }

  public Suggestion expand(String command, StringRange range) {
    if (range.equals(this.range)) {
      return this;
    }
    String expanded = command.substring(range.getStart(), this.range.getStart())
        + text + command.substring(this.range.getEnd(), range.getEnd());
    return new Suggestion(range, expanded);
  }

  public int compareToIgnoreCase(Suggestion b) {
    return text.compareToIgnoreCase(b.text);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
  }

  @Override
  public int hashCode() {
    return range.hashCode() * 31 + text.hashCode();
  }
}
