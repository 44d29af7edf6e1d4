/*
 * Checks that ColorChoice converts HSV to RGB, that an RGB colour survives a round trip through
 * its HSV form, and that changing brightness or hue leaves the other components as they were. It
 * also checks that GuiKeys.isEnter accepts both Enter key codes.
 */
package com.galvavan.fabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColorChoiceTest {
    @Test
    void convertsBetweenHsvAndRgb() {
        assertEquals(0xFF0000, ColorChoice.hsvToRgb(0f, 1f, 1f));
        assertEquals(0x00FF00, ColorChoice.hsvToRgb(1f / 3f, 1f, 1f));
        assertEquals(0x0000FF, ColorChoice.hsvToRgb(2f / 3f, 1f, 1f));
        // A hue of 1 wraps round to red, the same as 0.
        assertEquals(0xFF0000, ColorChoice.hsvToRgb(1f, 1f, 1f));
        assertEquals(0x000000, ColorChoice.hsvToRgb(0.5f, 1f, 0f));
        for (int rgb : new int[] {0x111A24, 0x1E5AA8, 0x808080, 0xFFFFFF, 0xC81E3C}) {
            assertEquals(rgb, new ColorChoice(rgb).rgb());
        }
        ColorChoice grey = new ColorChoice(0x808080);
        assertEquals(0f, grey.saturation());
        ColorChoice blue = new ColorChoice(0x0000FF);
        // Brightness 0.5 turns the blue channel 0xFF into 0x80, since 0.5 × 255 = 127.5 rounds up
        // to 128.
        blue.setBrightness(0.5f);
        assertEquals(0x000080, blue.rgb());
        // Changing only the hue keeps saturation 1 and brightness 0.5, so red comes out as 0x80
        // too.
        blue.setHue(0f);
        assertEquals(0x800000, blue.rgb());
    }

    @Test
    void enterMeansBothEnterKeys() {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter; 32 is Space.
        assertTrue(GuiKeys.isEnter(257));
        assertTrue(GuiKeys.isEnter(335));
        assertFalse(GuiKeys.isEnter(32));
    }
}
