/*
 * One widget class with three modes chosen by Kind: a hue strip, a brightness strip, or an
 * inactive swatch, all reading and writing a shared ColorChoice. Clicks, drags and left or right
 * arrow keys turn into a fraction from 0 to 1, which is clamped, stored in the choice, and
 * followed by onChange so linked widgets can refresh. Drawing paints the gradient in narrow slices
 * and puts a marker at the current value.
 */
package com.galvavan.fabric.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Interactive HSV hue or brightness strip, or a static color swatch. */
final class ColorWidget extends AbstractWidget {
    /**
     * Each gradient band is this many pixels wide, which halves the number of fills per frame
     * compared with one band per pixel.
     */
    private static final int SLICE = 2;
    /**
     * Each arrow press moves 1/64 of the range, so 64 presses cross the whole strip.
     */
    private static final float KEY_STEP = 1.0f / 64.0f;
    private static final int FOCUS_RING = 2;
    private final Kind kind;
    private final ColorChoice choice;
    private final Runnable onChange;

    ColorWidget(int x, int y, int width, int height, Kind kind,
            ColorChoice choice, String narration, Runnable onChange) {
        super(x, y, width, height, Component.literal(narration));
        this.kind = kind;
        this.choice = choice;
        this.onChange = onChange;
        // Swatches only display the color; keyPressed below also checks this flag.
        this.active = kind != Kind.SWATCH;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int l = getX();
        int t = getY();
        int r = l + width;
        int b = t + height;
        // The white ring is 2 pixels larger on each side, and the black border drawn next covers
        // its inner pixel, so a 1-pixel white band stays visible.
        if (isFocused()) {
            graphics.fill(l - FOCUS_RING, t - FOCUS_RING, r + FOCUS_RING, b + FOCUS_RING, 0xFFFFFFFF);
        }
        graphics.fill(l - 1, t - 1, r + 1, b + 1, 0xFF000000);

        if (kind == Kind.SWATCH) {
            graphics.fill(l, t, r, b, 0xFF000000 | choice.rgb());
            return;
        }

        for (int x = 0; x < width; x += SLICE) {
            // A slice's left edge maps to x/(width-1); e.g. with width 101 the slice at x=50 shows
            // 0.5. The guard avoids dividing by zero when width is 1.
            float fraction = width <= 1 ? 0f : (float) x / (width - 1);
            int color = kind == Kind.HUE
                    ? ColorChoice.hsvToRgb(fraction, 1f, 1f)
                    : ColorChoice.hsvToRgb(choice.hue(), choice.saturation(), fraction);
            graphics.fill(l + x, t, Math.min(l + x + SLICE, r), b, 0xFF000000 | color);
        }

        // Uses the same fraction*(width-1) mapping as applyMouse; e.g. width 101 and hue 0.25 puts
        // the marker 25 pixels from the left edge, drawn as a 5-pixel black bar with a 3-pixel
        // white core.
        int markerX = l + Math.round(fraction() * (width - 1));
        graphics.fill(markerX - 2, t - 1, markerX + 3, b + 1, 0xFF000000);
        graphics.fill(markerX - 1, t, markerX + 2, b, 0xFFFFFFFF);
    }

    private float fraction() {
        return kind == Kind.HUE ? choice.hue() : choice.brightness();
    }

    private void apply(float fraction) {
        // Clamping pins drags past either end, and key steps beyond the range, to 0 or 1.
        float value = Math.max(0f, Math.min(1f, fraction));
        if (kind == Kind.HUE) {
            choice.setHue(value);
        } else {
            choice.setBrightness(value);
        }
        onChange.run();
    }

    private void applyMouse(double mouseX) {
        // This is the inverse of the marker mapping; Math.max(1, ...) prevents division by zero
        // for widths of 0 or 1.
        apply((float) ((mouseX - getX()) / Math.max(1, width - 1)));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        applyMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        applyMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Arrows act only on a focused, active strip; other keys go to the default handling.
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
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    enum Kind { HUE, BRIGHTNESS, SWATCH }
}
