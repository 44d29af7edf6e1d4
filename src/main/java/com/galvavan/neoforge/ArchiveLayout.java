package com.galvavan.neoforge;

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
 * Figures out the folder inside a backup archive that holds the world and rewrites every path
 * from inside that folder to live under the world folder. Entries outside of it are dropped.
 */
final class ArchiveLayout {

	/**
	 * The folder a rootless backup's world is stored under. The dot marks it as not being a
	 * regular world name.
	 */
	static final String ROOTLESS_WORLD = ".galvavan-world";

	private static final byte[] NO_CONTENT = new byte[0];

	private ArchiveLayout() {
	}

	/** Where the world sits inside the archive. A {@code null} {@link #root()} means rootless. */
	static final class Layout {
		private final String root;

		Layout(String root) {
			// An empty root is stored as null, so it counts as rootless and compares equal to a
			// null root.
			this.root = root == null || root.isEmpty() ? null : root;
		}

		/** The folder holding the world, or {@code null} when the backup is rootless */
		String root() {
			return root;
		}

		/** Whether the backup's top level is the world itself, with no folder around it */
		boolean rootless() {
			return root == null;
		}

		/** The name the world should be given once restored */
		String world() {
			if (root == null) {
				return ROOTLESS_WORLD;
			}
			// The world takes the last segment of the root, so a root of "saves/MyWorld" restores
			// as "MyWorld".
			int slash = root.lastIndexOf('/');
			return slash < 0 ? root : root.substring(slash + 1);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Layout)) {
				return false;
			}
			return Objects.equals(root, ((Layout) other).root);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(root);
		}

		@Override
		public String toString() {
			return "Layout[root=" + root + "]";
		}
	}

	/** Figures out where the world sits in the archive, with a single pass over its entries. */
	static Layout detect(Path archive, Compression algorithm) throws IOException {
		if (algorithm.isStream()) {
			return detectStream(archive, algorithm);
		}
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			Enumeration<? extends ZipEntry> entries = zip.entries();

			// The first usable entry, kept as a fallback for a backup with no level.dat at all.
			String first = null;
			boolean firstDir = false;

			// The world is the shallowest folder directly holding a level.dat file.
			String bestRoot = null;
			boolean bestFound = false;
			int bestDepth = Integer.MAX_VALUE;

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String path = normalize(entry.getName());
				if (path == null || junk(path)) {
					continue;
				}
				// A level.dat at the top level makes the backup rootless and wins at once over any
				// nested level.dat.
				if (path.equals("level.dat")) {
					return new Layout(null);
				}
				int slash = path.lastIndexOf('/');
				// Depth is the number of slashes, so "a/level.dat" is 1 and "a/b/level.dat" is 2.
				// Because the comparison is strict, the first of several equally shallow worlds in
				// entry order wins.
				if (slash > 0 && path.substring(slash + 1).equals("level.dat")) {
					int depth = slashes(path);
					if (depth < bestDepth) {
						bestDepth = depth;
						bestFound = true;
						bestRoot = path.substring(0, slash);
					}
				}
				if (first == null) {
					first = path;
					// Only a directory entry at the top level can serve as the root by itself.
					firstDir = entry.isDirectory() && path.indexOf('/') < 0;
				}
			}
			if (bestFound) {
				return new Layout(bestRoot);
			}
			return fallback(first, firstDir);
		} catch (ZipException e) {
			throw BackupArchive.zipProblem(e);
		}
	}

	/** The streamed variant of {@link #detect}. A stream has no index, so it reads through the archive. */
	private static Layout detectStream(Path archive, Compression algorithm) throws IOException {
		BackupArchive.Source source = BackupArchive.openSource(archive, algorithm);
		try {
			String first = null;
			boolean firstDir = false;
			String bestRoot = null;
			boolean bestFound = false;
			int bestDepth = Integer.MAX_VALUE;
			BackupArchive.Entry entry;
			while ((entry = source.next()) != null) {
				String path = normalize(entry.path());
				if (path == null || junk(path)) {
					continue;
				}
				if (path.equals("level.dat")) {
					return new Layout(null);
				}
				int slash = path.lastIndexOf('/');
				if (slash > 0 && path.substring(slash + 1).equals("level.dat")) {
					int depth = slashes(path);
					if (depth < bestDepth) {
						bestDepth = depth;
						bestFound = true;
						bestRoot = path.substring(0, slash);
					}
				}
				if (first == null) {
					first = path;
					firstDir = entry.directory() && path.indexOf('/') < 0;
				}
			}
			if (bestFound) {
				return new Layout(bestRoot);
			}
			return fallback(first, firstDir);
		} finally {
			// Closing here also covers the early return, which stops reading partway through the
			// stream.
			source.close();
		}
	}

	/**
	 * Counts the slashes in the path, which is the depth used to rank level.dat candidates.
	 */
	private static int slashes(String path) {
		int count = 0;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				count++;
			}
		}
		return count;
	}

	/** The first entry usable as a root, for an archive without any level.dat. */
	private static Layout fallback(String first, boolean firstDir) {
		if (first == null) {
			return new Layout(null);
		}
		if (firstDir) {
			return new Layout(first);
		}
		// A nested file's first segment becomes the root, so "w/region/r.0.0.mca" gives "w". A
		// file at the top level gives a rootless layout.
		int slash = first.indexOf('/');
		return new Layout(slash > 0 ? first.substring(0, slash) : null);
	}

	/** Opens the archive as the world it holds. */
	static BackupArchive.Source open(Path archive, Compression algorithm) throws IOException {
		Layout layout = detect(archive, algorithm);
		// The archive is read twice, once to detect the layout and once to stream it, so a stream
		// is decompressed twice.
		return new NormalizedSource(BackupArchive.openSource(archive, algorithm), layout);
	}

	/**
	 * Turns backslashes into slashes and drops empty and "." segments.
	 * Returns null when there is no usable path left.
	 */
	static String normalize(String raw) {
		if (raw == null || raw.isEmpty()) {
			return null;
		}
		String s = raw.indexOf('\\') >= 0 ? raw.replace('\\', '/') : raw;
		// Skip empty segments and "." without allocating split arrays or regex machinery.
		StringBuilder out = new StringBuilder(s.length());
		// The loop runs to length inclusive so the segment after the last slash is handled. For
		// example, ".\\a//b/./c/" becomes "a/b/c". A ".." segment is kept here and left to
		// unsafe().
		for (int n = 0; n <= s.length(); ) {
			int slash = s.indexOf('/', n);
			String part = slash < 0 ? s.substring(n) : s.substring(n, slash);
			if (!part.isEmpty() && !part.equals(".")) {
				if (out.length() > 0) {
					out.append('/');
				}
				out.append(part);
			}
			if (slash < 0) {
				break;
			}
			n = slash + 1;
		}
		return out.length() == 0 ? null : out.toString();
	}

	/** Junk noise left by archival tools, which must never be extracted next to the world. */
	static boolean junk(String path) {
		for (int n = 0; n <= path.length(); ) {
			int slash = path.indexOf('/', n);
			String part = slash < 0 ? path.substring(n) : path.substring(n, slash);
			// Any matching segment counts, so everything under a __MACOSX folder is dropped along
			// with it.
			if (part.equals("__MACOSX") || part.equals(".DS_Store") || part.startsWith("._")) {
				return true;
			}
			if (slash < 0) {
				return false;
			}
			n = slash + 1;
		}
		return false;
	}

	/** Paths that could escape the extraction directory or address some other device or volume. */
	private static boolean unsafe(String path) {
		for (int n = 0; n <= path.length(); ) {
			int slash = path.indexOf('/', n);
			String part = slash < 0 ? path.substring(n) : path.substring(n, slash);
			// Only normalized paths reach this check, so "." segments are already gone. A colon
			// covers drive letters such as "C:", and a NUL character cuts a path short on the
			// platform side.
			if (part.equals("..") || part.indexOf(':') >= 0 || part.indexOf(0) >= 0) {
				return true;
			}
			if (slash < 0) {
				return false;
			}
			n = slash + 1;
		}
		return false;
	}

	/** Streams the archive's world out one entry at a time. */
	private static final class NormalizedSource implements BackupArchive.Source {
		private final BackupArchive.Source raw;
		private final Layout layout;
		private final String world;
		/**
		 * Entries waiting to be handed out. One raw entry can produce several, its missing parent
		 * folders followed by itself.
		 */
		private final Deque<BackupArchive.Entry> pending = new ArrayDeque<>();
		/**
		 * Holds the folder paths already emitted, so each folder is emitted only once.
		 */
		private final Set<String> folders = new HashSet<>();
		/** Entries read from the raw archive, handed on to its {@code finish}. */
		private long rawEntries;

		NormalizedSource(BackupArchive.Source raw, Layout layout) {
			this.raw = raw;
			this.layout = layout;
			this.world = layout.world();
			// The world's own folder goes first, so an archive holding nothing but files still
			// yields the world directory.
			pending.add(new BackupArchive.Entry(world, true, new ByteArrayInputStream(NO_CONTENT)));
		}

		@Override
		public BackupArchive.Entry next() throws IOException {
			// This loops because a raw entry may be dropped and add nothing to the queue.
			while (pending.isEmpty()) {
				BackupArchive.Entry entry = raw.next();
				if (entry == null) {
					return null;
				}
				// Dropped and junk entries are counted too, because the raw source expects its own
				// count.
				rawEntries++;
				accept(entry);
			}
			return pending.pollFirst();
		}

		private void accept(BackupArchive.Entry entry) throws IOException {
			String path = normalize(entry.path());
			if (path == null || junk(path)) {
				return;
			}
			// The check runs before the root filter, so an unsafe entry outside the world still
			// aborts the whole read.
			if (unsafe(path)) {
				throw new IOException("Unsafe path in archive: " + entry.path());
			}
			String relative;
			if (layout.root() != null) {
				// Everything outside the world's folder is intentionally dropped.
				if (path.equals(layout.root())) {
					return;
				}
				String prefix = layout.root() + "/";
				if (!path.startsWith(prefix)) {
					return;
				}
				relative = path.substring(prefix.length());
			} else {
				relative = path;
			}
			if (relative.isEmpty()) {
				return;
			}
			addParents(relative);
			// With root "saves/W", the entry "saves/W/region/r.mca" becomes "W/region/r.mca" after
			// "W/region" has been queued.
			String full = world + "/" + relative;
			if (entry.directory()) {
				addFolder(full);
			} else {
				pending.addLast(new BackupArchive.Entry(full, false, entry.content()));
			}
		}

		/** A flat archive never mentions its folders, so make sure they exist before their files. */
		private void addParents(String relative) {
			for (int slash = relative.indexOf('/'); slash >= 0; slash = relative.indexOf('/', slash + 1)) {
				addFolder(world + "/" + relative.substring(0, slash));
			}
		}

		private void addFolder(String full) {
			if (folders.add(full)) {
				pending.addLast(new BackupArchive.Entry(full, true, new ByteArrayInputStream(NO_CONTENT)));
			}
		}

		@Override
		public void finish(long entryCount) throws IOException {
			// The count passed in refers to normalized entries, which add folders and drop others,
			// so the raw source receives its own tally instead.
			raw.finish(rawEntries);
		}

		@Override
		public void close() throws IOException {
			raw.close();
		}
	}
}
