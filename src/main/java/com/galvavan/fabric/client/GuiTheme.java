package com.galvavan.fabric.client;

import com.galvavan.fabric.BackupConfig;

/**
 * The colour scheme of the custom-drawn screens, derived from the user-chosen
 * GUI background colour (config: guiBackground) and tab-selection colour.
 *
 * <p>Every surface shade is computed from one background colour: its panels
 * read darker, or lighter, depending on the chosen colour's own brightness.
 */
final class GuiTheme {

    /** Cached resolved background as 0x00RRGGBB, refreshed on config reload. */
    private static volatile int background = 0x111A24;

    private GuiTheme() {}

    /** Main panel fill: the chosen background, exactly. */
    static int panel() {
        // Alpha is forced opaque because the cached colour holds only RGB.
        return 0xFF000000 | background;
    }

    /** Top title bar. */
    static int titleBar() {
        return shift(background, -6, -9, -12);
    }

    /** Left tab rail. */
    static int sidebar() {
        return shift(background, -3, -5, -7);
    }

    /** Panel border. */
    static int border() {
        return shift(background, 25, 32, 40);
    }

    /** Unselected tab fill. */
    static int tabIdle() {
        return shift(background, 11, 13, 15);
    }

    /** Tab hover fill. */
    static int tabHover() {
        return shift(background, 26, 35, 46);
    }

    /**
     * True when white text drawn on {@code color} would fall below the WCAG AA
     * contrast ratio (4.5:1).
     */
    static boolean poorContrastWithWhite(int color) {
        // White's luminance is 1, so its contrast term is 1 + 0.05. For example, luminance 0.18
        // gives 1.05 / 0.23 ≈ 4.57, which just passes.
        double ratio = 1.05 / (luminance(color) + 0.05);
        return ratio < 4.5;
    }

    /** Selected tab fill: always fully opaque, regardless of the base panel. */
    static int tabSelected() {
        return 0xFF000000 | tabSelection;
    }

    /** Accent line and bars. */
    static int tabAccent() {
        // The accent follows the tab-selection colour only, not the background.
        return shift(tabSelection, 78, 90, 87);
    }

    /**
     * Cached resolved tab-selection colour as 0x00RRGGBB, refreshed on config
     * reload.
     */
    private static volatile int tabSelection = 0x1E5AA8;

    /** Re-reads the background and tab-selection colours from the config. Call after a reload. */
    static void reload() {
        // The two fields are written separately, so a reader in between can see the new background
        // with the old selection.
        background = BackupConfig.guiBackground();
        tabSelection = BackupConfig.tabSelection();
    }

    /**
     * Live preview of a background colour without saving it; any alpha byte is
     * discarded.
     */
    static void previewBackground(int color) {
        background = color & 0xFFFFFF;
    }

    /** See {@link #previewBackground}. */
    static void previewTabSelection(int color) {
        tabSelection = color & 0xFFFFFF;
    }

    private static boolean isLight(int c) {
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        // Perceived brightness on a 0–255 scale. For example, the default 0x111A24 scores about
        // 25, so it counts as dark.
        return 0.299 * r + 0.587 * g + 0.114 * b > 140;
    }

    private static int shift(int c, int dr, int dg, int db) {
        // Offsets are applied in reverse on a light colour, so shades go
        // darker on a light background and lighter on a dark one.
        int s = isLight(c) ? -1 : 1;
        // For example, titleBar on 0x111A24 (dark, s = +1) gives channels 17-6, 26-9, 36-12, which
        // is 0xFF0B1118.
        int r = clamp(((c >> 16) & 0xFF) + s * dr);
        int g = clamp(((c >> 8) & 0xFF) + s * dg);
        int b = clamp((c & 0xFF) + s * db);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        // This keeps each channel within one byte so an offset cannot spill into its neighbour.
        return Math.max(0, Math.min(255, v));
    }

    /** WCAG relative luminance, 0 (black) to 1 (white). */
    private static double luminance(int color) {
        return 0.2126 * linear((color >> 16) & 0xFF)
                + 0.7152 * linear((color >> 8) & 0xFF)
                + 0.0722 * linear(color & 0xFF);
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // sRGB decoding: a linear segment below 0.03928 and a 2.4 power curve above it.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
