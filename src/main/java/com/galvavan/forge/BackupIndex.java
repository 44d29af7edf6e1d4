package com.galvavan.forge;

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
 * A snapshot of the backups on disk, with the lookups every job needs: by logical name, by stable
 * ID, by the key of older backups without an ID, plus the IDs already taken by existing backups.
 * Built with one directory listing per {@link #scan}.
 */
final class BackupIndex {

    /** One backup file, with the logical name and stable ID already read. */
    static final class Entry {
        private final Path file;
        /** File name as stored. */
        private final String fileName;
        /** The logical backup name, what the player sees and types. */
        private final String name;
        /** The stable ID; null for old backups without one. */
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

        /** Stable ID from the file name, or null for old backups without one. */
        public String id() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Entry other)) return false;
            return Objects.equals(file, other.file)
                   && Objects.equals(fileName, other.fileName)
                   && Objects.equals(name, other.name)
                   && Objects.equals(id, other.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, fileName, name, id);
        }

        /** Reads one backup file into an entry. */
        static Entry of(Path file) {
            String fileName = file.getFileName().toString();
            return new Entry(file, fileName, BackupNames.logicalName(fileName), BackupNames.idOf(fileName));
        }

        /** The key of the file name; files without a stable ID are looked up by it. */
        String key() {
            return BackupNames.keyOf(fileName);
        }

        /** Case-insensitive match of the backup name. */
        boolean hasName(String wanted) {
            return name.equalsIgnoreCase(wanted);
        }

        /** Only files with a stable ID answer an ID. */
        boolean hasId(String wanted) {
            return id != null && id.equalsIgnoreCase(wanted);
        }
    }

    private final List<Entry> entries;
    /** Case-insensitive lookups; the first entry in listing order wins. */
    private final Map<String, Entry> byId;
    private final Map<String, Entry> byOldKey;

    private BackupIndex(List<Entry> entries) {
        this.entries = entries;
        // CASE_INSENSITIVE_ORDER makes the keys case-insensitive. With putIfAbsent, the earlier
        // entry in listing order wins over a later one that differs only by case.
        byId = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byOldKey = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry e : entries) {
            // A file goes into exactly one map: byId when it has an ID, byOldKey otherwise.
            if (e.id() != null) {
                byId.putIfAbsent(e.id(), e);
            } else {
                byOldKey.putIfAbsent(e.key(), e);
            }
        }
    }

    /** Lists the backup folder once; nothing else touches the disk afterwards. */
    static BackupIndex scan(Path backupDir) throws IOException {
        List<Entry> found = new ArrayList<>();
        // The only disk access of the index; every lookup afterwards works on this list.
        for (Path p : BackupLayout.files(backupDir)) {
            found.add(Entry.of(p));
        }
        return new BackupIndex(found);
    }

    List<Entry> entries() {
        return entries;
    }

    /**
     * Selects, from any list of items that carry an entry, the ones the input means: matches by
     * name first (case-insensitive); only when no name matches, matches by ID.
     */
    static <T> List<T> select(List<T> items, Function<T, Entry> entryOf, String name) {
        List<T> matches = new ArrayList<>();
        for (T item : items) {
            // Name matches take precedence. An input equal to one backup's name never reaches
            // another backup whose ID is spelled the same.
            if (entryOf.apply(item).hasName(name)) {
                matches.add(item);
            }
        }
        if (matches.isEmpty()) {
            for (T item : items) {
                // IDs are matched only when no name matched, so a name and an ID never mix in one
                // result.
                if (entryOf.apply(item).hasId(name)) {
                    matches.add(item);
                }
            }
        }
        return matches;
    }

    /** True when the input (a name or an ID) resolves to an existing backup. */
    boolean exists(String name) {
        for (Entry e : entries) {
            if (e.hasName(name) || e.hasId(name)) {
                return true;
            }
        }
        return false;
    }

    /** The backup file the input (name or ID) picks, or null when none matches. */
    Path find(String name) {
        List<Entry> matches = select(entries, e -> e, name);
        // When several backups share a name, the first in listing order is chosen.
        return matches.isEmpty() ? null : matches.get(0).file();
    }

    /** A backup file by its stored key, or null. */
    Path findByKey(String key) {
        if (key == null) {
            return null;
        }
        // Lookup order: stable ID, then old key, then the logical name of a file without an ID.
        Entry entry = byId.get(key);
        if (entry == null) {
            entry = byOldKey.get(key);
        }
        if (entry == null) {
            // Keys may also be logical names of files without a stable ID; these never shadow known IDs.
            for (Entry e : entries) {
                if (e.id() == null && e.name().equalsIgnoreCase(key)) {
                    entry = e;
                    break;
                }
            }
        }
        return entry == null ? null : entry.file();
    }

    /** Logical names for the given keys, in the order given; a missing backup shows its key. */
    List<String> displayNames(List<String> keys) {
        List<String> shown = new ArrayList<>(keys.size());
        for (String key : keys) {
            Path file = findByKey(key);
            // A key whose backup is gone is shown as the raw key, so the list keeps its length and
            // order.
            shown.add(file != null ? BackupNames.logicalName(file.getFileName().toString()) : key);
        }
        return shown;
    }

    /** IDs already taken by existing backups. */
    Set<String> usedIds() {
        // A new set each call, holding the IDs exactly as stored.
        Set<String> used = new HashSet<>();
        for (Entry e : entries) {
            if (e.id() != null) {
                used.add(e.id());
            }
        }
        return used;
    }
}
