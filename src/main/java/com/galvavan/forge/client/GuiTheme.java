package com.galvavan.forge.client;

import com.galvavan.forge.BackupConfig;

/**
 * Derives every GalvaVan screen's colour scheme from the background and tab
 * selection colours in the client config.
 * <p>
 * All shades are derived by <em>relative</em> lightness, so any background
 * works: a dark panel lifts toward lighter insets, a bright panel deepens
 * them.
 * <p>
 * Mutable so the colours can be previewed live before they are committed.
 */
final class GuiTheme {

	/** The active background hex, refreshed from the client config. */
	private static volatile int background = 0x111A24;

	/** The active tab accent hex, refreshed from the client config. */
	private static volatile int tabSelection = 0x1E5AA8;

	private GuiTheme() {
	}

	/** Re-reads both colours from the client config. */
	static void reload() {
		// Both fields are volatile, so a reload or preview is seen by the next frame that reads
		// them.
		background = BackupConfig.guiBackground();
		tabSelection = BackupConfig.tabSelection();
	}

	/** A live background colour from the config screen before it is committed. */
	static void previewBackground(int rgb) {
		// The alpha is masked off because panel() and shift() add their own opaque alpha. An ARGB
		// argument is accepted too.
		background = rgb & 0xFFFFFF;
	}

	/** A live tab-accent colour from the config screen, so swatches and labels repaint as you pick. */
	static void previewTabSelection(int rgb) {
		tabSelection = rgb & 0xFFFFFF;
	}

	/**
	 * Whether a colour sits so close to white that text in it washes out on a
	 * white background. WCAG contrast against solid white is
	 * {@code 1.05 / (luminance + 0.05)}; this checks it against the 4.5:1 AA floor.
	 */
	static boolean poorContrastWithWhite(int rgb) {
		// White has luminance 1 and scores 1.0, which is poor; black has 0 and scores 21. Any
		// luminance above about 0.183 falls under 4.5.
		return 1.05 / (luminance(rgb) + 0.05) < 4.5;
	}

	/** Rec.601 luma: is the colour light enough to shift frames darker? */
	private static boolean isLight(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		// The threshold is 140 on a 0..255 scale. Mid grey 0x808080 has luma 128, so it counts as
		// dark and is shifted lighter.
		return 0.299 * r + 0.587 * g + 0.114 * b > 140;
	}

	/**
	 * Shifts the colour toward the readable direction: a light theme moves
	 * frames darker (so controls stay visible), a dark theme moves them lighter.
	 * Per-channel deltas keep the hue so the tint survives. {@code sign} flips
	 * for the light case.
	 */
	private static int shift(int rgb, int dr, int dg, int db) {
		// The direction comes from the colour being shifted, so tabAccent follows the tab colour,
		// not the background.
		int sign = isLight(rgb) ? -1 : 1;
		int r = clamp(((rgb >> 16) & 0xFF) + sign * dr);
		int g = clamp(((rgb >> 8) & 0xFF) + sign * dg);
		int b = clamp((rgb & 0xFF) + sign * db);
		// The result is always opaque, and each channel is clamped to 0..255, so large deltas
		// saturate instead of wrapping.
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	private static int clamp(int channel) {
		return Math.max(0, Math.min(255, channel));
	}

	/** WCAG relative luminance of a 0xRRGGBB colour, in 0..1. */
	private static double luminance(int rgb) {
		return 0.2126 * linear((rgb >> 16) & 0xFF)
				+ 0.7152 * linear((rgb >> 8) & 0xFF)
				+ 0.0722 * linear(rgb & 0xFF);
	}

	private static double linear(int channel) {
		double c = channel / 255.0;
		// This is the sRGB transfer curve: a linear segment below the knee and a power curve above
		// it.
		return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	/** The opaque panel background. */
	static int panel() {
		return 0xFF000000 | background;
	}

	/**
	 * The custom titlebar, shifted against the usual direction: darker than the
	 * canvas on a dark theme, lighter on a light one.
	 */
	static int titleBar() {
		// Negative deltas flip the usual direction: a dark background gives a darker bar.
		return shift(background, -6, -9, -12);
	}

	static int sidebar() {
		return shift(background, -3, -5, -7);
	}

	static int border() {
		return shift(background, 25, 32, 40);
	}

	static int tabIdle() {
		return shift(background, 11, 13, 15);
	}

	static int tabHover() {
		return shift(background, 26, 35, 46);
	}

	/**
	 * The selected tab uses the raw configured colour, made opaque, with no shift.
	 */
	static int tabSelected() { return 0xFF000000 | tabSelection; }

	/** A contrasting shade of the tab selection colour. */
	static int tabAccent() { return shift(tabSelection, 78, 90, 87); }
}
