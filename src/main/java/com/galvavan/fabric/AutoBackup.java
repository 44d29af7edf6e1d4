package com.galvavan.fabric;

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
 * Automatic backups.
 *
 * <p>A backup is taken after a configured amount of <b>played</b> time has
 * passed since the previous automatic backup. The counter stops while the
 * server is empty, and it survives server restarts: a file in the config
 * directory remembers the counted ticks per world.</p>
 */
public final class AutoBackup {

  private static final long TICKS_PER_MINUTE = 20L * 60L;
  /** The played-time counter is written at most this often. */
  private static final long SAVE_EVERY_TICKS = TICKS_PER_MINUTE;
  private static final String FILE_NAME = "galvavan-auto.properties";
  private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
  /** Name prefix of automatic backups. */
  static final String NAME_PREFIX = "auto-";

  private static MinecraftServer boundServer;
  /** The world this process belongs to - the counter's key in the shared file. */
  private static String worldKey;
  private static volatile long played;
  private static long savedAt;
  private static boolean writeWarned;

  private AutoBackup() {
  }

  // ----------------------------------------------------------------- ticking

  /** Called once per server tick. */
  public static void tick(MinecraftServer server) {
    // The counter belongs to one server object. A new one, such as a world opened again in the
    // same process, is bound first. Binding drops the old count and loads this world's saved
    // ticks.
    if (server != boundServer) {
      bind(server);
    }
    BackupConfig.Settings settings = BackupConfig.settings();
    if (!settings.autoBackup()) {
      AutoAnnounce.forget();
      return;
    }
    if (server.getPlayerList().getPlayerCount() == 0) {
      return; // only played time counts
    }

    played++;
    // The remaining ticks can reach 0 or go below it while a due backup waits for a running job,
    // because played keeps growing on every tick of that wait.
    AutoAnnounce.tick(server, settings.autoMinutes() * TICKS_PER_MINUTE - played);
    // autoMinutes() is widened to long by the multiplication. For example, 60 minutes is 72000
    // ticks.
    if (played >= settings.autoMinutes() * TICKS_PER_MINUTE) {
      if (BackupManager.isRunning() || BackupManager.isRestoring()) {
        return; // retried on the next tick, once the current job is done
      }
      // The counter is reset before the recent-backup check, so a skipped backup also restarts the
      // countdown.
      played = 0L;
      if (!skippedBecauseOfRecentBackup(server, settings)) {
        attempt(server, settings);
      }
      save(); // also when skipping, so the reset counter survives a restart
    } else if (played - savedAt >= SAVE_EVERY_TICKS) {
      save();
    }
  }

  /**
   * Skips the scheduled backup when a backup that is not an automatic one was
   * made less than five minutes ago; the countdown then simply starts over and
   * the chat says so.
   *
   * @return {@code true} when the attempt was skipped
   */
  private static boolean skippedBecauseOfRecentBackup(MinecraftServer server,
          BackupConfig.Settings settings) {
    Path dir = BackupConfig.resolvedBackupDirectory();
    if (dir == null) {
      return false;
    }
    try {
      if (!Files.isDirectory(dir)) {
        return false;
      }
      BackupListing.Recent newest = BackupListing.newestNotAutomatic(dir);
      if (newest == null) {
        return false;
      }
      long ageMillis = System.currentTimeMillis() - newest.modifiedMillis();
      // Outside the window, or a clock that went backwards.
      if (ageMillis < 0 || ageMillis >= BackupLimits.AUTO_SKIP_RECENT_MILLIS) {
        return false;
      }
      // The age is rounded up to whole minutes. For example, 61000 ms gives (61000 + 59999) /
      // 60000 = 2 minutes. Below one minute the text says "less than a minute" instead.
      long ageMinutes = Math.max(1L, (ageMillis + 59999L) / 60000L);
      String message = "Automatic backup skipped: the backup \"" + newest.name()
              + "\" was made "
              + (ageMillis < 60000L ? "less than a minute"
                      : ageMinutes + " minute" + (ageMinutes == 1 ? "" : "s"))
              + " ago. Next one in " + AutoInterval.format(settings.autoMinutes())
              + " of played time.";
      BackupLog.info("[auto backup] {}", message);
      McCompat.broadcast(server, "[GalvaVan] " + message, false);
      return true;
    } catch (IOException | RuntimeException e) {
      // When the check fails, the backup is made anyway.
      BackupLog.warn("Automatic backups: could not check for a recent backup",
              e);
      return false;
    }
  }

  private static void attempt(MinecraftServer server, BackupConfig.Settings settings) {
    // Automatic backups carry their creation time in the name.
    String name = NAME_PREFIX + LocalDateTime.now().format(NAME_TIME);
    try {
      CommandSourceStack source = server.createCommandSourceStack();
      BackupManager.startAuto(source, name, settings.algorithm(), settings.level());
    } catch (RuntimeException e) {
      // Must not take the server down, but is logged and announced in the chat.
      BackupLog.error("Automatic backup could not be started", e);
      McCompat.broadcast(server,
              "[GalvaVan] Automatic backup could not start (" + e.getMessage()
                      + "). Check logs/latest.log for details.", true);
    }
  }

  // ---------------------------------------------------------- persistence

