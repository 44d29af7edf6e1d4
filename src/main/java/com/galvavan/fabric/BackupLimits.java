package com.galvavan.fabric;

/**
 * The allowed ranges and defaults of the backup engine.
 */
public final class BackupLimits {

    /** The archive generator name stamped by GalvaVan. */
    public static final String GENERATOR_NAME = "GalvaVan";

    /** Lowest allowed zstd worker count. */
    public static final int MIN_ZSTD_WORKERS = 0;

    /** Default zstd worker count on a fresh install. */
    public static final int DEFAULT_ZSTD_WORKERS = 1;

    /** Lowest allowed copy thread count. */
    public static final int MIN_COPY_THREADS = 1;

    /** Highest allowed copy thread count. */
    public static final int MAX_COPY_THREADS = 16;

    /** Default periodic full-save interval (max incrementals between full bases). */
    public static final int DEFAULT_INCREMENTAL_FULL_EVERY = 100;

    /** Lowest allowed incremental full-save interval. */
    public static final int MIN_INCREMENTAL_FULL_EVERY = 1;

    /** Highest allowed incremental full-save interval. */
    public static final int MAX_INCREMENTAL_FULL_EVERY = 100;

    /** Default auto-backup interval in minutes. */
    public static final int DEFAULT_AUTO_MINUTES = 60;

    /** Lowest allowed auto-backup interval in minutes. */
    public static final int MIN_AUTO_MINUTES = 5;

    /** The auto-backup skip window: five minutes. */
    public static final long AUTO_SKIP_RECENT_MILLIS = 5L * 60_000L;

    /** Longest allowed backup name. */
    public static final int MAX_NAME_LENGTH = 64;

    private BackupLimits() {
    }

    /** The number of available processors, at least 1. */
    public static int maxZstdWorkers() {
        // Clamped to 1 so the threshold in isHighZstdWorkers always has a positive base.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /** Whether a zstd worker count uses more than half the machine's cores. */
    public static boolean isHighZstdWorkers(int workers) {
        // The long cast keeps doubling a huge count from overflowing. With 8 cores, 5 workers (10
        // > 8) warns while 4 (8) does not.
        return ((long) workers) * 2 > maxZstdWorkers();
    }

    /** The warning text for a high zstd setting, or null when no warning applies. */
    public static String zstdWorkersWarning(int workers) {
        // Null means no warning applies and nothing is shown.
        return isHighZstdWorkers(workers)
            ? "Warning: Creating backups is faster with more threads, but your fps may drop while compressing!"
            : null;
    }

    /** The initial copy-thread default — identical to the minimum. */
    public static int defaultCopyThreads() {
        return MIN_COPY_THREADS;
    }

    /** Fixed margin kept free on the backup volume so the filesystem never runs at its very edge. */
    public static final long FREE_SPACE_MARGIN_BYTES = 512L * 1024 * 1024;

    /** Factor applied to the save size when computing the space a backup needs. */
    public static final long BACKUP_SPACE_FACTOR = 2;

    /**
     * The space a backup must find: the save size × {@link #BACKUP_SPACE_FACTOR}, plus the fixed
     * margin. Saturating — a product near the long ceiling yields {@link Long#MAX_VALUE} instead of
     * wrapping.
     */
    public static long backupSpaceNeeded(long bytesToSave) {
        // A zero or negative size still demands the fixed margin.
        if (bytesToSave <= 0) {
            return FREE_SPACE_MARGIN_BYTES;
        }
        // Checked before multiplying so the product cannot wrap. A 1 GiB save needs 2 GiB plus 512
        // MiB, which is 2,684,354,560 bytes.
        if (bytesToSave > Long.MAX_VALUE / BACKUP_SPACE_FACTOR) {
            return Long.MAX_VALUE;
        }
        long peak = bytesToSave * BACKUP_SPACE_FACTOR;
        // A second saturation point covers adding the margin to a product near the ceiling.
        return peak > Long.MAX_VALUE - FREE_SPACE_MARGIN_BYTES ? Long.MAX_VALUE : peak + FREE_SPACE_MARGIN_BYTES;
    }

    /** Inclusive bounds for interactive list page sizes. */
    public static final int MIN_LIST_PAGE_SIZE = 1;
    public static final int MAX_LIST_PAGE_SIZE = 50;

    /** Permission level needed to address other players' backups. */
    public static final int OTHER_PLAYERS_PERMISSION_LEVEL = 4;

    /** Extra free space a restore demands beyond the archive and world size. */
    public static final long RESTORE_FREE_SPACE_MARGIN_BYTES = 256L * 1024 * 1024;

    /** Ticks to wait before a restore is queued (about 2 s). */
    public static final int RESTORE_SETTLE_TICKS = 40;

    /** How long a delete confirmation stays valid. */
    public static final long DELETE_CONFIRM_MILLIS = 30L * 1000;

    /** How long a restore confirmation stays valid. */
    public static final long RESTORE_CONFIRM_MILLIS = 60L * 1000;

}
