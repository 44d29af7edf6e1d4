package com.galvavan.neoforge;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

/**
 * Automatic restore-points.
 *
 * The timer is <b>playtime</b>, not wall-clock time: it counts how long a player has
 * actually been in the world and pauses when the server is empty. The count is kept per
 * world in {@code config/galvavan-auto.properties}, so it survives restarts and
 * accumulates across sessions.
 *
 * This only <b>starts</b> the shared {@link BackupManager} worker. While a backup or a
 * restore is running, a due automatic backup waits until it is done. And it never deletes
 * anything: a backup that does not fit on the drive is reported on the chat and in the
 * log, and the game carries on.
 */
public final class AutoBackup {
	/** One tick is 1/20 of a second. */
	private static final long TICKS_PER_MINUTE = 1_200;
	/** How often the played time is written down (and how much can be lost in a crash). */
	private static final long SAVE_EVERY_TICKS = TICKS_PER_MINUTE;
	private static final String FILE_NAME = "galvavan-auto.properties";
	private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
	/** Prefix of every automatic backup, so they are easy to tell apart. */
	static final String NAME_PREFIX = "auto-";

	private static MinecraftServer boundServer;
	private static String worldKey;
	/**
	 * Played ticks since the last automatic backup. Written on the server thread, may be
	 * read from other threads, hence the volatile.
	 */
	private static volatile long played;
	/** Last value written to disk (or read from it). */
	private static long savedAt;
	private static boolean writeWarned;

	private AutoBackup() {
	}

	/** Called once per server tick, on the server thread. */
	public static void tick(MinecraftServer server) {
		// Identity check: a new server instance, such as another world opened in the same game,
		// rebinds and loads that world's stored counter.
		if (server != boundServer) {
			bind(server);
		}
		BackupConfig.Settings settings = BackupConfig.settings();
		if (!settings.autoBackup()) {
			// Off: stay quiet and forget the warning marks, so switching it on starts fresh.
			AutoAnnounce.forget();
			return;
		}
		if (server.getPlayerList().getPlayerCount() == 0) {
			// Nobody is in the world: the playtime timer is paused.
			return;
		}
		// Counted only while automatic backups are on and at least one player is online, so this
		// is played time, not uptime.
		played++;
		// Count down on screen as well.
		AutoAnnounce.tick(server, settings.autoMinutes() * TICKS_PER_MINUTE - played);
		if (played >= settings.autoMinutes() * TICKS_PER_MINUTE) {
			// A running backup or restore must be left alone to finish.
			if (BackupManager.isRunning() || BackupManager.isRestoring()) {
				return; // stays due; the next tick tries again
			}
			// Reset before the skip check and the attempt, so a skip or a failed start still waits
			// a full interval.
			played = 0; // a failed attempt must not retry every tick either
			if (!skippedBecauseOfRecentBackup(server, settings)) {
				attempt(server, settings);
			}
			// Persist the reset at once, or a crash would bring back a counter that is already
			// due.
			save();
		} else if (played - savedAt >= SAVE_EVERY_TICKS) {
			save();
		}
	}

	/**
	 * True when the newest backup that is not automatic in the resolved backup dir was
	 * made less than five minutes ago. The skip is announced on the chat and in the log;
	 * the played time has already been reset, so the next one comes a full interval later.
	 */
	private static boolean skippedBecauseOfRecentBackup(MinecraftServer server, BackupConfig.Settings settings) {
		Path backupDir = BackupConfig.resolvedBackupDirectory();
		if (backupDir == null) {
			return false; // unknown location; never block a backup on that
		}
		try {
			if (!Files.isDirectory(backupDir)) {
				return false; // no directory yet, so nothing can be recent
			}
			BackupListing.Recent recent = BackupListing.newestNotAutomatic(backupDir);
			if (recent == null) {
				return false;
			}
			long age = System.currentTimeMillis() - recent.modifiedMillis();
			// A negative age means a modification time in the future; it is never treated as
			// recent.
			if (age < 0 || age >= BackupLimits.AUTO_SKIP_RECENT_MILLIS) {
				return false;
			}
			// Rounds up to whole minutes. Age 61_000 ms gives (61_000 + 59_999) / 60_000 = 2, and
			// 60_000 ms gives 1.
			long agoMinutes = Math.max(1, (age + 60_000 - 1) / 60_000);
			var message = "Automatic backup skipped: the backup \"" + recent.name() + "\" was made "
					+ (age < 60_000 ? "less than a minute" : agoMinutes + " minute" + (agoMinutes == 1 ? "" : "s"))
					+ " ago. Next one in " + AutoInterval.format(settings.autoMinutes()) + " of played time.";
			BackupLog.info("[auto backup] {}", message);
			McCompat.broadcast(server, "[GalvaVan] " + message, false);
			return true;
		} catch (IOException | RuntimeException e) {
			// A failed check must never block the backup it is asked about.
			BackupLog.warn("Automatic backups: could not check for a recent backup", e);
			return false;
		}
	}

	/** Prefixed so automatic backups are easy to recognize. */
	private static void attempt(MinecraftServer server, BackupConfig.Settings settings) {
		// Local time to the second, for example auto-yyyyMMdd-HHmmss.
		String name = NAME_PREFIX + LocalDateTime.now().format(NAME_TIME);
		try {
			CommandSourceStack source = server.createCommandSourceStack();
			BackupManager.startAuto(source, name, settings.algorithm(), settings.level());
		} catch (RuntimeException e) {
			// Nobody is watching this by default: say it out loud rather than fail silently.
			BackupLog.error("Automatic backup could not be started", e);
			McCompat.broadcast(server, "[GalvaVan] Automatic backup could not start ("
					+ e.getMessage() + "). Check logs/latest.log for details.", true);
		}
	}

