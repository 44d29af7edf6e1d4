package com.galvavan.forge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Incremental ("relative") backups.
 *
 * <p>A full backup saves a world as one self-contained <em>base</em> archive. For the later backups
 * of the same set, only the files that are new or changed since the parent are stored. Every file is
 * identified by the SHA-256 hash of its content. A small index file ({@value #MANIFEST_NAME}), stored
 * right after the world folder entry of the archive, lists every file of the world as it is at that
 * moment: its hash, its size, and the backup that actually holds its data ({@link #SELF} for the
 * backup itself). Restoring extracts every needed backup in turn, then the backup itself.</p>
 */
final class Incremental {

	/** Name reserved for the index file inside a world archive. */
	static final String MANIFEST_NAME = ".galvavan-incremental";

	/** Holder name meaning "this backup itself". */
	static final String SELF = "@";

	private static final String MAGIC = "GalvaVan incremental manifest 1";

	/** At most this many earlier backups are examined as a possible parent. */
	private static final int MAX_CANDIDATES = 25;

	/** Buffer size for reads and digests. */
	private static final int BUFFER = 1024 * 1024;

	/** Progress interval in read bytes. */
	private static final long PROGRESS_STEP = 4L * 1024 * 1024;

	private Incremental() {}

	/** Resolves the id of another backup in the set to its archive file (or returns {@code null}). */
	interface Resolver {
		Path find(String key) throws IOException;
	}

	/**
	 * Immutable file holder entry in the index.
	 */
	record FileEntry(String sha256, long size, String holder) {
	}

	/**
	 * The index of one backup.
	 *
	 * @param world folder name of the world inside the archive
	 * @param parent id of the backup these files are stored "relative to", empty for a base
	 * @param depth distance to the base: {@code 0} for a base, {@code 1} for its successor, and so on
	 * @param needs ids of all backups that must be present to read this backup
	 * @param fileCount number of files announced in the header
	 * @param totalBytes sum of all file sizes announced in the header
	 * @param files one entry for every file of the world, or {@code null} when only the header was read
	 */
	record Manifest(String world, String parent, int depth, List<String> needs, long fileCount, long totalBytes,
					Map<String, FileEntry> files) { }

	/**
	 * The world folder name of a backup and its index; {@code manifest} is {@code null} for a backup
	 * that has no index.
	 */
	record Head(String world, Manifest manifest) { }

	/**
	 * A backup opened for its head. When only the header was read, the file list can be read later
	 * with {@link #complete()}.
	 */
	static final class HeadReader implements AutoCloseable {
		private final BackupArchive.Source source;
		private final Head head;
		private BufferedReader lines;
		private Manifest full;
		private boolean closed;

		private HeadReader(BackupArchive.Source source, Head head, BufferedReader lines) {
			this.source = source;
			this.head = head;
			this.lines = lines;
		}

		Head head() {
			return head;
		}

		/**
		 * The manifest with the file list, fully parsed. Built once and kept.
		 */
		Manifest complete() throws IOException {
			Manifest header = head.manifest();
			if (header == null || header.files() != null) {
				return header;
			}
			if (full == null) {
				// Parsed once. The reader is dropped because the stream has been fully consumed.
				full = parseFiles(lines, header);
				lines = null;
			}
			return full;
		}

		@Override
		public void close() throws IOException {
			// close may run more than once, such as explicitly and again from try-with-resources;
			// the source is closed only the first time.
			if (!closed) {
				closed = true;
				source.close();
			}
		}
	}

	/**
	 * Reads the head of a backup from its first archive entries. Returns {@code manifest == null} if
	 * the archive has no index.
	 */
	static Head readHead(Path archive, Compression algorithm, boolean headerOnly) throws IOException {
		try (HeadReader reader = openHead(archive, algorithm, headerOnly)) {
			return reader.head();
		}
	}

	/** {@link #readHead(Path, Compression, boolean)} keeping the archive open, so the file list can be read later. */
	static HeadReader openHead(Path archive, Compression algorithm, boolean headerOnly) throws IOException {
		BackupArchive.Source source = ArchiveLayout.open(archive, algorithm);
		try {
			BackupArchive.Entry root = source.next();
			// The first entry must be a directory with a single, non-empty path segment; its name
			// is taken as the world folder.
			if (root == null || !root.directory() || root.path().isEmpty() || root.path().indexOf('/') >= 0) {
				throw new IOException("Not a backup made by GalvaVan");
			}
			String world = root.path();
			BackupArchive.Entry first = source.next();
			// The index counts only as the second entry and exactly at "<world>/" + MANIFEST_NAME.
			// Otherwise the head has no manifest, but the source still stays open for the caller.
			if (first == null || first.directory() || !first.path().equals(world + "/" + MANIFEST_NAME)) {
				return new HeadReader(source, new Head(world, null), null);
			}
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(first.content(), StandardCharsets.UTF_8), 64 * 1024);
			Manifest header = header(reader);
			if (headerOnly) {
				// The reader is left just past the 'files' line; complete() continues from here on
				// the same stream, so it must run before this HeadReader is closed.
				return new HeadReader(source, new Head(world, header), reader);
			}
			return new HeadReader(source, new Head(world, parseFiles(reader, header)), null);
		} catch (IOException | RuntimeException e) {
			// No HeadReader owns the source yet, so it is closed here before rethrowing.
			source.close();
			throw e;
		}
	}

	/** The index stored inside a backup (or {@code null}); see {@link #readHead(Path, Compression, boolean)}. */
	static Manifest readManifest(Path archive, Compression algorithm, boolean headerOnly) throws IOException {
		return readHead(archive, algorithm, headerOnly).manifest();
	}

	/**
	 * Reads the head lines of the index, without the file list.
	 */
	private static Manifest header(BufferedReader reader) throws IOException {
		if (!MAGIC.equals(reader.readLine())) {
			throw damaged("unknown format");
		}
		String world = field(reader.readLine(), "world");
		String parent = field(reader.readLine(), "parent");
		// The depth is limited to the int range.
		int depth = (int) number(field(reader.readLine(), "depth"), Integer.MAX_VALUE);
		String needsLine = reader.readLine();
		List<String> needs = new ArrayList<>();
		// A bare "needs" means no needed backups. "needs" followed by a tab and nothing else
		// yields an empty key and is rejected.
		if (needsLine == null || !(needsLine.equals("needs") || needsLine.startsWith("needs\t"))) {
			throw damaged("missing 'needs' line");
		}
		if (needsLine.length() > "needs".length()) {
			String rest = needsLine.substring("needs\t".length());
			int start = 0;
			for (;;) {
				int tab = rest.indexOf('\t', start);
				String key = tab < 0 ? rest.substring(start) : rest.substring(start, tab);
				// SELF is a holder value only and may never appear among the needed backups.
				if (!isHolder(key) || key.equals(SELF)) {
					throw damaged("bad backup name in 'needs'");
				}
				needs.add(key);
				if (tab < 0) {
					break;
				}
				start = tab + 1;
			}
		}
		String filesLine = reader.readLine();
		if (filesLine == null || !filesLine.startsWith("files\t")) {
			throw damaged("missing 'files' line");
		}
		// The 'files' line holds exactly two tab-separated numbers, e.g. "files\t3\t1200" for 3
		// files totalling 1200 bytes.
		int filesTab = filesLine.indexOf('\t', "files".length() + 1);
		if (filesTab < 0 || filesLine.indexOf('\t', filesTab + 1) >= 0) {
			throw damaged("missing 'files' line");
		}
		long count = number(filesLine.substring("files\t".length(), filesTab), Long.MAX_VALUE);
		long total = number(filesLine.substring(filesTab + 1), Long.MAX_VALUE);
		return new Manifest(world, parent, depth,
				Collections.unmodifiableList(new ArrayList<>(needs)), count, total, null);
	}

	/** Reads exactly the entry count announced in the header and proves that the file ends there. */
	private static Manifest parseFiles(BufferedReader reader, Manifest header) throws IOException {
		Map<String, FileEntry> files = new LinkedHashMap<>();
		for (long i = 0; i < header.fileCount(); i++) {
			String line = reader.readLine();
			if (line == null) {
				throw damaged("it ends early");
			}
			int tab1 = line.indexOf('\t');
			int tab2 = tab1 < 0 ? -1 : line.indexOf('\t', tab1 + 1);
			int tab3 = tab2 < 0 ? -1 : line.indexOf('\t', tab2 + 1);
			// A file line is sha256, size, holder and path, separated by tabs. The path must not
			// be empty, and the hash must be 64 lowercase hex digits.
			if (tab3 < 0 || tab3 == line.length() - 1
					|| !isSha256(line, 0, tab1) || !isHolder(line, tab2 + 1, tab3)) {
				throw damaged("bad file line");
			}
			String path = line.substring(tab3 + 1);
			FileEntry entry = new FileEntry(line.substring(0, tab1),
					number(line.substring(tab1 + 1, tab2), Long.MAX_VALUE), line.substring(tab2 + 1, tab3));
			// A path listed twice makes the whole index invalid.
			if (files.put(path, entry) != null) {
				throw damaged("a file is listed twice");
			}
		}
		// serialize ends the last line with '\n', so a correct index yields no further line here.
		if (reader.readLine() != null) {
			throw damaged("it has more lines than it announces");
		}
		return new Manifest(header.world(), header.parent(), header.depth(), header.needs(),
				header.fileCount(), header.totalBytes(), files);
	}

	private static String field(String line, String key) throws IOException {
		if (line == null || !line.startsWith(key + "\t")) {
			throw damaged("missing '" + key + "' line");
		}
		return line.substring(key.length() + 1);
	}

	private static long number(String text, long max) throws IOException {
		try {
			long value = Long.parseLong(text);
			// Negative values and values above max are rejected, as are texts Long.parseLong
			// cannot read.
			if (value < 0 || value > max) {
				throw damaged("number out of range");
			}
			return value;
		} catch (NumberFormatException e) {
			throw damaged("bad number");
		}
	}

	private static boolean isSha256(CharSequence text, int start, int end) {
		if (end - start != 64) {
			return false;
		}
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isHolder(CharSequence text, int start, int end) {
		int length = end - start;
		// SELF is accepted before the length and character checks.
		if (length == 1 && text.charAt(start) == SELF.charAt(0)) {
			return true;
		}
		// Other holder ids are 1 to 256 characters with no control characters, so they fit on one
		// tab-separated line.
		if (length < 1 || length > 256) {
			return false;
		}
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\t' || c == '\n' || c == '\r' || c < 0x20) {
				return false;
			}
		}
		return true;
	}

	private static boolean isHolder(String text) {
		return isHolder(text, 0, text.length());
	}

	private static IOException damaged(String why) {
		return new IOException("The index inside this backup is damaged (" + why + ").");
	}

	/**
	 * A parent backup prepared for a plan: its index plus where its archive lives. {@code files}
	 * always show the effective holder of every file ({@link Incremental#SELF SELF} already replaced
	 * by the {@code key}) and are to be treated as immutable.
	 */
	record Parent(String key, String name, Path file, int depth, Map<String, FileEntry> files) { }

	/**
	 * Result of planning an incremental backup: the index to store, what must be copied, and the
	 * expected final state of the archive.
	 *
	 * @param manifestBytes complete index as stored in the archive
	 * @param storedEntries files whose data this backup itself holds
	 * @param storedBytes sum of all sizes from {@code storedEntries}
	 * @param totalFiles final count of files in the backup
	 * @param totalBytes final sum of all sizes of the backup
	 * @param parent the key of the parent; {@code null} for full backups
	 * @param parentFile archive path of the parent; {@code null} for full backups
	 * @param depth depth of the backup within its set; {@code 0} for full backups
	 * @param needs ids of all backups this backup is stored relative to
	 */
	record Plan(byte[] manifestBytes, Map<String, FileEntry> storedEntries, long storedBytes, long totalFiles,
				long totalBytes, String parent, Path parentFile, int depth, List<String> needs) {

		/** The relative paths of the files this backup stores. */
		Set<String> stored() {
			return storedEntries.keySet();
		}

		/** The number of files this backup stores. */
		long storedFiles() {
			return storedEntries.size();
		}

		/** The expected final statistics, including the index file, for immediate verification. */
		BackupArchive.Stats expectedStats(long dirs) {
			// One extra file and its bytes for the index, which is written alongside the stored
			// files.
			return new BackupArchive.Stats(storedEntries.size() + 1L, dirs, storedBytes + manifestBytes.length);
		}
	}

	/** Hash and size of one snapshot file. */
	private record Hashed(String sha256, long size) { }

	/**
	 * The prepared parent choice: the parent's index (if usable), the parent's saved file stamps and
	 * the notes explaining the choice.
	 *
	 * @param parent the chosen parent, or {@code null} for a full backup
	 * @param stamps the parent's saved file stamps, or {@code null} when file times are not used
	 * @param notes decision notes to print by the frontend
	 */
	record Base(Parent parent, FileStamps stamps, List<String> notes) {

		/** Whether reuse for this base rests on stored size and modification times instead of copied files. */
		boolean canSkipCopies() {
			return parent != null && stamps != null;
		}

		/**
		 * The parent's entry for a file whose size and modification time match both the parent's
		 * entry and its saved stamp, otherwise {@code null}.
		 */
		FileEntry reusable(String path, long hashedSize, long hashedModified) {
			if (!canSkipCopies()) {
				return null;
			}
			FileEntry old = parent.files().get(path);
			if (old == null || old.size() != hashedSize) {
				return null;
			}
			Snapshot.Stamp stamp = stamps.get(path);
			// Reuse needs three agreements: the parent's index size, the saved stamp's size and
			// the saved stamp's modification time. A file missing from either map is never reused.
			return stamp != null && stamp.size() == hashedSize && stamp.modifiedNanos() == hashedModified
					? old : null;
		}

		/** The base as the copier sees it: "may this file be skipped?". */
		Snapshot.Unchanged unchanged() {
			// Paths this predicate accepts are not copied into the snapshot and must come back to
			// plan through its reused set.
			return (path, hashedSize, hashedModified) -> reusable(path, hashedSize, hashedModified) != null;
		}
	}

	/**
	 * Decides whether the next backup can be incremental.
	 *
	 * @param backupDir backup folder
	 * @param resolver resolves "stored relative to" ids of the set to archive paths
	 * @param worldFolder folder name of the world inside the archive
	 * @param fullEvery after chaining this many backups, archive a new base (0 = no limit)
	 * @param forceFull explicitly requested a full backup
	 * @param trustFileTimes files with the size and last-modified time saved for the parent are not copied again
	 * @param listener cancellation checks and progress while reading an old parent
	 * @return prepared parent choice; {@code parent == null} means a full backup
	 */
	static Base prepareBase(Path backupDir, Resolver resolver, String worldFolder, int fullEvery,
			boolean forceFull, boolean trustFileTimes, BackupArchive.Listener listener) throws IOException {
		return prepareBase(backupDir, resolver, BackupListing.find(backupDir), worldFolder, fullEvery,
				forceFull, trustFileTimes, listener);
	}

	/**
	 * Like {@link #prepareBase(Path, Resolver, String, int, boolean, boolean, BackupArchive.Listener)},
	 * but resolving and listing the backups through {@code index}.
	 */
	static Base prepareBase(Path backupDir, BackupIndex index, String worldFolder, int fullEvery,
			boolean forceFull, boolean trustFileTimes, BackupArchive.Listener listener) throws IOException {
		return prepareBase(backupDir, index::findByKey, BackupListing.find(index), worldFolder, fullEvery,
				forceFull, trustFileTimes, listener);
	}

	private static Base prepareBase(Path backupDir, Resolver resolver, List<BackupListing.Listed> candidates,
			String worldFolder, int fullEvery, boolean forceFull, boolean trustFileTimes,
			BackupArchive.Listener listener) throws IOException {
		List<String> notes = new ArrayList<>();
		Consumer<String> say = notes::add;
		if (forceFull) {
			say.accept("Full backup requested (-full), so this one saves the whole world.");
		}
		// A forced full backup skips the parent search entirely, so no candidate is read.
		Parent parent = forceFull ? null : findParent(backupDir, resolver, candidates, worldFolder, fullEvery,
				listener, say);
		FileStamps stamps = null;
		if (parent != null && trustFileTimes) {
			// Stamps are read only for a chosen parent. A null result means every file is copied
			// and hashed.
			stamps = FileStamps.read(backupDir, parent.key(), worldFolder);
			say.accept(stamps == null
					? "No usable file times are saved for \"" + parent.name()
							+ "\", so every file is copied and compared."
					: "Files with the same size and last-modified time as in \"" + parent.name()
							+ "\" are not copied again.");
		}
		return new Base(parent, stamps, notes);
	}

	/**
	 * Chooses the base, runs its notes through {@code say} and plans the backup from the snapshot.
	 * File times are not used, so every file of the snapshot is hashed.
	 *
	 * @return the plan; its {@code parent} is {@code null} for a full backup
	 */
	static Plan plan(Path backupDir, Resolver resolver, Path snapshotRoot, String worldFolder,
					 int fullEvery, boolean forceFull, BackupArchive.Listener listener,
					 Consumer<String> say) throws IOException {
		Base base = prepareBase(backupDir, resolver, worldFolder, fullEvery, forceFull, false, listener);
		base.notes().forEach(say);
		// File times are off here, so nothing was left out of the copy.
		return plan(base, snapshotRoot, worldFolder, Collections.emptySet(), listener);
	}

	/**
	 * Builds the index of the world as it is now, from the snapshot. Files whose size and hash match
	 * the parent's entry keep the holder from the parent; everything else is stored in this backup.
	 *
	 * @param snapshotRoot per-backup snapshot of the world (see {@link Snapshot})
	 * @param reused paths the copier left out because the base's stamps matched
	 */
	static Plan plan(Base base, Path snapshotRoot, String worldFolder, Set<String> reused,
					 BackupArchive.Listener listener) throws IOException {
		Parent parent = base.parent();
		Map<String, Hashed> now = hashTree(snapshotRoot, listener);
		// TreeMap sorts the index lines by path, so the same world state always serializes to the
		// same bytes.
		Map<String, FileEntry> entries = new TreeMap<>();
		Map<String, FileEntry> stored = new LinkedHashMap<>();
		Set<String> needs = new LinkedHashSet<>();
		long storedBytes = 0;
		long total = 0;
		for (Map.Entry<String, Hashed> e : now.entrySet()) {
			String path = e.getKey();
			Hashed h = e.getValue();
			FileEntry old = parent == null ? null : parent.files().get(path);
			FileEntry entry;
			// A file is reused only when both size and hash match. The holder comes from the
			// parent's map, where SELF is already replaced by a key, so it may name an older
			// backup. For example, if base A holds a file that B reused and C reuses it again, C's
			// entry names A and A lands in C's needs. That is why needs lists every holder, not
			// just the parent.
			if (old != null && old.size() == h.size() && old.sha256().equals(h.sha256())) {
				entry = new FileEntry(h.sha256(), h.size(), old.holder());
				needs.add(entry.holder());
			} else {
				entry = new FileEntry(h.sha256(), h.size(), SELF);
				stored.put(path, entry);
				storedBytes += h.size();
			}
			entries.put(path, entry);
			total += h.size();
		}
		// Files the copier left out because the parent's stamp matched:
		// referenced instead of copied.
		for (String path : reused) {
			FileEntry old = parent == null ? null : parent.files().get(path);
			// A path the copier left out must be in the parent's index and must not also have been
			// hashed from the snapshot, or it would be counted twice.
			if (old == null || now.containsKey(path)) {
				throw new IOException("The file " + path + " was left out of the copy but is not" +
						" in the earlier backup's index.");
			}
			needs.add(old.holder());
			// The parent's entry, hash included, is taken as is without reading the file; this
			// rests entirely on the stamp match in Base.reusable.
			entries.put(path, old);
			total += old.size();
		}
		List<String> needList = new ArrayList<>(needs);
		// needs is sorted without regard to case; extractBackup extracts the needed backups in
		// this stored order before SELF.
		needList.sort(String.CASE_INSENSITIVE_ORDER);
		// A base writes an empty parent into the index, while the Plan gets null.
		String parentKey = parent == null ? "" : parent.key();
		// Parents read by scan have depth 0, so the backup after an old-style parent has depth 1.
		int depth = parent == null ? 0 : parent.depth() + 1;
		byte[] bytes = serialize(worldFolder, parentKey, depth, needList, entries, total);
		return new Plan(bytes, stored, storedBytes, entries.size(), total,
				parent == null ? null : parent.key(), parent == null ? null : parent.file(), depth,
				Collections.unmodifiableList(new ArrayList<>(needList)));
	}

	private static byte[] serialize(String world, String parent, int depth, Collection<String> needs,
									Map<String, FileEntry> files, long totalBytes) {
		// The capacity is an estimate of about 100 characters per file line plus the header.
		StringBuilder out = new StringBuilder(files.size() * 100 + 256);
		out.append(MAGIC).append('\n');
		out.append("world\t").append(world).append('\n');
		out.append("parent\t").append(parent).append('\n');
		out.append("depth\t").append(depth).append('\n');
		out.append("needs");
		for (String k : needs) {
			out.append('\t').append(k);
		}
		out.append('\n');
		out.append("files\t").append(files.size()).append('\t').append(totalBytes).append('\n');
		for (Map.Entry<String, FileEntry> e : files.entrySet()) {
			FileEntry f = e.getValue();
			out.append(f.sha256()).append('\t').append(f.size()).append('\t').append(f.holder())
					.append('\t').append(e.getKey()).append('\n');
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Finds the newest usable earlier backup of {@code worldFolder} as a parent, looking at no more
	 * than {@link #MAX_CANDIDATES} backups. Backups whose needed backups are missing are skipped in
	 * favour of older ones. Returns {@code null} when this backup is to be a full one.
	 */
	private static Parent findParent(Path backupDir, Resolver resolver, List<BackupListing.Listed> candidates,
									 String worldFolder, int fullEvery, BackupArchive.Listener listener,
									 Consumer<String> say) throws IOException {
		int looked = 0;
		for (BackupListing.Listed candidate : candidates) {
			// Every listed candidate counts, including those skipped below, so at most
			// MAX_CANDIDATES files are looked at.
			if (looked++ >= MAX_CANDIDATES) {
				break;
			}
			Path file = candidate.file();
			String fileName = file.getFileName().toString();
			String name = BackupNames.logicalName(fileName);
			String key = BackupNames.keyOf(fileName);
			Compression algorithm = Compression.fromFileName(fileName);
			// Unknown file types and restore backups are never a parent.
			if (algorithm == null || BackupNames.isRestoreBackup(name)) {
				continue;
			}
			try {
				algorithm.ensureAvailable();
			} catch (IOException | RuntimeException bad) {
				say.accept("Not using \"" + name + "\" as the base: " + bad.getMessage());
				continue;
			}
			try {
				try (HeadReader reader = openHead(file, algorithm, true)) {
					Head head = reader.head();
					// A backup whose world folder is ".galvavan-world" is accepted for any
					// worldFolder.
					if (!head.world().equals(worldFolder) && !head.world().equals(ArchiveLayout.ROOTLESS_WORLD)) {
						continue;
					}
					Manifest header = head.manifest();
					if (header == null) {
						say.accept("Comparing with the earlier backup \"" + name
								+ "\" (made without this option, so it is read once).");
						// scan opens the archive again. The later close by try-with-resources does
						// nothing because of the closed flag.
						reader.close();
						// A backup without an index is read in full and acts as a base of depth 0
						// whose files are all held by itself.
						return new Parent(key, name, file, 0, scan(file, algorithm, key, listener));
					}
					// This stops the search instead of trying older backups, so the new backup is
					// full.
					if (header.depth() > 0 && BackupLayout.setFolderOf(backupDir, file) == null) {
						say.accept("The latest backup \"" + name + "\" is an incremental backup stored"
								+ " outside a set folder (made by an older version), so this one saves"
								+ " the whole world and starts a new set.");
						return null;
					}
					// A chain that is missing a part cannot be read and therefore cannot be a parent;
					// an older backup may be whole.
					List<String> missing = missingParts(header, resolver);
					if (!missing.isEmpty()) {
						say.accept("Not using \"" + name + "\" as the base: it needs the backup(s) "
								+ String.join(", ", missing) + ", which is missing.");
						continue;
					}
					// Example: with fullEvery 3, a parent at depth 2 gives depth 3 and is used,
					// while a parent at depth 3 would give 4 and forces a full backup. So at most
					// fullEvery incremental backups follow a base.
					if (fullEvery > 0 && header.depth() + 1 > fullEvery) {
						say.accept("The last " + fullEvery
								+ " backups were incremental, so this one saves the whole world.");
						return null;
					}
					// The file list is parsed only after every header check passed, so rejected
					// candidates cost just their header lines.
					Manifest full = reader.complete();
					Map<String, FileEntry> files = new HashMap<>(full.files().size() * 2);
					for (Map.Entry<String, FileEntry> e : full.files().entrySet()) {
						FileEntry f = e.getValue();
						// SELF becomes the parent's key here, so every entry names the backup that
						// really holds the data; plan copies holders as they are.
						files.put(e.getKey(), f.holder().equals(SELF)
								? new FileEntry(f.sha256(), f.size(), key) : f);
					}
					say.accept("Comparing with the earlier backup \"" + name + "\".");
					return new Parent(key, name, file, header.depth(), files);
				}
			} catch (CancellationException e) {
				// CancellationException is a RuntimeException; without this clause the catch below
				// would report it as a bad parent and go on to the next candidate.
				throw e; // a cancelled probe is not a bad parent
			} catch (IOException | RuntimeException bad) {
				say.accept("Not using \"" + name + "\" as the base: " + bad.getMessage());
			}
		}
		say.accept("No earlier backup of this world to compare with, so this one saves the whole world.");
		return null;
	}

	/** Scans an old parent once: every file stored in it becomes a hash entry attributed to {@code key}. */
	private static Map<String, FileEntry> scan(Path archive, Compression algorithm, String key,
											   BackupArchive.Listener listener) throws IOException {
		Map<String, FileEntry> files = new HashMap<>();
		byte[] buffer = new byte[BUFFER];
		long bytes = 0;
		long lastReported = 0;
		long entries = 0;
		String world = null;
		MessageDigest digest = Hashing.sha256();
		BackupArchive.Source source = ArchiveLayout.open(archive, algorithm);
		try {
			for (BackupArchive.Entry entry; (entry = source.next()) != null; ) {
				Cancellation.backup(listener);
				entries++;
				String path = entry.path();
				// The first entry is the world folder; every file after it must lie below it.
				if (world == null) {
					world = path;
					continue;
				}
				if (entry.directory()) {
					continue;
				}
				if (!path.startsWith(world + "/")) {
					throw new IOException("Archive path outside the world folder: " + path);
				}
				digest.reset();
				long size = 0;
				InputStream in = entry.content();
				int n;
				while ((n = in.read(buffer)) > 0) {
					digest.update(buffer, 0, n);
					size += n;
					bytes += n;
					if (listener != null && bytes - lastReported >= PROGRESS_STEP) {
						lastReported = bytes;
						listener.progress(bytes, -1, files.size());
						Cancellation.backup(listener);
					}
				}
				// The loop also stops when read returns 0, which is treated as unreadable data
				// instead of looping forever.
				if (n == 0) {
					throw new IOException("Unreadable data in " + path);
				}
				// Paths are stored relative to the world folder, matching the keys produced by
				// hashTree.
				String relative = path.substring(world.length() + 1);
				if (files.put(relative, new FileEntry(Hashing.hex(digest.digest()), size, key)) != null) {
					throw new IOException("Path appears twice in the archive: " + path);
				}
			}
			source.finish(entries);
		} finally {
			source.close();
		}
		return files;
	}

	/** Hashes every file below {@code root}, keyed by its relative path. */
	private static Map<String, Hashed> hashTree(Path root, BackupArchive.Listener listener) throws IOException {
		Map<String, Hashed> result = new LinkedHashMap<>();
		// An array, because the anonymous visitor can only change captured values through an
		// effectively final reference.
		long[] progress = new long[2]; // [0] bytes read, [1] bytes at the last report
		byte[] buffer = new byte[BUFFER];
		MessageDigest digest = Hashing.sha256();
		TreeWalker.walk(root, new TreeWalker.Visitor() {
			@Override
			public boolean directory(Path dir, String relative, BasicFileAttributes attrs) {
				Cancellation.backup(listener);
				return true;
			}

			@Override
			public void file(Path file, String relative, BasicFileAttributes attrs) throws IOException {
				Cancellation.backup(listener);
				// A tab or line break would split the path across fields or lines of the index, so
				// such a file fails the backup.
				if (relative.indexOf('\t') >= 0 || relative.indexOf('\n') >= 0 || relative.indexOf('\r') >= 0) {
					throw new IOException("The file name \"" + relative.replaceAll("[\\t\\r\\n]", "?")
							+ "\" contains a tab or line break, which the incremental index cannot hold.");
				}
				digest.reset();
				long size = 0;
				try (InputStream in = Files.newInputStream(file)) {
					for (int n; (n = in.read(buffer)) > 0; ) {
						digest.update(buffer, 0, n);
						size += n;
						progress[0] += n;
						if (listener != null && progress[0] - progress[1] >= PROGRESS_STEP) {
							progress[1] = progress[0];
							listener.progress(progress[0], -1, result.size());
							Cancellation.backup(listener);
						}
					}
				}
				result.put(relative, new Hashed(Hashing.hex(digest.digest()), size));
			}
		});
		if (listener != null) {
			// Reports the final total, which the stepped reports inside the loop may have missed.
			listener.progress(progress[0], -1, result.size());
		}
		return result;
	}

	/**
	 * The ids of the backups a manifest needs whose files are missing.
	 */
	static List<String> missingParts(Manifest manifest, Resolver resolver) throws IOException {
		return missingParts(manifest.needs(), resolver);
	}

	/**
	 * The ids among {@code names} whose backup file is missing.
	 */
	static List<String> missingParts(List<String> names, Resolver resolver) throws IOException {
		List<String> missing = new ArrayList<>();
		for (String name : names) {
			Path file = resolver.find(name);
			// A backup counts as missing when its id does not resolve or does not resolve to a
			// regular file.
			if (file == null || !Files.isRegularFile(file)) {
				missing.add(name);
			}
		}
		return missing;
	}

	/**
	 * The names of all backups in {@code all} that need backup {@code key}.
	 */
	static List<String> dependentsOf(List<BackupListing.Listed> all, String key) {
		return dependentsOf(all, key, null);
	}

	/**
	 * Like {@link #dependentsOf(List, String)}, but matching by key <em>or</em> {@code oldName}.
	 * Backups that cannot be read are left out.
	 */
	static List<String> dependentsOf(List<BackupListing.Listed> all, String key, String oldName) {
		List<String> result = new ArrayList<>();
		for (BackupListing.Listed other : all) {
			String fileName = other.file().getFileName().toString();
			String otherName = BackupNames.logicalName(fileName);
			Compression algorithm = Compression.fromFileName(fileName);
			// The backup itself is never its own dependent; ids are compared without regard to
			// case, as in needs.
			if (algorithm == null || BackupNames.keyOf(fileName).equalsIgnoreCase(key)) {
				continue;
			}
			try {
				algorithm.ensureAvailable();
				// The header alone is enough, since needs is in the header.
				Manifest m = readManifest(other.file(), algorithm, true);
				if (m != null) {
					for (String need : m.needs()) {
						if (need.equalsIgnoreCase(key)
								|| (oldName != null && need.equalsIgnoreCase(oldName))) {
							result.add(otherName);
							break;
						}
					}
				}
			} catch (IOException | RuntimeException unreadable) {
				// an unreadable archive is skipped
			}
		}
		return result;
	}

	/**
	 * Extracts a backup (full or incremental) into {@code targetRoot}: every needed backup in turn
	 * contributes the files it holds, then the backup itself. For full backups this is a plain
	 * extraction.
	 *
	 * @param archive the backup to extract
	 * @param algorithm its compression
	 * @param resolver resolves the ids of the needed backups
	 * @param targetRoot destination folder
	 * @param skip paths to leave out entirely, or {@code null}
	 * @param listener nullable callback for cancellation and progress
	 */
	static BackupArchive.Stats extractBackup(Path archive, Compression algorithm, Resolver resolver,
											 Path targetRoot, Predicate<String> skip,
											 BackupArchive.Listener listener) throws IOException {
		Manifest manifest = readManifest(archive, algorithm, false);
		if (manifest == null) {
			return BackupArchive.extract(archive, algorithm, targetRoot, skip, listener);
		}
		// All needed backups are resolved before anything is extracted, so a missing one fails
		// before targetRoot is touched.
		Map<String, Path> files = new LinkedHashMap<>();
		for (String key : manifest.needs()) {
			Path file = resolver.find(key);
			if (file == null || !Files.isRegularFile(file)) {
				throw new IOException("This backup is stored relative to the backup with the id \""
						+ key + "\", which is not in the backup folder (was it deleted or renamed?).");
			}
			files.put(key, file);
		}
		// SELF stands for the archive being extracted.
		files.put(SELF, archive);
		// Expected hashes of every file that is not skipped.
		Map<String, String> hashes = new HashMap<>();
		for (Map.Entry<String, FileEntry> e : manifest.files().entrySet()) {
			if (skip != null && skip.test(e.getKey())) {
				continue;
			}
			hashes.put(e.getKey(), e.getValue().sha256());
		}
		Set<String> extracted = new HashSet<>();
		long filesTotal = 0;
		long dirs = 0;
		long bytes = 0;
		List<String> order = new ArrayList<>(manifest.needs());
		order.add(SELF);
		for (String key : order) {
			boolean self = key.equals(SELF);
			Path file = files.get(key);
			// Each needed backup's compression comes from its own file name and may differ from
			// algorithm.
			Compression fileAlgorithm = Compression.fromFileName(file.getFileName().toString());
			if (fileAlgorithm == null) {
				throw new IOException("Unknown backup file type: " + file.getFileName());
			}
			fileAlgorithm.ensureAvailable();
			// entries that are not in the index (such as folders) are only taken from this backup itself
			Predicate<String> skipInPart = path -> {
				if (skip != null && skip.test(path)) {
					return true;
				}
				FileEntry entry = manifest.files().get(path);
				if (entry == null) {
					// Entries not in the index are taken only in the SELF pass.
					return !self;
				}
				// Each indexed file is taken only from the backup its holder names, so it is
				// written once even if several archives contain it.
				return !entry.holder().equals(key);
			};
			// The offset listener adds the totals of the earlier archives, so progress keeps
			// rising across the whole chain.
			long baseBytes = bytes;
			long baseFiles = filesTotal;
			BackupArchive.Listener offset = listener == null ? null : new BackupArchive.Listener() {
				@Override
				public void progress(long originalBytes, long archiveBytes, long fileCount) {
					listener.progress(baseBytes + originalBytes, archiveBytes, baseFiles + fileCount);
				}
				@Override
				public boolean cancelled() {
					return listener.cancelled();
				}
			};
			BackupArchive.Stats stats = BackupArchive.extract(file, fileAlgorithm, targetRoot, skipInPart,
					hashes, extracted, offset);
			filesTotal += stats.files();
			bytes += stats.bytes();
			dirs += stats.dirs();
		}
		// Every non-skipped indexed file must have been extracted from some archive; comparing
		// sizes first avoids the loop in the normal case.
		if (extracted.size() != hashes.size()) {
			for (String path : hashes.keySet()) {
				if (!extracted.contains(path)) {
					throw new IOException("The backup is incomplete: " + path
							+ " was not found in the backup that should hold it.");
				}
			}
		}
		return new BackupArchive.Stats(filesTotal, dirs, bytes);
	}
}
