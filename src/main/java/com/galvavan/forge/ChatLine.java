package com.galvavan.forge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/// A chat/output message in GalvaVan's own style: a line of pieces, each tagged with a tone, so it is
/// built to intent here and only turned into colours where it is shown.
final class ChatLine {

    /// What a piece of text is *for*. Each tone is mapped to a colour where the line is shown.
    enum Tone {
        /// The title of a list/output.
        TITLE,
        /// A section header (`= Worlds`).
        SECTION,
        /// A command.
        COMMAND,
        /// A name (a world, a selector, a player).
        NAME,
        /// Body text: hints, descriptions, stats, prompts.
        TEXT,
        /// De-emphasised labels (`total: `) and separators.
        MUTED,
        /// A positive marker or value.
        GOOD,
        /// A warning marker.
        WARN,
        /// An error or loss marker.
        BAD
    }

    /// One run of single-tone text within a line.
    record Piece(Tone tone, String text) {
    }

    private final List<Piece> pieces;

    ChatLine(List<Piece> pieces) {
        // Copying detaches the line from the caller's list or varargs array. `pieces()` returns
        // this read-only view.
        this.pieces = Collections.unmodifiableList(new ArrayList<>(pieces));
    }

    List<Piece> pieces() {
        return pieces;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An exact class match, not `instanceof`, so a subclass never equals a plain line.
        if (other != null && other.getClass() == getClass()) {
            return pieces.equals(((ChatLine) other).pieces);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches `equals`: lines with equal pieces in the same order hash alike.
        return pieces.hashCode();
    }

    @Override
    public String toString() {
        return "ChatLine[pieces=" + pieces + "]";
    }

    static Piece piece(Tone tone, String text) {
        return new Piece(tone, text);
    }

    static ChatLine of(Piece... pieces) {
        // `Arrays.asList` wraps the varargs array. The constructor copies it.
        return new ChatLine(Arrays.asList(pieces));
    }

    static ChatLine of(Tone tone, String text) {
        return of(piece(tone, text));
    }

    /// Plain body text — hints, stats, prompts, anything without a marker.
    static ChatLine plain(String text) {
        return of(Tone.TEXT, text);
    }

    /// A section header: `= Worlds`.
    static ChatLine section(String text) {
        // The `= ` prefix shares the section tone.
        return of(Tone.SECTION, "= " + text);
    }

    /// `+ text`, for completions and positive results.
    static ChatLine good(String text) {
        // The marker and body are separate pieces, so each can take its own colour.
        return of(piece(Tone.GOOD, "+ "), piece(Tone.TEXT, text));
    }

    /// `! text`, for warnings and non-fatal failures.
    static ChatLine warn(String text) {
        return of(piece(Tone.WARN, "! "), piece(Tone.TEXT, text));
    }

    /// `- text`, for losses and errors.
    static ChatLine bad(String text) {
        return of(piece(Tone.BAD, "- "), piece(Tone.TEXT, text));
    }

    /// A labelled value, the `+ label: value` detail shape.
    static ChatLine field(String label, String value) {
        // Three pieces: a positive marker, the label muted with `: ` appended, then the value as
        // body text.
        return of(piece(Tone.GOOD, "+ "), piece(Tone.MUTED, label + ": "), piece(Tone.TEXT, value));
    }
}
