/*
 * Draws a tab-style flat button that reads its selected state from a supplier every frame, so the
 * caller owns the selection. Rendering paints back to front: an optional white focus ring, a black
 * border, the body, an accent strip when selected, then the label.
 */
package com.galvavan.neoforge.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class TabButton extends FlatButton {
    static final int HEIGHT = 22;
    private static final int ACCENT_WIDTH = 3;
    private static final int TEXT_INSET = 10;
    private static final int FOCUS_RING = 2;

    private final String label;
    private final int tabWidth;
    private final BooleanSupplier selected;

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Screen readers hear the label followed by " tab".
        output.add(NarratedElementType.TITLE, Component.literal(label + " tab"));
    }

    TabButton(int x, int y, int width, String label, BooleanSupplier selected, Press onPress) {
        super(x, y, width, HEIGHT, Component.literal(label), onPress);
        this.label = label;
        this.tabWidth = width;
        this.selected = selected;
    }

    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean isSelected = selected.getAsBoolean();
        int left = getX();
        int top = getY();
        int right = left + tabWidth;
        int bottom = top + HEIGHT;
        if (isFocused()) {
            // The black border drawn next covers all but the outermost pixel of this ring; with
            // left at 10, white shows only at x 8.
            graphics.fill(left - FOCUS_RING, top - FOCUS_RING, right + FOCUS_RING, bottom + FOCUS_RING, 0xFFFFFFFF);
        }
        graphics.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFF000000);
        // Selection takes precedence over hover, so a selected tab keeps its colour under the
        // mouse.
        int fill = isSelected ? GuiTheme.tabSelected()
                : isMouseOver(mouseX, mouseY) ? GuiTheme.tabHover() : GuiTheme.tabIdle();
        graphics.fill(left, top, right, bottom, fill);
        if (isSelected) {
            graphics.fill(left, top, left + ACCENT_WIDTH, bottom, GuiTheme.tabAccent());
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Inactive buttons get grey text instead of white.
        graphics.text(minecraft.font, label, left + TEXT_INSET, top + 7,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, false);
    }
}
