package com.galvavan.forge.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * One drawn row of the colour customizer: the hue strip, the brightness strip
 * or the swatch preview, painted in slices instead of per pixel. The strips
 * respond to drag, click, or focus plus the arrow keys.
 */
final class ColorWidget extends AbstractWidget {

	enum Kind {
		HUE,
		BRIGHTNESS,
		SWATCH
	}

	/** Gradient slice width in pixels; 2px keeps the strip smooth. */
	private static final int SLICE = 2;

	/** Arrow-key nudge as a fraction of the range, 1/64 per press. */
	private static final float KEY_STEP = 0.015625f;

	/** The keyboard-focus ring width. */
	private static final int FOCUS_RING = 2;

	private final Kind kind;
	private final ColorChoice choice;
	private final Runnable onChange;

	ColorWidget(int x, int y, int width, int height, Kind kind, ColorChoice choice, String narrationLabel, Runnable onChange) {
		super(x, y, width, height, Component.literal(narrationLabel));
		this.kind = kind;
		this.choice = choice;
		this.onChange = onChange;
		this.active = kind != Kind.SWATCH; //The preview swatch takes no input
	}

	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int left = getX();
		int top = getY();
		int right = left + width;
		int bottom = top + height;
		//Keyboard-focus ring, drawn before the border so the strip's
		//one-pixel outline sits inside it. Focus is independent of hover,
		//so a keyboard user sees the active strip too.
		if (isFocused()) {
			graphics.fill(left - FOCUS_RING, top - FOCUS_RING,
					right + FOCUS_RING, bottom + FOCUS_RING, 0xFFFFFFFF);
		}
		graphics.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFF000000); //one-pixel border
		if (kind == Kind.SWATCH) {
			graphics.fill(left, top, right, bottom, 0xFF000000 | choice.rgb());
			return;
		}
		// Each fill is SLICE pixels wide. A width of 101 takes 51 fills, and the last one is
		// clipped to 1px.
		for (int dx = 0; dx < width; dx += SLICE) {
			// Dividing by width - 1 puts the last pixel at 1.0. With width 101, dx 50 gives 0.5. A
			// width of 0 or 1 would divide by zero, so those widths draw 0.
			float fraction = width <= 1 ? 0f : ((float) dx / (width - 1));
			int rgb;
			if (kind == Kind.HUE) {
				rgb = ColorChoice.hsvToRgb(fraction, 1f, 1f);
			} else {
				//Brightness swept over the current hue and saturation
				rgb = ColorChoice.hsvToRgb(choice.hue(), choice.saturation(), fraction);
			}
			//Clamp the last slice to the strip edge so it does not bleed past
			//the right border
			graphics.fill(left + dx, top, Math.min(left + dx + SLICE, right), bottom, 0xFF000000 | rgb);
		}
		//Marker at the current position: filled white with a black shadow so it
		//reads on every colour of the strip underneath
		int markerX = left + Math.round(fraction() * (width - 1));
		graphics.fill(markerX - 2, top - 1, markerX + 3, bottom + 1, 0xFF000000);
		graphics.fill(markerX - 1, top, markerX + 2, bottom, 0xFFFFFFFF);
	}

	private float fraction() {
		return kind == Kind.HUE ? choice.hue() : choice.brightness();
	}

	private void apply(float fraction) {
		// Dragging past either end and key nudges can go outside 0..1, so the value is clamped
		// here.
		float clamped = Math.max(0f, Math.min(1f, fraction));
		if (kind == Kind.HUE) {
			choice.setHue(clamped);
		} else {
			choice.setBrightness(clamped);
		}
		// onChange runs on every drag event and key press, not only when the drag ends.
		onChange.run();
	}

	private void applyMouse(double mouseX) {
		// With x 10, width 101 and the mouse at 60, this gives 50 / 100 = 0.5. The max(1, ...)
		// guards widths of 0 and 1.
		apply((float) ((mouseX - getX()) / Math.max(1, width - 1)));
	}

	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		applyMouse(event.x());
	}

	protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
		applyMouse(event.x());
	}

	/** Arrow keys nudge the marker once the strip is focused; everything else
	 * falls through to the default handling. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		var key = event.key();
		// The active check shuts the swatch out of the arrow keys.
		if (active && isFocused()) {
			if (key == InputConstants.KEY_LEFT) {
				apply(fraction() - KEY_STEP);
				return true;
			}
			if (key == InputConstants.KEY_RIGHT) {
				apply(fraction() + KEY_STEP);
				return true;
			}
		}
		// Any other key, or an unfocused strip, falls back to the default widget handling.
		return super.keyPressed(event);
	}

	protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, createNarrationMessage());
	}
}