	/** Save the timer to disk and forget the server (server is stopping). */
	public static void shutdown() {
		// Must run before boundServer is cleared, because save() does nothing without a bound
		// server.
		save();
		boundServer = null;
	}

	/** Start counting from zero. */
	static void reset() {
		played = 0;
		save();
	}

	// ---------------------------------------------------------------- persistence --

	private static Path file() {
		Path dir = McCompat.configDirectory();
		return dir == null ? null : dir.resolve(FILE_NAME);
	}

	/** Bind to the given server instance and read the stored counter of its world. */
	private static void bind(MinecraftServer server) {
		boundServer = server;
		// Cleared before reading, so a failed read counts from zero instead of keeping another
		// world's count.
		played = 0;
		savedAt = 0;
		worldKey = null;
		try {
			// The counter is kept per world folder name.
			Path folder = McCompat.worldFolder(server).toAbsolutePath().normalize().getFileName();
			worldKey = folder == null ? null : folder.toString();
		} catch (RuntimeException e) {
			// No known key: played time is not remembered, it starts from zero instead.
			BackupLog.warn("Automatic backups: the world folder is unknown, the playtime counter is not saved", e);
		}
		Path file = file();
		if (worldKey == null || file == null || !Files.isRegularFile(file)) {
			return;
		}
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			props.load(reader);
			// Negative stored values become 0. A non-number throws NumberFormatException, an
			// IllegalArgumentException, and counting restarts at 0.
			played = Math.max(0, Long.parseLong(props.getProperty(worldKey, "0").trim()));
			// Matches the disk, so the next periodic save comes a full minute later.
			savedAt = played;
		} catch (IOException | IllegalArgumentException e) {
			BackupLog.warn("Automatic backups: could not read {}; counting from 0", file, e);
		}
	}

	/** Write all worlds' timers back, keeping the entries of worlds not loaded right now. */
	private static synchronized void save() {
		Path file = file();
		if (boundServer == null || worldKey == null || file == null) {
			return;
		}
		Properties props = new Properties();
		try {
			// The whole file is read first so that entries of other worlds survive the rewrite.
			if (Files.isRegularFile(file)) {
				try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					props.load(reader);
				}
			}
			props.setProperty(worldKey, Long.toString(played));
			Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				props.store(writer, "GalvaVan: played ticks since the last automatic backup, per world");
			}
			savedAt = played;
		} catch (IOException | IllegalArgumentException e) {
			// Warns only once for the life of the class; the flag is never cleared.
			if (!writeWarned) {
				writeWarned = true;
				BackupLog.warn("Automatic backups: could not save the playtime counter to {}", file, e);
			}
		}
	}

	// ------------------------------------------------------------- monitor support --

	/**
	 * Played ticks still left until the next automatic backup, or -1 when automatic
	 * backups are off or the server is not the bound one yet.
	 */
	public static long ticksLeft(MinecraftServer server) {
		BackupConfig.Settings settings = BackupConfig.settings();
		if (server == null || server != boundServer || !settings.autoBackup()) {
			return -1;
		}
		// Clamped so an overdue backup reads as 0, not negative.
		return Math.max(0, settings.autoMinutes() * TICKS_PER_MINUTE - played);
	}

	// --------------------------------------------------------------------- commands --

	static int status(CommandSourceStack source) {
		BackupConfig.Settings settings = BackupConfig.settings();
		McCompat.sendSuccess(source, "Automatic backups: " + (settings.autoBackup() ? "ON" : "OFF"));
		McCompat.sendSuccess(source, "Interval: " + AutoInterval.format(settings.autoMinutes())
				+ " (DD:HH:MM of played time, only counted while a player is in the world)");
		// played belongs to the bound world, so other servers get no countdown.
		if (settings.autoBackup() && source.getServer() == boundServer) {
			// Not clamped here; remaining() turns zero or negative into "less than a minute".
			long left = settings.autoMinutes() * TICKS_PER_MINUTE - played;
			McCompat.sendSuccess(source, "Next backup in: " + AutoInterval.remaining(left) + " of played time");
		}
		McCompat.sendSuccess(source, "Automatic backups are named " + NAME_PREFIX
				+ "<date>-<time>. Nothing is ever deleted: if the backup drive is full, the chat says so and no backup is made.");
		return 1;
	}

	static int setEnabled(CommandSourceStack source, boolean on) {
		String error = BackupConfig.setAutoBackup(on);
		if (error != null) {
			McCompat.sendFailure(source, error);
			return 0;
		}
		McCompat.sendSuccess(source, on
				? "Automatic backups are ON: one every " + AutoInterval.format(BackupConfig.autoMinutes()) + " of played time."
				: "Automatic backups are OFF.");
		return 1;
	}

	static int setInterval(CommandSourceStack source, String text) {
		String error = BackupConfig.setAutoInterval(text);
		if (error != null) {
			McCompat.sendFailure(source, error);
			return 0;
		}
		McCompat.sendSuccess(source, "Automatic backup interval is now "
				+ BackupConfig.autoInterval() + (BackupConfig.autoBackup() ? "." : " (automatic backups are OFF: /backup auto on)."));
		return 1;
	}
}
