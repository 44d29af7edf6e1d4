package com.galvavan.neoforge;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The on-disk layout of backups in the backup directory:
 *
 * <pre>
 * &lt;backup-dir&gt;/
 *   .hidden entries                      ignored
 *   &lt;set&gt;/
 *     base/                              base backup files
 *     incrementals/                      incremental backup files
 *   &lt;file&gt;                               flat (legacy) backup files
 * </pre>
 *
 * <p>A backup whose parent is a flat file directly in the backup directory gets its incrementals
 * in a set folder named after that file's stem, with the flat file kept as its base.
 */
final class BackupLayout {
  /**
   * Folder names inside a set folder; setFolderOf, rootOf and place all match on these exact
   * names.
   */
  static final String BASE_DIR = "base";
  static final String INCREMENTAL_DIR = "incrementals";

  private BackupLayout() {}

  /**
   * Every backup FILE in {@code backupDir}, top-level and inside each set's base/incrementals
   * folders, in no particular order. Hidden entries (leading dot) are skipped.
   */
  static List<Path> files(Path backupDir) throws IOException {
    List<Path> found = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir)) {
      for (Path p : stream) {
        String fileName = p.getFileName().toString();
        if (fileName.startsWith(".")) continue; // hidden entries
        // NOFOLLOW_LINKS means a symlinked directory is not scanned as a set. It then fails
        // isRegularFile as well, so it is skipped.
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
          // Any non-hidden directory counts as a set. One with neither subfolder adds nothing,
          // because addFrom returns early.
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
    // A missing subfolder is skipped rather than thrown, so a set with only base/ is listed
    // without error.
    if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
      for (Path p : stream) {
        // Only one level is read; folders nested inside base/ or incrementals/ are never listed.
        if (!p.getFileName().toString().startsWith(".") && isBackupFile(p)) out.add(p);
      }
    }
  }

  /** A regular file whose name carries a recognized compression suffix. */
  private static boolean isBackupFile(Path p) {
    // The name test runs first, so unrecognized names cost no file system call.
    return Compression.fromFileName(p.getFileName().toString()) != null && Files.isRegularFile(p);
  }

  /**
   * The SET folder {@code file} lives in, or null when it sits at the backup directory root
   * (a flat file). Only files directly in a set's {@code base}/{@code incrementals} folder count.
   */
  static Path setFolderOf(Path backupDir, Path file) {
    Path parent = file.getParent();
    // Path.equals compares paths as given, so backupDir and file must be in the same form. A
    // relative path never matches an absolute one.
    if (parent == null || parent.equals(backupDir) || parent.getFileName() == null) return null;
    String folder = parent.getFileName().toString();
    Path set = parent.getParent();
    // Example with backupDir /b: /b/w/base/x.zip gives /b/w; /b/x.zip, /b/w/other/x.zip and
    // /b/a/w/base/x.zip give null.
    if ((folder.equals(BASE_DIR) || folder.equals(INCREMENTAL_DIR))
        && set != null
        && backupDir.equals(set.getParent())) {
      return set;
    }
    return null;
  }

  /**
   * Where a new backup lands: {@code setDir} is the set folder, {@code targetDir} is where its
   * files go, and {@code flatBase} is the flat parent file when the parent lies outside any set
   * folder (null otherwise).
   */
  static final class Placement {
    private final Path setDir;
    private final Path targetDir;
    private final Path flatBase;

    Placement(Path setDir, Path targetDir, Path flatBase) {
      this.setDir = setDir;
      this.targetDir = targetDir;
      this.flatBase = flatBase;
    }

    public Path setDir() {
      return setDir;
    }

    public Path targetDir() {
      return targetDir;
    }

    public Path flatBase() {
      return flatBase;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Placement p)) return false;
      return Objects.equals(setDir, p.setDir)
          && Objects.equals(targetDir, p.targetDir)
          && Objects.equals(flatBase, p.flatBase);
    }

    @Override
    public int hashCode() {
      return Objects.hash(setDir, targetDir, flatBase);
    }

    @Override
    public String toString() {
      return "Placement[setDir="
          + setDir
          + ", targetDir="
          + targetDir
          + ", flatBase="
          + flatBase
          + "]";
    }
  }

  /**
   * Place a new backup. With no {@code parentFile} (a base backup) the set is the folder named
   * {@code stem}. With a parent inside a set folder, the incremental goes into that set;
   * otherwise the parent is a flat base and the folder named after its stem is used, with the
   * parent kept as the flat base.
   */
  static Placement place(Path backupDir, Path parentFile, String stem) {
    if (parentFile == null) {
      Path set = backupDir.resolve(stem);
      // A base backup with no parent always goes into <stem>/base, and flatBase is null.
      return new Placement(set, set.resolve(BASE_DIR), null);
    }
    Path set = setFolderOf(backupDir, parentFile);
    Path flatBase = null;
    if (set == null) {
      // The flat parent stays where it is, and its set folder is named from BackupNames.stem of
      // its file name.
      set = backupDir.resolve(BackupNames.stem(parentFile.getFileName().toString()));
      flatBase = parentFile;
    }
    return new Placement(set, set.resolve(INCREMENTAL_DIR), flatBase);
  }

  /** True iff {@code file} sits directly in the backup directory or in a set's folder. */
  static boolean isInsideLayout(Path backupDir, Path file) {
    // Files in other subfolders, or nested deeper, are outside the layout.
    return backupDir.equals(file.getParent()) || setFolderOf(backupDir, file) != null;
  }

  /**
   * The backup root a backup archive belongs to — the configured directory for configured-folder
   * files, otherwise inferred from layout: a {@code base}/{@code incrementals} folder layout's
   * parent, else the flat parent.
   */
  static Path rootOf(Path archive) {
    Path configured = BackupConfig.resolvedBackupDirectory();
    // startsWith compares whole path components, so a sibling such as /backups2 does not match
    // /backups.
    if (configured != null && archive.startsWith(configured)) return configured;
    Path parent = archive.getParent();
    if (parent != null
        && parent.getFileName() != null
        && parent.getParent() != null
        && parent.getParent().getParent() != null) {
      String folder = parent.getFileName().toString();
      if (folder.equals(BASE_DIR) || folder.equals(INCREMENTAL_DIR)) {
        // Unlike setFolderOf, this checks against no known root, so any base or incrementals
        // folder two levels down is read as layout.
        return parent.getParent().getParent(); // root/<set>/<base|incrementals>/<file>
      }
    }
    return parent;
  }

  /**
   * After removing {@code file}, removes its folder and then its set folder if they are empty.
   * No-op for files outside a set folder.
   */
  static void removeEmptyFolders(Path backupDir, Path file) {
    Path set = setFolderOf(backupDir, file);
    if (set == null) return;
    // The file's own folder goes first, so the set folder can already be empty when it is checked.
    FileOps.deleteIfEmpty(file.getParent()); // non-empty (other files remain): no-op
    FileOps.deleteIfEmpty(set);
  }
}
