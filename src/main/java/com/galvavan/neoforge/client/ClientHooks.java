package com.galvavan.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;

/** The pause-menu entry to the GalvaVan screen. */
final class ClientHooks {
    private static final int BUTTON_WIDTH = 70;
    private static final int BUTTON_HEIGHT = 20;
    private static final int MARGIN = 4;

    private ClientHooks() {
    }

    /** The GalvaVan button for the lower right corner of the pause screen. */
    static AbstractWidget createMenuButton(PauseScreen pause) {
        // The colours are read afresh whenever the pause menu is built, so the button and the screen
        // show what the config holds.
        GuiTheme.reload();
        return new LabelButton(left(pause), top(pause), BUTTON_WIDTH, BUTTON_HEIGHT, "GalvaVan", button -> open(pause));
    }

    /** Opens the GalvaVan screen for a left click on the button's corner; true when the click was taken. */
    static boolean interceptClick(PauseScreen pause, double x, double y, int button) {
        int left = left(pause);
        int top = top(pause);
        if (button != 0 || x < left || y < top || x >= left + BUTTON_WIDTH || y >= top + BUTTON_HEIGHT) {
            return false;
        }
        open(pause);
        return true;
    }

    private static void open(PauseScreen pause) {
        Minecraft.getInstance().setScreen(new GalvaVanScreen(pause));
    }

    private static int left(PauseScreen pause) {
        return pause.width - BUTTON_WIDTH - MARGIN;
    }

    private static int top(PauseScreen pause) {
        return pause.height - BUTTON_HEIGHT - MARGIN;
    }
}
