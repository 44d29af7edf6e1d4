package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's Font: a fixed-width font, 6 GUI pixels per character (5 for the glyph, 1 space) and 9 per
 * line, the size of most characters of the game's own font. GuiGraphicsExtractor draws the glyphs.
 */
public class Font {
    /** Width of every character, in GUI pixels. */
    static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }
}
