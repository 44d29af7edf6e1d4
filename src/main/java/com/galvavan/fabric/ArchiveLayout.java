package com.galvavan.fabric;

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

final class ArchiveLayout {
    static final String ROOTLESS_WORLD = ".galvavan-world";

    private ArchiveLayout() {
    }

    static final class Layout {
        private final String root;

        Layout(String root) {
            this.root = root == null || root.isEmpty() ? null : root;
        }

        String root() {
            return root;
        }

        boolean rootless() {
            return root == null;
        }

        String world() {
            if (root == null) {
                return ROOTLESS_WORLD;
            }
            int slash = root.lastIndexOf('/');
            return slash < 0 ? root : root.substring(slash + 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Layout)) return false;
            return Objects.equals(root, ((Layout) o).root);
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

    static Layout detect(Path archive, Compression algorithm) throws IOException {
        if (algorithm.isStream()) return detectStream(archive, algorithm);
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            String first = null;
            boolean firstDir = false;
            // Shallowest candidate root of all level.dat files; ties keep
            // the first one encountered (archive order).
            int bestDepth = Integer.MAX_VALUE;
            boolean bestFound = false;
            String bestRoot = null;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = normalize(entry.getName());
                if (path == null || junk(path)) continue;
                if (path.equals("level.dat")) {
                    // A root level.dat cannot be beaten; decide
                    // immediately instead of walking the rest of the
                    // archive.
                    bestFound = true;
                    bestRoot = null;
                    bestDepth = 0;
                    break;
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
                    firstDir = entry.isDirectory() && path.indexOf('/') < 0;
                }
            }
            if (bestFound) return new Layout(bestRoot);
            return fallback(first, firstDir);
        } catch (ZipException e) {
            throw BackupArchive.zipProblem(e);
        }
    }

    /** Layout detection for formats that can only be read in one pass:
     *  stops at a root level.dat. */
    private static Layout detectStream(Path archive, Compression algorithm) throws IOException {
        BackupArchive.Source source = BackupArchive.openSource(archive, algorithm);
        try {
            String first = null;
            boolean firstDir = false;
            // Shallowest candidate root of all level.dat files; ties keep
            // the first one encountered (archive order).
            int bestDepth = Integer.MAX_VALUE;
            boolean bestFound = false;
            String bestRoot = null;
            BackupArchive.Entry entry;
            while ((entry = source.next()) != null) {
                String path = normalize(entry.path());
                if (path == null || junk(path)) continue;
                if (path.equals("level.dat")) {
                    // Root level.dat is unbeatable; stop reading.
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
            if (bestFound) return new Layout(bestRoot);
            return fallback(first, firstDir);
        } finally {
            source.close();
        }
    }

    private static int slashes(String path) {
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') count++;
        }
        return count;
    }

    private static Layout fallback(String first, boolean firstDir) {
        if (first == null) return new Layout(null);
        if (firstDir) return new Layout(first);
        int slash = first.indexOf('/');
        return new Layout(slash > 0 ? first.substring(0, slash) : null);
    }

    static BackupArchive.Source open(Path archive, Compression algorithm) throws IOException {
        Layout layout = detect(archive, algorithm);
        return new NormalizedSource(BackupArchive.openSource(archive, algorithm), layout);
    }

    static String normalize(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String text = raw.indexOf('\\') >= 0 ? raw.replace('\\', '/') : raw;
        // Drops empty and "." segments and joins the rest with '/'.
        StringBuilder out = new StringBuilder(text.length());
        int start = 0;
        while (true) {
            int slash = text.indexOf('/', start);
            String part = slash < 0 ? text.substring(start) : text.substring(start, slash);
            if (!part.isEmpty() && !part.equals(".")) {
                if (out.length() > 0) out.append('/');
                out.append(part);
            }
            if (slash < 0) break;
            start = slash + 1;
        }
        return out.length() == 0 ? null : out.toString();
    }

    static boolean junk(String path) {
        int start = 0;
        while (true) {
            int slash = path.indexOf('/', start);
            String part = slash < 0 ? path.substring(start) : path.substring(start, slash);
            if (part.equals("__MACOSX") || part.equals(".DS_Store") || part.startsWith("._")) return true;
            if (slash < 0) return false;
            start = slash + 1;
        }
    }

    private static boolean unsafe(String path) {
        int start = 0;
        while (true) {
            int slash = path.indexOf('/', start);
            String part = slash < 0 ? path.substring(start) : path.substring(start, slash);
            if (part.equals("..") || part.indexOf(':') >= 0 || part.indexOf('\u0000') >= 0) return true;
            if (slash < 0) return false;
            start = slash + 1;
        }
    }

    private static final byte[] NO_CONTENT = new byte[0];

    /** Entries already passed through {@link #normalize} and queued for
     *  delivery under the canonical world name. Starts with the
     *  synthesized world root folder and backfills missing ancestor
     *  folders as soon as an entry needs them. */
    private static final class NormalizedSource implements BackupArchive.Source {
        private final BackupArchive.Source raw;
        private final Layout layout;
        private final String world;
        private final Deque<BackupArchive.Entry> pending = new ArrayDeque<>();
        private final Set<String> folders = new HashSet<>();
        private long rawEntries;

        NormalizedSource(BackupArchive.Source raw, Layout layout) {
            this.raw = raw;
            this.layout = layout;
            this.world = layout.world();
            pending.add(new BackupArchive.Entry(world, true, new ByteArrayInputStream(NO_CONTENT)));
        }

        @Override
        public BackupArchive.Entry next() throws IOException {
            while (pending.isEmpty()) {
                BackupArchive.Entry entry = raw.next();
                if (entry == null) break;
                rawEntries++;
                accept(entry);
            }
            return pending.pollFirst();
        }

        private void accept(BackupArchive.Entry entry) throws IOException {
            String path = normalize(entry.path());
            if (path == null || junk(path)) return;
            if (unsafe(path)) {
                throw new IOException("Unsafe path in archive: " + entry.path());
            }
            String relative;
            if (layout.root() != null) {
                if (path.equals(layout.root())) return;
                String prefix = layout.root() + "/";
                if (!path.startsWith(prefix)) return;
                relative = path.substring(prefix.length());
            } else {
                relative = path;
            }
            if (relative.isEmpty()) return;
            addParents(relative);
            String full = world + "/" + relative;
            if (entry.directory()) {
                addFolder(full);
            } else {
                pending.addLast(new BackupArchive.Entry(full, false, entry.content()));
            }
        }

        /** Queues every missing ancestor folder ahead of the entry that
         *  needs it, so restoring strictly in stream order still creates
         *  parents before children. */
        private void addParents(String relative) {
            int slash = relative.indexOf('/');
            while (slash >= 0) {
                addFolder(world + "/" + relative.substring(0, slash));
                slash = relative.indexOf('/', slash + 1);
            }
        }

        private void addFolder(String full) {
            if (folders.add(full)) {
                pending.addLast(new BackupArchive.Entry(full, true, new ByteArrayInputStream(NO_CONTENT)));
            }
        }

        @Override
        public void finish(long entryCount) throws IOException {
            raw.finish(rawEntries);
        }

        @Override
        public void close() throws IOException {
            raw.close();
        }
    }
}
