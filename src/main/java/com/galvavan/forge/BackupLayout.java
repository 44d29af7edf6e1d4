package com.galvavan.forge;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/// Where backups live inside the single backup folder.
///
/// Each backup set gets its own sub-folder holding one full archive (`base/`) and any incrementals
/// (`incrementals/`) made on top of it. Archives lying directly in the folder (the flat layout) are
/// still found. Everything here is structural only: nothing checks containment against the root.
final class BackupLayout {
    /**
     * Folder names are compared exactly. `setFolderOf` and `rootOf` recognise a set item only by
     * one of these two names.
     */
    static final String BASE_DIR = "base";
    static final String INCREMENTAL_DIR = "incrementals";

    private BackupLayout() {
    }

    /// All backup archives in `backupDir`: flat files at the top level plus the `base/` and
    /// `incrementals/` contents of each set folder. Hidden entries are skipped.
    static List<Path> files(Path backupDir) throws IOException {
        List<Path> found = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir)) {
            for (Path p : stream) {
                String fileName = p.getFileName().toString();
                if (fileName.startsWith(".")) {
                    continue;
                }
                // A linked folder is not walked as a set. `isBackupFile` then rejects it because
                // its target is not a regular file.
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    // Every visible sub-folder is probed. One without `base/` or `incrementals/`
                    // adds nothing, and each set's base archives are listed before its
                    // incrementals.
                    addFrom(p.resolve(BASE_DIR), found);
                    addFrom(p.resolve(INCREMENTAL_DIR), found);
                    continue;
                }
                if (isBackupFile(p)) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    private static void addFrom(Path dir, List<Path> out) throws IOException {
        // A missing `base/` or `incrementals/`, or a link in its place, is skipped rather than
        // raising an exception.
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

    private static boolean isBackupFile(Path p) {
        // `isRegularFile` follows links, so a link to a file with an archive name is counted.
        return Compression.fromFileName(p.getFileName().toString()) != null && Files.isRegularFile(p);
    }

    /// A backup's destination in the single backup folder.
    ///
    /// @param setDir     the backup set folder (`.../<stem>/`)
    /// @param targetDir  where this write goes: `base/` for a full, `incrementals/` for an increment
    /// @param flatBase   the flat-layout parent archive an increment pairs with, or `null` for a full
    ///                   or when the parent already sits in a set folder
    record Placement(Path setDir, Path targetDir, Path flatBase) {
    }

    /// Decide where an archive named after `newArchive` should go inside the single backup folder.
    static Placement place(Path singleBackupDir, Path nearestParent, String newArchive) {
        // A full backup starts its own set folder named after the archive itself, e.g.
        // `<root>/<newArchive>/base`.
        if (nearestParent == null) {
            Path set = singleBackupDir.resolve(newArchive);
            return new Placement(set, set.resolve(BASE_DIR), null);
        }
        Path set = setFolderOf(singleBackupDir, nearestParent);
        Path flatBase = null;
        // The parent lies flat in the root. The increment's set is named after the parent's stem,
        // and the parent is reported as `flatBase`.
        if (set == null) {
            set = singleBackupDir.resolve(BackupNames.stem(nearestParent.getFileName().toString()));
            flatBase = nearestParent;
        }
        return new Placement(set, set.resolve(INCREMENTAL_DIR), flatBase);
    }

    static boolean isInsideLayout(Path singleBackupDir, Path candidate) {
        // True for flat files directly in the root and for items in a set's `base/` or
        // `incrementals/`. Deeper paths are false.
        return singleBackupDir.equals(candidate.getParent()) || setFolderOf(singleBackupDir, candidate) != null;
    }

    /// The backup root `archive` belongs to: the configured backup folder when it lies under it,
    /// else the folder above its set for set-layout items, else its own parent (flat files at the
    /// backup root).
    static Path rootOf(Path archive) {
        Path configured = BackupConfig.resolvedBackupDirectory();
        // `startsWith` compares whole path elements, not a string prefix.
        if (configured != null && archive.startsWith(configured)) {
            return configured;
        }
        Path parent = archive.getParent();
        // Needs three ancestors. For example, `/r/set/base/a` has parent `base`, then `set`, then
        // `/r`, and `/r` is returned.
        if (parent != null && parent.getFileName() != null && parent.getParent() != null
                && parent.getParent().getParent() != null) {
            String folder = parent.getFileName().toString();
            if (folder.equals(BASE_DIR) || folder.equals(INCREMENTAL_DIR)) {
                return parent.getParent().getParent();
            }
        }
        return parent;
    }

    /// After deleting `archive`, remove its `base`/`incrementals` folder and then its set folder if
    /// they are empty. A no-op for anything outside the set layout.
    static void removeEmptyFolders(Path singleBackupDir, Path archive) {
        Path set = setFolderOf(singleBackupDir, archive);
        if (set == null) {
            return;
        }
        // The inner folder goes first, because the set folder can only be empty once it is gone.
        // Both deletes do nothing on a non-empty folder.
        FileOps.deleteIfEmpty(archive.getParent());
        FileOps.deleteIfEmpty(set);
    }

    /// The backup set folder `<root>/<set>` that `archive` lies in under `<set>/base` or
    /// `<set>/incrementals`, or `null`. Structural only — no containment check against the root.
    static Path setFolderOf(Path singleBackupDir, Path archive) {
        Path folder = archive.getParent();
        // A backup directly in the root is in the flat layout.
        if (folder == null || folder.equals(singleBackupDir) || folder.getFileName() == null) {
            return null;
        }
        String folderName = folder.getFileName().toString();
        Path set = folder.getParent();
        if (!folderName.equals(BASE_DIR) && !folderName.equals(INCREMENTAL_DIR)
                || set == null || !singleBackupDir.equals(set.getParent())) {
            return null;
        }
        return set;
    }
}
