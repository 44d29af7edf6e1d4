package com.galvavan.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * One of the customizer's three controls, drawn with plain {@code fill} calls.
 *
 * {@link Kind#HUE} and {@link Kind#BRIGHTNESS} paint a strip of sampled colours with a
 * marker at the current value; {@link Kind#SWATCH} shows the current colour and is inactive.
 * The two sliders take mouse input and also scrub from the keyboard with the arrow keys.
 */
final class ColorWidget extends AbstractWidget {

    enum Kind {
        HUE,
        BRIGHTNESS,
        SWATCH
    }

    /** Width in pixels of each painted strip segment. */
    private static final int SLICE = 2;
    /**
     * 64 arrow presses move a slider across its full range.
     */
    private static final float KEY_STEP = 1.0F / 64.0F;
    /** Width in pixels of the white ring painted around a focused control. */
    private static final int FOCUS_RING = 2;

    private final Kind kind;
    private final ColorChoice choice;
    private final Runnable onChange;

    ColorWidget(int x, int y, int width, int height, Kind kind, ColorChoice choice,
                String message, Runnable onChange) {
        super(x, y, width, height, Component.literal(message));
        this.kind = kind;
        this.choice = choice;
        this.onChange = onChange;
        this.active = kind != Kind.SWATCH;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                            float partialTick) {
        int left = getX();
        int top = getY();
        int right = left + width;
        int bottom = top + height;

        if (isFocused()) {
            graphics.fill(left - FOCUS_RING, top - FOCUS_RING, right + FOCUS_RING,
                    bottom + FOCUS_RING, 0xFFFFFFFF);
        }
        // Drawn over the focus ring, leaving the ring as a 1-pixel white band outside a 1-pixel
        // black outline.
        graphics.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFF000000);

        if (kind == Kind.SWATCH) {
            graphics.fill(left, top, right, bottom, 0xFF000000 | choice.rgb());
            return;
        }

        // Sample across the whole width so the strip ends on its final colour and the marker
        // can travel all the way to the edge.
        for (int x = 0; x < width; x += SLICE) {
            // Maps x to 0..1 over width - 1, e.g. width 100 gives x=50 → 0.505; width 1 or less
            // avoids dividing by zero.
            float t = width <= 1 ? 0.0F : (float) x / (width - 1);
            int colour = kind == Kind.HUE
                    ? ColorChoice.hsvToRgb(t, 1.0F, 1.0F)
                    : ColorChoice.hsvToRgb(choice.hue(), choice.saturation(), t);
            // The last slice is clipped to the right edge when the width is odd.
            graphics.fill(left + x, top, Math.min(left + x + SLICE, right), bottom,
                    0xFF000000 | colour);
        }

        // Same scale as applyMouse, e.g. width 100 and fraction 0.5 puts the marker at left + 50
        // (49.5 rounded).
        int markerX = left + Math.round(fraction() * (width - 1));
        // A 5-pixel black bar, one pixel taller than the strip, with a 3-pixel white core.
        graphics.fill(markerX - 2, top - 1, markerX + 3, bottom + 1, 0xFF000000);
        graphics.fill(markerX - 1, top, markerX + 2, bottom, 0xFFFFFFFF);
    }

    private float fraction() {
        return kind == Kind.HUE ? choice.hue() : choice.brightness();
    }

    private void apply(float value) {
        // Keeps drags past either edge and arrow presses at the ends within 0..1.
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        if (kind == Kind.HUE) {
            choice.setHue(clamped);
        } else {
            choice.setBrightness(clamped);
        }
        // Runs on every apply, even when the clamped value did not change.
        onChange.run();
    }

    private void applyMouse(double mouseX) {
        // Inverse of the marker mapping, so the marker lands under the cursor; Math.max(1, ...)
        // guards widths of 1 or less.
        apply((float) ((mouseX - getX()) / Math.max(1, width - 1)));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        applyMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        applyMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Only the focused sliders scrub with the arrows; swatches pass the keys on.
        if (active && isFocused()) {
            if (key == GLFW.GLFW_KEY_LEFT) {
                apply(fraction() - KEY_STEP);
                return true;
            }
            if (key == GLFW.GLFW_KEY_RIGHT) {
                apply(fraction() + KEY_STEP);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, this.createNarrationMessage());
    }
}
