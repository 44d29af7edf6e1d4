package com.galvavan.forge.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Flat tab for a tab bar. The selected tab is filled with the theme's selected
 * tab colour and marked by a vertical accent bar on its left edge; other tabs
 * sit on the idle colour and switch to the hover colour under the mouse. A white
 * ring is drawn around the tab while it has keyboard focus.
 */
final class TabButton extends FlatButton {

    static final int HEIGHT = 22;

    private static final int ACCENT_WIDTH = 3;
    private static final int TEXT_INSET = 10;
    /** Drawn outward from the tab edges while focused. */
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

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // The narrated title is the label followed by " tab".
        output.add(NarratedElementType.TITLE, Component.literal(this.label + " tab"));
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX,
            final int mouseY, final float partialTick) {
        // Read once per frame so the fill and the accent bar use the same state.
        final boolean isSelected = this.selected.getAsBoolean();
        final int left = this.getX();
        final int top = this.getY();
        final int right = left + this.tabWidth;
        final int bottom = top + HEIGHT;

        // Order matters: the white ring is filled first and the black border is drawn over it.
        // With FOCUS_RING 2 the border covers the inner 1 px, so only a 1 px white band shows
        // outside it.
        if (this.isFocused()) {
            graphics.fill(left - FOCUS_RING, top - FOCUS_RING, right + FOCUS_RING,
                    bottom + FOCUS_RING, 0xFFFFFFFF);
        }
        graphics.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFF000000);
        // Selection takes priority over hover, so a selected tab keeps its colour under the mouse.
        final int fill = isSelected ? GuiTheme.tabSelected()
                : this.isMouseOver(mouseX, mouseY) ? GuiTheme.tabHover() : GuiTheme.tabIdle();
        graphics.fill(left, top, right, bottom, fill);

        if (isSelected) {
            graphics.fill(left, top, left + ACCENT_WIDTH, bottom, GuiTheme.tabAccent());
        }

        final Minecraft minecraft = Minecraft.getInstance();
        // Inactive tabs draw their label in grey instead of white.
        graphics.text(minecraft.font, this.label, left + TEXT_INSET, top + 7,
                this.active ? 0xFFFFFFFF : 0xFFA0A0A0, false);
    }
}
