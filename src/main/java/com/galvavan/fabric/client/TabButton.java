package com.galvavan.fabric.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * One cell of the tab strip: a label button with an accent bar when selected. The selected state is
 * read live from a supplier, so it follows tab changes without the widget being rebuilt.
 */
final class TabButton extends FlatButton {
	static final int HEIGHT = 22;
	private static final int ACCENT_WIDTH = 3;
	private static final int TEXT_INSET = 10;
	private static final int FOCUS_RING = 2;

	private final String label;
	private final int tabWidth;
	private final BooleanSupplier selected;

	TabButton(final int x, final int y, final int width, final String label,
			final BooleanSupplier selected, final Press onPress) {
		super(x, y, width, HEIGHT, Component.literal(label), onPress);
		this.label = label;
		this.tabWidth = width;
		this.selected = selected;
	}

	protected void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
			final float partialTick) {
		final boolean isSelected = this.selected.getAsBoolean();
		final int left = this.getX();
		final int top = this.getY();
		// The right edge comes from the width passed at construction, the same value given to the
		// superclass.
		final int right = left + this.tabWidth;
		final int bottom = top + HEIGHT;

		// A white keyboard-focus ring, only drawn while the tab has focus.
		if (this.isFocused()) {
			g.fill(left - FOCUS_RING, top - FOCUS_RING, right + FOCUS_RING, bottom + FOCUS_RING, 0xFFFFFFFF);
		}

		// The black outline is one pixel wider than the tab on each side. It is drawn after the
		// two-pixel focus ring, so only a one-pixel white band of the ring shows outside it.
		g.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFF000000);
		// Selection takes priority over hover, so a selected tab keeps its colour under the mouse.
		final int fill = isSelected ? GuiTheme.tabSelected()
				: this.isMouseOver(mouseX, mouseY) ? GuiTheme.tabHover() : GuiTheme.tabIdle();
		// The fill covers everything inside the outline, and the accent bar then goes on top of
		// its left edge.
		g.fill(left, top, right, bottom, fill);
		if (isSelected) {
			g.fill(left, top, left + ACCENT_WIDTH, bottom, GuiTheme.tabAccent());
		}

		final Minecraft minecraft = Minecraft.getInstance();
		// Inactive tabs keep their normal fill colours but draw grey label text.
		g.text(minecraft.font, this.label, left + TEXT_INSET, top + 7, this.active ? 0xFFFFFFFF : 0xFFA0A0A0, false);
	}

	@Override
	protected void updateWidgetNarration(final NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, Component.literal(this.label + " tab"));
	}
}
