package com.galvavan.neoforge;

import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Announces an automatic backup in chat before it happens, and again once the pause is over.
 */
final class AutoAnnounce {

	/**
	 * The colors are written as plain RGB numbers, so they do not depend on any version's
	 * style constants.
	 */
	private static final int YELLOW = 0xFFFF55;
	private static final int RED = 0xFF5555;

	/** Said once the pause is over and the archive is being compressed. */
	static final String COMPRESSING_MESSAGE = "[GalvaVan] Backup compressing in the background";

	/** Said in place of it when the backup failed. */
	static final String FAILED_MESSAGE = "[GalvaVan] Backup failed";

	/** Marks that there is no countdown reading yet. */
	private static final long NONE = Long.MIN_VALUE;

	/** The countdown reading from the previous tick, or {@link #NONE}. */
	private static long previousLeft = NONE;

	private AutoAnnounce() {
	}

	/**
	 * Forgets any reading from before a stop, so that the next start does not fire a warning for
	 * a moment the countdown never actually passed through.
	 */
	static void forget() {
		previousLeft = NONE;
	}

	/**
	 * Called once per tick with what the countdown now reads, and warns of each point the clock
	 * just passed.
	 */
	static void tick(MinecraftServer server, long left) {
		long previous = previousLeft;
		// The reading is stored before the check, so that a skipped tick still serves as the next
		// tick's baseline.
		previousLeft = left;
		// With previous 1201 and left 1200, the 60 second point at 1200 ticks is passed. A jump or
		// a restart sends no warnings.
		if (previous != left + 1) {
			// Only a countdown that moved down by exactly one tick can have passed a warning point.
			return;
		}
		try {
			AutoAnnounceConfig.Values values = AutoAnnounceConfig.get();
			List<Integer> due = values.passed(previous, left);
			for (Integer seconds : due) {
				String message = "[GalvaVan] Automatic backup in " + AutoAnnounceConfig.describe(seconds)
						+ ". The game will pause briefly while the world is copied.";
				BackupLog.info("[auto backup] {}", message);
				McCompat.announce(server, message, YELLOW, values.warningLevel());
			}
		} catch (RuntimeException e) {
			// A failed warning is only logged.
			BackupLog.warn("Automatic backups: could not announce the coming backup", e);
		}
	}

	/**
	 * Announces, on the server thread, whether the backup is now compressing in the background
	 * or has failed.
	 */
	static void afterPause(MinecraftServer server, boolean ok) {
		Runnable send = () -> {
			try {
				String message = ok ? COMPRESSING_MESSAGE : FAILED_MESSAGE;
				BackupLog.info("[auto backup] {}", message);
				McCompat.announce(server, message, ok ? YELLOW : RED,
						AutoAnnounceConfig.get().afterPauseLevel());
			} catch (RuntimeException e) {
				BackupLog.warn("Automatic backups: could not announce the backup state", e);
			}
		};
		// On the server thread the message is sent directly. From any other thread it is queued
		// onto the server thread.
		if (server.isSameThread()) {
			send.run();
		} else {
			server.execute(send);
		}
	}
}
