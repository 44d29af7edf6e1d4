package com.galvavan.fabric;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The set-folder layout and its routing: a set is {@code <dir>/<name>/base/} plus optional
 * {@code <dir>/<name>/incrementals/}, next to legacy archives lying directly in {@code <dir>}.
 */
final class BackupLayout {

    /** Subfolder holding a set's full bases. */
    static final String BASE_DIR = "base";

    /** Subfolder holding a set's incremental deltas. */
    static final String INCREMENTAL_DIR = "incrementals";

    private BackupLayout() {
    }

    /**
     * Every backup archive under {@code backupDir}: the flat legacy layout (files directly in the
     * folder) plus the base/incrementals subfolders of every set directory. Exactly one level deep,
     * symlinked directories never followed, hidden entries skipped.
     */
    static List<Path> files(Path backupDir) throws IOException {
        List<Path> found = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir)) {
            for (Path p : stream) {
                String fileName = p.getFileName().toString();
                // Hidden entries are skipped at both levels, including whole set folders whose
                // name starts with a dot.
                if (fileName.startsWith(".")) {
                    continue;
                }
                // NOFOLLOW_LINKS keeps a symlinked directory from being scanned as a set folder.
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    // Only base and incrementals are read; any other contents of a set folder are
                    // ignored, and a missing one is skipped by addFrom.
                    addFrom(p.resolve(BASE_DIR), found);
                    addFrom(p.resolve(INCREMENTAL_DIR), found);
                } else if (isBackupFile(p)) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    private static void addFrom(Path dir, List<Path> out) throws IOException {
        // A set with only a base folder, or a subfolder that is a symlink, quietly contributes
        // nothing here.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                if (!p.getFileName().toString().startsWith(".") && isBackupFile(p)) {
                    out.add(p);
                }
            }
        }
    }

    /** Recognised archive extension AND a regular file. */
    private static boolean isBackupFile(Path p) {
        // The name check runs before the filesystem call; Files.isRegularFile follows links by
        // default, so a symlink to an archive file counts.
        return Compression.fromFileName(p.getFileName().toString()) != null
            && Files.isRegularFile(p);
    }

    /**
     * The set directory when {@code file} lies in the standard layout: its folder is
     * {@code base}/{@code incrementals} and that folder's parent is a set directory directly inside
     * {@code backupDir}. Null otherwise.
     */
    static Path setFolderOf(Path backupDir, Path file) {
        Path parent = file.getParent();
        // A file directly in backupDir is the flat legacy layout and has no set; the null checks
        // guard getFileName on a root or bare path.
        if (backupDir.equals(parent) || parent == null || parent.getFileName() == null) {
            return null;
        }
        String folder = parent.getFileName().toString();
        Path set = parent.getParent();
        // Folder names match case-sensitively and the set must be a direct child: <dir>/w/base/a
        // gives <dir>/w, while <dir>/x/w/base/a gives null.
        if ((folder.equals(BASE_DIR) || folder.equals(INCREMENTAL_DIR))
            && set != null && backupDir.equals(set.getParent())) {
            return set;
        }
        return null;
    }

    /** How a new backup should be placed. */
    static final class Placement {

        private final Path setDir;
        private final Path targetDir;
        private final Path flatBase;

        Placement(Path setDir, Path targetDir, Path flatBase) {
            this.setDir = setDir;
            this.targetDir = targetDir;
            this.flatBase = flatBase;
        }

        /** The set directory the placement belongs to. */
        public Path setDir() {
            return this.setDir;
        }

        /** The folder the new archive is written into. */
        public Path targetDir() {
            return this.targetDir;
        }

        /**
         * The parent archive when it lies outside a set folder (old flat layout), null for every
         * set-folder case.
         */
        public Path flatBase() {
            return this.flatBase;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Placement other)) return false;
            return Objects.equals(this.setDir, other.setDir)
                && Objects.equals(this.targetDir, other.targetDir)
                && Objects.equals(this.flatBase, other.flatBase);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.setDir, this.targetDir, this.flatBase);
        }

        @Override
        public String toString() {
            return "Placement[setDir=" + this.setDir
                + ", targetDir=" + this.targetDir
                + ", flatBase=" + this.flatBase + "]";
        }
    }

    /**
     * Places a new save. Without {@code parentFile} it becomes a full base in the set folder named
     * {@code stem}; otherwise it goes into the incrementals folder of the parent's set, and a parent
     * outside the layout gets a set folder named after its stem and is reported as flat base.
     */
    static Placement place(Path backupDir, Path parentFile, String stem) {
        if (parentFile == null) {
            // The stem is used verbatim as the set folder name.
            Path set = backupDir.resolve(stem);
            return new Placement(set, set.resolve(BASE_DIR), null);
        }
        Path set = setFolderOf(backupDir, parentFile);
        Path flatBase = null;
        if (set == null) {
            // A parent outside the layout starts a set named after its stem, and flatBase records
            // where that parent still lies.
            set = backupDir.resolve(BackupNames.stem(parentFile.getFileName().toString()));
            flatBase = parentFile;
        }
        return new Placement(set, set.resolve(INCREMENTAL_DIR), flatBase);
    }

    /** True when {@code file} lies directly in {@code backupDir} or inside the standard layout. */
    static boolean isInsideLayout(Path backupDir, Path file) {
        return backupDir.equals(file.getParent()) || setFolderOf(backupDir, file) != null;
    }

    /**
     * The backup root an archive belongs to: the configured backup directory when the archive lies
     * under it, the folder above the set directory for a file in {@code base}/{@code incrementals},
     * and otherwise the archive's own folder.
     */
    static Path rootOf(Path archive) {
        Path configured = BackupConfig.resolvedBackupDirectory();
        // Path.startsWith compares whole name elements, so /backups2/a is not under /backups.
        if (configured != null && archive.startsWith(configured)) {
            return configured;
        }
        Path parent = archive.getParent();
        // Two ancestors above the folder are required so the returned root is never null:
        // /r/s/base/f gives /r.
        if (parent != null && parent.getFileName() != null && parent.getParent() != null
            && parent.getParent().getParent() != null) {
            String folder = parent.getFileName().toString();
            if (folder.equals(BASE_DIR) || folder.equals(INCREMENTAL_DIR)) {
                // <root>/<set>/base/file → <root>
                return parent.getParent().getParent();
            }
        }
        // Null when the archive is a bare file name without a parent.
        return parent;
    }

    /**
     * Removes the file's parent folder when it is empty and then the set folder if that empties it
     * too — empty-only, innermost first, so it can never destroy an archive.
     */
    static void removeEmptyFolders(Path backupDir, Path file) {
        Path set = setFolderOf(backupDir, file);
        if (set == null) {
            return;
        }
        // Innermost first, so emptying the subfolder can let the set folder become empty and go
        // too.
        FileOps.deleteIfEmpty(file.getParent());
        FileOps.deleteIfEmpty(set);
    }
}
