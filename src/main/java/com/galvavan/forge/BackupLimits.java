/*
 * Collects the limits, defaults and margins for backups, plus helpers that derive thread ceilings
 * and the free space a backup needs. maxZstdWorkers sets the ceiling that isHighZstdWorkers and
 * zstdWorkersWarning compare against. backupSpaceNeeded combines the space factor and margin,
 * clamping instead of overflowing.
 */
package com.galvavan.forge;

public final class BackupLimits {
    public static final String GENERATOR_NAME = "GalvaVan";

    public static final int MIN_ZSTD_WORKERS = 0;
    public static final int DEFAULT_ZSTD_WORKERS = 1;

    public static final int MIN_COPY_THREADS = 1;
    public static final int MAX_COPY_THREADS = 16;

    public static final int DEFAULT_INCREMENTAL_FULL_EVERY = 100;
    public static final int MIN_INCREMENTAL_FULL_EVERY = 1;
    public static final int MAX_INCREMENTAL_FULL_EVERY = 100;

    public static final int DEFAULT_AUTO_MINUTES = 60;
    public static final int MIN_AUTO_MINUTES = 5;
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    public static final long AUTO_SKIP_RECENT_MILLIS = 5L * 60L * 1000L;

    public static final int MAX_NAME_LENGTH = 64;

    // Free-space margin added on top of a backup's estimated size. 512 MiB.
    public static final long FREE_SPACE_MARGIN_BYTES = 512L * 1024L * 1024L;
    // A backup is estimated to need about twice the source size, plus the margin above.
    public static final long BACKUP_SPACE_FACTOR = 2L;

    public static final int OTHER_PLAYERS_PERMISSION_LEVEL = 4;

    public static final int MIN_LIST_PAGE_SIZE = 1;
    public static final int MAX_LIST_PAGE_SIZE = 50;

    // How long a restore confirmation stays valid.
    public static final long RESTORE_CONFIRM_MILLIS = 60_000L;

    /// Settle delay around a restore (2 s at 20 ticks/s).
    public static final int RESTORE_SETTLE_TICKS = 40;

    // Free-space margin for a restore. 256 MiB.
    public static final long RESTORE_FREE_SPACE_MARGIN_BYTES = 256L * 1024L * 1024L;

    public static final long DELETE_CONFIRM_MILLIS = 30_000L;

    private BackupLimits() {
    }

    public static int maxZstdWorkers() {
        // Never below one worker, even if the runtime reports fewer processors; on 8 cores this
        // gives 8.
        return Math.max(DEFAULT_ZSTD_WORKERS, Runtime.getRuntime().availableProcessors());
    }

    public static boolean isHighZstdWorkers(int workers) {
        // The long multiply avoids int overflow; with a ceiling of 8, 5 workers (10 > 8) counts as
        // high but 4 does not.
        return workers * 2L > maxZstdWorkers();
    }

    public static String zstdWorkersWarning(int workers) {
        if (!isHighZstdWorkers(workers)) {
            // Null means there is no warning to show.
            return null;
        }
        return "Warning: Creating backups is faster with more threads, but your fps may drop while compressing!";
    }

    public static int defaultCopyThreads() {
        // Reuses the zstd worker default of 1, which lies within the copy-thread range.
        return DEFAULT_ZSTD_WORKERS;
    }

    public static long backupSpaceNeeded(long bytesToSave) {
        // Zero or negative sizes still need the margin.
        if (bytesToSave <= 0) {
            return FREE_SPACE_MARGIN_BYTES;
        }
        // Checked before multiplying so the doubling cannot overflow; the result clamps to
        // Long.MAX_VALUE.
        if (bytesToSave > Long.MAX_VALUE / BACKUP_SPACE_FACTOR) {
            return Long.MAX_VALUE;
        }
        long peak = bytesToSave * BACKUP_SPACE_FACTOR;
        if (peak > Long.MAX_VALUE - FREE_SPACE_MARGIN_BYTES) {
            return Long.MAX_VALUE;
        }
        // For example, 1 GiB to save needs 2 GiB plus 512 MiB, or 2.5 GiB.
        return peak + FREE_SPACE_MARGIN_BYTES;
    }
}
