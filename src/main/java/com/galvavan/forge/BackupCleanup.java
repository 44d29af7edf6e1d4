package com.galvavan.forge;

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
 * Removes leftovers an interrupted backup left inside the backup folder: unfinished backup files
 * and snapshot folders. Leftovers only become eligible after galvavan.cleanupStaleMinutes (default
 * 60) without changes, and nothing is deleted while a job is busy. Snapshot folders are kept while
 * any unfinished backup file is still in use.
 */
final class BackupCleanup {
    static final String STALE_MINUTES_PROPERTY = "galvavan.cleanupStaleMinutes";
    static final long DEFAULT_STALE_MINUTES = 60L;

    /** Daemon thread that keeps cleanup work out of server startup. */
    private static final String THREAD_NAME = "GalvaVan-Cleanup";

    /** At most one sweep runs at a time. */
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
     * Starts the cleanup sweep in a daemon thread unless one is already running or the configured age
     * disables the cleanup. Returns the thread (or null when not started).
     */
    static Thread startInBackground(Path backupDir, BooleanSupplier busy) {
        long staleMillis = staleMillis();
        // RUNNING is claimed last, so a null folder or disabled cleanup returns without taking the
        // flag.
        if (backupDir == null || staleMillis < 0L || !RUNNING.compareAndSet(false, true)) {
            return null;
        }
        Thread thread = new Thread(() -> {
            try {
                // The current time is read once, so every entry in the sweep is judged against the
                // same instant.
                Result result = run(backupDir, staleMillis, System.currentTimeMillis(), busy);
                if (result.partials > 0 || result.snapshots > 0) {
                    BackupLog.info("Removed {} unfinished backup file(s) and {} snapshot folder(s)"
                        + " that an interrupted backup left in {}", result.partials, result.snapshots, backupDir);
                }
            } catch (Throwable e) {
                BackupLog.warn("Cleaning up after interrupted backups failed", e);
            } finally {
                // Released in finally so a crashed sweep does not block every later one.
                RUNNING.set(false);
            }
        }, THREAD_NAME);
        // A daemon thread cannot keep the JVM alive when the server stops mid-sweep.
        thread.setDaemon(true);
        try {
            thread.start();
        } catch (Throwable t) {
            // The thread never ran, so its finally block will not release the flag; it is released
            // here.
            RUNNING.set(false);
            BackupLog.warn("Could not start the cleanup of the backup folder", t);
            return null;
        }
        return thread;
    }

    /**
     * One removal sweep over the backup folder. Individual failures are logged and never abort the
     * sweep. As soon as {@code busy} reports an active job, the sweep stops.
     */
    static Result run(Path backupDir, long staleMillis, long nowMillis, BooleanSupplier busy) {
        // The busy check comes before the listing and again before every single deletion.
        if (backupDir == null || !Files.isDirectory(backupDir) || busy.getAsBoolean()) {
            return new Result(0, 0, 0);
        }
        List<Path> stalePartials = new ArrayList<>();
        List<Path> staleSnapshots = new ArrayList<>();
        boolean partialInUse = false;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir)) {
            for (Path entry : stream) {
                String name = entry.getFileName().toString();
                // NOFOLLOW_LINKS means a symbolic link with a leftover's name is neither followed
                // nor counted as a leftover.
                if (isPartialName(name) && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    if (isStale(entry, staleMillis, nowMillis)) {
                        stalePartials.add(entry);
                    } else {
                        // Any fresh unfinished file blocks every snapshot folder deletion in this
                        // sweep, whichever backup the folder belongs to.
                        partialInUse = true;
                    }
                } else if (name.startsWith(".ez-snapshot-") && Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
                    && isStale(entry, staleMillis, nowMillis)) {
                    staleSnapshots.add(entry);
                }
            }
        } catch (IOException | RuntimeException e) {
            // When listing fails, nothing is deleted.
            BackupLog.warn("Could not look for leftovers of interrupted backups in {}", backupDir, e);
            return new Result(0, 0, 0);
        }
        int partials = 0;
        int snapshots = 0;
        int failures = 0;
        for (Path file : stalePartials) {
            if (busy.getAsBoolean()) {
                return new Result(partials, snapshots, failures);
            }
            try {
                // A file that vanished since the listing is neither counted nor treated as a
                // failure.
                if (Files.deleteIfExists(file)) {
                    partials++;
                }
            } catch (IOException | RuntimeException e) {
                failures++;
                BackupLog.warn("Could not delete the leftover {} - you can delete it manually", file, e);
            }
        }
        // An unfinished file still in use means a backup may still need its snapshot folder:
        // leave all snapshot folders for a later sweep.
        if (!partialInUse) {
            for (Path folder : staleSnapshots) {
                if (busy.getAsBoolean()) {
                    return new Result(partials, snapshots, failures);
                }
                try {
                    FileOps.deleteTree(folder);
                    snapshots++;
                } catch (IOException | RuntimeException e) {
                    failures++;
                    BackupLog.warn("Could not fully delete the leftover {} - you can delete it manually", folder, e);
                }
            }
        }
        return new Result(partials, snapshots, failures);
    }

    /** The stale threshold in milliseconds; a negative value disables the whole cleanup. */
    static long staleMillis() {
        String value = System.getProperty(STALE_MINUTES_PROPERTY);
        if (value != null) {
            try {
                long minutes = Long.parseLong(value.trim());
                // For example, 60 gives 3,600,000 ms. 0 makes every leftover eligible at once.
                // TimeUnit saturates at Long.MAX_VALUE, so a huge value in practice never expires.
                return minutes < 0L ? -1L : TimeUnit.MINUTES.toMillis(minutes);
            } catch (NumberFormatException e) {
                BackupLog.warn("Ignoring -D{}={}: not a number of minutes; using {}",
                    STALE_MINUTES_PROPERTY, value, DEFAULT_STALE_MINUTES);
            }
        }
        return TimeUnit.MINUTES.toMillis(DEFAULT_STALE_MINUTES);
    }

    private static boolean isPartialName(String name) {
        return name.startsWith(".ez-backup-") && name.endsWith(".partial");
    }

    /**
     * False when the entry has been touched recently OR could not be inspected: deletion is the
     * riskier action, so any doubt postpones it.
     */
    private static boolean isStale(Path entry, long staleMillis, long nowMillis) {
        try {
            // A timestamp in the future gives a negative difference, so the entry is not stale.
            return nowMillis - lastTouchedMillis(entry) >= staleMillis;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The newest of the entry's modification, creation and (where available) status-change times.
     */
    private static long lastTouchedMillis(Path entry) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(entry, BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
        // A leftover counts as touched by whichever of its timestamps moved last.
        long newest = Math.max(attributes.lastModifiedTime().toMillis(),
            attributes.creationTime().toMillis());
        try {
            // The "unix" view throws where it is unsupported; the catch below falls back to the
            // basic times.
            Object changed = Files.getAttribute(entry, "unix:ctime", LinkOption.NOFOLLOW_LINKS);
            if (changed instanceof FileTime time) {
                newest = Math.max(newest, time.toMillis());
            }
        } catch (IOException | RuntimeException ignored) {
            // No such view (not on Unix-like filesystems): the basic times are used.
        }
        return newest;
    }
}
