/*
 * Runs a caller-supplied press action, which receives this button, on a mouse click or on Enter or
 * space while the button has focus.
 */
package com.galvavan.forge.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A flat button that invokes its press action on click.
 */
abstract class FlatButton extends AbstractWidget {

	@FunctionalInterface
	interface Press {
		void onPress(FlatButton button);
	}

	private final Press press;

	FlatButton(int x, int y, int width, int height, Component message, Press press) {
		super(x, y, width, height, message);
		this.press = press;
	}

	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		press.onPress(this);
	}

	/** Enter or space activates the button once it has focus. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		boolean activation = GuiKeys.isEnter(event.key())
				|| event.key() == InputConstants.KEY_SPACE;
		// Keys count only when the button is active, visible and focused; this path plays the
		// click sound itself before running the action.
		if (activation && active && visible && isFocused()) {
			playDownSound(Minecraft.getInstance().getSoundManager());
			press.onPress(this);
			return true;
		}
		// Any other key, or an unusable or unfocused button, reports unhandled without calling the
		// superclass handler.
		return false;
	}

	protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, createNarrationMessage());
	}
}
