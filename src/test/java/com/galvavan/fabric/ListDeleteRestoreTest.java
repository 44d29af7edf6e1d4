/*
 * Builds three backups in a fresh world before each test and drives /backup list, delete and
 * restore against them, checking the chat output. The first is made with the default settings, the
 * second with zstd, and each later one after world changes. Both later backups are stored relative
 * to the first, so the first cannot be deleted while they exist. Restoring the middle one must
 * reproduce exactly the files and hashes its manifest records. Hosts.await and Hosts.idle tick the
 * host until each job ends, so a command never meets a job still running.
 */
package com.galvavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /backup list, delete and restore over a full backup and two incremental ones. */
class ListDeleteRestoreTest {
    @TempDir
    Path dir;

    private Launcher host;

    @BeforeEach
    void threeBackups() throws Exception {
        host = Hosts.start(dir);
        host.run("/backup create one");
        Hosts.await(host, "Backup \"one\" done");
        // Each change between backups gives the next one something to store.
        Files.writeString(host.worldFolder().resolve("data/raids.dat"), "two");
        host.run("/backup create two zstd");
        Hosts.await(host, "Backup \"two\" done");
        Files.writeString(host.worldFolder().resolve("data/raids.dat"), "three");
        Files.writeString(host.worldFolder().resolve("region/new.mca"), "new");
        // Removing a file makes the third backup record a deletion as well as a changed and an
        // added file.
        Files.delete(host.worldFolder().resolve("DIM1/region/r.0.0.mca"));
        host.run("/backup create three");
        Hosts.await(host, "Backup \"three\" done");
    }

    @AfterEach
    void stop() throws Exception {
        // Waits for any job still ticking before the host stops.
        Hosts.idle(host);
        host.stop();
    }

    private Path archive(String name) throws Exception {
        // Rescans the folder on each call, because delete and restore add or remove archive files.
        return BackupIndex.scan(dir.resolve("backups")).find(name);
    }

    @Test
    void listShowsTheBackupsNewestFirstAndWithInfoWhatEachIs() {
        List<String> lines = host.run("/backup list");
        // The header reports three backups on one page, and the rows run three, two, one.
        assertTrue(lines.get(0).contains("(3, newest first), page 1 of 1"), lines.toString());
        assertTrue(lines.get(1).contains(">three<") && lines.get(2).contains(">two<") && lines.get(3).contains(">one<"),
                lines.toString());
        // With -info, page 1 also shows the compression, whether a backup is full or incremental,
        // and which backup an incremental one needs.
        String info = String.join("\n", host.run("/backup list 1 -info"));
        assertTrue(info.contains("<white>Zstd</white>"), info);
        assertTrue(info.contains("incremental, 2 after a full one; needs one"), info);
        assertTrue(info.contains("<gray>Kind: </gray><white>full</white>"), info);
        assertTrue(host.run("/backup list 2").get(0).contains("There is no page 2."));
    }

    @Test
    void deleteRefusesABaseOthersNeedAndDeletesTheNewestAfterConfirm() throws Exception {
        // The refusal counts the backups that depend on "one".
        assertTrue(host.run("/backup delete one").get(0).contains("\"one\" cannot be deleted: 2 other backups are stored relative to it"));
        // A confirm with no pending delete is refused; the pending request from the plain delete
        // is used up by its confirm, so the last confirm is refused again.
        assertTrue(host.run("/backup delete three confirm").get(0).startsWith("[chat red] Nothing to confirm"));
        Path three = archive("three");
        assertTrue(host.run("/backup delete three").get(0).startsWith("[chat] Delete backup \"three\""));
        assertTrue(host.run("/backup delete three confirm").get(0).startsWith("[chat] Deleted backup \"three\""));
        assertFalse(Files.exists(three));
        assertTrue(host.run("/backup delete three confirm").get(0).startsWith("[chat red] Nothing to confirm"));
    }

    @Test
    void restoreBringsTheMiddleBackupBackExactlyAfterARestoreBackup() throws Exception {
        assertEquals(List.of("[chat red] There is no backup named \"nope\". Use /backup list to see your backups."),
                host.run("/backup restore nope"));
        host.run("/backup restore two");
        // Cancel right after the confirm, with no tick in between, stops the restore.
        host.run("/backup restore two confirm");
        assertEquals(List.of("[chat] Restore cancelled."), host.run("/backup cancel"));

        Map<String, String> expected = new TreeMap<>();
        // The expected world is the path-to-SHA-256 table stored in the manifest of "two".
        Incremental.readManifest(archive("two"), Compression.ZSTD, false).files()
                .forEach((path, entry) -> expected.put(path, entry.sha256()));
        host.run("/backup restore two");
        host.run("/backup restore two confirm");
        // Waits for the restore to finish before hashing the world folder.
        Hosts.await(host, "Restored \"two\"");
        assertEquals(expected, hashes(host.worldFolder()));
        // A restore first saves the current world as a backup whose name
        // BackupNames.isRestoreBackup recognises.
        assertTrue(BackupIndex.scan(dir.resolve("backups")).entries().stream()
                .anyMatch(e -> BackupNames.isRestoreBackup(e.name())));
    }

    /**
     * Hashes every regular file under the world with forward-slash paths, so the map matches
     * manifest keys on any platform.
     */
    private static Map<String, String> hashes(Path world) throws Exception {
        Map<String, String> hashes = new TreeMap<>();
        try (Stream<Path> all = Files.walk(world)) {
            for (Path file : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                String path = world.relativize(file).toString().replace('\\', '/');
                // session.lock belongs to the running host and is not part of a backup.
                if (!path.equals("session.lock")) {
                    hashes.put(path, Hashing.hex(Hashing.sha256().digest(Files.readAllBytes(file))));
                }
            }
        }
        return hashes;
    }
}
