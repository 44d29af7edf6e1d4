package com.galvavan.neoforge;

/** Every threshold and cap GalvaVan enforces, kept in a single place. */
public final class BackupLimits {
  /** Generator name used by GalvaVan. */
  public static final String GENERATOR_NAME = "GalvaVan";

  // ---- Archive ----

  /** Lower bound for the configurable zstd worker thread count. */
  public static final int MIN_ZSTD_WORKERS = 0;

  /** Default zstd worker thread count. More threads can cost FPS — see {@link #zstdWorkersWarning}. */
  public static final int DEFAULT_ZSTD_WORKERS = 1;

  /**
   * The highest accepted zstd worker count — the available processor count, at least 1.
   */
  public static int maxZstdWorkers() {
    // This is read on every call, not cached. It never returns less than 1, even if the JVM
    // reports 0.
    return Math.max(1, Runtime.getRuntime().availableProcessors());
  }

  /** Whether {@code workers} is more than half the machine's processors. */
  public static boolean isHighZstdWorkers(int workers) {
    // 2L makes the product a long, so a huge worker count cannot overflow. With 8 processors, 4 is
    // fine and 5 is high.
    return workers * 2L > maxZstdWorkers();
  }

  /** The FPS warning shown for high worker counts, null when {@code workers} is fine. */
  public static String zstdWorkersWarning(int workers) {
    return isHighZstdWorkers(workers)
        ? "Warning: Creating backups is faster with more threads, "
            + "but your fps may drop while compressing!"
        : null;
  }

  /** Lower and upper bounds for the configurable backup copy thread count. */
  public static final int MIN_COPY_THREADS = 1;

  public static final int MAX_COPY_THREADS = 16;

  /** Default backup copy worker thread count. */
  public static int defaultCopyThreads() {
    return 1;
  }

  /** Default and bounds for how many incrementals come before a full backup. */
  public static final int DEFAULT_INCREMENTAL_FULL_EVERY = 100;

  public static final int MIN_INCREMENTAL_FULL_EVERY = 1;

  /**
   * The default equals the upper bound.
   */
  public static final int MAX_INCREMENTAL_FULL_EVERY = 100;

  /** Default interval between automatic backups, in minutes. */
  public static final int DEFAULT_AUTO_MINUTES = 60;

  /** Minimum automatic-backup interval, in minutes. */
  public static final int MIN_AUTO_MINUTES = 5;

  /** Skip an automatic backup when the newest backup is younger than this (5 min). */
  public static final long AUTO_SKIP_RECENT_MILLIS = 5L * 60 * 1000;

  // ---- Backup names ----

  /** Maximum length of a backup name. */
  public static final int MAX_NAME_LENGTH = 64;

  // ---- Disk-space safety margins ----

  /** Extra space kept free (512 MiB). */
  public static final long FREE_SPACE_MARGIN_BYTES = 512L * 1024 * 1024;

  /**
   * Required free space to run a backup: 2x the counted bytes plus the margin. Saturates
   * instead of overflowing.
   */
  public static long backupSpaceNeeded(long bytesToSave) {
    // A zero or negative count needs only the margin.
    if (bytesToSave <= 0) return FREE_SPACE_MARGIN_BYTES;
    // Checked before doubling, because above MAX_VALUE / 2 the product would wrap negative.
    if (bytesToSave > Long.MAX_VALUE / 2) return Long.MAX_VALUE;
    long peak = bytesToSave * 2;
    // Example: 1 GiB to save needs 2 GiB + 512 MiB = 2.5 GiB free.
    return peak > Long.MAX_VALUE - FREE_SPACE_MARGIN_BYTES ? Long.MAX_VALUE : peak + FREE_SPACE_MARGIN_BYTES;
  }

  // ---- Commands ----

  /** Permission level for acting on other players' backups. */
  public static final int OTHER_PLAYERS_PERMISSION_LEVEL = 4;

  /** list pagination page-size range accepted for the [pageSize] argument. */
  public static final int MIN_LIST_PAGE_SIZE = 1;

  public static final int MAX_LIST_PAGE_SIZE = 50;

  // ---- Restore ----

  /** Window (1 min) for confirming a restore. */
  public static final long RESTORE_CONFIRM_MILLIS = 60_000L;

  /** Wait ticks for a restore. */
  public static final int RESTORE_SETTLE_TICKS = 40;

  /** Extra free space margin required for a restore (256 MiB). */
  public static final long RESTORE_FREE_SPACE_MARGIN_BYTES = 256L * 1024 * 1024;

  // ---- Delete ----

  /** Window (30 s) for confirming a delete. */
  public static final long DELETE_CONFIRM_MILLIS = 30_000L;

  private BackupLimits() {}
}
