package com.galvavan.fabric;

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
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Incremental backups: a backup stores only the files that changed since the
 * backup it is built on. Every incremental archive carries an index,
 * {@code .galvavan-incremental}, right after its world folder entry. For every
 * file of the version it lists the SHA-256, the size, and which archive holds
 * the bytes ({@code @} is the archive itself, anything else is the key of an
 * older backup).
 *
 * Each backup points to its parent, and the chain ends at a full backup. Once
 * the chain reaches the configured length, or no usable parent exists, the
 * next backup is a full one again. Incremental backups are expected inside a
 * set folder (see {@link BackupLayout}).
 *
 * Whether a file is unchanged is decided by its SHA-256, or, when the saved
 * file times of the parent are trusted, by size and last-modified time (see
 * {@link Base#reusable}).
 */
final class Incremental {

    /** Index file inside the archive. */
    static final String MANIFEST_NAME = ".galvavan-incremental";
    /** Index value meaning: this content is in this archive. */
    static final String SELF = "@";

    /**
     * Must be the first line of every index. Any other first line fails as an unknown format.
     */
    private static final String MAGIC = "GalvaVan incremental manifest 1";
    /** Limit on how many candidate backups the parent search opens per backup. */
    private static final int MAX_CANDIDATES = 25;
    /** Buffer size for hashing and copying (1 MiB). */
    private static final int BUFFER = 1 << 20;
    /** Progress reporting step while hashing (4 MiB). */
    private static final long PROGRESS_STEP = 4L << 20;

    private Incremental() {
    }

    /** One file line of the index. */
    static final class FileEntry {
        private final String sha256;
        private final long size;
        /** Backup key holding the bytes, or {@link #SELF}. */
        private final String holder;

        FileEntry(String sha256, long size, String holder) {
            this.sha256 = sha256;
            this.size = size;
            this.holder = holder;
        }

        public String sha256() {
            return sha256;
        }

        public long size() {
            return size;
        }

        public String holder() {
            return holder;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof FileEntry)) {
                return false;
            }
            FileEntry that = (FileEntry) o;
            return size == that.size && Objects.equals(sha256, that.sha256) && Objects.equals(holder, that.holder);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sha256, size, holder);
        }

        @Override
        public String toString() {
            return "FileEntry[sha256=" + sha256 + ", size=" + size + ", holder=" + holder + "]";
        }
    }

    /** The index of one incremental backup. */
    static final class Manifest {
        /** Top folder of the version. */
        private final String world;
        /** Parent key; empty for a full backup. */
        private final String parent;
        /** Position in the delta chain; 0 for a full backup. */
        private final int depth;
        /** Backup keys holding the referenced entries, sorted case-insensitively, without duplicates. */
        private final List<String> needs;
        private final long fileCount;
        /** Total version size in bytes (sum of all entry sizes, self-stored and referenced alike). */
        private final long totalBytes;
        /** Paths relative to the world folder; {@code null} in a header read without the file list. */
        private final Map<String, FileEntry> files;

        Manifest(String world, String parent, int depth, List<String> needs, long fileCount, long totalBytes,
                Map<String, FileEntry> files) {
            this.world = world;
            this.parent = parent;
            this.depth = depth;
            this.needs = needs;
            this.fileCount = fileCount;
            this.totalBytes = totalBytes;
            this.files = files;
        }

        public String world() {
            return world;
        }

        public String parent() {
            return parent;
        }

        public int depth() {
            return depth;
        }

        public List<String> needs() {
            return needs;
        }

        public long fileCount() {
            return fileCount;
        }

        public long totalBytes() {
            return totalBytes;
        }

        public Map<String, FileEntry> files() {
            return files;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Manifest)) {
                return false;
            }
            Manifest that = (Manifest) o;
            return depth == that.depth && fileCount == that.fileCount && totalBytes == that.totalBytes
                    && Objects.equals(world, that.world) && Objects.equals(parent, that.parent)
                    && Objects.equals(needs, that.needs) && Objects.equals(files, that.files);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, parent, depth, needs, fileCount, totalBytes, files);
        }

        @Override
        public String toString() {
            return "Manifest[world=" + world + ", parent=" + parent + ", depth=" + depth + ", needs=" + needs
                    + ", fileCount=" + fileCount + ", totalBytes=" + totalBytes + ", files=" + files + "]";
        }
    }

    /**
     * World folder and index of a backup. The index comes in two shapes: the
     * <em>header</em> (world, parent, depth, needs and counters, but no file
     * list) and the <em>complete</em> form with the file list.
     */
    static final class Head {
        private final String world;
        /** {@code null} when the backup has no index at all: it is solid. */
        private final Manifest manifest;

        Head(String world, Manifest manifest) {
            this.world = world;
            this.manifest = manifest;
        }

        public String world() {
            return world;
        }

        public Manifest manifest() {
            return manifest;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Head)) {
                return false;
            }
            Head that = (Head) o;
            return Objects.equals(world, that.world) && Objects.equals(manifest, that.manifest);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, manifest);
        }

        @Override
        public String toString() {
            return "Head[world=" + world + ", manifest=" + manifest + "]";
        }
    }

    /**
     * The next backup during preparing: which entries are stored in it and the
     * finished index bytes. {@code storedEntries} and {@code storedBytes}
     * describe only the entries that keep their content inside this backup
     * (holder {@link #SELF}).
     */
    static final class Plan {
        /** Finished index, ready for the {@code .galvavan-incremental} entry. */
        private final byte[] manifestBytes;
        /** Entries whose content is stored in this backup, in walk order. */
        private final Map<String, FileEntry> storedEntries;
        private final long storedBytes;
        /** Number of entries in the index (self-stored and referenced alike). */
        private final long totalFiles;
        /** Version size in bytes. */
        private final long totalBytes;
        /** Parent backup key; {@code null} for a full backup. */
        private final String parent;
        /** File of the parent backup; {@code null} for a full backup. */
        private final Path parentFile;
        /** Delta depth of the backup being created: parent depth + 1, or 0 for a full backup. */
        private final int depth;
        /** Backup keys holding the referenced entries, sorted case-insensitively, without duplicates. */
        private final List<String> needs;

        Plan(byte[] manifestBytes, Map<String, FileEntry> storedEntries, long storedBytes, long totalFiles,
                long totalBytes, String parent, Path parentFile, int depth, List<String> needs) {
            this.manifestBytes = manifestBytes;
            this.storedEntries = storedEntries;
            this.storedBytes = storedBytes;
            this.totalFiles = totalFiles;
            this.totalBytes = totalBytes;
            this.parent = parent;
            this.parentFile = parentFile;
            this.depth = depth;
            this.needs = needs;
        }

        public byte[] manifestBytes() {
            return manifestBytes;
        }

        public Map<String, FileEntry> storedEntries() {
            return storedEntries;
        }

        public long storedBytes() {
            return storedBytes;
        }

        public long totalFiles() {
            return totalFiles;
        }

        public long totalBytes() {
            return totalBytes;
        }

        public String parent() {
            return parent;
        }

        public Path parentFile() {
            return parentFile;
        }

        public int depth() {
            return depth;
        }

        public List<String> needs() {
            return needs;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Plan)) {
                return false;
            }
            Plan that = (Plan) o;
            return storedBytes == that.storedBytes && totalFiles == that.totalFiles
                    && totalBytes == that.totalBytes && depth == that.depth
                    && Objects.equals(manifestBytes, that.manifestBytes)
                    && Objects.equals(storedEntries, that.storedEntries) && Objects.equals(parent, that.parent)
                    && Objects.equals(parentFile, that.parentFile) && Objects.equals(needs, that.needs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(manifestBytes, storedEntries, storedBytes, totalFiles, totalBytes, parent,
                    parentFile, depth, needs);
        }

        @Override
        public String toString() {
            return "Plan[manifestBytes=" + manifestBytes + ", storedEntries=" + storedEntries + ", storedBytes="
                    + storedBytes + ", totalFiles=" + totalFiles + ", totalBytes=" + totalBytes + ", parent="
                    + parent + ", parentFile=" + parentFile + ", depth=" + depth + ", needs=" + needs + "]";
        }

        /** Paths whose bytes are part of this backup. */
        Set<String> stored() {
            return storedEntries.keySet();
        }

        /** Number of {@link #stored} paths. */
        long storedFiles() {
            return storedEntries.size();
        }

        /** Expected result statistics: new content, plus directories copied 1:1 from the source, plus manifest. */
        BackupArchive.Stats expectedStats(long sourceDirs) {
            // One extra entry for the index itself; its bytes are counted along with the stored
            // content.
            return new BackupArchive.Stats(
                    storedEntries.size() + 1L, // new content + manifest entry
                    sourceDirs,
                    storedBytes + manifestBytes.length);
        }
    }

    // -- listing / reading the manifest ------------------------------------

    /**
     * Opens the head of a backup: the world folder entry and, if present, the
     * index header right behind it. An archive whose first entry is not a single
     * top folder fails with an {@link IOException}; an archive without an index
     * yields a head without {@code manifest}.
     *
     * @param manifestOnly {@code true} reads only the header; the file list stays
     *     unread (see {@link HeadReader#complete}).
     */
    static HeadReader openHead(Path backup, Compression compression, boolean manifestOnly) throws IOException {
        BackupArchive.Source source = ArchiveLayout.open(backup, compression);
        try {
            BackupArchive.Entry root = source.next();
            // The first entry must be one top-level folder: a directory with a non-empty name and
            // no slash.
            if (root == null || !root.directory()
                    || root.path().isEmpty() || root.path().indexOf('/') >= 0) {
                throw new IOException("Not a backup made by GalvaVan");
            }
            String world = root.path();
            BackupArchive.Entry entry = source.next();
            // Anything other than the index as the second entry makes the backup count as solid.
            // The entry read here is consumed, so the returned reader continues after it.
            if (entry == null || entry.directory() || !entry.path().equals(world + '/' + MANIFEST_NAME)) {
                return new HeadReader(source, new Head(world, null), null);
            }
            BufferedReader lines = new BufferedReader(
                    new InputStreamReader(entry.content(), StandardCharsets.UTF_8), 64 * 1024);
            Manifest manifest = header(lines);
            // lines reads from this entry's stream, so the source must stay open and must not be
            // advanced until complete() has run.
            if (manifestOnly) {
                // The file list stays in the reader until complete() asks for it.
                return new HeadReader(source, new Head(world, manifest), lines);
            }
            return new HeadReader(source, new Head(world, parseFiles(lines, manifest)), null);
        } catch (IOException | RuntimeException e) {
            source.close();
            throw e;
        }
    }

    /** One-shot form of {@link #openHead}: reads the head and closes the backup. */
    static Head readHead(Path backup, Compression compression, boolean manifestOnly) throws IOException {
        try (HeadReader head = openHead(backup, compression, manifestOnly)) {
            return head.head();
        }
    }

    /** Open access over an incremental backup, see {@link #openHead}. */
    static final class HeadReader implements AutoCloseable {
        private final BackupArchive.Source source;
        private final Head head;
        /** Reader past the header, at the beginning of the file list; {@code null} after a full read or without an index. */
        private BufferedReader lines;
        /** Complete index, built by {@link #complete} on request. */
        private Manifest full;
        private boolean closed;

        private HeadReader(BackupArchive.Source source, Head head, BufferedReader lines) {
            this.source = source;
            this.head = head;
            this.lines = lines;
        }

        /** Head as read. */
        Head head() {
            return head;
        }

        /**
         * Whole index, with {@code files} loaded; returns the head's manifest
         * unchanged for a backup without an index or one that was already read
         * completely. The result is kept, a second call returns the same manifest.
         */
        Manifest complete() throws IOException {
            Manifest manifest = head.manifest();
            // A non-null file list means openHead() parsed the whole index already; lines is null
            // in that case.
            if (manifest == null || manifest.files() != null) {
                return manifest;
            }
            // The result is kept because lines is used up after one parse, and a second parse
            // would find no lines left.
            if (full == null) {
                full = parseFiles(lines, manifest);
                lines = null;
            }
            return full;
        }

        /** Closes the underlying source. */
        @Override
        public void close() throws IOException {
            // Closing twice is allowed; findParent() closes a reader early inside its
            // try-with-resources.
            if (!closed) {
                closed = true;
                source.close();
            }
        }
    }

    /**
     * Reads the index of a backup. Returns {@code null} if the backup is solid
     * (without an index at all); a damaged index fails with an {@link IOException}.
     *
     * @param manifestOnly {@code true} reads only the header, {@code files} stays {@code null}.
     */
    static Manifest readManifest(Path backup, Compression compression, boolean manifestOnly) throws IOException {
        return readHead(backup, compression, manifestOnly).manifest();
    }

    /** Reads the header of the index; the file list stays unread in the reader. */
    private static Manifest header(BufferedReader reader) throws IOException {
        if (!MAGIC.equals(reader.readLine())) {
            throw damaged("unknown format");
        }
        String world = field(reader.readLine(), "world");
        String parent = field(reader.readLine(), "parent");
        // The bound keeps the cast exact: values above Integer.MAX_VALUE are rejected rather than
        // wrapping.
        int depth = (int) number(field(reader.readLine(), "depth"), Integer.MAX_VALUE);
        String needsLine = reader.readLine();
        List<String> needs = new ArrayList<>();
        if (needsLine == null || !(needsLine.equals("needs") || needsLine.startsWith("needs\t"))) {
            throw damaged("missing 'needs' line");
        }
        if (needsLine.length() > "needs".length()) {
            // The limit -1 keeps empty parts, so a trailing tab or two adjacent tabs produce an
            // empty key that fails as a bad name instead of being dropped. A line that is just
            // "needs" gives an empty list.
            for (String key : needsLine.substring("needs\t".length()).split("\t", -1)) {
                // The self marker is not a backup key and may not appear in 'needs'.
                if (!isHolder(key) || key.equals(SELF)) {
                    throw damaged("bad backup name in 'needs'");
                }
                needs.add(key);
            }
        }
        String filesLine = reader.readLine();
        if (filesLine == null || !filesLine.startsWith("files\t")) {
            throw damaged("missing 'files' line");
        }
        // Exactly two tabs are required. For example, "files\t3\t1200" gives a count of 3 and a
        // total of 1200 bytes; a third tab or a missing second one is damage.
        int tab = filesLine.indexOf('\t', "files".length() + 1);
        if (tab < 0 || filesLine.indexOf('\t', tab + 1) >= 0) {
            throw damaged("missing 'files' line");
        }
        long fileCount = number(filesLine.substring("files\t".length(), tab),
                Long.MAX_VALUE);
        long totalBytes = number(filesLine.substring(tab + 1), Long.MAX_VALUE);
        // The header form leaves files null; complete() or parseFiles() fills it in later.
        return new Manifest(world, parent, depth, Collections.unmodifiableList(new ArrayList<>(needs)),
                fileCount, totalBytes, null);
    }

    /** Reads the announced number of entries from {@code reader}, rolling parse errors out as {@link IOException}. */
    private static Manifest parseFiles(BufferedReader reader, Manifest head) throws IOException {
        Map<String, FileEntry> files = new LinkedHashMap<>();
        // The header count drives parsing. With a count of 0 the list stays empty and only the
        // end-of-data check below runs.
        for (long i = 0; i < head.fileCount(); i++) {
            String line = reader.readLine();
            if (line == null) {
                throw damaged("it ends early");
            }
            // Line format: sha256 TAB size TAB holder TAB path.
            int firstTab = line.indexOf('\t');
            int secondTab = firstTab < 0 ? -1 : line.indexOf('\t', firstTab + 1);
            int thirdTab = secondTab < 0 ? -1 : line.indexOf('\t', secondTab + 1);
            // thirdTab at the last character would leave an empty path. The size field is checked by
            // number() below, so a bad size also fails as damage.
            if (thirdTab < 0 || thirdTab == line.length() - 1
                    || !isSha256(line, 0, firstTab) || !isHolder(line, secondTab + 1, thirdTab)) {
                throw damaged("bad file line");
            }
            String path = line.substring(thirdTab + 1);
            FileEntry entry = new FileEntry(
                    line.substring(0, firstTab),
                    number(line.substring(firstTab + 1, secondTab), Long.MAX_VALUE),
                    line.substring(secondTab + 1, thirdTab));
            // An exact repeat of a path counts as damage.
            if (files.put(path, entry) != null) {
                throw damaged("a file is listed twice");
            }
        }
        // The announced count must match exactly. Any further line, even an empty one, is damage.
        // The newline that ends the last file line does not produce an extra line.
        if (reader.readLine() != null) {
            throw damaged("it has more lines than it announces");
        }
        return new Manifest(head.world(), head.parent(), head.depth(),
                head.needs(), head.fileCount(), head.totalBytes(), files);
    }

    /** Value of one mandatory line {@code key "\t" value}. */
    private static String field(String line, String key) throws IOException {
        // Everything after the first tab is the value, tabs included. An empty value is allowed:
        // the parent line of a full backup is "parent" followed by a tab.
        if (line == null || !line.startsWith(key + '\t')) {
            throw damaged("missing '" + key + "' line");
        }
        return line.substring(key.length() + 1);
    }

    private static long number(String text, long max) throws IOException {
        try {
            long value = Long.parseLong(text);
            // Text that Long.parseLong cannot read, empty text or a value past the long range,
            // goes to the NumberFormatException branch instead.
            if (value < 0 || value > max) {
                throw damaged("number out of range");
            }
            return value;
        } catch (NumberFormatException e) {
            throw damaged("bad number");
        }
    }

    /** Strict SHA-256: exactly 64 lowercase hex characters, nothing else. */
    private static boolean isSha256(CharSequence text, int start, int end) {
        // Uppercase hex digits fail, so a hash written in uppercase counts as damage.
        if (end - start != 64) {
            return false;
        }
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Valid holder token: {@code @} or a backup key, 1 to 256 characters without
     * tabs, line breaks and other control characters. The segment from
     * {@code start} to {@code end} is checked.
     */
    private static boolean isHolder(CharSequence text, int start, int end) {
        int length = end - start;
        // The self marker is accepted first, as a special case. header() rejects it for needs on
        // its own.
        if (length == 1 && text.charAt(start) == SELF.charAt(0)) {
            return true;
        }
        if (length < 1 || length > 256) {
            return false;
        }
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            // Every character below 0x20 fails; DEL and characters above ASCII pass.
            if (ch == '\t' || ch == '\n' || ch == '\r' || ch < 0x20) {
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

    // -- parent and base snapshot ------------------------------------------

    /** The earlier backup a new incremental backup is built on. */
    static final class Parent {
        /** Key of the backup itself. */
        private final String key;
        /** Display name, for notes. */
        private final String name;
        /** Backup file. */
        private final Path file;
        /** Position of the parent in a delta chain: 0 if the parent is a full backup. */
        private final int depth;
        /** Merged index: path to entry; the parent's own entries carry its key as holder. */
        private final Map<String, FileEntry> files;

        Parent(String key, String name, Path file, int depth, Map<String, FileEntry> files) {
            this.key = key;
            this.name = name;
            this.file = file;
            this.depth = depth;
            this.files = files;
        }

        public String key() {
            return key;
        }

        public String name() {
            return name;
        }

        public Path file() {
            return file;
        }

        public int depth() {
            return depth;
        }

        public Map<String, FileEntry> files() {
            return files;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Parent)) {
                return false;
            }
            Parent that = (Parent) o;
            return depth == that.depth && Objects.equals(key, that.key) && Objects.equals(name, that.name)
                    && Objects.equals(file, that.file) && Objects.equals(files, that.files);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, name, file, depth, files);
        }

        @Override
        public String toString() {
            return "Parent[key=" + key + ", name=" + name + ", file=" + file + ", depth=" + depth + ", files="
                    + files + "]";
        }
    }

    /** Hash and size of a path during hashing; the result of the directory walk. */
    private static final class Hashed {
        private final String sha256;
        private final long size;

        private Hashed(String sha256, long size) {
            this.sha256 = sha256;
            this.size = size;
        }

        public String sha256() {
            return sha256;
        }

        public long size() {
            return size;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Hashed)) {
                return false;
            }
            Hashed that = (Hashed) o;
            return size == that.size && Objects.equals(sha256, that.sha256);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sha256, size);
        }

        @Override
        public String toString() {
            return "Hashed[sha256=" + sha256 + ", size=" + size + "]";
        }
    }

    /**
     * Base of a run, collected once when it starts: the parent with its merged
     * index and, if trusted, the saved file times of the parent (to decide
     * whether a file is copied again at all).
     */
    static final class Base {
        /** The parent being extended; {@code null} for a full backup (too long, different world, none yet). */
        private final Parent parent;
        /** Saved file times of the parent; {@code null} when every file is copied and hashed. */
        private final FileStamps stamps;
        /** Notes from finding the parent, for the run log. */
        private final List<String> notes;

        Base(Parent parent, FileStamps stamps, List<String> notes) {
            this.parent = parent;
            this.stamps = stamps;
            this.notes = notes;
        }

        public Parent parent() {
            return parent;
        }

        public FileStamps stamps() {
            return stamps;
        }

        public List<String> notes() {
            return notes;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Base)) {
                return false;
            }
            Base that = (Base) o;
            return Objects.equals(parent, that.parent) && Objects.equals(stamps, that.stamps)
                    && Objects.equals(notes, that.notes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parent, stamps, notes);
        }

        @Override
        public String toString() {
            return "Base[parent=" + parent + ", stamps=" + stamps + ", notes=" + notes + "]";
        }

        /** May copies be decided by date and size instead of new contents? */
        boolean canSkipCopies() {
            return parent != null && stamps != null;
        }

        /** The parent's index entry of an unchanged path at this stamp, for the manifest; otherwise {@code null}. */
        FileEntry reusable(String name, long size, long mtimeNanos) {
            // File times are only used when there is both a parent and a set of saved stamps.
            if (!canSkipCopies()) {
                return null;
            }
            FileEntry old = parent.files().get(name);
            // The size must match both the index entry and the stamp, and the modified time must
            // match to the nanosecond. Otherwise the file is copied and hashed again.
            if (old == null || old.size() != size) {
                return null;
            }
            Snapshot.Stamp stamp = stamps.get(name);
            return stamp != null && stamp.size() == size && stamp.modifiedNanos() == mtimeNanos
                    ? old : null;
        }

        /** Unchanged check against this parent snapshot, for {@link Snapshot}. */
        Snapshot.Unchanged unchanged() {
            return (name, size, mtimeNanos) -> reusable(name, size, mtimeNanos) != null;
        }
    }

    /**
     * Finds the parent backup and, if wanted, reads the parent's saved file
     * times; the candidates come from the {@link BackupIndex}.
     */
    static Base prepareBase(Path backupRoot, BackupIndex index, String worldFolder,
            int maxDepth, boolean forceFull, boolean trustStamps, BackupArchive.Listener listener) throws IOException {
        return prepareBase(backupRoot, index::findByKey, BackupListing.find(index),
                worldFolder, maxDepth, forceFull, trustStamps, listener);
    }

    /** Like the index variant, with the candidates listed from the backup folder. */
    static Base prepareBase(Path backupRoot, Resolver resolver, String worldFolder,
            int maxDepth, boolean forceFull, boolean trustStamps, BackupArchive.Listener listener) throws IOException {
        return prepareBase(backupRoot, resolver, BackupListing.find(backupRoot), worldFolder,
                maxDepth, forceFull, trustStamps, listener);
    }

    private static Base prepareBase(Path backupRoot, Resolver resolver,
            List<BackupListing.Listed> candidates, String worldFolder,
            int maxDepth, boolean forceFull, boolean trustStamps,
            BackupArchive.Listener listener) throws IOException {
        List<String> notes = new ArrayList<>();
        Consumer<String> note = notes::add;
        if (forceFull) {
            note.accept("Full backup requested (-full), so this one saves the whole world.");
        }
        // A forced full backup skips the search, so no candidate is opened.
        Parent parent = forceFull ? null
                : findParent(backupRoot, resolver, candidates, worldFolder, maxDepth, listener, note);
        FileStamps stamps = null;
        // File times only matter when there is a parent to compare with.
        if (parent != null && trustStamps) {
            stamps = FileStamps.read(backupRoot, parent.key(), worldFolder);
            if (stamps != null) {
                note.accept("Files with the same size and last-modified time as in \""
                        + parent.name() + "\" are not copied again.");
            } else {
                note.accept("No usable file times are saved for \"" + parent.name()
                        + "\", so every file is copied and compared.");
            }
        }
        return new Base(parent, stamps, notes);
    }

    /**
     * Finds the parent (without trusting file times) and plans the backup of
     * {@code worldDir} in one step.
     */
    static Plan plan(Path backupRoot, Resolver resolver, Path worldDir, String worldFolder,
            int maxDepth, boolean forceFull, BackupArchive.Listener listener, Consumer<String> note) throws IOException {
        // File times are not trusted here, so every file is hashed and no path is left out of the
        // copy.
        Base base = prepareBase(backupRoot, resolver, worldFolder, maxDepth, forceFull, false, listener);
        base.notes().forEach(note);
        return plan(base, worldDir, worldFolder, Collections.emptySet(), listener);
    }

    /** Hashes {@code worldDir} and creates the finished index of this run, computing {@code needs}. */
    static Plan plan(Base base, Path worldDir, String worldFolder, Set<String> uncovered,
            BackupArchive.Listener listener) throws IOException {
        Parent parent = base.parent();
        Map<String, Hashed> now = hashTree(worldDir, listener);
        // The index is written in path order, while storedHere keeps the walk order from
        // hashTree().
        Map<String, FileEntry> files = new TreeMap<>();
        Map<String, FileEntry> storedHere = new LinkedHashMap<>();
        Set<String> needs = new LinkedHashSet<>();
        long storedBytes = 0;
        long totalBytes = 0;
        for (Map.Entry<String, Hashed> e : now.entrySet()) {
            String name = e.getKey();
            Hashed hashed = e.getValue();
            FileEntry old = parent == null ? null : parent.files().get(name);
            FileEntry entry;
            // Reuse needs both size and hash to match. The reused entry keeps the holder from the
            // parent's merged index, which can be an older backup further up the chain, so needs
            // lists every archive that holds bytes, not just the parent.
            if (old != null && old.size() == hashed.size() && old.sha256().equals(hashed.sha256())) {
                // Unchanged: reference the backup that already holds the content.
                entry = new FileEntry(hashed.sha256(), hashed.size(), old.holder());
                needs.add(old.holder());
            } else {
                entry = new FileEntry(hashed.sha256(), hashed.size(), SELF);
                storedHere.put(name, entry);
                storedBytes += hashed.size();
            }
            files.put(name, entry);
            totalBytes += hashed.size();
        }
        // Files left out of the copy because size and time match the parent: take the parent's entry.
        for (String name : uncovered) {
            FileEntry old = parent == null ? null : parent.files().get(name);
            if (old == null || now.containsKey(name)) {
                throw new IOException("The file " + name
                        + " was left out of the copy but is not in the earlier backup's index.");
            }
            needs.add(old.holder());
            files.put(name, old);
            totalBytes += old.size();
        }
        // The set removes exact duplicates, and sorting makes the needs line independent of walk
        // order.
        List<String> needsList = new ArrayList<>(needs);
        needsList.sort(String.CASE_INSENSITIVE_ORDER);
        // The index writes an empty parent for a full backup, while Plan holds null in that case.
        String parentKey = parent == null ? "" : parent.key();
        // For example, a parent at depth 2 gives depth 3, and a full backup is depth 0.
        int depth = parent == null ? 0 : parent.depth() + 1;
        byte[] manifestBytes = serialize(worldFolder, parentKey, depth, needsList, files, totalBytes);
        return new Plan(manifestBytes, storedHere, storedBytes,
                files.size(), totalBytes,
                parent == null ? null : parent.key(),
                parent == null ? null : parent.file(), depth,
                Collections.unmodifiableList(new ArrayList<>(needsList)));
    }

    /**
     * Serializes the index: the magic line, the header lines, and then one line
     * per file in the order of the map passed in.
     */
    private static byte[] serialize(String world, String parent, int depth, Collection<String> needs,
            Map<String, FileEntry> files, long totalBytes) {
        StringBuilder out = new StringBuilder(files.size() * 100 + 256);
        out.append(MAGIC).append('\n');
        out.append("world\t").append(world).append('\n');
        // For a full backup the parent is empty, so the line is "parent" followed by a tab, which
        // field() reads back as an empty value.
        out.append("parent\t").append(parent).append('\n');
        out.append("depth\t").append(depth).append('\n');
        // With no needs the line is just "needs", which header() reads as an empty list.
        out.append("needs");
        for (String key : needs) {
            out.append('\t').append(key);
        }
        out.append('\n');
        // The count is the number of lines that follow. parseFiles() rejects both fewer and more
        // lines.
        out.append("files\t").append(files.size()).append('\t').append(totalBytes).append('\n');
        for (Map.Entry<String, FileEntry> e : files.entrySet()) {
            FileEntry f = e.getValue();
            out.append(f.sha256()).append('\t').append(f.size()).append('\t')
                    .append(f.holder()).append('\t').append(e.getKey()).append('\n');
        }
        // Paths containing tabs or line breaks never get here, because hashTree() rejects them.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Looks through the candidates, at most {@link #MAX_CANDIDATES} of them, for
     * a backup of this world to build on; {@code null} means a full backup.
     */
    private static Parent findParent(Path backupRoot, Resolver resolver,
            List<BackupListing.Listed> candidates, String worldFolder, int maxDepth,
            BackupArchive.Listener listener, Consumer<String> note) throws IOException {
        int examined = 0;
        for (BackupListing.Listed item : candidates) {
            // The count includes candidates skipped for an unknown type, for being restore backups
            // or for belonging to another world, so at most 25 archives are looked at in total.
            if (examined++ >= MAX_CANDIDATES) {
                break;
            }
            Path backup = item.file();
            String fileName = backup.getFileName().toString();
            String name = BackupNames.logicalName(fileName);
            String key = BackupNames.keyOf(fileName);
            Compression compression = Compression.fromFileName(fileName);
            if (compression == null || BackupNames.isRestoreBackup(name)) {
                continue; // restore backups never serve as a base
            }
            try {
                compression.ensureAvailable();
            } catch (IOException | RuntimeException e) {
                note.accept("Not using \"" + name + "\" as the base: " + e.getMessage());
                continue;
            }
            try (HeadReader head = openHead(backup, compression, true)) {
                Head version = head.head();
                // A backup whose world folder is ".galvavan-world" is accepted whatever the
                // current world folder is called.
                if (!version.world().equals(worldFolder)
                        && !version.world().equals(ArchiveLayout.ROOTLESS_WORLD)) {
                    continue; // a backup of another world
                }
                Manifest manifest = version.manifest();
                if (manifest == null) {
                    note.accept("Comparing with the earlier backup \"" + name
                            + "\" (made without this option, so it is read once).");
                    // Close this reader before the same file is scanned again.
                    head.close();
                    return new Parent(key, name, backup, 0,
                            scan(backup, compression, key, listener));
                }
                // Returning null here ends the search: older candidates are not tried, and the run
                // becomes a full backup.
                if (manifest.depth() > 0
                        && BackupLayout.setFolderOf(backupRoot, backup) == null) {
                    note.accept("The latest backup \"" + name + "\" is an incremental "
                            + "backup stored outside a set folder (made by an older "
                            + "version), so this one saves the whole world and starts a new set.");
                    return null;
                }
                List<String> missing = missingParts(manifest, resolver);
                // A candidate with missing parts is only skipped; the search goes on with the next
                // one.
                if (!missing.isEmpty()) {
                    note.accept("Not using \"" + name + "\" as the base: it needs the backup(s) "
                            + String.join(", ", missing) + ", which is missing.");
                    continue;
                }
                // A maxDepth of 0 or below means no length limit. With maxDepth 3, a parent at
                // depth 3 would make this backup depth 4, so a full backup is made instead; a
                // parent at depth 2 is still accepted. Like the check above, this stops the search
                // rather than trying an older candidate.
                if (maxDepth > 0 && manifest.depth() + 1 > maxDepth) {
                    note.accept("The last " + maxDepth
                            + " backups were incremental, so this one saves the whole world.");
                    return null;
                }
                // Accepted as a parent, the index is needed in full (entry reassignment).
                manifest = head.complete();
                Map<String, FileEntry> files = new HashMap<>(manifest.files().size() * 2);
                for (Map.Entry<String, FileEntry> e : manifest.files().entrySet()) {
                    FileEntry f = e.getValue();
                    // The parent's own content is recorded under the parent's key instead of @.
                    // When plan() reuses such an entry, the new index points back at the parent
                    // and never at itself. scan() gives the same result by writing the key
                    // directly.
                    files.put(e.getKey(), f.holder().equals(SELF)
                            ? new FileEntry(f.sha256(), f.size(), key) : f);
                }
                note.accept("Comparing with the earlier backup \"" + name + "\".");
                return new Parent(key, name, backup, manifest.depth(), files);
            } catch (CancellationException e) {
                // A cancellation ends the run instead of falling back to a full backup.
                throw e;
            } catch (IOException | RuntimeException e) {
                note.accept("Not using \"" + name + "\" as the base: " + e.getMessage());
            }
        }
        note.accept("No earlier backup of this world to compare with, so this one saves the whole world.");
        return null;
    }

    /** Hashes the world of a solid backup: the parent's index for backups made without this option. */
    private static Map<String, FileEntry> scan(Path backup, Compression compression, String key,
            BackupArchive.Listener listener) throws IOException {
        Map<String, FileEntry> files = new HashMap<>();
        byte[] buffer = new byte[BUFFER];
        long totalBytes = 0;
        long reportedAt = 0;
        long entries = 0;
        String world = null;
        MessageDigest hash = Hashing.sha256();
        BackupArchive.Source in = ArchiveLayout.open(backup, compression);
        try {
            BackupArchive.Entry entry;
            while ((entry = in.next()) != null) {
                Cancellation.backup(listener);
                entries++;
                String path = entry.path();
                // The first entry is taken as the world folder without further checks. Every later
                // file must lie below it.
                if (world == null) {
                    world = path;
                    continue;
                }
                if (entry.directory()) {
                    continue; // directories hold no content
                }
                if (!path.startsWith(world + '/')) {
                    throw new IOException("Archive path outside the world folder: " + path);
                }
                // One digest is reused for every file, so it is reset before each one.
                hash.reset();
                long size = 0;
                InputStream content = entry.content();
                int read;
                while ((read = content.read(buffer)) > 0) {
                    hash.update(buffer, 0, read);
                    size += read;
                    totalBytes += read;
                    // Report status steps for a long solid parent scan; not per disk block.
                    if (listener != null && totalBytes - reportedAt >= PROGRESS_STEP) {
                        reportedAt = totalBytes;
                        listener.progress(totalBytes, -1L, files.size());
                        Cancellation.backup(listener);
                    }
                }
                // The read loop stops on -1 at the end of data, or on 0. A 0 means the stream made
                // no progress, and it is treated as damage, not as the end.
                if (read == 0) {
                    throw new IOException("Unreadable data in " + path);
                }
                // For example, with world "W" the path "W/region/a.bin" becomes "region/a.bin",
                // the same relative form hashTree() produces.
                String name = path.substring(world.length() + 1); // '/' has length 1
                // The key is stored as holder directly, so this index follows the same rule as an
                // index merged in findParent().
                if (files.put(name, new FileEntry(Hashing.hex(hash.digest()), size, key)) != null) {
                    throw new IOException("Path appears twice in the archive: " + path);
                }
            }
            // The count covers every entry read: the world folder, directories and files.
            in.finish(entries);
        } finally {
            in.close();
        }
        return files;
    }

    /** Hashes the files under {@code root} into the relative paths of the index format. */
    private static Map<String, Hashed> hashTree(Path root, BackupArchive.Listener listener) throws IOException {
        Map<String, Hashed> result = new LinkedHashMap<>();
        // An array is used because the anonymous visitor cannot assign captured locals.
        long[] progress = new long[2]; // [total bytes, last reported value]
        byte[] buffer = new byte[BUFFER];
        MessageDigest hash = Hashing.sha256();
        TreeWalker.walk(root, new TreeWalker.Visitor() {
            @Override
            public boolean directory(Path dir, String relative, BasicFileAttributes attrs) {
                Cancellation.backup(listener);
                return true;
            }

            @Override
            public void file(Path file, String relative, BasicFileAttributes attrs) throws IOException {
                Cancellation.backup(listener);
                if (relative.indexOf('\t') >= 0 || relative.indexOf('\n') >= 0
                        || relative.indexOf('\r') >= 0) {
                    // The index is tab- and line-based and cannot store such a name.
                    throw new IOException("The file name \"" + relative.replaceAll("[\\t\\r\\n]", "?")
                            + "\" contains a tab or line break, which the incremental index cannot hold.");
                }
                hash.reset();
                long size = 0;
                try (InputStream in = Files.newInputStream(file)) {
                    for (int read; (read = in.read(buffer)) > 0;) {
                        hash.update(buffer, 0, read);
                        size += read;
                        progress[0] += read;
                        // Preparation hashes the entire world; status steps, not per disk block.
                        if (listener != null && progress[0] - progress[1] >= PROGRESS_STEP) {
                            progress[1] = progress[0];
                            listener.progress(progress[0], -1L, result.size());
                            Cancellation.backup(listener);
                        }
                    }
                }
                // relative is the index key. Base.reusable() and the uncovered set use the same
                // form of name.
                result.put(relative, new Hashed(Hashing.hex(hash.digest()), size));
            }
        });
        // A final report gives the exact total; the step reports inside the walk lag by up to 4
        // MiB.
        if (listener != null) {
            listener.progress(progress[0], -1L, result.size());
        }
        return result;
    }

    // -- restore chain ------------------------------------------------------

    /** Looks up a backup file by its key. */
    interface Resolver {
        /** File of the backup the key points to, or {@code null}. */
        Path find(String key) throws IOException;
    }

    /** Backup keys of the {@code needs} list that are not present as a regular file. */
    static List<String> missingParts(Manifest manifest, Resolver resolver) throws IOException {
        return missingParts(manifest.needs(), resolver);
    }

    /** Like {@link #missingParts}, but straight from a {@code needs} list. */
    static List<String> missingParts(List<String> needs, Resolver resolver) throws IOException {
        List<String> missing = new ArrayList<>();
        for (String key : needs) {
            Path part = resolver.find(key);
            // A key that resolves to a directory or other non-regular file also counts as missing.
            if (part == null || !Files.isRegularFile(part)) {
                missing.add(key);
            }
        }
        return missing;
    }

    /** Names of the backups in the list whose index needs {@code key}. */
    static List<String> dependentsOf(List<BackupListing.Listed> candidates, String key) {
        return dependentsOf(candidates, key, null);
    }

    /** Like {@link #dependentsOf(List, String)}, also matching {@code needs} entries equal to {@code removedBy}. */
    static List<String> dependentsOf(List<BackupListing.Listed> candidates, String key,
            String removedBy) {
        List<String> files = new ArrayList<>();
        for (BackupListing.Listed item : candidates) {
            // The name added to the result is the logical name, not the file name.
            String fileName = item.file().getFileName().toString();
            String name = BackupNames.logicalName(fileName);
            Compression compression = Compression.fromFileName(fileName);
            // The backup whose own key is key is skipped, compared case-insensitively like the
            // needs entries below.
            if (compression == null || BackupNames.keyOf(fileName).equalsIgnoreCase(key)) {
                continue;
            }
            try {
                compression.ensureAvailable();
                Manifest manifest = readManifest(item.file(), compression, true);
                if (manifest == null) {
                    continue;
                }
                for (String needed : manifest.needs()) {
                    if (needed.equalsIgnoreCase(key)
                            || removedBy != null && needed.equalsIgnoreCase(removedBy)) {
                        files.add(name);
                        break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable backup is left out.
            }
        }
        return files;
    }

    /**
     * Restores a backup into {@code world}. A backup without an index is
     * extracted directly; for an incremental backup every archive it needs is
     * read once and contributes the files it holds.
     */
    static BackupArchive.Stats extractBackup(Path backup, Compression compression, Resolver resolver,
            Path world, Predicate<String> skip, BackupArchive.Listener listener) throws IOException {
        Manifest manifest = readManifest(backup, compression, false);
        if (manifest == null) {
            return BackupArchive.extract(backup, compression, world, skip, listener);
        }
        // All needed parts are resolved before anything is extracted. A missing part therefore
        // fails before any file is written into world.
        Map<String, Path> parts = new LinkedHashMap<>();
        // `needs` lists every backup holding content of this version.
        for (String key : manifest.needs()) {
            Path part = resolver.find(key);
            if (part == null || !Files.isRegularFile(part)) {
                throw new IOException("This backup is stored relative to the backup with the id \""
                        + key + "\", which is not in the backup folder (was it deleted or renamed?).");
            }
            parts.put(key, part);
        }
        // The archive itself is reached under the self marker, and it is read last, after every
        // part in needs.
        parts.put(SELF, backup);
        Map<String, String> remaining = new HashMap<>(); // path to hash of everything to be restored
        for (Map.Entry<String, FileEntry> e : manifest.files().entrySet()) {
            if (skip != null && skip.test(e.getKey())) {
                continue;
            }
            remaining.put(e.getKey(), e.getValue().sha256());
        }
        Set<String> done = new HashSet<>();
        long filesTotal = 0;
        long dirsTotal = 0;
        long bytesTotal = 0;
        List<String> holders = new ArrayList<>(manifest.needs());
        holders.add(SELF);
        for (String holder : holders) {
            boolean self = holder.equals(SELF);
            Path part = parts.get(holder);
            Compression partCompression = Compression.fromFileName(part.getFileName().toString());
            if (partCompression == null) {
                throw new IOException("Unknown backup file type: " + part.getFileName());
            }
            partCompression.ensureAvailable();
            // Skip every path this archive does not hold.
            Predicate<String> skipInPart = pathInArchive -> {
                if (skip != null && skip.test(pathInArchive)) {
                    return true; // never in `done`, and not in `remaining` either
                }
                FileEntry entry = manifest.files().get(pathInArchive);
                if (entry == null) {
                    return !self; // no entry: a directory, taken from this backup itself
                }
                return !entry.holder().equals(holder); // held by another backup
            };
            // `extract` reports its progress per archive; add what earlier archives restored.
            long baseBytes = bytesTotal;
            long baseFiles = filesTotal;
            BackupArchive.Listener offset = listener == null ? null
                    : new BackupArchive.Listener() {
                        @Override
                        public void progress(long totalBytes, long compressedBytes, long files) {
                            listener.progress(baseBytes + totalBytes, compressedBytes, baseFiles + files);
                        }
                        @Override
                        public boolean cancelled() {
                            return listener.cancelled();
                        }
                    };
            BackupArchive.Stats stats = BackupArchive.extract(part, partCompression, world, skipInPart,
                    remaining, done, offset);
            filesTotal += stats.files();
            bytesTotal += stats.bytes();
            dirsTotal += stats.dirs();
        }
        // Comparing sizes is a quick check; the loop then names the first path that was not
        // restored.
        if (done.size() != remaining.size()) {
            // Fail rather than silently leave files out if the index does not match the backups.
            for (String name : remaining.keySet()) {
                if (!done.contains(name)) {
                    throw new IOException("The backup is incomplete: " + name
                            + " was not found in the backup that should hold it.");
                }
            }
        }
        return new BackupArchive.Stats(filesTotal, dirsTotal, bytesTotal);
    }

}
