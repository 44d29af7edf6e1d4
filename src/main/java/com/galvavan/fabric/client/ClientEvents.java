/*
 * Adds a menu button and a click filter to each pause screen after Fabric initializes it.
 * ClientHooks builds the button and decides whether to take each click.
 */
package com.galvavan.fabric.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.screens.PauseScreen;

final class ClientEvents {
    private ClientEvents() {
    }

    static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof PauseScreen pauseScreen) {
                Screens.getWidgets(pauseScreen).add(ClientHooks.createMenuButton(pauseScreen));
                // allowMouseClick cancels a click when the listener returns false, so a click that
                // ClientHooks intercepts never reaches the pause screen's own widgets.
                ScreenMouseEvents.allowMouseClick(pauseScreen).register((ignored, click) ->
                        !ClientHooks.interceptClick(
                                pauseScreen,
                                click.x(),
                                click.y(),
                                click.button()
                        ));
            }
        });
    }
}
