package com.galvavan.forge;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Normalizes a backup to a single world folder before it is imported.
 *
 * <p>An archive may hold the world's files at its root, inside a world folder, or deeper, such as
 * {@code saves/<world>}. Every entry is re-rooted under one world folder, named after the folder
 * that held the world, or {@link #ROOTLESS_WORLD} when the world sat at the archive root.
 *
 * <p>Layout detection looks for the archive's {@code level.dat} by name, without reading it.
 */
final class ArchiveLayout {
	/** Name given to the world folder when the archive has no recognizable world folder. */
	static final String ROOTLESS_WORLD = ".galvavan-world";
	/**
	 * This empty array is shared, and every synthesized folder entry gets its own stream over it.
	 */
	private static final byte[] NO_CONTENT = new byte[0];

	/** Where the world's own files live inside the normalized archive. */
	static final class Layout {
		/** Archive-relative folder holding the world, or {@code null} when it is the archive root. */
		private final String root;

		Layout(final String root) {
			// An empty root is stored as null, so rootless() and world() treat "" the same as the
			// archive root.
			this.root = (root == null || root.isEmpty()) ? null : root;
		}

		/** The archive-relative folder that holds the world, or {@code null} for the archive root. */
		String root() {
			return this.root;
		}

		boolean rootless() {
			return this.root == null;
		}

		/** The folder name the world's entries are placed under. */
		String world() {
			if (this.root == null) {
				return ArchiveLayout.ROOTLESS_WORLD;
			}
			// The world name is the last segment of the root, e.g. "saves/MyWorld" gives
			// "MyWorld".
			final int slash = this.root.lastIndexOf('/');
			return slash < 0 ? this.root : this.root.substring(slash + 1);
		}

		@Override
		public boolean equals(final Object other) {
			return this == other
					|| (other instanceof Layout that) && Objects.equals(this.root, that.root);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(this.root);
		}

		@Override
		public String toString() {
			return "Layout[root=" + this.root + "]";
		}
	}

	private ArchiveLayout() {
	}

	/**
	 * Finds where the world lives in {@code archive}.
	 *
	 * <p>A {@code level.dat} marks a world directly; deeper copies are accepted for the
	 * {@code saves/<world>} layout. When several are present the shallowest wins, and among equally
	 * shallow ones the first encountered. With no {@code level.dat} at all, the first entry's
	 * top-level folder is treated as the world, and an archive without one is kept together under
	 * {@link #ROOTLESS_WORLD}.
	 */
	static Layout detect(final Path archive, final Compression compression) throws IOException {
		if (compression.isStream()) {
			return detectStream(archive, compression);
		}
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			String bestRoot = null;
			int bestDepth = Integer.MAX_VALUE;
			boolean found = false;
			String firstPath = null;
			boolean firstIsFolder = false;
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final String path = normalize(entry.getName());
				if (path == null || junk(path)) {
					continue;
				}
				// A level.dat at the archive root has depth 0, which nothing can beat, so scanning
				// stops here.
				if (path.equals("level.dat")) {
					return new Layout(null);
				}
				final int slash = path.lastIndexOf('/');
				// The depth is the slash count of the normalized path. "W/level.dat" has depth 1
				// and "saves/W/level.dat" has depth 2.
				if (slash > 0 && path.substring(slash + 1).equals("level.dat")) {
					final int depth = slashes(path);
					// The strict comparison keeps the first of several equally shallow matches.
					if (depth < bestDepth) {
						bestDepth = depth;
						bestRoot = path.substring(0, slash);
						found = true;
					}
				}
				if (firstPath == null) {
					firstPath = path;
					// This only counts as a folder when the first entry is itself a top-level
					// directory entry.
					firstIsFolder = entry.isDirectory() && path.indexOf('/') < 0;
				}
			}
			if (found) {
				return new Layout(bestRoot);
			}
			return fallback(firstPath, firstIsFolder);
		} catch (final ZipException e) {
			throw BackupArchive.zipProblem(e);
		}
	}

	private static Layout detectStream(final Path archive, final Compression compression) throws IOException {
		final BackupArchive.Source source = BackupArchive.openSource(archive, compression);
		try {
			String bestRoot = null;
			int bestDepth = Integer.MAX_VALUE;
			boolean found = false;
			String firstPath = null;
			boolean firstIsFolder = false;
			BackupArchive.Entry entry;
			while ((entry = source.next()) != null) {
				final String path = normalize(entry.path());
				if (path == null || junk(path)) {
					continue;
				}
				if (path.equals("level.dat")) {
					return new Layout(null);
				}
				final int slash = path.lastIndexOf('/');
				if (slash > 0 && path.substring(slash + 1).equals("level.dat")) {
					final int depth = slashes(path);
					if (depth < bestDepth) {
						bestDepth = depth;
						bestRoot = path.substring(0, slash);
						found = true;
					}
				}
				if (firstPath == null) {
					firstPath = path;
					firstIsFolder = entry.directory() && path.indexOf('/') < 0;
				}
			}
			if (found) {
				return new Layout(bestRoot);
			}
			return fallback(firstPath, firstIsFolder);
		} finally {
			source.close();
		}
	}

	private static int slashes(final String path) {
		int count = 0;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				count++;
			}
		}
		return count;
	}

	/**
	 * If the first entry is a top-level folder, that folder becomes the world. Otherwise its first
	 * segment does, e.g. "World/region/r.0.0.mca" gives "World". A first entry that is a
	 * root-level file, or no entries at all, gives the rootless layout.
	 */
	private static Layout fallback(final String firstPath, final boolean firstIsFolder) {
		if (firstPath == null) {
			return new Layout(null);
		}
		if (firstIsFolder) {
			return new Layout(firstPath);
		}
			final int slash = firstPath.indexOf('/');
			return new Layout(slash > 0 ? firstPath.substring(0, slash) : null);
	}

	/** Opens {@code archive} as a stream whose entries are all re-rooted under {@code world/}. */
	static BackupArchive.Source open(final Path archive, final Compression compression) throws IOException {
		// The archive is read twice: once here to detect the layout, and again for the normalized
		// stream.
		final Layout layout = detect(archive, compression);
		return new NormalizedSource(BackupArchive.openSource(archive, compression), layout);
	}

	/** Folds {@code \} to {@code /} and drops empty and {@code .} segments. */
	static String normalize(final String raw) {
		if (raw == null || raw.isEmpty()) {
			return null;
		}
			final String unified = raw.indexOf('\\') < 0 ? raw : raw.replace('\\', '/');
			final StringBuilder out = new StringBuilder(unified.length());
			int start = 0;
			// The "<=" lets the segment after the last slash, or an empty trailing one, be
			// examined before the loop breaks.
			while (start <= unified.length()) {
				final int slash = unified.indexOf('/', start);
				final String part = slash < 0 ? unified.substring(start) : unified.substring(start, slash);
				if (!part.isEmpty() && !part.equals(".")) {
					if (!out.isEmpty()) {
						out.append('/');
					}
					out.append(part);
				}
				if (slash < 0) {
					break;
				}
				start = slash + 1;
			}
			return out.isEmpty() ? null : out.toString();
	}

	/** Whether a path is operating-system metadata that a backup should never contain. */
	static boolean junk(final String path) {
			int start = 0;
			while (start <= path.length()) {
				final int slash = path.indexOf('/', start);
				final String part = slash < 0 ? path.substring(start) : path.substring(start, slash);
				if (part.equals("__MACOSX") || part.equals(".DS_Store") || part.startsWith("._")) {
					return true;
				}
				if (slash < 0) {
					break;
				}
				start = slash + 1;
			}
			return false;
	}

	/** A path that could resolve outside of the world folder once it is placed on disk. */
	private static boolean unsafe(final String path) {
			int start = 0;
			while (start <= path.length()) {
				final int slash = path.indexOf('/', start);
				final String part = slash < 0 ? path.substring(start) : path.substring(start, slash);
				// A segment is rejected if it is "..", contains a colon, or contains a NUL
				// character.
				if (part.equals("..") || part.indexOf(':') >= 0 || part.indexOf('\0') >= 0) {
					return true;
				}
				if (slash < 0) {
					break;
				}
				start = slash + 1;
			}
			return false;
	}

	/**
	 * Streams an archive with its world folder moved under the target name, emitting the folder
	 * entries it creates on the way. Entries are read forward only.
	 */
	private static final class NormalizedSource implements BackupArchive.Source {
		private final BackupArchive.Source raw;
		private final Layout layout;
		private final String world;
		private final Deque<BackupArchive.Entry> pending = new ArrayDeque<>();
		private final Set<String> folders = new HashSet<>();
		/** Entries read from the underlying archive, passed on to its {@code finish}. */
		private long rawEntries;

		NormalizedSource(final BackupArchive.Source raw, final Layout layout) {
			this.raw = raw;
			this.layout = layout;
			this.world = layout.world();
			// Root the target under the world name even when it holds no entries of its own.
			this.pending.add(new BackupArchive.Entry(this.world, true, new ByteArrayInputStream(NO_CONTENT)));
		}

		@Override
		public BackupArchive.Entry next() throws IOException {
			// The loop runs because one raw entry may yield nothing (junk, outside the root) or
			// several entries (implied parent folders).
			while (this.pending.isEmpty()) {
				final BackupArchive.Entry entry = this.raw.next();
				if (entry == null) {
					return null;
				}
				// Every raw entry is counted, including those that are skipped.
				this.rawEntries++;
				this.accept(entry);
			}
			return this.pending.pollFirst();
		}

		private void accept(final BackupArchive.Entry entry) throws IOException {
			final String path = normalize(entry.path());
			if (path == null || junk(path)) {
				return;
			}
			// Junk paths are dropped silently before this check, so only kept entries can fail the
			// whole import.
			if (unsafe(path)) {
				throw new IOException("Unsafe path in archive: " + entry.path());
			}
			final String relative;
			if (this.layout.root() == null) {
				relative = path;
			} else {
				// The root folder's own entry is dropped. The world entry queued in the
				// constructor takes its place.
				if (path.equals(this.layout.root())) {
					return;
				}
				final String prefix = this.layout.root() + "/";
				// Entries outside the detected root are dropped, such as other worlds beside it
				// under saves/.
				if (!path.startsWith(prefix)) {
					return;
				}
				relative = path.substring(prefix.length());
			}
			if (relative.isEmpty()) {
				return;
			}
			// Parent folders are queued before the entry itself. For world "W" and
			// "region/r.0.0.mca", this emits "W/region" and then the file.
			this.addParents(relative);
			final String full = this.world + "/" + relative;
			if (entry.directory()) {
				// Directory entries also go through the folders set, so a folder already implied
				// by an earlier file is not emitted twice.
				this.addFolder(full);
			} else {
				this.pending.addLast(new BackupArchive.Entry(full, false, entry.content()));
			}
		}

		/** Creates the folders implied by {@code relative}, shallowest first. */
		private void addParents(final String relative) {
			int index = relative.indexOf('/');
			while (index >= 0) {
				this.addFolder(this.world + "/" + relative.substring(0, index));
				index = relative.indexOf('/', index + 1);
			}
		}

		private void addFolder(final String full) {
			if (this.folders.add(full)) {
				this.pending.addLast(new BackupArchive.Entry(full, true, new ByteArrayInputStream(NO_CONTENT)));
			}
		}

		@Override
		public void finish(final long entries) throws IOException {
			// The underlying archive gets the count of its own entries, not the normalized count.
			this.raw.finish(this.rawEntries);
		}

		@Override
		public void close() throws IOException {
			this.raw.close();
		}
	}
}
