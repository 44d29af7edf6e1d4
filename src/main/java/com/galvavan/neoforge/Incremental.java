package com.galvavan.neoforge;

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
 * Incremental backups: an incremental backup stores only the files that are new or changed since
 * an earlier backup of the world and refers to earlier backups for the rest. Unchanged files stay
 * stored in the archive where they were written first.
 *
 * This is a file-level scheme, not block-level delta: a file that changed is stored again as a
 * whole, every unchanged file is stored only once.
 *
 * The manifest is plain text and sits in the world folder of the archive, right after the folder
 * entry. It lists the parent, the depth, the backups this one takes files from, and every file of
 * the world with its hash, size and the backup that holds it.
 */
final class Incremental {

    /** Where the incremental manifest sits inside an incremental archive. */
    static final String MANIFEST_NAME = ".galvavan-incremental";

    /** Holder marker: the file is stored in this very archive. */
    static final String SELF = "@";

    /**
     * Must be the first line of every manifest. header() refuses any other first line as an
     * unknown format, so changing this text makes existing manifests unreadable.
     */
    private static final String MAGIC = "GalvaVan incremental manifest 1";

    /** How many recent backups to look at when looking for one to build an incremental backup on. */
    private static final int MAX_CANDIDATES = 25;

    /**
     * A 1 MiB read buffer, used for hashing both snapshot files and archive contents.
     */
    private static final int BUFFER = 1 << 20;
    /**
     * Progress is reported once per 4 MiB read (4,194,304 bytes). Cancellation is also checked at
     * each report.
     */
    private static final long PROGRESS_STEP = 4L << 20;

    /** One file of the world: its content hash, its size and where it is stored. */
    record FileEntry(
            String sha256,
            long size,
            // Manifest key of the backup whose archive stores this version, or SELF.
            String holder) {
    }

    /** A parsed manifest: the header and, once read, all files. */
    record Manifest(
            // World folder name the index applies to.
            String world,
            // Manifest key of the backup this one builds on, or "" when it contains everything.
            String parent,
            // Number of incremental steps since the last full backup; 0 for a full backup.
            int depth,
            // Backups that hold files this one uses. For full backups: none.
            List<String> needs,
            long fileCount,
            long totalBytes,
            // All files in manifest order, or null when only the header was parsed.
            Map<String, FileEntry> files) {
    }

    /** The manifest found in an archive. {@code manifest} is null when the archive has none. */
    record Head(
            // The world folder name encoded by the archive.
            String world,
            // Manifest, or null when the archive has none.
            Manifest manifest) {
    }

    /** The result of planning an incremental backup; see {@link #plan}. */
    record Plan(
            // Manifest to store as MANIFEST_NAME.
            byte[] manifestBytes,
            // Files copied into this backup's archive.
            Map<String, FileEntry> storedEntries,
            // Sum of the sizes of the stored files.
            long storedBytes,
            // Number of files in the present.
            long totalFiles,
            // Sum of the present file sizes.
            long totalBytes,
            // Manifest key of the parent backup, or null for a full backup.
            String parent,
            // The parent backup's archive, or null for a full backup.
            Path parentFile,
            // Depth of this backup. 0 for full backups.
            int depth,
            // Backups this one takes files from.
            List<String> needs) {

        /** Relative paths that have to be added as copies. */
        Set<String> stored() {
            return storedEntries.keySet();
        }

        /** How many files are added to this backup's archive as copies. */
        long storedFiles() {
            return storedEntries.size();
        }

        /** Statistics this backup's archive should end up with when everything saves cleanly. */
        BackupArchive.Stats expectedStats(long dirs) {
            // One file more than stored for the manifest itself, whose bytes count too. For
            // example, 3 stored files of 10 bytes in total and a 200-byte manifest give 4 files
            // and 210 bytes.
            return new BackupArchive.Stats(storedEntries.size() + 1L, dirs, storedBytes + manifestBytes.length);
        }
    }

    private Incremental() {
    }

    /**
     * Resolves a backup name to the local file of another backup in the same folder, or null when
     * no such file exists.
     */
    interface Resolver {
        Path find(String holder) throws IOException;
    }

    /** An opened archive whose manifest file list is read only when needed. */
    static final class HeadReader implements AutoCloseable {
        private final BackupArchive.Source source;
        private final Head head;
        private BufferedReader lines;
        private Manifest full;
        private boolean closed;

