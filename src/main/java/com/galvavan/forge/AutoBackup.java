package com.galvavan.forge;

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
 * Time-interval automatic backups: one backup every N minutes of played time, named
 * auto-&lt;date&gt;-&lt;time&gt;. The playtime counter increases only while at least one player is in
 * the world. It is kept per world in config/galvavan-auto.properties. An automatic backup is skipped
 * when a manual backup was made only a few minutes before.
 */
public final class AutoBackup {
    /**
     * 20 ticks per second times 60 gives 1,200 ticks per minute, so a 60-minute interval is 72,000
     * played ticks.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60L;
    /** How often the playtime counter is saved while waiting; a crash can lose at most this much
     *  playtime (one minute), never an entire interval. */
    private static final long SAVE_EVERY_TICKS = TICKS_PER_MINUTE;

    private static final String FILE_NAME = "galvavan-auto.properties";
    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** Automatic backups are named "auto-&lt;date&gt;-&lt;time&gt;": a shared prefix sorts them in one spot and
     *  the date-time tells you when each was made. */
    static final String NAME_PREFIX = "auto-";

    private static MinecraftServer boundServer;
    private static String worldKey;
    /** Played ticks since the last automatic backup. Written on the server thread and read from
     *  others, so it is volatile. */
    private static volatile long played;
    /** Last value saved to disk, so an unchanged counter is written only once. */
    private static long savedAt;
    /** A failed save of the counter is logged only once. */
    private static boolean writeWarned;

    private AutoBackup() {
    }

    /** Counts one tick of played time and starts an automatic backup when the interval passes. */
    public static void tick(MinecraftServer server) {
        // Comparison is by identity. The first tick after a start, or any tick from a different
        // server object, reloads the counter for that server's world.
        if (server != boundServer) {
            bind(server);
        }
        BackupConfig.Settings settings = BackupConfig.settings();
        if (!settings.autoBackup()) {
            // No countdown is shown while automatic backups are off: stale seconds would only confuse.
            AutoAnnounce.forget();
            return; // the counter keeps its value; it continues from there when re-enabled
        }
        // With nobody online the counter and the countdown both stay frozen, so an empty server
        // never reaches a backup.
        if (server.getPlayerList().getPlayerCount() == 0) {
            return;
        }
        played++;
        // The remaining ticks reach zero or below once played meets the interval, for example
        // after the interval was shortened below the counter.
        AutoAnnounce.tick(server, settings.autoMinutes() * TICKS_PER_MINUTE - played);
        // For example, with a 5-minute interval the backup becomes due when played reaches 6,000.
        if (played >= settings.autoMinutes() * TICKS_PER_MINUTE) {
            // Played is not reset here, so it keeps growing past the interval and the backup
            // starts on the first tick after the running job ends.
            if (BackupManager.isRunning() || BackupManager.isRestoring()) {
                return; // the countdown stays expired until the current job ends
            }
            // Reset before the skip check and the attempt, so the interval restarts even when the
            // backup is skipped or fails to start. The save below persists the 0.
            played = 0L;
            if (!skippedBecauseOfRecentBackup(server, settings)) {
                attempt(server, settings);
            }
            save();
        } else if (played - savedAt >= SAVE_EVERY_TICKS) {
            save();
        }
    }

    /**
     * When the newest non-automatic backup is less than five minutes old, the automatic one is
     * skipped and {@code true} returned: the players then see in chat that the automatic backup will
     * not be made (naming the backup that makes it unnecessary) instead of a second backup duplicating
     * it. The counter was already reset, so the next automatic backup comes a full interval later.
     * An error while looking at the folder simply does not skip — better one backup too many than none.
     */
    private static boolean skippedBecauseOfRecentBackup(MinecraftServer server, BackupConfig.Settings settings) {
        Path backupDir = BackupConfig.resolvedBackupDirectory();
        if (backupDir == null) {
            return false; // no usable backup folder: attempt() reports it
        }
        try {
            if (!Files.isDirectory(backupDir)) {
                return false; // not created yet: nothing to find, the real run creates it
            }
            BackupListing.Recent recent = BackupListing.newestNotAutomatic(backupDir);
            if (recent == null) {
                return false;
            }
            // A negative age means the backup's time lies in the future of this clock. It is then
            // treated like an old backup and does not skip.
            long age = System.currentTimeMillis() - recent.modifiedMillis();
            if (age < 0L || age >= BackupLimits.AUTO_SKIP_RECENT_MILLIS) {
                return false;
            }
            // Whole minutes, rounded up: 61,000 ms gives 2 and 120,000 ms gives 2. Ages under
            // 60,000 ms print "less than a minute" instead.
            long minutes = Math.max(1L, (age + 59_999L) / 60_000L);
            String message = "Automatic backup skipped: the backup \"" + recent.name()
                + "\" was made " + (age < 60_000L ? "less than a minute" : minutes + " minute" + (minutes == 1L ? "" : "s"))
                + " ago. Next one in " + AutoInterval.format(settings.autoMinutes())
                + " of played time.";
            BackupLog.info("[auto backup] {}", message);
            McCompat.broadcast(server, "[GalvaVan] " + message, false);
            return true;
        } catch (IOException | RuntimeException e) {
            BackupLog.warn("Automatic backups: could not check for a recent backup", e);
            return false;
        }
    }

