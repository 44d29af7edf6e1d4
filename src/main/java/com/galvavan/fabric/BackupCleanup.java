package com.galvavan.fabric;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Removes what an interrupted backup leaves in the backup directory: unfinished
 * {@code .ez-backup-*.partial} files and {@code .ez-snapshot-*} folders that have
 * not been touched for a while.
 */
final class BackupCleanup {
  /**
   * Leftovers younger than this many minutes are assumed to belong to a backup
   * that is still running.
   */
  static final String STALE_MINUTES_PROPERTY = "galvavan.cleanupStaleMinutes";
  static final long DEFAULT_STALE_MINUTES = 60;
  private static final String THREAD_NAME = "GalvaVan-Cleanup";

  private static final AtomicBoolean RUNNING = new AtomicBoolean();

  private BackupCleanup() {
  }

  static final class Result {
    final int partials;
    final int snapshots;
    final int failures;

    Result(int partials, int snapshots, int failures) {
      this.partials = partials;
      this.snapshots = snapshots;
      this.failures = failures;
    }
  }

  /**
   * At most one sweep runs at a time. Returns the daemon thread when one started
   * (null otherwise).
   */
  static Thread startInBackground(Path backupDir, BooleanSupplier jobInProgress) {
    long staleAfterMillis = staleMillis();
    // The flag is claimed last, so it is only held when a sweep will really start.
    if (backupDir == null || staleAfterMillis < 0 || !RUNNING.compareAndSet(false, true)) {
      return null;
    }
    Thread thread = new Thread(() -> {
      try {
        Result result = run(backupDir, staleAfterMillis, System.currentTimeMillis(), jobInProgress);
        if (result.partials > 0 || result.snapshots > 0) {
          BackupLog.info("Removed {} unfinished backup file(s) and {} snapshot folder(s) that an interrupted backup left in {}",
                  result.partials, result.snapshots, backupDir);
        }
      } catch (Throwable e) {
        // only a cleanup: a failure must never disturb the server
        BackupLog.warn("Cleaning up after interrupted backups failed", e);
      } finally {
        // The flag is released in every case, including failures, so later sweeps can start.
        RUNNING.set(false);
      }
    }, THREAD_NAME);
    // As a daemon thread, the sweep never keeps the JVM alive.
    thread.setDaemon(true);
    try {
      thread.start();
      return thread;
    } catch (Throwable e) {
      // The thread never ran, so its finally block never released the flag.
      RUNNING.set(false);
      BackupLog.warn("Could not start the cleanup of the backup folder", e);
      return null;
    }
  }

  /** The sweep itself, synchronous; stops as soon as a job is in progress. */
  static Result run(Path backupDir, long staleAfterMillis, long nowMillis,
          BooleanSupplier jobInProgress) {
    if (backupDir == null || !Files.isDirectory(backupDir) || jobInProgress.getAsBoolean()) {
      return new Result(0, 0, 0);
    }
    List<Path> partials = new ArrayList<>();
    List<Path> snapshots = new ArrayList<>();
    // A partial that is not yet stale suggests a backup is running. Snapshot folders are then left
    // alone.
    boolean freshPartialFound = false;
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(backupDir)) {
      for (Path entry : entries) {
        String fileName = entry.getFileName().toString();
        // NOFOLLOW_LINKS makes symbolic links count as neither files nor folders, so they are
        // never deleted or descended into.
        if (isPartialName(fileName) && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
          if (isStale(entry, staleAfterMillis, nowMillis)) {
            partials.add(entry);
          } else {
            freshPartialFound = true;
          }
        } else if (fileName.startsWith(".ez-snapshot-")
                && Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
                && isStale(entry, staleAfterMillis, nowMillis)) {
          snapshots.add(entry);
        }
      }
    } catch (IOException | RuntimeException e) {
      BackupLog.warn("Could not look for leftovers of interrupted backups in {}", backupDir, e);
      return new Result(0, 0, 0);
    }

    int removedPartials = 0;
    int removedSnapshots = 0;
    int failures = 0;
    for (Path partial : partials) {
      // The sweep is checked before each deletion and stops as soon as a backup or restore begins.
      if (jobInProgress.getAsBoolean()) {
        return new Result(removedPartials, removedSnapshots, failures);
      }
      try {
        // A file that is already gone is not counted as removed or as a failure.
        if (Files.deleteIfExists(partial)) {
          removedPartials++;
        }
      } catch (IOException | RuntimeException e) {
        failures++;
        BackupLog.warn("Could not delete the leftover {} - you can delete it manually", partial, e);
      }
    }
    if (!freshPartialFound) {
      // Snapshot folders are only removed while no backup seems to be running.
      for (Path snapshot : snapshots) {
        if (jobInProgress.getAsBoolean()) {
          return new Result(removedPartials, removedSnapshots, failures);
        }
        try {
          FileOps.deleteTree(snapshot);
          removedSnapshots++;
        } catch (IOException | RuntimeException e) {
          failures++;
          BackupLog.warn("Could not fully delete the leftover {} - you can delete it manually",
                  snapshot, e);
        }
      }
    }
    return new Result(removedPartials, removedSnapshots, failures);
  }

  /**
   * The age after which a leftover counts as stale; {@code -1} (a negative
   * number of minutes in the property) switches the cleanup off.
   */
  static long staleMillis() {
    String raw = System.getProperty(STALE_MINUTES_PROPERTY);
    if (raw != null) {
      try {
        long minutes = Long.parseLong(raw.trim());
        // Any negative number turns the sweep off. 0 makes every leftover stale at once.
        return minutes < 0 ? -1 : TimeUnit.MINUTES.toMillis(minutes);
      } catch (NumberFormatException e) {
        BackupLog.warn("Ignoring -D{}={}: not a number of minutes; using {}",
                STALE_MINUTES_PROPERTY, raw, DEFAULT_STALE_MINUTES);
      }
    }
    return TimeUnit.MINUTES.toMillis(DEFAULT_STALE_MINUTES);
  }

  /** The names of unfinished backup files. */
  private static boolean isPartialName(String fileName) {
    return fileName.startsWith(".ez-backup-") && fileName.endsWith(".partial");
  }

  /**
   * How long has the leftover been untouched? Unreadable attributes make this
   * false - an entry that cannot be judged stays where it is.
   */
  private static boolean isStale(Path entry, long staleAfterMillis, long nowMillis) {
    try {
      // With the default of 60 minutes the limit is 3600000 ms. A timestamp in the future gives a
      // negative age, so the entry is kept.
      return nowMillis - lastTouchedMillis(entry) >= staleAfterMillis;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  /**
   * The newest of the entry's modification, creation and (where available)
   * Unix change time.
   */
  private static long lastTouchedMillis(Path entry) throws IOException {
    BasicFileAttributes attr =
            Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    // The newest timestamp counts, so any recent change keeps an entry alive.
    long newest = Math.max(attr.lastModifiedTime().toMillis(), attr.creationTime().toMillis());
    try {
      Object ctime = Files.getAttribute(entry, "unix:ctime", LinkOption.NOFOLLOW_LINKS);
      if (ctime instanceof FileTime time) {
        newest = Math.max(newest, time.toMillis());
      }
    } catch (IOException | RuntimeException ignored) {
      // no Unix file system: modification and creation time have to do
    }
    return newest;
  }
}