        private HeadReader(BackupArchive.Source source, Head head,
                           BufferedReader lines) {
            this.source = source;
            this.head = head;
            this.lines = lines;
        }

        Head head() {
            return head;
        }

        /**
         * Parses the file list at most once and caches it. The reader is consumed by then, so it
         * is dropped. A manifest read with headerOnly false already has its files and is returned
         * as is.
         */
        Manifest complete() throws IOException {
            Manifest manifest = head.manifest;
            if (manifest == null || manifest.files != null) return manifest;
            if (full == null) {
                full = parseFiles(lines, manifest);
                lines = null;
            }
            return full;
        }

        @Override public void close() throws IOException {
            if (closed) { return; }
            closed = true;
            source.close();
        }
    }

    static HeadReader openHead(Path archive, Compression algorithm, boolean headerOnly)
            throws IOException {
        BackupArchive.Source source = ArchiveLayout.open(archive, algorithm);
        try {
            BackupArchive.Entry first = source.next();
            // The first entry must be a single, non-empty top-level folder: the world folder.
            // Anything else is rejected outright.
            if (first == null || !first.directory() || first.path().isEmpty()
                    || first.path().indexOf('/') >= 0) {
                throw new IOException("Not a backup made by GalvaVan");
            }
            String world = first.path();
            BackupArchive.Entry second = source.next();
            if (second == null || second.directory()
                    || !second.path().equals(world + '/' + MANIFEST_NAME)) {
                // A second entry that is missing, a folder or anything other than the manifest
                // means a backup without an index, not a damaged one.
                return new HeadReader(source, new Head(world, null), null);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(second.content(),
                    StandardCharsets.UTF_8), 65_536);
            Manifest manifest = header(reader);
            if (headerOnly) {
                // The reader still reads from the open source, so the HeadReader keeps the source
                // open until closed. The caller owns it and must close it.
                return new HeadReader(source, new Head(world, manifest), reader);
            }
            return new HeadReader(source, new Head(world, parseFiles(reader, manifest)), null);
        } catch (IOException | RuntimeException exception) {
            source.close();
            throw exception;
        }
    }

    static Head readHead(Path archive, Compression algorithm, boolean headerOnly)
            throws IOException {
        try (HeadReader reader = openHead(archive, algorithm, headerOnly)) {
            return reader.head();
        }
    }

    /** Archive's manifest, or null when the archive has none. */
    static Manifest readManifest(Path archive, Compression algorithm, boolean headerOnly)
            throws IOException {
        return readHead(archive, algorithm, headerOnly).manifest;
    }

    private static Manifest header(BufferedReader r) throws IOException {
        if (!MAGIC.equals(r.readLine())) throw damaged("unknown format");
        String world = field(r.readLine(), "world");
        String parent = field(r.readLine(), "parent");
        // The cap at Integer.MAX_VALUE keeps this cast from wrapping.
        int depth = (int) number(field(r.readLine(), "depth"), Integer.MAX_VALUE);
        String line = r.readLine();
        List<String> needs = new ArrayList<>();
        // A bare "needs" line means no needs. Each tab-separated name must be a valid holder other
        // than SELF. An empty name, from a doubled or trailing tab, fails the length check.
        if (line == null || !(line.equals("needs") || line.startsWith("needs\t"))) {
            throw damaged("missing 'needs' line");
        }
        if (line.length() > "needs".length()) {
            String refs = line.substring("needs\t".length());
            for (int at = 0; ; ) {
                int tab = refs.indexOf('\t', at);
                String ref = tab < 0 ? refs.substring(at) : refs.substring(at, tab);
                if (!isHolder(ref) || ref.equals(SELF)) {
                    throw damaged("bad backup name in 'needs'");
                }
                needs.add(ref);
                if (tab < 0) break;
                at = tab + 1;
            }
        }
        line = r.readLine();
        if (line == null || !line.startsWith("files\t")) throw damaged("missing 'files' line");
        int tab = line.indexOf('\t', "files".length() + 1);
        // The files line must have exactly two fields, the file count and the total bytes, and
        // both must be non-negative.
        if (tab < 0 || line.indexOf('\t', tab + 1) >= 0) throw damaged("missing 'files' line");
        long files = number(line.substring("files\t".length(), tab), Long.MAX_VALUE);
        long total = number(line.substring(tab + 1), Long.MAX_VALUE);
        return new Manifest(world, parent, depth, Collections.unmodifiableList(new ArrayList<>(needs)), files, total, null);
    }