    private static void attempt(MinecraftServer server, BackupConfig.Settings settings) {
        // Named with local time to the second, in the pattern yyyyMMdd-HHmmss after the prefix.
        String name = NAME_PREFIX + LocalDateTime.now().format(NAME_TIME);
        try {
            // No player started this backup, so the job reports through the server's own command
            // source.
            CommandSourceStack source = server.createCommandSourceStack();
            BackupManager.startAuto(source, name, settings.algorithm(), settings.level());
        } catch (RuntimeException e) {
            BackupLog.error("Automatic backup could not be started", e);
            McCompat.broadcast(server, "[GalvaVan] Automatic backup could not start ("
                             + e.getMessage() + "). Check logs/latest.log for details.", true);
        }
    }

    /** Saves the playtime when the server stops. */
    public static void shutdown() {
        // Must run before boundServer is cleared, because save() does nothing without a bound
        // server.
        save();
        boundServer = null;
    }

    /** A backup was just made by hand: restart the interval. */
    static void reset() {
        // Persisted at once, so a restart right after a manual backup does not restore the old
        // count.
        played = 0L;
        save();
    }

    private static Path file() {
        Path dir = McCompat.configDirectory();
        return dir == null ? null : dir.resolve(FILE_NAME);
    }

    private static void bind(MinecraftServer server) {
        boundServer = server;
        // The previous server's state is cleared first. A failed read then leaves a fresh counter
        // of 0 and never the old world's value.
        played = 0L;
        savedAt = 0L;
        worldKey = null;
        try {
            // The key is only the last folder name of the absolute, normalized path. Worlds whose
            // folders share a name therefore share one counter.
            Path folder = McCompat.worldFolder(server).toAbsolutePath().normalize().getFileName();
            worldKey = folder == null ? null : folder.toString();
        } catch (RuntimeException e) {
            BackupLog.warn("Automatic backups: the world folder is unknown, the playtime counter is not saved", e);
        }
        Path file = file();
        if (worldKey == null || file == null || !Files.isRegularFile(file)) {
            return;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
            // A missing entry counts as 0 and a negative stored value is raised to 0. A non-number
            // throws NumberFormatException, which is an IllegalArgumentException.
            played = Math.max(0L, Long.parseLong(props.getProperty(worldKey, "0").trim()));
            savedAt = played; // the file is up to date as far as this value goes
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable/damaged: count from 0 (one interval late at worst), the file is rewritten
            // in a valid form when the counter is saved next time.
            BackupLog.warn("Automatic backups: could not read {}; counting from 0", file, e);
        }
    }

    /**
     * Read-modify-write keeps the entries of other worlds in the same file. The method is
     * synchronized so that two saves cannot interleave their reads and writes.
     */
    private static synchronized void save() {
        Path file = file();
        if (boundServer == null || worldKey == null || file == null) {
            return;
        }
        Properties props = new Properties();
        try {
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
            // Updated only after a successful write.
            savedAt = played;
        } catch (IOException | IllegalArgumentException e) {
            // The counter is lost and starts from 0 on the next start, one interval late — it
            // must not pass in complete silence.
            if (!writeWarned) {
                writeWarned = true;
                BackupLog.warn("Automatic backups: could not save the playtime counter to {}", file, e);
            }
        }
    }

    /** Played ticks left until the next automatic backup, or -1 when automatic backups are off
     *  or the counter belongs to another server. */
    public static long ticksLeft(MinecraftServer server) {
        BackupConfig.Settings settings = BackupConfig.settings();
        if (server == null || server != boundServer || !settings.autoBackup()) {
            return -1L;
        }
        // Clamped at 0 while the counter has passed the interval and a running job holds the
        // backup back.
        return Math.max(0L, settings.autoMinutes() * TICKS_PER_MINUTE - played);
    }

    static int status(CommandSourceStack source) {
        BackupConfig.Settings settings = BackupConfig.settings();
        McCompat.sendSuccess(source, "Automatic backups: " + (settings.autoBackup() ? "ON" : "OFF"));
        McCompat.sendSuccess(source, "Interval: " + AutoInterval.format(settings.autoMinutes())
            + " (DD:HH:MM of played time, only counted while a player is in the world)");
        // The countdown is shown only for the server the counter belongs to.
        if (settings.autoBackup() && source.getServer() == boundServer) {
            // This can be negative; remaining() clamps it and shows "less than a minute".
            long left = settings.autoMinutes() * TICKS_PER_MINUTE - played;
            McCompat.sendSuccess(source, "Next backup in: " + AutoInterval.remaining(left) + " of played time");
        }
        McCompat.sendSuccess(source, "Automatic backups are named "
            + NAME_PREFIX
            + "<date>-<time>. Nothing is ever deleted: if the backup drive is full,"
            + " the chat says so and no backup is made.");
        // Command result: 1 for success, 0 for a failure, as in setEnabled and setInterval.
        return 1;
    }

    static int setEnabled(CommandSourceStack source, boolean on) {
        String error = BackupConfig.setAutoBackup(on);
        if (error != null) {
            McCompat.sendFailure(source, error);
            return 0;
        }
        McCompat.sendSuccess(source, on
            ? "Automatic backups are ON: one every " + AutoInterval.format(BackupConfig.autoMinutes())
              + " of played time."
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
            + BackupConfig.autoInterval()
            + (BackupConfig.autoBackup() ? "." : " (automatic backups are OFF: /backup auto on)."));
        return 1;
    }
}