  /** Server stopping - the counter may not be lost on the way down. */
  public static void shutdown() {
    // This must run before boundServer is cleared, because save() does nothing without a bound
    // server.
    save();
    boundServer = null;
  }

  /** Starts counting from zero again and saves the counter. */
  static void reset() {
    played = 0L;
    save();
  }

  private static Path file() {
    Path dir = McCompat.configDirectory();
    return dir == null ? null : dir.resolve(FILE_NAME);
  }

  private static void bind(MinecraftServer server) {
    boundServer = server;
    // State is cleared before loading, so a failed read or a missing key counts from 0. A previous
    // world's ticks are never carried over.
    played = 0L;
    savedAt = 0L;
    worldKey = null;
    try {
      // The name of the world's directory, stable across restarts.
      Path folder = McCompat.worldFolder(server).toAbsolutePath().normalize().getFileName();
      worldKey = folder == null ? null : folder.toString();
    } catch (RuntimeException e) {
      // Without a key the counter is neither loaded nor written.
      BackupLog.warn("Automatic backups: the world folder is unknown, the playtime counter is not saved",
              e);
    }
    Path file = file();
    if (worldKey == null || file == null || !Files.isRegularFile(file)) {
      return;
    }
    Properties meta = new Properties();
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      meta.load(reader);
      // A missing key reads as 0, and a negative stored value is clamped to 0. A non-number throws
      // NumberFormatException, which the IllegalArgumentException handler below catches.
      played = Math.max(0L, Long.parseLong(meta.getProperty(worldKey, "0").trim()));
      // Setting savedAt here keeps the first periodic save one played minute after loading.
      savedAt = played;
    } catch (IOException e) {
      // An unreadable counter means: count from 0.
      BackupLog.warn("Automatic backups: could not read {}; counting from 0", file, e);
    } catch (IllegalArgumentException e) {
      BackupLog.warn("Automatic backups: could not read {}; counting from 0", file, e);
    }
  }

  /**
   * This is synchronized because tick, shutdown and reset all run the same read-merge-write of the
   * shared file.
   */
  private static synchronized void save() {
    Path file = file();
    if (boundServer == null || worldKey == null || file == null) {
      return;
    }
    Properties meta = new Properties();
    try {
      // The file is re-read so the counters of other worlds in the shared file are kept.
      if (Files.isRegularFile(file)) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
          meta.load(reader);
        }
      }
      meta.setProperty(worldKey, Long.toString(played));
      Files.createDirectories(file.getParent());
      // Rewritten whole (it is tiny): properties files have no "replace this
      // one line" operation.
      try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
        meta.store(writer, "GalvaVan: played ticks since the last automatic backup, per world");
      }
      // savedAt is only moved on success. After a failed save, the next counted tick tries again.
      savedAt = played;
    } catch (IOException | IllegalArgumentException e) {
      // Warned about only once: saving is retried regularly.
      if (!writeWarned) {
        writeWarned = true;
        BackupLog.warn("Automatic backups: could not save the playtime counter to {}", file, e);
      }
    }
  }

  // ------------------------------------------------------------------ status

  /**
   * The played-time ticks left until the next automatic backup, never below 0.
   * {@code -1} when automatic backups are OFF or {@code server} is not the
   * server this counter is bound to.
   */
  public static long ticksLeft(MinecraftServer server) {
    BackupConfig.Settings settings = BackupConfig.settings();
    if (server == null || server != boundServer || !settings.autoBackup()) {
      return -1L;
    }
    // This can be negative while a due backup waits for a running job, so it is clamped to 0.
    return Math.max(0L, settings.autoMinutes() * TICKS_PER_MINUTE - played);
  }

  // -------------------------------------------------- /backup auto subcommands

  static int status(CommandSourceStack source) {
    BackupConfig.Settings settings = BackupConfig.settings();
    McCompat.sendSuccess(source, "Automatic backups: " + (settings.autoBackup() ? "ON" : "OFF"));
    McCompat.sendSuccess(source, "Interval: " + AutoInterval.format(settings.autoMinutes())
            + " (DD:HH:MM of played time, only counted while a player is in the world)");
    if (settings.autoBackup() && source.getServer() == boundServer) {
      // This may be 0 or negative. In that case remaining() shows "less than a minute".
      long left = settings.autoMinutes() * TICKS_PER_MINUTE - played;
      McCompat.sendSuccess(source, "Next backup in: " + AutoInterval.remaining(left) + " of played time");
    }
    McCompat.sendSuccess(source, "Automatic backups are named auto-<date>-<time>. "
            + "Nothing is ever deleted: if the backup drive is full, the chat says so "
            + "and no backup is made.");
    // The command result: 1 for success, and the setters below return 0 on failure.
    return 1;
  }

  static int setEnabled(CommandSourceStack source, boolean on) {
    // The setter returns an error text, or null on success.
    String error = BackupConfig.setAutoBackup(on);
    if (error != null) {
      McCompat.sendFailure(source, error);
      return 0;
    }
    McCompat.sendSuccess(source, on
            ? "Automatic backups are ON: one every "
                    + AutoInterval.format(BackupConfig.autoMinutes())
                    + " of played time."
            : "Automatic backups are OFF.");
    return 1;
  }

  static int setInterval(CommandSourceStack source, String input) {
    String error = BackupConfig.setAutoInterval(input);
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