    private static Manifest parseFiles(BufferedReader reader, Manifest header) throws IOException {
        Map<String, FileEntry> files = new LinkedHashMap<>();
        for (long i = 0; i < header.fileCount; i++) {
            String line = reader.readLine();
            if (line == null) {
                throw damaged("it ends early");
            }
            int tab1 = line.indexOf('\t');
            int tab2 = tab1 < 0 ? -1 : line.indexOf('\t', tab1 + 1);
            int tab3 = tab2 < 0 ? -1 : line.indexOf('\t', tab2 + 1);
            // A file line is hash, size, holder and path separated by tabs, and the path must not
            // be empty. The chained -1 values make any missing tab fail the tab3 check first,
            // before tab1 is used as an index.
            if (tab3 < 0
                    || tab3 == line.length() - 1
                    || !isSha256(line, 0, tab1)
                    || !isHolder(line, tab2 + 1, tab3)) {
                throw damaged("bad file line");
            }
            String path = line.substring(tab3 + 1);
            FileEntry entry = new FileEntry(line.substring(0, tab1),
                    number(line.substring(tab1 + 1, tab2), Long.MAX_VALUE),
                    line.substring(tab2 + 1, tab3));
            // The paths keep manifest order, and a repeated path is refused rather than
            // overwritten.
            if (files.put(path, entry) != null) {
                throw damaged("a file is listed twice");
            }
        }
        // Lines beyond the announced count are refused as well, so the count and the list must
        // agree exactly.
        if (reader.readLine() != null) throw damaged("it has more lines than it announces");
        return new Manifest(header.world, header.parent, header.depth, header.needs,
                header.fileCount, header.totalBytes, files);
    }

    private static String field(String line, String name) throws IOException {
        if (line == null || !line.startsWith(name + '\t')) {
            throw damaged("missing '" + name + "' line");
        }
        return line.substring(name.length() + 1);
    }

    private static long number(String text, long max) throws IOException {
        try {
            long value = Long.parseLong(text);
            // Negative values and values over max are refused. Text that does not parse becomes
            // the same damage error.
            if (value < 0 || value > max) throw damaged("number out of range");
            return value;
        } catch (NumberFormatException e) {
            throw damaged("bad number");
        }
    }

    private static boolean isSha256(CharSequence text, int start, int end) {
        // Exactly 64 lowercase hex digits; uppercase is refused.
        if (end - start != 64) return false;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    private static boolean isHolder(CharSequence text, int start, int end) {
        int length = end - start;
        // SELF is accepted first. Other names need 1 to 256 characters with no control characters.
        if (length == 1 && text.charAt(start) == SELF.charAt(0)) return true;
        if (length < 1 || length > 256) return false;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\t' || c == '\n' || c == '\r' || c < 0x20) return false;
        }
        return true;
    }

    private static boolean isHolder(String text) {
        return isHolder(text, 0, text.length());
    }

    private static IOException damaged(String what) {
        return new IOException("The index inside this backup is damaged (" + what + ").");
    }

    /** A backup chosen as an incremental backup's parent: the complete index to compare against. */
    record Parent(
            // Storage key of the parent; becomes the new backup's parent line.
            String key,
            // Logical name for messages.
            String name,
            // The parent archive's file in the backup folder.
            Path file,
            // Depth of the parent backup.
            int depth,
            // The parent backup's complete index, every file already attributed to where it is stored.
            Map<String, FileEntry> files) {
    }

    private record Hashed(String sha256, long size) {
    }

    /**
     * Decides whether and against which earlier backup this backup is stored incrementally. The
     * result has no parent when a full backup is due; its notes say why. With
     * {@code useDirectoryStamps}, the file stamps saved for the parent are loaded so unchanged files
     * can be skipped before hashing.
     */
    static Base prepareBase(Path backupDir, Resolver resolver, String folder, int fullEvery,
                            boolean full, boolean useDirectoryStamps, BackupArchive.Listener listener)
            throws IOException {
        return prepareBase(backupDir, resolver, BackupListing.find(backupDir), folder,
                fullEvery, full, useDirectoryStamps, listener);
    }

