/*
 * Client-side only: adds the mod's menu button to each pause screen once its own widgets are
 * built, and lets ClientHooks.interceptClick claim mouse presses on pause screens before the
 * screen handles them.
 */
package com.galvavan.neoforge.client;

import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "galvavan", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof PauseScreen pause)) {
            return;
        }
        event.addListener(ClientHooks.createMenuButton(pause));
    }

    @SubscribeEvent
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getScreen() instanceof PauseScreen pause
                && ClientHooks.interceptClick(pause,
                event.getMouseButtonEvent().x(),
                event.getMouseButtonEvent().y(),
                event.getMouseButtonEvent().button())) {
            // Cancelling the pre-press event keeps the pause screen's own widgets from also acting
            // on a click ClientHooks consumed.
            event.setCanceled(true);
        }
    }
}
