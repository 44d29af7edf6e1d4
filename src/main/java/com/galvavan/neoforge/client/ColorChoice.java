package com.galvavan.neoforge.client;

/** A colour being picked, held as hue, saturation and brightness, each 0..1. */
final class ColorChoice {
    private float hue;
    private float saturation;
    private float brightness;

    /** Starts from a 0xRRGGBB colour; any alpha byte is ignored. */
    ColorChoice(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float range = max - min;
        brightness = max;
        saturation = max == 0f ? 0f : range / max;
        if (range == 0f) {
            // A grey has no hue; 0 (red) is taken.
            hue = 0f;
        } else if (max == r) {
            hue = ((g - b) / range + 6f) % 6f / 6f;
        } else if (max == g) {
            hue = ((b - r) / range + 2f) / 6f;
        } else {
            hue = ((r - g) / range + 4f) / 6f;
        }
    }

    float hue() {
        return hue;
    }

    float saturation() {
        return saturation;
    }

    float brightness() {
        return brightness;
    }

    void setHue(float hue) {
        this.hue = hue;
    }

    void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    /** The colour as 0xRRGGBB. */
    int rgb() {
        return hsvToRgb(hue, saturation, brightness);
    }

    /** Converts hue, saturation and brightness (each 0..1) to 0xRRGGBB; hue 1 wraps to red. */
    static int hsvToRgb(float h, float s, float v) {
        float sector = (h - (float) Math.floor(h)) * 6f;
        int i = (int) sector;
        float f = sector - i;
        float p = v * (1f - s);
        float q = v * (1f - s * f);
        float t = v * (1f - s * (1f - f));
        float r;
        float g;
        float b;
        switch (i) {
            case 0: r = v; g = t; b = p; break;
            case 1: r = q; g = v; b = p; break;
            case 2: r = p; g = v; b = t; break;
            case 3: r = p; g = q; b = v; break;
            case 4: r = t; g = p; b = v; break;
            default: r = v; g = p; b = q; break;
        }
        return (Math.round(r * 255f) << 16) | (Math.round(g * 255f) << 8) | Math.round(b * 255f);
    }
}