    static Base prepareBase(Path backupDir, BackupIndex backupIndex, String folder, int fullEvery,
                            boolean full, boolean useDirectoryStamps, BackupArchive.Listener listener)
            throws IOException {
        return prepareBase(backupDir, backupIndex::findByKey, BackupListing.find(backupIndex),
                folder, fullEvery, full, useDirectoryStamps, listener);
    }

    private static Base prepareBase(Path backupDir, Resolver resolver, List<BackupListing.Listed> listed,
                            String folder, int fullEvery, boolean full, boolean useDirectoryStamps,
                            BackupArchive.Listener listener) throws IOException {
        List<String> notes = new ArrayList<>();
        Consumer<String> say = notes::add;
        if (full) say.accept("Full backup requested (-full), so this one saves the whole world.");
        Parent parent = full ? null : findParent(backupDir, resolver, listed, folder, fullEvery,
                listener, say);
        FileStamps stamps = null;
        // Stamps are loaded only when there is a parent. Without one, reusable() always returns
        // null.
        if (parent != null && useDirectoryStamps) {
            stamps = FileStamps.read(backupDir, parent.key, folder);
            say.accept(stamps == null
                    ? "No usable file times are saved for \"" + parent.name
                            + "\", so every file is copied and compared."
                    : "Files with the same size and last-modified time as in \""
                            + parent.name + "\" are not copied again.");
        }
        return new Base(parent, stamps, notes);
    }

    /** A resolved backup base: the parent index and optional file stamps to skip copies with. */
    record Base(Parent parent, FileStamps stamps, List<String> notes) {

        /** Whether a parent and matching stamp index make safe pre-copy reuse possible. */
        boolean canSkipCopies() {
            return parent != null && stamps != null;
        }

        /** Existing reusable entry for an unchanged file, or null when it must be copied. */
        FileEntry reusable(String relative, long size, long modified) {
            if (!canSkipCopies()) return null;
            FileEntry previous = parent.files.get(relative);
            // A file is reusable only when the parent index, the saved stamp and the present file
            // agree on size, and the stamp's modified time also matches to the nanosecond.
            if (previous == null || previous.size != size) return null;
            Snapshot.Stamp stamp = stamps.get(relative);
            return stamp != null && stamp.size() == size && stamp.modifiedNanos() == modified
                    ? previous : null;
        }

        /** Predicate form of {@link #reusable(String, long, long)} for the copier. */
        Snapshot.Unchanged unchanged() {
            return (relative, size, modified) -> reusable(relative, size, modified) != null;
        }
    }

    /**
     * Decides the base without file stamps, passes its notes to {@code log} and plans the backup.
     */
    static Plan plan(Path backupDir, Resolver resolver, Path snapshotRoot, String folder,
                     int fullEvery, boolean full, BackupArchive.Listener listener, Consumer<String> log)
            throws IOException {
        // No stamps means no skipped copies, so the empty reused set is correct and every file is
        // hashed.
        Base base = prepareBase(backupDir, resolver, folder, fullEvery, full, false, listener);
        base.notes.forEach(log);
        return plan(base, snapshotRoot, folder, Collections.emptySet(), listener);
    }

