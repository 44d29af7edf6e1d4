/*
 * Abstract button whose press action receives the button itself. A mouse click runs the action
 * through onClick. Enter or Space run it from the keyboard only when the button is active, visible
 * and focused, and the down sound plays first.
 */
package com.galvavan.fabric.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Flat button that runs its press action on click, Enter or Space. */
abstract class FlatButton extends AbstractWidget {
    private final Press onPress;

    FlatButton(int x, int y, int width, int height, Component message, Press onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        this.onPress.onPress(this);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if ((GuiKeys.isEnter(event.key()) || event.key() == GLFW.GLFW_KEY_SPACE)
                && this.active
                && this.visible
                && this.isFocused()) {
            this.playDownSound(Minecraft.getInstance().getSoundManager());
            this.onPress.onPress(this);
            return true;
        }
        // Returns false without calling super, so other keys are left for the screen to handle.
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    @FunctionalInterface
    interface Press {
        void onPress(FlatButton button);
    }
}
