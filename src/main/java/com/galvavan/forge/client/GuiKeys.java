package com.galvavan.forge.client;

import com.mojang.blaze3d.platform.InputConstants;

/** Key groups the screens treat alike. */
final class GuiKeys {
	private GuiKeys() {
	}

	/** True for Enter and for the keypad's Enter. */
	static boolean isEnter(int key) {
		return key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER;
	}
}