    /**
     * Builds the next manifest for the folder and divides everything into files to be copied and to
     * be reused. {@code snapshotRoot} is the world's copy in the snapshot; its files are hashed and
     * compared with the parent's index, without reading the old backups. {@code reusedPaths} lists
     * files the caller left out of the copy as unchanged; they are taken from the parent's index
     * without being hashed. A path in the set that is missing from the parent index, or that was
     * copied after all, surfaces as IOException.
     */
    static Plan plan(Base base, Path snapshotRoot, String folder,
                     Set<String> reusedPaths, BackupArchive.Listener listener) throws IOException {
        Parent parent = base.parent;

        Map<String, Hashed> present = hashTree(snapshotRoot, listener);

        // Attribute every file to the archive that stores it: this one, or an earlier backup.
        // Unchanged files keep their earlier holder and are not copied into this backup's archive.
        Map<String, FileEntry> files = new TreeMap<>();
        Map<String, FileEntry> stored = new LinkedHashMap<>();
        Set<String> needs = new LinkedHashSet<>();
        long storedBytes = 0;
        long totalBytes = 0;
        for (Map.Entry<String, Hashed> entry : present.entrySet()) {
            String relative = entry.getKey();
            Hashed hashed = entry.getValue();
            FileEntry old = parent == null ? null : parent.files.get(relative);
            FileEntry current;
            // A file is reused only when both size and hash match. It keeps the holder from the
            // parent index, which is the parent's key or an older backup's key and never SELF.
            if (old != null && old.size == hashed.size && old.sha256.equals(hashed.sha256)) {
                current = new FileEntry(hashed.sha256, hashed.size, old.holder);
                needs.add(current.holder);
            } else {
                current = new FileEntry(hashed.sha256, hashed.size, SELF);
                stored.put(relative, current);
                storedBytes += hashed.size;
            }
            files.put(relative, current);
            totalBytes += hashed.size;
        }

        // Files left out of the copy as unchanged are taken over from the parent's index.
        for (String relative : reusedPaths) {
            FileEntry old = parent == null ? null : parent.files.get(relative);
            // A path that was also hashed means it was copied after all. Either case is refused so
            // that no file is counted twice or taken from nowhere.
            if (old == null || present.containsKey(relative)) {
                throw new IOException("The file " + relative
                        + " was left out of the copy but is not in the earlier backup's index.");
            }
            needs.add(old.holder);
            // The parent's entry is taken unchanged, holder included, without reading the file.
            files.put(relative, old);
            totalBytes += old.size;
        }

        List<String> needList = new ArrayList<>(needs);
        // The needs are sorted case-insensitively. extractBackup reads the parts in this order and
        // this archive last.
        needList.sort(String.CASE_INSENSITIVE_ORDER);
        String parentKey = parent == null ? "" : parent.key;
        // A full backup has depth 0, and each incremental one is one more than its parent.
        int depth = parent == null ? 0 : parent.depth + 1;
        byte[] manifest = serialize(folder, parentKey, depth, needList, files, totalBytes);

        return new Plan(manifest, stored, storedBytes, files.size(), totalBytes,
                parent == null ? null : parent.key, parent == null ? null : parent.file, depth,
                Collections.unmodifiableList(new ArrayList<>(needList)));
    }

