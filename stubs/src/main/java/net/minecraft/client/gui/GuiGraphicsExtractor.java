package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Stand-in for Minecraft's GuiGraphicsExtractor: draws straight into an ARGB image, in GUI coordinates multiplied by
 * the GUI scale. Fills are alpha-blended; text uses the machine's monospaced font, one character per 6-pixel cell.
 * Calls are drawn in order, so everything after {@link #nextStratum()} already lies above everything before it.
 */
public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final int scale;
    private final Graphics2D g;
    private final java.awt.Font awtFont;

    public GuiGraphicsExtractor(BufferedImage image, int scale) {
        this.image = image;
        this.scale = scale;
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // A glyph about 7 GUI pixels high above the baseline, so it fills a 6 x 9 cell like the game's font.
        this.awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10 * scale);
    }

    public int guiWidth() {
        return image.getWidth() / scale;
    }

    public int guiHeight() {
        return image.getHeight() / scale;
    }

    /** Fills the rectangle from (x1, y1) up to but not including (x2, y2); the corners may come in either order. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        int right = Math.max(x1, x2);
        int bottom = Math.max(y1, y2);
        if (right == left || bottom == top) {
            return;
        }
        g.setColor(new Color(argb, true));
        g.fillRect(left * scale, top * scale, (right - left) * scale, (bottom - top) * scale);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean dropShadow) {
        drawText(text, x, y, argb, dropShadow);
    }

    /** Draws the text piece by piece; a piece with a colour in its style keeps that colour. */
    public void text(Font font, Component text, int x, int y, int argb, boolean dropShadow) {
        if (text == null) {
            return;
        }
        int[] at = {x};
        text.visit((style, piece) -> {
            int colour = style.getColor() == null ? argb : (argb & 0xFF000000) | style.getColor().getValue();
            drawText(piece, at[0], y, colour, dropShadow);
            at[0] += font.width(piece);
            return Optional.empty();
        }, Style.EMPTY);
    }

    /** Starts a new layer; as calls are drawn in order, later ones already cover earlier ones. */
    public void nextStratum() {
    }

    private void drawText(String text, int x, int y, int argb, boolean dropShadow) {
        if (text == null || (argb >>> 24) == 0) {
            // Text with alpha 0 is not drawn, as in the game.
            return;
        }
        if (dropShadow) {
            // The shadow is the colour at a quarter of its brightness, one pixel down and right.
            int shadow = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            drawString(text, x + 1, y + 1, shadow);
        }
        drawString(text, x, y, argb);
    }

    private void drawString(String text, int x, int y, int argb) {
        g.setColor(new Color(argb, true));
        g.setFont(awtFont);
        int baseline = (y + 7) * scale;
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isWhitespace(cp)) {
                g.drawString(Character.toString(cp), cx * scale, baseline);
            }
            cx += Font.ADVANCE;
        }
    }
}
