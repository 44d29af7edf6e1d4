package com.galvavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupNamesTest {
    @TempDir
    Path tmp;

    @Test
    void fileNamesCarryNameAndId() {
        String file = BackupNames.fileName("My save", "3f9a0c1b", Compression.ZSTD);
        assertEquals("My save~3f9a0c1b.tar.zst", file);
        assertEquals(Compression.ZSTD, Compression.fromFileName(file));
        assertEquals("My save", BackupNames.logicalName(file));
        assertEquals("3f9a0c1b", BackupNames.idOf(file));
        assertEquals("3f9a0c1b", BackupNames.keyOf(file));
        assertEquals("My save~3f9a0c1b", BackupNames.stem(file));
        // An older file without an id is known by its stem.
        assertNull(BackupNames.idOf("old world.zip"));
        assertEquals("old world", BackupNames.keyOf("old world.zip"));
        assertEquals("old world", BackupNames.logicalName("old world.zip"));
        assertNull(Compression.fromFileName(".ez-backup-1.partial"));
        String id = BackupNames.newId(Set.of("3f9a0c1b"));
        assertEquals(id, BackupNames.idOf(BackupNames.fileName("x", id, Compression.ZIP)));
    }

    @Test
    void restoreBackupsAndBadNamesAreRecognised() {
        assertTrue(BackupNames.isRestoreBackup(BackupNames.RESTORE_PREFIX + "20240101-120000"));
        assertFalse(BackupNames.isRestoreBackup("my restore"));
        assertNull(BackupNames.nameProblem("My save 2"));
        assertNotNull(BackupNames.nameProblem("a/b"));
        assertNotNull(BackupNames.nameProblem(".hidden"));
        assertNotNull(BackupNames.nameProblem("x".repeat(BackupLimits.MAX_NAME_LENGTH + 1)));
    }

    @Test
    void commandNamesParseBackWithConfirm() {
        for (String name : new String[] {"my save", "old confirm", "\"quoted\\"}) {
            CommandFlags.NameConfirm typed = CommandFlags.parseNameConfirm(BackupNames.commandName(name) + " confirm");
            assertEquals(name, typed.name());
            assertTrue(typed.confirm());
            assertEquals(name, CommandFlags.parseNameConfirm(BackupNames.commandName(name)).name());
        }
    }

    @Test
    void listingIsNewestFirst() throws IOException {
        String[] names = {"auto-20240101-000000~00000001.zip", "manual~00000002.zip", "old.zip"};
        long[] times = {3_000_000, 2_000_000, 1_000_000};
        for (int i = 0; i < names.length; i++) {
            Path file = Files.writeString(tmp.resolve(names[i]), "x");
            Files.setLastModifiedTime(file, FileTime.fromMillis(times[i]));
        }
        List<BackupListing.Listed> listed = BackupListing.find(tmp);
        assertEquals(List.of("auto-20240101-000000", "manual", "old"),
                listed.stream().map(l -> l.entry().name()).toList());
        BackupListing.Recent recent = BackupListing.newestNotAutomatic(tmp);
        assertEquals("manual", recent.name());
        assertEquals(2_000_000L, recent.modifiedMillis());
    }
}
