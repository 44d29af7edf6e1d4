package com.galvavan.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Drawing helpers shared by the backup screens.
 */
final class GuiText {

    /** Inset of a tooltip's text from the box edge, in pixels. */
    private static final int TOOLTIP_PAD = 4;

    /** Fill showing through the {@link #TOOLTIP_BORDER} frame. */
    private static final int TOOLTIP_BACKGROUND = 0xF0100010;
    /** One-pixel frame around the tooltip box. */
    private static final int TOOLTIP_BORDER = 0xFF5000FF;

    private GuiText() {
    }

    /** Draws {@code text} with its horizontal midpoint at {@code centreX}; y is its top edge. */
    static void centered(GuiGraphicsExtractor graphics, Font font, String text, int centreX,
                         int y, int colour) {
        // Integer halving places odd-width text half a pixel left of centre.
        graphics.text(font, text, centreX - font.width(text) / 2, y, colour, false);
    }

    static void centered(GuiGraphicsExtractor graphics, Font font, Component text, int centreX,
                         int y, int colour) {
        graphics.text(font, text, centreX - font.width(text) / 2, y, colour, false);
    }

    /**
     * Draws {@code text} in a tooltip box at the cursor, flipped to the left if it would run off
     * the right edge and clamped onto the screen.
     *
     * The box is drawn after {@code nextStratum}, so widgets drawn later than the row it hangs
     * over cannot paint on top of it.
     */
    static void tooltip(GuiGraphicsExtractor graphics, Font font, Component text, int mouseX,
                        int mouseY, int screenWidth, int screenHeight) {
        int boxWidth = TOOLTIP_PAD * 2 + font.width(text);
        // Sized for one line of text.
        int boxHeight = TOOLTIP_PAD * 2 + font.lineHeight;
        // The box starts 12 pixels right of the cursor.
        int x = mouseX + 12;
        if (x + boxWidth > screenWidth) {
            // The flipped box ends 12 pixels left of the cursor, pinned at 0 when there is no
            // room.
            x = Math.max(0, mouseX - 12 - boxWidth);
        }
        // Prefers 12 pixels above the cursor, kept within the screen; if the box is taller than
        // the screen, the top edge wins.
        int y = Math.max(0, Math.min(mouseY - 12, screenHeight - boxHeight));

        // Must come before the fills so the box draws over every widget drawn earlier.
        graphics.nextStratum();
        // The border sits 1 pixel outside the padded box.
        graphics.fill(x - 1, y - 1, x + boxWidth + 1, y + boxHeight + 1, TOOLTIP_BORDER);
        graphics.fill(x, y, x + boxWidth, y + boxHeight, TOOLTIP_BACKGROUND);
        graphics.text(font, text, x + TOOLTIP_PAD, y + TOOLTIP_PAD, 0xFFFFFFFF, false);
    }
}
