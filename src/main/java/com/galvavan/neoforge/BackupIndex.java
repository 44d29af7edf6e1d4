package com.galvavan.neoforge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * One scan of a backup folder, with lookups by name, id and key.
 */
final class BackupIndex {
	/**
	 * A found backup file with its file name, logical name and id.
	 */
	static final class Entry {
		private final Path file;
		private final String fileName;
		private final String name;
		/** The id, or null when the file name does not have one (see {@link BackupNames#idOf}). */
		private final String id;

		Entry(Path file, String fileName, String name, String id) {
			this.file = file;
			this.fileName = fileName;
			this.name = name;
			this.id = id;
		}

		public Path file() {
			return file;
		}

		public String fileName() {
			return fileName;
		}

		public String name() {
			return name;
		}

		/** Null when the file name carries no id. */
		public String id() {
			return id;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Entry other)) {
				return false;
			}
			return Objects.equals(file, other.file) && Objects.equals(fileName, other.fileName)
					&& Objects.equals(name, other.name) && Objects.equals(id, other.id);
		}

		@Override
		public int hashCode() {
			return Objects.hash(file, fileName, name, id);
		}

		static Entry of(Path file) {
			var fileName = file.getFileName().toString();
			return new Entry(file, fileName, BackupNames.logicalName(fileName), BackupNames.idOf(fileName));
		}

		/** The key derived from the file name. */
		String key() {
			return BackupNames.keyOf(fileName);
		}

		boolean hasName(String wanted) {
			return name.equalsIgnoreCase(wanted);
		}

		boolean hasId(String wanted) {
			return id != null && id.equalsIgnoreCase(wanted);
		}
	}

	private final List<Entry> entries;
	/** Id -> first entry with that id, case-insensitive. */
	private final Map<String, Entry> byId;
	/** Key -> first id-less entry with that key, case-insensitive. */
	private final Map<String, Entry> byOldKey;

	private BackupIndex(List<Entry> entries) {
		this.entries = entries;
		// Case-insensitive ordering makes lookups ignore case without changing the stored keys.
		this.byId = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		this.byOldKey = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Entry e : entries) {
			// On duplicates the first entry in the list wins.
			if (e.id() != null) {
				// Which duplicate is first depends on the order BackupLayout.files returns.
				byId.putIfAbsent(e.id(), e);
			} else {
				// Only id-less entries are indexed by key, so a file with an id is never found
				// through its key.
				byOldKey.putIfAbsent(e.key(), e);
			}
		}
	}

	/**
	 * Scan the folder via {@link BackupLayout#files}. Throws when the folder cannot be read.
	 */
	static BackupIndex scan(Path dir) throws IOException {
		List<Entry> found = new ArrayList<>();
		for (Path p : BackupLayout.files(dir)) {
			found.add(Entry.of(p));
		}
		return new BackupIndex(found);
	}

	List<Entry> entries() {
		return entries;
	}

	/**
	 * Filter a list by a name: exact logical name wins; when - and only when - it names
	 * nothing, a matching id counts instead. Matches keep the order of the list.
	 */
	static <T> List<T> select(List<T> items, Function<T, Entry> entryOf, String name) {
		List<T> matches = new ArrayList<>();
		for (T item : items) {
			if (entryOf.apply(item).hasName(name)) {
				matches.add(item);
			}
		}
		// Ids are tried only when no name matched, so a backup whose name equals another's id
		// wins.
		if (matches.isEmpty()) {
			for (T item : items) {
				if (entryOf.apply(item).hasId(name)) {
					matches.add(item);
				}
			}
		}
		return matches;
	}

	/** True when any file carries this name or id. */
	boolean exists(String name) {
		for (Entry e : entries) {
			if (e.hasName(name) || e.hasId(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The backup a name refers to: exact logical name first, otherwise the id. Null when
	 * nothing matches.
	 */
	Path find(String name) {
		List<Entry> matches = select(entries, e -> e, name);
		// The first match in list order; later duplicates are never returned.
		return matches.isEmpty() ? null : matches.get(0).file();
	}

	/**
	 * Resolve a key: first as an id, then as the key of an id-less file, then as the name
	 * of an id-less file. Null when nothing matches.
	 */
	Path findByKey(String key) {
		if (key == null) {
			return null;
		}
		// The order is id first, then the key of an id-less file, then the name of an id-less
		// file.
		Entry entry = byId.get(key);
		if (entry == null) {
			entry = byOldKey.get(key);
		}
		if (entry == null) {
			for (Entry e : entries) {
				// Linear scan; the first id-less entry in list order wins.
				if (e.id() == null && e.name().equalsIgnoreCase(key)) {
					entry = e;
					break;
				}
			}
		}
		return entry == null ? null : entry.file();
	}

	/**
	 * The names to show for a list of keys, in the given order: the logical name of the
	 * file a key resolves to, or the key itself when no file matches.
	 */
	List<String> displayNames(List<String> keys) {
		List<String> shown = new ArrayList<>(keys.size());
		for (String key : keys) {
			Path file = findByKey(key);
			shown.add(file != null ? BackupNames.logicalName(file.getFileName().toString()) : key);
		}
		return shown;
	}

	/** Every id used by a file in the folder. */
	Set<String> usedIds() {
		// Case-sensitive, unlike byId: two ids that differ only in case are both listed.
		Set<String> used = new HashSet<>();
		for (Entry e : entries) {
			if (e.id() != null) {
				used.add(e.id());
			}
		}
		return used;
	}
}
