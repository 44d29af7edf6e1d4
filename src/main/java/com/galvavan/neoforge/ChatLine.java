/*
 * Builds chat messages as immutable lists of tone-tagged text pieces, leaving how each tone looks
 * to whoever renders the line. Factory methods compose the common shapes: a section header
 * prefixed "= ", and status lines whose marker ("+ ", "! ", "- ") takes the status tone while the
 * message itself stays TEXT. Lines and pieces compare by value, so two lines built from equal
 * pieces are equal.
 */
package com.galvavan.neoforge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A formatted chat line as typed segments, so each part can be styled by its tone without a
 * markup layer.
 */
final class ChatLine {
  /** Segment styles. */
  enum Tone {
    TITLE,
    SECTION,
    COMMAND,
    NAME,
    TEXT,
    MUTED,
    GOOD,
    WARN,
    BAD
  }

  /** One styled segment; {@code text} is shown verbatim. */
  static final class Piece {
    private final Tone tone;
    private final String text;

    Piece(Tone tone, String text) {
      this.tone = tone;
      this.text = text;
    }

    Tone tone() {
      return tone;
    }

    String text() {
      return text;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (other == null || other.getClass() != getClass()) return false;
      Piece that = (Piece) other;
      return tone == that.tone && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
      return Objects.hash(tone, text);
    }

    @Override
    public String toString() {
      return "Piece[tone=" + tone + ", text=" + text + "]";
    }
  }

  private final List<Piece> pieces;

  /**
   * The list is copied before being wrapped, so later changes to the caller's list never alter
   * this line; a null list throws NullPointerException.
   */
  ChatLine(List<Piece> pieces) {
    this.pieces = Collections.unmodifiableList(new ArrayList<>(pieces));
  }

  List<Piece> pieces() {
    return pieces;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || other.getClass() != getClass()) return false;
    // List equality is order-sensitive, so the same pieces in a different order make a different
    // line.
    return pieces.equals(((ChatLine) other).pieces);
  }

  @Override
  public int hashCode() {
    return pieces.hashCode();
  }

  @Override
  public String toString() {
    return "ChatLine[pieces=" + pieces + "]";
  }

  static Piece piece(Tone tone, String text) {
    return new Piece(tone, text);
  }

  /**
   * Arrays.asList only wraps the varargs array, but the constructor's copy keeps later writes to
   * that array from reaching the line.
   */
  static ChatLine of(Piece... pieces) {
    return new ChatLine(Arrays.asList(pieces));
  }

  static ChatLine of(Tone tone, String text) {
    return of(piece(tone, text));
  }

  static ChatLine plain(String text) {
    return of(Tone.TEXT, text);
  }

  static ChatLine section(String text) {
    return of(Tone.SECTION, "= " + text);
  }

  static ChatLine good(String text) {
    return of(piece(Tone.GOOD, "+ "), piece(Tone.TEXT, text));
  }

  static ChatLine warn(String text) {
    return of(piece(Tone.WARN, "! "), piece(Tone.TEXT, text));
  }

  static ChatLine bad(String text) {
    return of(piece(Tone.BAD, "- "), piece(Tone.TEXT, text));
  }

  /**
   * Example: field("Size", "12 MB") yields "+ " as GOOD, "Size: " as MUTED and "12 MB" as TEXT.
   */
  static ChatLine field(String label, String value) {
    return of(piece(Tone.GOOD, "+ "), piece(Tone.MUTED, label + ": "), piece(Tone.TEXT, value));
  }
}
