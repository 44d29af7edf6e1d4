package com.galvavan.forge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The backups in a folder as /backup list shows them: newest first. */
final class BackupListing {

    /** What the file itself tells about a backup. */
    record Info(Compression algorithm, long archiveSize, long createdMillis) {
    }

    /** One listed backup; {@code info} is null when the backup could not be read. */
    record Listed(BackupIndex.Entry entry, Info info) {
        Path file() {
            return entry.file();
        }
    }

    /** The newest backup that is not automatic. */
    record Recent(String name, long modifiedMillis) {
    }

    /** Newest first; unreadable backups last; equal times by file name. */
    private static final Comparator<Listed> NEWEST_FIRST = Comparator
            .comparingLong((Listed l) -> l.info() == null ? Long.MIN_VALUE : l.info().createdMillis())
            .reversed()
            .thenComparing(l -> l.entry().fileName());

    private BackupListing() {
    }

    static List<Listed> find(Path backupDir) throws IOException {
        return find(BackupIndex.scan(backupDir));
    }

    static List<Listed> find(BackupIndex index) {
        List<Listed> listed = new ArrayList<>();
        for (BackupIndex.Entry entry : index.entries()) {
            listed.add(new Listed(entry, info(entry)));
        }
        listed.sort(NEWEST_FIRST);
        return listed;
    }

    /** Every listed backup the name selects, by name first, then by id. */
    static List<Listed> findByName(List<Listed> all, String name) {
        return BackupIndex.select(all, Listed::entry, name);
    }

    static Recent newestNotAutomatic(Path backupDir) throws IOException {
        for (Listed listed : find(backupDir)) {
            String name = listed.entry().name();
            if (listed.info() != null
                    && !name.toLowerCase(Locale.ROOT).startsWith(AutoBackup.NAME_PREFIX)) {
                return new Recent(name, listed.info().createdMillis());
            }
        }
        return null;
    }

    private static Info info(BackupIndex.Entry entry) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(entry.file(), BasicFileAttributes.class);
            return new Info(Compression.fromFileName(entry.fileName()), attributes.size(),
                    attributes.lastModifiedTime().toMillis());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
