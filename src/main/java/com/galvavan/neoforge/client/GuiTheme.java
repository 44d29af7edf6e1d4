package com.galvavan.neoforge.client;

import com.galvavan.neoforge.BackupConfig;

/**
 * Every colour the backup screens draw, derived from two persisted stops:
 * {@link BackupConfig#guiBackground()} (panel) and {@link BackupConfig#tabSelection()}
 * (tab highlight).
 *
 * Surfaces are offsets on the panel colour rather than independent constants, so changing the
 * background moves its chrome with it. Each offset steps away from mid-tone, so derived
 * surfaces still separate on whichever side of mid-tone the background sits.
 */
final class GuiTheme {

    private GuiTheme() {
    }

    /**
     * Defaults apply until reload() runs; volatile so a preview write is seen by the thread that
     * draws.
     */
    private static volatile int background = 0x111A24;
    private static volatile int tabSelection = 0x1E5AA8;

    /** Re-reads the persisted stops; call whenever one of them changes. */
    static void reload() {
        background = BackupConfig.guiBackground();
        tabSelection = BackupConfig.tabSelection();
    }

    /** Live preview from the config screen, before the value is saved. */
    static void previewBackground(int rgb) {
        // Alpha is masked off because every getter ORs in 0xFF000000 itself.
        background = rgb & 0xFFFFFF;
    }

    static void previewTabSelection(int rgb) {
        tabSelection = rgb & 0xFFFFFF;
    }

    /** The panel itself. */
    static int panel() {
        return 0xFF000000 | background;
    }

    /** Title bar and footer. */
    static int titleBar() {
        // E.g. the default 0x111A24 (17, 26, 36) is dark, so this gives 0xFF0B1118; on a light
        // panel the same offsets lighten.
        return shift(background, -6, -9, -12);
    }

    /** List/sidebar wells. */
    static int sidebar() {
        return shift(background, -3, -5, -7);
    }

    /** Hairlines and control outlines. */
    static int border() {
        // E.g. 0x111A24 gives 0xFF2A3A4C.
        return shift(background, 25, 32, 40);
    }

    static int tabIdle() {
        return shift(background, 11, 13, 15);
    }

    static int tabHover() {
        return shift(background, 26, 35, 46);
    }

    static int tabSelected() {
        return 0xFF000000 | tabSelection;
    }

    /** The tab-selection colour shifted away from mid-tone, for an accent on top of it. */
    static int tabAccent() {
        // E.g. 0x1E5AA8 is dark, so this gives 0xFF6CB4FF, with blue clamped to 255.
        return shift(tabSelection, 78, 90, 87);
    }

    /** Whether white text on {@code rgb} falls below a 4.5:1 contrast ratio. */
    static boolean poorContrastWithWhite(int rgb) {
        // White has luminance 1.0, so the ratio is (1.0 + 0.05) / (L + 0.05).
        return 1.05 / (luminance(rgb) + 0.05) < 4.5;
    }

    /** Offsets step away from mid-tone so derived surfaces separate at both luminance ends. */
    private static boolean isLight(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Luma weights on 0..255 channels; the cut-off is 140, above the 127.5 midpoint.
        return 0.299 * r + 0.587 * g + 0.114 * b > 140.0;
    }

    private static int shift(int rgb, int dr, int dg, int db) {
        // The sign is chosen once from the base colour and applied to all three channels.
        int sign = isLight(rgb) ? -1 : 1;
        int r = clamp(((rgb >> 16) & 0xFF) + sign * dr);
        int g = clamp(((rgb >> 8) & 0xFF) + sign * dg);
        int b = clamp((rgb & 0xFF) + sign * db);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static double luminance(int rgb) {
        return 0.2126 * linear((rgb >> 16) & 0xFF)
                + 0.7152 * linear((rgb >> 8) & 0xFF)
                + 0.0722 * linear(rgb & 0xFF);
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // sRGB channel linearisation with the 0.03928 threshold used by the contrast formula.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