    private static byte[] serialize(String folder, String parent, int depth, Collection<String> needs,
                                    Map<String, FileEntry> files, long totalBytes) {
        // Capacity estimate of about 100 characters per file line plus the header, to limit
        // regrowth.
        StringBuilder out = new StringBuilder(files.size() * 100 + 256);
        out.append(MAGIC).append('\n');
        out.append("world\t").append(folder).append('\n');
        // An empty parent still writes "parent" and a tab, which field() reads back as an empty
        // value.
        out.append("parent\t").append(parent).append('\n');
        out.append("depth\t").append(depth).append('\n');
        out.append("needs");
        for (String need : needs) {
            out.append('\t').append(need);
        }
        out.append('\n');
        out.append("files\t").append(files.size()).append('\t').append(totalBytes).append('\n');
        for (Map.Entry<String, FileEntry> e : files.entrySet()) {
            FileEntry f = e.getValue();
            out.append(f.sha256).append('\t').append(f.size).append('\t').append(f.holder)
                    .append('\t').append(e.getKey()).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Walks the listed backups, opens each backup of the world and looks at its manifest header. A
     * backup is used as parent when all parts it needs are in the folder; its index is then read. A
     * backup made without this feature has no index and is read once.
     */
    private static Parent findParent(Path backupDir, Resolver resolver,
                                     List<BackupListing.Listed> listed, String folder, int fullEvery,
                                     BackupArchive.Listener listener, Consumer<String> log)
            throws IOException {
        int tested = 0;
        for (BackupListing.Listed backup : listed) {
            // Counts every listed entry, including those skipped below, so at most MAX_CANDIDATES
            // files are looked at.
            if (tested++ >= MAX_CANDIDATES) break;
            Path file = backup.file();
            String fileName = file.getFileName().toString();
            String name = BackupNames.logicalName(fileName);
            String key = BackupNames.keyOf(fileName);
            Compression algorithm = Compression.fromFileName(fileName);
            // Files of unknown type and restore backups are never used as a base.
            if (algorithm == null || BackupNames.isRestoreBackup(name)) continue;
            try {
                algorithm.ensureAvailable();
            } catch (IOException | RuntimeException e) {
                log.accept("Not using \"" + name + "\" as the base: " + e.getMessage());
                continue;
            }
            try {
                try (HeadReader header = openHead(file, algorithm, true)) {
                    Head head = header.head();
                    // Only backups of this world folder, or ones stored under ".galvavan-world",
                    // qualify.
                    if (!head.world.equals(folder) && !head.world.equals(ArchiveLayout.ROOTLESS_WORLD)) {
                        continue;
                    }
                    Manifest manifest = head.manifest;
                    if (manifest == null) {
                        // A backup made before this feature has no index, so it is hashed once.
                        log.accept("Comparing with the earlier backup \"" + name
                                + "\" (made without this option, so it is read once).");
                        // Releases this archive before scan opens the same file again. The later
                        // close from try-with-resources is a no-op because close() is guarded.
                        header.close();
                        // Without a manifest the base is treated as depth 0, so the new backup
                        // gets depth 1, and every file's holder is this backup's key.
                        return new Parent(key, name, file, 0, scan(file, algorithm, key, listener));
                    }
                    // This returns instead of trying older backups, so the whole search ends in a
                    // full backup.
                    if (manifest.depth > 0 && BackupLayout.setFolderOf(backupDir, file) == null) {
                        // An incremental backup outside a set folder is not built on; a new set
                        // starts with a full backup.
                        log.accept("The latest backup \"" + name
                                + "\" is an incremental backup stored outside a set folder"
                                + " (made by an older version), so this one saves the whole world"
                                + " and starts a new set.");
                        return null;
                    }
                    // Whether every part the old one builds on is there is decided from the header
                    // alone, before its file list is read.
                    List<String> missing = missingParts(manifest, resolver);
                    if (!missing.isEmpty()) {
                        log.accept("Not using \"" + name + "\" as the base: it needs the backup(s) "
                                + String.join(", ", missing) + ", which is missing.");
                        // A base with missing parts is skipped and the next listed backup is
                        // tried.
                        continue;
                    }
                    // The new depth would be the parent's depth plus one. With fullEvery 3, a
                    // parent at depth 3 gives 4 > 3, so a full backup follows at most 3
                    // incremental ones. A fullEvery of 0 or less never forces a full backup.
                    if (fullEvery > 0 && manifest.depth + 1 > fullEvery) {
                        log.accept("The last " + fullEvery
                                + " backups were incremental, so this one saves the whole world.");
                        return null;
                    }
                    Manifest complete = header.complete();
                    // The capacity is sized for the entry count so the copy does not rehash while
                    // filling.
                    Map<String, FileEntry> files = new HashMap<>(complete.files.size() * 2);
                    for (Map.Entry<String, FileEntry> e : complete.files.entrySet()) {
                        FileEntry f = e.getValue();
                        // A holder of SELF in the parent's manifest means the parent's own
                        // archive, so it is rewritten to the parent's key. Every holder in a
                        // Parent is therefore a real backup key, and the new manifest never lists
                        // SELF among its needs, which header() would reject.
                        files.put(e.getKey(),
                                f.holder.equals(SELF) ? new FileEntry(f.sha256, f.size, key) : f);
                    }
                    log.accept("Comparing with the earlier backup \"" + name + "\".");
                    return new Parent(key, name, file, manifest.depth, files);
                }
            } catch (CancellationException cancel) {
                throw cancel;
            } catch (IOException | RuntimeException e) {
                log.accept("Not using \"" + name + "\" as the base: " + e.getMessage());
            }

        }
        log.accept("No earlier backup of this world to compare with, so this one saves the whole world.");
        return null;
    }

    /** Builds the index of an archive without manifest by hashing its files - the slow path. */
    private static Map<String, FileEntry> scan(Path archive, Compression algorithm, String key,
                                               BackupArchive.Listener listener) throws IOException {
        Map<String, FileEntry> files = new HashMap<>();
        byte[] buffer = new byte[BUFFER];
        long read = 0;
        long reported = 0;
        long entryCount = 0;
        String folder = null;
        MessageDigest digest = Hashing.sha256();
        BackupArchive.Source source = ArchiveLayout.open(archive, algorithm);
        try {
            BackupArchive.Entry entry;
            while ((entry = source.next()) != null) {
                Cancellation.backup(listener);
                entryCount++;
                String path = entry.path();
                // The first entry is taken as the world folder. Every later file must lie below
                // it, and its index key drops the folder prefix.
                if (folder == null) {
                    folder = path;
                    continue;
                }
                if (entry.directory()) continue;
                if (!path.startsWith(folder + '/')) {
                    throw new IOException("Archive path outside the world folder: " + path);
                }
                digest.reset();
                long size = 0;
                InputStream body = entry.content();
                int n;
                while ((n = body.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                    size += n;
                    read += n;
                    if (listener != null && read - reported >= PROGRESS_STEP) {
                        reported = read;
                        listener.progress(read, -1, files.size());
                        Cancellation.backup(listener);
                    }
                }
                // read returns 0 only without progress here, since the buffer is never empty. That
                // is treated as unreadable data instead of being taken as the end of the file.
                if (n == 0) {
                    throw new IOException("Unreadable data in " + path);
                }
                String relative = path.substring(folder.length() + 1);
                // Every file of a legacy archive is held by that archive, under its key.
                if (files.put(relative, new FileEntry(Hashing.hex(digest.digest()), size, key)) != null) {
                    throw new IOException("Path appears twice in the archive: " + path);
                }
            }
            source.finish(entryCount);
        } finally {
            source.close();
        }
        return files;
    }

    /** Hashes every file below {@code root}, keyed by relative path in walk order. */
    private static Map<String, Hashed> hashTree(Path root, BackupArchive.Listener listener)
            throws IOException {
        Map<String, Hashed> result = new LinkedHashMap<>();
        // Index 0 holds the bytes read so far and index 1 the count at the last progress report.
        // An array lets the visitor class update them.
        long[] read = new long[2];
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
                // The manifest separates fields by tabs and entries by line breaks, so such a name
                // could not be read back.
                if (relative.indexOf('\t') >= 0 || relative.indexOf('\n') >= 0
                        || relative.indexOf('\r') >= 0) {
                    throw new IOException("The file name \""
                            + relative.replaceAll("[\\t\\r\\n]", "?")
                            + "\" contains a tab or line break, which the incremental index cannot hold.");
                }
                digest.reset();
                long size = 0;
                try (InputStream in = Files.newInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        digest.update(buffer, 0, n);
                        size += n;
                        read[0] += n;
                        if (listener != null && read[0] - read[1] >= PROGRESS_STEP) {
                            read[1] = read[0];
                            listener.progress(read[0], -1, result.size());
                            Cancellation.backup(listener);
                        }
                    }
                }
                result.put(relative, new Hashed(Hashing.hex(digest.digest()), size));
            }
        });
        // A last report so the final total is shown even when under one step remained.
        if (listener != null) {
            listener.progress(read[0], -1, result.size());
        }
        return result;
    }

    /**
     * The backups a manifest needs that the resolver cannot find. Only existence is checked; nothing
     * is decompressed.
     */
    static List<String> missingParts(Manifest manifest, Resolver resolver) throws IOException {
        return missingParts(manifest.needs, resolver);
    }

    static List<String> missingParts(List<String> needs, Resolver resolver) throws IOException {
        List<String> missing = new ArrayList<>();
        for (String holder : needs) {
            Path local = resolver.find(holder);
            // A name that cannot be resolved and one that resolves to something other than a
            // regular file both count as missing. The order of needs is kept.
            if (local == null || !Files.isRegularFile(local)) {
                missing.add(holder);
            }
        }
        return missing;
    }

    /** Names of the other backups whose manifest needs the backup with the given key. */
    static List<String> dependentsOf(List<BackupListing.Listed> listed, String key) {
        return dependentsOf(listed, key, null);
    }

    /** As {@link #dependentsOf(List, String)}, also matching a second name. */
    static List<String> dependentsOf(List<BackupListing.Listed> listed, String key, String also) {
        List<String> result = new ArrayList<>();
        for (BackupListing.Listed backup : listed) {
            String fileName = backup.file().getFileName().toString();
            String name = BackupNames.logicalName(fileName);
            Compression algorithm = Compression.fromFileName(fileName);
            // The backup itself is never listed as its own dependent. Keys and needs are compared
            // ignoring case.
            if (algorithm == null || BackupNames.keyOf(fileName).equalsIgnoreCase(key)) continue;
            try {
                algorithm.ensureAvailable();
                Manifest manifest = readManifest(backup.file(), algorithm, true);
                if (manifest == null) continue;
                for (String need : manifest.needs) {
                    if (need.equalsIgnoreCase(key) || (also != null && need.equalsIgnoreCase(also))) {
                        result.add(name);
                        break;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Backups that cannot be read are skipped.
            }
        }
        return result;
    }

    /**
     * Extracts an archive including its world prefix into {@code targetRoot}. For a backup without
     * manifest this is ordinary extraction. For an incremental backup every needed backup is read in
     * the manifest's order and this archive last, each contributing only the files it holds.
     */
    static BackupArchive.Stats extractBackup(Path archive, Compression algorithm, Resolver resolver,
                                             Path targetRoot, Predicate<String> skip,
                                             BackupArchive.Listener listener) throws IOException {
        Manifest manifest = readManifest(archive, algorithm, false);
        if (manifest == null) {
            return BackupArchive.extract(archive, algorithm, targetRoot, skip, listener);
        }

        Map<String, Path> parts = new LinkedHashMap<>();
        // Every needed part is resolved before anything is extracted, so a missing part fails with
        // nothing written.
        for (String need : manifest.needs) {
            Path local = resolver.find(need);
            if (local == null || !Files.isRegularFile(local)) {
                throw new IOException("This backup is stored relative to the backup with the id \""
                        + need + "\", which is not in the backup folder (was it deleted or renamed?).");
            }
            parts.put(need, local);
        }
        parts.put(SELF, archive);

        // Expected hash of every file to restore, by relative path.
        Map<String, String> keyByPath = new HashMap<>();
        for (Map.Entry<String, FileEntry> f : manifest.files.entrySet()) {
            if (skip != null && skip.test(f.getKey())) continue;
            keyByPath.put(f.getKey(), f.getValue().sha256);
        }

        Set<String> claimed = new HashSet<>();
        long files = 0;
        long dirs = 0;
        long bytes = 0;
        List<String> parents = new ArrayList<>(manifest.needs);
        parents.add(SELF);
        for (String part : parents) {
            boolean mine = part.equals(SELF);
            Path partArchive = parts.get(part);
            // Each part's compression comes from its own file name and may differ from this
            // archive's.
            Compression partAlgorithm = Compression.fromFileName(partArchive.getFileName().toString());
            if (partAlgorithm == null) {
                throw new IOException("Unknown backup file type: " + partArchive.getFileName());
            }
            partAlgorithm.ensureAvailable();
            // Returns true for paths to leave out of this part. Each indexed file comes only from
            // its holder, and entries absent from the index only from this archive.
            Predicate<String> only = path -> {
                if (skip != null && skip.test(path)) return true;
                FileEntry entry = manifest.files.get(path);
                if (entry == null) {
                    // Entries outside the index are taken only from this archive.
                    return !mine;
                }
                // Each file comes only from the archive that holds it.
                return !entry.holder.equals(part);
            };
            // Copies of the running totals, so progress keeps rising across parts instead of
            // restarting for each archive.
            long baseBytes = bytes;
            long baseFiles = files;
            BackupArchive.Listener offset = listener == null ? null : new BackupArchive.Listener() {
                @Override public void progress(long restored, long archiveBytes, long restoredFiles) {
                    listener.progress(baseBytes + restored, archiveBytes, baseFiles + restoredFiles);
                }

                @Override public boolean cancelled() {
                    return listener.cancelled();
                }
            };
            BackupArchive.Stats stats = BackupArchive.extract(partArchive, partAlgorithm, targetRoot,
                    only, keyByPath, claimed, offset);
            files += stats.files();
            bytes += stats.bytes();
            dirs += stats.dirs();
        }

        // Comparing sizes first avoids the search when every expected path was claimed. Otherwise
        // the first unclaimed path is named.
        if (claimed.size() != keyByPath.size()) {
            for (String path : keyByPath.keySet()) {
                if (!claimed.contains(path)) {
                    throw new IOException("The backup is incomplete: " + path
                            + " was not found in the backup that should hold it.");
                }
            }
        }
        return new BackupArchive.Stats(files, dirs, bytes);
    }
}
