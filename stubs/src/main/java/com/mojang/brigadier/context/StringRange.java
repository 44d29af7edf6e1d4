package com.mojang.brigadier.context;

/** Stand-in for Brigadier's StringRange: a start and end position in the command line. */
public class StringRange {
  private final int start;
  private final int end;

  public StringRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public static StringRange at(int pos) {
    return new StringRange(pos, pos);
  }

  public static StringRange between(int start, int end) {
    return new StringRange(start, end);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StringRange r && r.start == start && r.end == end;
  }

  @Override
  public int hashCode() {
    return start * 31 + end;
  }
}
