package com.galvavan.fabric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The per-backup copy of the world, taken while the game is paused, in a
 * {@code .ez-snapshot-*} folder directly in the backup folder. The archive is
 * written from it in the background while the game goes on.
 */
final class Snapshot {
    /** The lock file the running game holds open; it is never copied. */
    private static final String SESSION_LOCK = "session.lock";

    /** Size and last-modified time (nanoseconds) of a world file when the copy was taken. */
    record Stamp(long size, long modifiedNanos) {
    }

    /** Says whether a file is known unchanged, so it need not be copied. */
    @FunctionalInterface
    interface Unchanged {
        boolean test(String path, long size, long modifiedNanos);
    }

    private final Path dir;
    private final Map<String, Stamp> stamps;
    private final Set<String> uncovered;
    private final long dirs;
    private final long takenMillis;

    private Snapshot(Path dir, Map<String, Stamp> stamps, Set<String> uncovered, long dirs, long takenMillis) {
        this.dir = dir;
        this.stamps = stamps;
        this.uncovered = uncovered;
        this.dirs = dirs;
        this.takenMillis = takenMillis;
    }

    /** The snapshot folder; it is the root of the copied world. */
    Path dir() {
        return dir;
    }

    /** Every world file by its world-relative '/' path, copied or not. */
    Map<String, Stamp> stamps() {
        return stamps;
    }

    /** Files left out of the copy because {@link Unchanged} said so. */
    Set<String> uncovered() {
        return uncovered;
    }

    /** Directories below the world root. */
    long dirs() {
        return dirs;
    }

    /** When the copy started. */
    long takenMillis() {
        return takenMillis;
    }

    /** Removes the snapshot folder. */
    void delete() throws IOException {
        FileOps.deleteTree(dir);
    }

    /** Bytes of every file of the world, for the free-space check. */
    static long sizeOf(Path world) throws IOException {
        long[] total = new long[1];
        TreeWalker.walk(world, true, (path, relative, attrs) -> total[0] += attrs.size());
        return total[0];
    }

    /**
     * Copies {@code world} into a new snapshot folder in {@code backupDir}, using
     * {@code copyThreads} threads. Files that {@code unchanged} (may be null) accepts
     * are not copied. On any failure, cancellation included, the folder is removed.
     */
    static Snapshot take(Path world, Path backupDir, Unchanged unchanged, int copyThreads,
            BooleanSupplier cancelled) throws IOException {
        long takenMillis = System.currentTimeMillis();
        Path dir = Files.createTempDirectory(backupDir, ".ez-snapshot-");
        int threads = Math.max(BackupLimits.MIN_COPY_THREADS, Math.min(BackupLimits.MAX_COPY_THREADS, copyThreads));
        ExecutorService pool = threads > 1 ? Executors.newFixedThreadPool(threads, r -> {
            Thread thread = new Thread(r, "GalvaVan-Copy");
            thread.setDaemon(true);
            return thread;
        }) : null;
        try {
            Map<String, Stamp> stamps = new LinkedHashMap<>();
            Set<String> uncovered = new LinkedHashSet<>();
            List<Future<?>> copies = new ArrayList<>();
            long[] dirs = new long[1];
            TreeWalker.walk(world, true, new TreeWalker.Visitor() {
                @Override
                public boolean directory(Path source, String relative, BasicFileAttributes attrs) throws IOException {
                    Cancellation.backup(cancelled);
                    if (!relative.isEmpty()) {
                        Files.createDirectories(dir.resolve(relative));
                        dirs[0]++;
                    }
                    return true;
                }

                @Override
                public void file(Path source, String relative, BasicFileAttributes attrs) throws IOException {
                    Cancellation.backup(cancelled);
                    if (relative.equals(SESSION_LOCK)) {
                        return;
                    }
                    long size = attrs.size();
                    long nanos = attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS);
                    stamps.put(relative, new Stamp(size, nanos));
                    if (unchanged != null && unchanged.test(relative, size, nanos)) {
                        uncovered.add(relative);
                        return;
                    }
                    Path target = dir.resolve(relative);
                    if (pool == null) {
                        copy(source, target);
                    } else {
                        copies.add(pool.submit(() -> {
                            if (!cancelled.getAsBoolean()) {
                                copy(source, target);
                            }
                            return null;
                        }));
                    }
                }
            });
            for (Future<?> copy : copies) {
                await(copy);
            }
            Cancellation.backup(cancelled);
            return new Snapshot(dir, Collections.unmodifiableMap(stamps), Collections.unmodifiableSet(uncovered),
                    dirs[0], takenMillis);
        } catch (IOException | RuntimeException | Error e) {
            if (pool != null) {
                pool.shutdownNow();
                try {
                    pool.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                FileOps.deleteTree(dir);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        } finally {
            if (pool != null) {
                pool.shutdown();
            }
        }
    }

    /** A copy keeps the file's last-modified time, so the snapshot matches its stamps. */
    private static void copy(Path source, Path target) throws IOException {
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void await(Future<?> copy) throws IOException {
        try {
            copy.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while copying the world", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IOException(cause);
        }
    }
}
