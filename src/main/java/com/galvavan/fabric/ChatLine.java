package com.galvavan.fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The tones a rendered menu line can be painted in, and a line built out of runs of
 * text, each in one tone.
 *
 * Rows carry a marker in its own tone ({@code +}, {@code -}, {@code !}; see
 * {@link #good}, {@link #bad}, {@link #warn}) followed by ordinary text, and headings
 * use {@link #section}. {@link #piece} lets a row switch tone mid-line.
 *
 * This class is pure data; turning a {@link Tone} into a concrete colour happens
 * elsewhere.
 */
final class ChatLine {

    /** The palette slots a piece can be drawn in. */
    enum Tone {
        /** Top-level heading. */
        TITLE,
        /** Grouping header. */
        SECTION,
        /** A command word or hint. */
        COMMAND,
        /** A backup name. */
        NAME,
        /** Ordinary text, also the body of marker rows. */
        TEXT,
        /** Background or meta detail, such as field labels. */
        MUTED,
        /** Positive accent: the "+" marker of success rows. */
        GOOD,
        /** Warning accent: the "!" marker of warning rows. */
        WARN,
        /** Error accent: the "-" marker of error rows. */
        BAD
    }

    /** A run of text painted in a single {@link Tone}. */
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
            if (this == other) {
                return true;
            }
            if (other == null || other.getClass() != getClass()) {
                return false;
            }
            Piece that = (Piece) other;
            // Text may be null; the Objects methods here and in hashCode accept it.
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

    ChatLine(List<Piece> pieces) {
        // Copies the runs, then wraps them read-only. Later changes to the caller's list, or to
        // the array behind of(...), cannot alter the line.
        this.pieces = Collections.unmodifiableList(new ArrayList<>(pieces));
    }

    /** The runs, in order. */
    List<Piece> pieces() {
        return pieces;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        // Equal only when the runs match one for one. The same text split into different runs is
        // not equal: of(TEXT, "ab") differs from of(piece(TEXT, "a"), piece(TEXT, "b")).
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

    /** Builds one run. */
    static Piece piece(Tone tone, String text) {
        return new Piece(tone, text);
    }

    /** Builds a line from runs the caller already wrapped in {@link #piece}. */
    static ChatLine of(Piece... pieces) {
        return new ChatLine(Arrays.asList(pieces));
    }

    /** A line that is one run in a single tone. */
    static ChatLine of(Tone tone, String text) {
        return of(piece(tone, text));
    }

    /** A line of plain ordinary text. */
    static ChatLine plain(String text) {
        return of(Tone.TEXT, text);
    }

    /** A grouping header, prefixed so it reads as a section. */
    static ChatLine section(String text) {
        // Prefixes the marker: section("Saves") holds the single run "= Saves".
        return of(Tone.SECTION, "= " + text);
    }

    /** A success row: a "+ " marker and ordinary text. */
    static ChatLine good(String text) {
        return of(piece(Tone.GOOD, "+ "), piece(Tone.TEXT, text));
    }

    /** A warning row: a "! " marker and ordinary text. */
    static ChatLine warn(String text) {
        return of(piece(Tone.WARN, "! "), piece(Tone.TEXT, text));
    }

    /** An error row: a "- " marker and ordinary text. */
    static ChatLine bad(String text) {
        return of(piece(Tone.BAD, "- "), piece(Tone.TEXT, text));
    }

    /** A success row with a muted label in front of its value. */
    static ChatLine field(String label, String value) {
        // field("Size", "4 MB") gives three runs: GOOD "+ ", MUTED "Size: ", TEXT "4 MB".
        return of(piece(Tone.GOOD, "+ "), piece(Tone.MUTED, label + ": "), piece(Tone.TEXT, value));
    }
}
