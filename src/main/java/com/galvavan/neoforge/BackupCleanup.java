package com.galvavan.neoforge;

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
 * Deletes the leftovers of backups that were <em>interrupted</em>:
 * {@code .ez-backup-*.partial} files and {@code .ez-snapshot-*} folders in the backup
 * folder.
 *
 * A leftover is deleted only when it has not been touched for {@link #staleMillis()}:
 * its modification, creation and (where available) status-change time all have to be
 * older than that. Snapshot folders are kept as long as any {@code .partial} file is
 * still fresh, and the cleanup stops as soon as the {@code busy} check says a backup or
 * restore is running.
 */
final class BackupCleanup {
	/**
	 * System property overriding how many minutes a leftover must be untouched before it
	 * is deleted; 0 deletes them right away, a negative value disables the cleanup.
	 */
	static final String STALE_MINUTES_PROPERTY = "galvavan.cleanupStaleMinutes";
	static final long DEFAULT_STALE_MINUTES = 60;

	private static final String THREAD_NAME = "GalvaVan-Cleanup";
	/**
	 * Shared by every call; cleared in the thread's finally and on a failed start, or cleanup
	 * would never run again.
	 */
	private static final AtomicBoolean RUNNING = new AtomicBoolean();

	private BackupCleanup() {
	}

	/**
	 * Counts of what one run removed; failures covers both kinds of leftover.
	 */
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
	 * Starts the cleanup on a daemon thread, guarded so at most one runs at a time.
	 * Returns null when skipped: no folder, cleanup disabled, one already running, or the
	 * thread could not be started.
	 */
	static Thread startInBackground(Path backupDir, BooleanSupplier busy) {
		long staleMillis = staleMillis();
		// The flag is taken last, so a missing folder or disabled cleanup never holds it.
		if (backupDir == null || staleMillis < 0 || !RUNNING.compareAndSet(false, true)) {
			return null;
		}
		Thread thread = new Thread(() -> {
			try {
				// The time is read once, so every entry is judged against the same instant.
				Result sweep = run(backupDir, staleMillis, System.currentTimeMillis(), busy);
				if (sweep.partials > 0 || sweep.snapshots > 0) {
					BackupLog.info(
							"Removed {} unfinished backup file(s) and {} snapshot folder(s) that an interrupted backup left in {}",
							sweep.partials,
							sweep.snapshots,
							backupDir);
				}
			} catch (Throwable t) {
				// Never let a housekeeping thread disturb the game.
				BackupLog.warn("Cleaning up after interrupted backups failed", t);
			} finally {
				RUNNING.set(false);
			}
		}, THREAD_NAME);
		// Daemon, so an unfinished sweep does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		try {
			thread.start();
			return thread;
		} catch (Throwable t) {
			RUNNING.set(false);
			BackupLog.warn("Could not start the cleanup of the backup folder", t);
			return null;
		}
	}

	/**
	 * One scan over the folder, then the deletion of the stale leftovers found. Stops
	 * early when {@code busy} turns true.
	 */
	static Result run(Path backupDir, long staleMillis, long nowMillis, BooleanSupplier busy) {
		if (backupDir == null || !Files.isDirectory(backupDir) || busy.getAsBoolean()) {
			return new Result(0, 0, 0);
		}
		List<Path> stalePartials = new ArrayList<>();
		List<Path> staleSnapshots = new ArrayList<>();
		boolean partialInUse = false;
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(backupDir)) {
			for (Path entry : entries) {
				String name = entry.getFileName().toString();
				// NOFOLLOW_LINKS means a symbolic link with a leftover's name is neither a regular
				// file nor a directory here, so it is never collected.
				if (isPartialName(name) && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
					if (isStale(entry, staleMillis, nowMillis)) {
						stalePartials.add(entry);
					} else {
						// A single fresh .partial blocks every snapshot deletion below, whatever
						// its age.
						partialInUse = true;
					}
				} else if (name.startsWith(".ez-snapshot-")
						&& Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
						&& isStale(entry, staleMillis, nowMillis)) {
					staleSnapshots.add(entry);
				}
			}
		} catch (IOException | RuntimeException e) {
			// A directory that cannot be listed must never trigger a deletion.
			BackupLog.warn("Could not look for leftovers of interrupted backups in {}", backupDir, e);
			return new Result(0, 0, 0);
		}
		int partials = 0;
		int snapshots = 0;
		int failures = 0;
		for (Path partial : stalePartials) {
			// Checked before each deletion, so a backup starting mid-sweep stops it.
			if (busy.getAsBoolean()) {
				return new Result(partials, snapshots, failures);
			}
			try {
				// A file that is already gone counts neither as removed nor as a failure.
				if (Files.deleteIfExists(partial)) {
					partials++;
				}
			} catch (IOException | RuntimeException e) {
				failures++;
				BackupLog.warn("Could not delete the leftover {} - you can delete it manually", partial, e);
			}
		}
		// A fresh .partial means a backup may still be using a snapshot: leave them all alone then.
		if (!partialInUse) {
			for (Path snapshot : staleSnapshots) {
				if (busy.getAsBoolean()) {
					return new Result(partials, snapshots, failures);
				}
				try {
					FileOps.deleteTree(snapshot);
					// Counted only when deleteTree returns without throwing.
					snapshots++;
				} catch (IOException | RuntimeException e) {
					failures++;
					BackupLog.warn("Could not fully delete the leftover {} - you can delete it manually", snapshot, e);
				}
			}
		}
		return new Result(partials, snapshots, failures);
	}

	/** {@link #STALE_MINUTES_PROPERTY} in milliseconds; -1 disables the cleanup. */
	static long staleMillis() {
		String override = System.getProperty(STALE_MINUTES_PROPERTY);
		if (override != null) {
			try {
				long minutes = Long.parseLong(override.trim());
				// 0 means 0 ms, so any entry whose newest time is not in the future is stale. Any
				// negative value becomes -1.
				return minutes < 0 ? -1 : TimeUnit.MINUTES.toMillis(minutes);
			} catch (NumberFormatException e) {
				BackupLog.warn("Ignoring -D{}={}: not a number of minutes; using {}",
						STALE_MINUTES_PROPERTY, override, DEFAULT_STALE_MINUTES);
			}
		}
		return TimeUnit.MINUTES.toMillis(DEFAULT_STALE_MINUTES);
	}

	private static boolean isPartialName(String name) {
		return name.startsWith(".ez-backup-") && name.endsWith(".partial");
	}

	/** Whatever must fall below the window counts: mtime, creation time and (POSIX) ctime. */
	private static boolean isStale(Path entry, long staleMillis, long nowMillis) {
		try {
			// With the default of 60 minutes (3_600_000 ms), an entry touched 59 minutes ago is
			// kept. A future time gives a negative difference and is never stale.
			return nowMillis - lastTouchedMillis(entry) >= staleMillis;
		} catch (IOException | RuntimeException e) {
			// Unreadable attributes are not proof of death.
			return false;
		}
	}

	/** The newest of modification, creation and (where available) status-change time. */
	private static long lastTouchedMillis(Path entry) throws IOException {
		BasicFileAttributes attributes = Files.readAttributes(entry, BasicFileAttributes.class,
				LinkOption.NOFOLLOW_LINKS);
		long newest = Math.max(attributes.lastModifiedTime().toMillis(),
				attributes.creationTime().toMillis());
		// unix:ctime only exists on POSIX file systems.
		try {
			// On non-POSIX file systems this throws and is ignored, so modification and creation
			// time alone decide.
			Object status = Files.getAttribute(entry, "unix:ctime", LinkOption.NOFOLLOW_LINKS);
			if (status instanceof FileTime time) {
				newest = Math.max(newest, time.toMillis());
			}
		} catch (IOException | RuntimeException ignored) {
		}
		return newest;
	}

}
