package com.galvavan.forge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Small text helpers shared by the GalvaVan screens: centred draws and a
 * screen-clamped tooltip.
 */
final class GuiText {

	/** Padding around tooltip text. */
	private static final int TOOLTIP_PAD = 4;
	/**
	 * These are ARGB values; the background's alpha is below 0xFF, so it is slightly translucent.
	 */
	private static final int TOOLTIP_BACKGROUND = 0xF0100010;
	private static final int TOOLTIP_BORDER = 0xFF5000FF;

	private GuiText() {
	}

	/** Draws a string without shadow, horizontally centred on {@code centreX}. */
	static void centered(GuiGraphicsExtractor graphics, Font font, String text, int centreX, int y, int color) {
		// Halving uses integer division, so odd widths land one pixel right. A width of 15 is
		// offset by 7.
		graphics.text(font, text, centreX - font.width(text) / 2, y, color, false);
	}

	/** Component overload of {@link #centered}. */
	static void centered(GuiGraphicsExtractor graphics, Font font, Component text, int centreX, int y, int color) {
		graphics.text(font, text, centreX - font.width(text) / 2, y, color, false);
	}

	/**
	 * Draws a single-line hover {@code text} near ({@code mouseX}, {@code mouseY}),
	 * flipped left and clamped onto the screen so it never goes off-screen.
	 * Callers decide <i>when</i> to show it; this only draws it.
	 */
	static void tooltip(GuiGraphicsExtractor graphics, Font font, Component text,
			int mouseX, int mouseY, int screenWidth, int screenHeight) {
		int width = font.width(text);
		int boxWidth = width + TOOLTIP_PAD * 2;
		int boxHeight = font.lineHeight + TOOLTIP_PAD * 2;

		// The box sits 12px right of the cursor. If that would pass the right edge, it flips to
		// the left side, and it is pinned at 0 when it fits on neither side.
		int left = mouseX + 12;
		if (left + boxWidth > screenWidth) {
			left = Math.max(0, mouseX - 12 - boxWidth);
		}
		// The box is clamped to the bottom edge first and then to 0, so a box taller than the
		// screen sticks to the top.
		int top = Math.max(0, Math.min(mouseY - 12, screenHeight - boxHeight));

		//A new stratum keeps the tooltip above everything drawn before it
		graphics.nextStratum();
		// The border is filled one pixel larger and the background painted over it, so it stays
		// visible as a frame. Swapping the two fills would hide the border.
		graphics.fill(left - 1, top - 1, left + boxWidth + 1, top + boxHeight + 1, TOOLTIP_BORDER);
		graphics.fill(left, top, left + boxWidth, top + boxHeight, TOOLTIP_BACKGROUND);
		graphics.text(font, text, left + TOOLTIP_PAD, top + TOOLTIP_PAD, 0xFFFFFFFF, false);
	}
}
