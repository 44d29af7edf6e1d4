package com.galvavan.forge;

import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Chat notices around automatic backups: a warning as each planned backup nears, and a follow-up
 * once the pause is over. Every call here is best-effort; each one catches and logs its own
 * exceptions.
 */
final class AutoAnnounce {
	// ChatFormatting.YELLOW's color.
	private static final int YELLOW = 0xFFFF55;
	// ChatFormatting.RED's color.
	private static final int RED = 0xFF5555;

	static final String COMPRESSING_MESSAGE = "[GalvaVan] Backup compressing in the background";
	static final String FAILED_MESSAGE = "[GalvaVan] Backup failed";

	/** No tick seen yet. */
	private static final long NONE = Long.MIN_VALUE;

	/** Ticks left as of the previous tick, or {@link #NONE}. */
	private static long previousLeft = NONE;

	private AutoAnnounce() {
	}

	/** Re-arms the tick detector. */
	static void forget() {
		previousLeft = NONE;
	}

	/** Warns about every configured moment passed since the previous tick. */
	static void tick(final MinecraftServer server, final long left) {
		// For example, previous 6001 and left 6000 is a one-tick advance that crosses the
		// 300-second moment (6000 ticks). The first tick after NONE, or any jump, warns about
		// nothing.
		final long previous = previousLeft;
		previousLeft = left;
		// Only a one-tick advance warns; any other change announces nothing.
		if (previous != left + 1) {
			return;
		}
		try {
			final AutoAnnounceConfig.Values values = AutoAnnounceConfig.get();
			for (final int seconds : values.passed(previous, left)) {
				final String message = "[GalvaVan] Automatic backup in " + AutoAnnounceConfig.describe(seconds)
						+ ". The game will pause briefly while the world is copied.";
				BackupLog.info("[auto backup] {}", message);
				McCompat.announce(server, message, YELLOW, values.warningLevel());
			}
		} catch (final RuntimeException e) {
			BackupLog.warn("Automatic backups: could not announce the coming backup", e);
		}
	}

	/** Announces whether the backup went on to compress or failed, once the pause is over. */
	static void afterPause(final MinecraftServer server, final boolean ok) {
		// The settings are read when the task runs, which may be later on the server thread.
		final Runnable task = () -> {
			try {
				final String message = ok ? COMPRESSING_MESSAGE : FAILED_MESSAGE;
				BackupLog.info("[auto backup] {}", message);
				McCompat.announce(server, message, ok ? YELLOW : RED,
						AutoAnnounceConfig.get().afterPauseLevel());
			} catch (final RuntimeException e) {
				BackupLog.warn("Automatic backups: could not announce the backup state", e);
			}
		};
		// Runs on the server thread, scheduling the task there when called from elsewhere.
		if (server.isSameThread()) {
			task.run();
		} else {
			server.execute(task);
		}
	}
}
