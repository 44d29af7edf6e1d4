package com.galvavan.neoforge.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shared screen behaviour: esc returns to the screen that opened this one, and the game
 * pauses while the screen is open.
 */
public abstract class EzScreen extends Screen {

    protected final Screen parent;

    protected EzScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    @Override
    public void onClose() {
        // Esc goes back to the opening screen instead of closing every screen.
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game paused while this screen is open.
        return true;
    }
}
