package com.galvavan.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Base for buttons that draw themselves; a press fires on a click, or on Enter or Space while
 * the button is focused.
 */
abstract class FlatButton extends AbstractWidget {

    /** What happens when the button is pressed. */
    @FunctionalInterface
    interface Press {
        void onPress(FlatButton button);
    }

    private final Press press;

    FlatButton(int x, int y, int width, int height, Component message, Press press) {
        super(x, y, width, height, message);
        this.press = press;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        press.onPress(this);
    }

    // Enter or Space on the focused button presses it; every other key is left unhandled.
    @Override
    public boolean keyPressed(KeyEvent event) {
        boolean committing = GuiKeys.isEnter(event.key()) || event.key() == GLFW.GLFW_KEY_SPACE;
        // A hidden, inactive or unfocused button leaves the key for others.
        if (committing && active && visible && isFocused()) {
            // The key path does not go through the click handling, so it plays the press sound
            // itself.
            playDownSound(Minecraft.getInstance().getSoundManager());
            press.onPress(this);
            return true;
        }
        // Returns false instead of deferring to super, so every other key passes to the screen.
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, this.createNarrationMessage());
    }
}
