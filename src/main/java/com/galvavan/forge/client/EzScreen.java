package com.galvavan.forge.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Common base for every GalvaVan screen: closing returns to the parent (a
 * parentless one returns to the game), and every screen pauses the game.
 */
public abstract class EzScreen extends Screen {

	protected final Screen parent;

	protected EzScreen(Component title, Screen parent) {
		super(title);
		this.parent = parent;
	}

	//Escape goes back to the parent (or the game)
	public void onClose() {
		// With a null parent, setScreen closes the screen and returns to the game.
		minecraft.setScreen(parent);
	}

	/**
	 * The game stays paused while any GalvaVan screen is open.
	 */
	public boolean isPauseScreen() {
		return true;
	}
}
