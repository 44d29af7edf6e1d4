package com.galvavan.fabric.client;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Small drawing helpers shared by the custom-drawn screens.
 *
 * <p>All methods draw with {@code dropShadow = false}.
 */
final class GuiText {

    private static final int TOOLTIP_PAD = 4;
    private static final int TOOLTIP_BACKGROUND = 0xF0100010;
    private static final int TOOLTIP_BORDER = 0xFF5000FF;

    private GuiText() {}

    /**
     * Draws {@code text} so that it is centred horizontally on {@code centerX}.
     */
    static void centered(GuiGraphicsExtractor graphics, Font font, String text,
            int centerX, int y, int color) {
        // Integer division rounds the half-width down, so odd widths sit one pixel right of
        // centre. For example, width 11 starts 5 left of centerX.
        graphics.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /**
     * Draws {@code text} so that it is centred horizontally on {@code centerX}.
     */
    static void centered(GuiGraphicsExtractor graphics, Font font, Component text,
            int centerX, int y, int color) {
        graphics.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /**
     * Draws a plain single-line tooltip box near the given position, on a new
     * stratum so it sits above what was drawn before.
     */
    static void tooltip(GuiGraphicsExtractor graphics, Font font, Component text,
            int mouseX, int mouseY, int screenWidth, int screenHeight) {
        int innerWidth = font.width(text);
        // Padding is added on both sides. For example, text 50 wide gives a box 58 wide, plus a
        // 1-pixel border outside that.
        int width = innerWidth + TOOLTIP_PAD * 2;
        int height = font.lineHeight + TOOLTIP_PAD * 2;

        // The box sits to the right of the cursor, mirrored to the left side
        // when it would run past the right edge, and its top is clamped so
        // the box stays within the screen vertically.
        int x = mouseX + 12;
        if (x + width > screenWidth) {
            // When the box is wider than the space left of the cursor, it is clamped to start at
            // the left edge.
            x = Math.max(0, mouseX - 12 - width);
        }
        // max is applied after min, so a box taller than the screen keeps its top at 0.
        int y = Math.max(0, Math.min(mouseY - 12, screenHeight - height));

        // This must precede the fills so the box covers what was drawn earlier instead of being
        // drawn beneath it.
        graphics.nextStratum();
        // The border is filled one pixel larger first, and the background then covers its inside,
        // leaving a 1-pixel ring.
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, TOOLTIP_BORDER);
        graphics.fill(x, y, x + width, y + height, TOOLTIP_BACKGROUND);
        graphics.text(font, text, x + TOOLTIP_PAD, y + TOOLTIP_PAD, 0xFFFFFFFF, false);
    }
}
