package com.galvavan.fabric;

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
 * A snapshot view over the backups stored in a directory.
 *
 * <p>Exactly one {@link Entry} is built per backup archive, holding its user-facing name and its
 * stable id, or no id when the file name carries none. Persisted keys resolve an entry that has an
 * id ONLY by that id; id-less entries resolve by their stem key or, as a fallback, by their name.
 *
 * <p>Matching ignores case. When several files collide, the first one scanned wins.
 */
final class BackupIndex {

    /** One backup archive and its renderings. */
    static final class Entry {

        private final Path file;
        private final String fileName;
        private final String name;
        private final String id;

        Entry(Path file, String fileName, String name, String id) {
            this.file = file;
            this.fileName = fileName;
            this.name = name;
            this.id = id;
        }

        public Path file() {
            return this.file;
        }

        public String fileName() {
            return this.fileName;
        }

        public String name() {
            return this.name;
        }

        /** Null for id-less backups. */
        public String id() {
            return this.id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Entry other)) return false;
            return Objects.equals(this.file, other.file)
                && Objects.equals(this.fileName, other.fileName)
                && Objects.equals(this.name, other.name)
                && Objects.equals(this.id, other.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.file, this.fileName, this.name, this.id);
        }

        /** Builds the entry for one archive from its file name. */
        static Entry of(Path file) {
            String fileName = file.getFileName().toString();
            return new Entry(file, fileName, BackupNames.logicalName(fileName), BackupNames.idOf(fileName));
        }

        /** The folder/manifest key for entries that have no id. */
        String key() {
            return BackupNames.keyOf(this.fileName);
        }

        boolean hasName(String wanted) {
            return this.name.equalsIgnoreCase(wanted);
        }

        boolean hasId(String wanted) {
            return this.id != null && this.id.equalsIgnoreCase(wanted);
        }
    }

    private final List<Entry> entries;
    private final Map<String, Entry> byId;
    private final Map<String, Entry> byOldKey;

    /**
     * The list is kept and returned by entries() exactly as passed; its order is the scan order
     * that every "first wins" rule in this class relies on.
     */
    private BackupIndex(List<Entry> entries) {
        this.entries = entries;
        // CASE_INSENSITIVE_ORDER makes keys differing only in case the same key, so with
        // putIfAbsent "Abc" and "abc" collide and the earlier entry stays.
        this.byId = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.byOldKey = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry e : entries) {
            // First scanned file wins on collision. Id-less entries are kept out of the id map so
            // that a key naming an id never resolves to an unrelated backup whose stem reads alike.
            if (e.id() != null) {
                this.byId.putIfAbsent(e.id(), e);
            } else {
                this.byOldKey.putIfAbsent(e.key(), e);
            }
        }
    }

    /** Scans every backup archive under {@code backupDir} into an index. */
    static BackupIndex scan(Path backupDir) throws IOException {
        // Scan order is the directory listing order from BackupLayout.files, which DirectoryStream
        // does not sort, so which duplicate wins depends on the filesystem.
        List<Entry> found = new ArrayList<>();
        for (Path p : BackupLayout.files(backupDir)) {
            found.add(Entry.of(p));
        }
        return new BackupIndex(found);
    }

    List<Entry> entries() {
        return this.entries;
    }

    /**
     * Selects the items matching a user-entered identifier — by logical name first, then, only if
     * no name matched, by stable id. Case-insensitive; results keep the input's order. Empty when
     * nothing matches.
     */
    static <T> List<T> select(List<T> items, Function<T, Entry> entryOf, String name) {
        List<T> matches = new ArrayList<>();
        for (T item : items) {
            if (entryOf.apply(item).hasName(name)) {
                matches.add(item);
            }
        }
        // Ids are tried only when no name matched, so a backup whose name equals another backup's
        // id shadows that id.
        if (matches.isEmpty()) {
            for (T item : items) {
                if (entryOf.apply(item).hasId(name)) {
                    matches.add(item);
                }
            }
        }
        return matches;
    }

    /** True when {@code name} selects any backup by name or stable id. */
    boolean exists(String name) {
        for (Entry e : this.entries) {
            // True exactly when select would return a non-empty list, without building it.
            if (e.hasName(name) || e.hasId(name)) {
                return true;
            }
        }
        return false;
    }

    /** The archive this name or id selects, or null. The first match in scan order wins. */
    Path find(String name) {
        List<Entry> matches = select(this.entries, e -> e, name);
        return matches.isEmpty() ? null : matches.get(0).file();
    }

    /**
     * The archive addressed by a persisted folder/manifest key — a stable id for id-bearing
     * backups, or the stem key for id-less ones — falling back to a case-insensitive name match
     * among id-less backups. An id-bearing backup is only reachable by its id.
     */
    Path findByKey(String key) {
        // Rejected early because TreeMap.get with CASE_INSENSITIVE_ORDER throws on a null key.
        if (key == null) {
            return null;
        }
        // Lookup order is id, then stem key, then name; an id-bearing backup is never reached
        // through the two fallbacks.
        Entry hit = this.byId.get(key);
        if (hit == null) {
            hit = this.byOldKey.get(key);
        }
        if (hit == null) {
            for (Entry e : this.entries) {
                // Restricted to id-less entries so a name fallback cannot resolve to a backup that
                // has an id.
                if (e.id() == null && e.name().equalsIgnoreCase(key)) {
                    hit = e;
                    break;
                }
            }
        }
        return hit == null ? null : hit.file();
    }

    /** Logical backup names for display, same order and length as {@code keys}: a key that
     *  resolves to no backup on disk is shown verbatim. */
    List<String> displayNames(List<String> keys) {
        List<String> shown = new ArrayList<>(keys.size());
        for (String key : keys) {
            Path file = findByKey(key);
            // The shown name is re-derived from the resolved file name, not taken from the key.
            shown.add(file != null ? BackupNames.logicalName(file.getFileName().toString()) : key);
        }
        return shown;
    }

    /** Ids currently present on disk — the collision set for minting a new save id. */
    Set<String> usedIds() {
        // Unlike the lookup maps, this set compares case-sensitively, so ids differing only in
        // case are both listed.
        Set<String> used = new HashSet<>();
        for (Entry e : this.entries) {
            if (e.id() != null) {
                used.add(e.id());
            }
        }
        return used;
    }
}
