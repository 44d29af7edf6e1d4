/*
 * Base for screens that return to the screen that opened them when closed and that report
 * themselves as pausing the game while open.
 */
package com.galvavan.fabric.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class EzScreen extends Screen {
    protected final Screen parent;

    protected EzScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }
}
