/*
 * Draws a flat button: a 2-px white ring when focused, a 1-px black border, then a fill from
 * GuiTheme that changes on hover, with the message centred in white, or grey when inactive. The
 * press handling comes from FlatButton through the Press callback.
 */
package com.galvavan.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A flat button showing its message centred, drawn in the tab colours. */
final class LabelButton extends FlatButton {
    private static final int FOCUS_RING = 2;

    LabelButton(int x, int y, int width, int height, String label, Press onPress) {
        super(x, y, width, height, Component.literal(label), onPress);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int left = getX();
        int top = getY();
        int right = left + width;
        int bottom = top + height;
        if (isFocused()) {
            g.fill(left - FOCUS_RING, top - FOCUS_RING, right + FOCUS_RING, bottom + FOCUS_RING, 0xFFFFFFFF);
        }
        g.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFF000000);
        g.fill(left, top, right, bottom, isMouseOver(mouseX, mouseY) ? GuiTheme.tabHover() : GuiTheme.tabIdle());
        Minecraft minecraft = Minecraft.getInstance();
        // Treats the text line as 8 px tall, so a 16-px button starts the text 4 px down.
        GuiText.centered(g, minecraft.font, getMessage(), left + width / 2, top + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
