package com.galvavan.forge.client;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

final class ClientEvents {
	private ClientEvents() {
	}

	static void register() {
		MinecraftForge.EVENT_BUS.addListener(ClientEvents::onScreenInit);
		MinecraftForge.EVENT_BUS.addListener(ClientEvents::onMouseClicked);
	}

	private static void onScreenInit(ScreenEvent.Init.Post event) {
		// Post runs after the pause screen has built its own widgets, and again on every re-init.
		if (event.getScreen() instanceof PauseScreen pause) {
			event.addListener(ClientHooks.createMenuButton(pause));
		}
	}

	private static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
		// Cancelling the Pre event keeps a click that ClientHooks took from the pause screen's own widgets.
		if (event.getScreen() instanceof PauseScreen pause
				&& ClientHooks.interceptClick(pause, event.getMouseX(), event.getMouseY(), event.getButton())) {
			event.setCanceled(true);
		}
	}
}
