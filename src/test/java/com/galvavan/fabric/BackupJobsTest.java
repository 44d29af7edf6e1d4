/*
 * Checks the backup commands against a host started in a temporary folder. host.run types a
 * command and returns the resulting lines, and Hosts.await waits for a message and returns it for
 * further checks. The archives on disk are then inspected through BackupNames, BackupIndex and
 * Incremental.readManifest. After each test the host is idled, automatic backups are switched off
 * and the host is stopped.
 */
package com.galvavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /backup create, status, cancel, the automatic backups and the start-up sweep. */
class BackupJobsTest {
    @TempDir
    Path dir;

    private Launcher host;

    @AfterEach
    void stop() throws Exception {
        if (host != null) {
            Hosts.idle(host);
            BackupConfig.setAutoBackup(false);
            host.stop();
        }
    }

    private Path backups() {
        return dir.resolve("backups");
    }

    /**
     * Finds the first file under the backups folder whose name starts with the backup name plus
     * "~" and has a known compression extension. orElseThrow fails the test when there is none.
     */
    private Path archive(String name) throws Exception {
        try (Stream<Path> all = Files.walk(backups())) {
            return all.filter(p -> p.getFileName().toString().startsWith(name + "~")
                    && Compression.fromFileName(p.getFileName().toString()) != null).findFirst().orElseThrow();
        }
    }

    @Test
    void createMakesAFullThenAnIncrementalThenAForcedFullBackup() throws Exception {
        host = Hosts.start(dir);
        host.run("/backup create first");
        // The first backup must be full zip. After data/raids.dat changes, a zstd level-3 backup
        // must be incremental and stored in INCREMENTAL_DIR. The changed file is held by the new
        // backup itself and the unchanged region by the first.
        assertTrue(Hosts.await(host, "Backup \"first\" done").contains("(full, zip"));
        Files.writeString(host.worldFolder().resolve("data/raids.dat"), "changed");
        host.run("/backup create \"second save\" zstd 3");
        assertTrue(Hosts.await(host, "Backup \"second save\" done").contains("incremental"));

        String firstKey = BackupNames.keyOf(archive("first").getFileName().toString());
        Path second = archive("second save");
        assertEquals(BackupLayout.INCREMENTAL_DIR, second.getParent().getFileName().toString());
        Incremental.Manifest manifest = Incremental.readManifest(second, Compression.ZSTD, false);
        assertEquals(firstKey, manifest.parent());
        assertEquals(Incremental.SELF, manifest.files().get("data/raids.dat").holder());
        assertEquals(firstKey, manifest.files().get("region/r.0.0.mca").holder());

        // Tab completion offers both algorithms for "z" and the -full flag after "zip -". -full
        // then forces a full backup even though a parent exists.
        assertEquals(List.of("[tab] zip", "[tab] zstd"), host.run("tab /backup create third z"));
        assertEquals(List.of("[tab] -full"), host.run("tab /backup create third zip -"));
        host.run("/backup create third -full");
        assertTrue(Hosts.await(host, "Backup \"third\" done").contains("(full, zip"));
    }

    @Test
    void createIsRefusedForANameInUseABadFlagAndTooLittleRoom() throws Exception {
        host = Hosts.start(dir);
        host.run("/backup create first");
        Hosts.await(host, "Backup \"first\" done");
        assertEquals(List.of("[chat red] A backup named \"first\" already exists. Choose another name, or delete the old one first (/backup delete first)."),
                host.run("/backup create first"));
        assertTrue(host.run("/backup create x -foo").get(0).startsWith("[chat red] Unknown flag '-foo'."));
        // A request of a quarter of Long.MAX_VALUE bytes must report a lack of room, while 0 bytes
        // must report nothing.
        assertTrue(BackupManager.spaceProblem(backups(), Long.MAX_VALUE / 4).startsWith("Not enough free space"));
        assertNull(BackupManager.spaceProblem(backups(), 0));
    }

    @Test
    void statusShowsTheRunningBackupAndCancelStopsIt() throws Exception {
        host = Hosts.start(dir);
        // A big random file keeps the compression busy long enough for status and cancel to find it.
        byte[] noise = new byte[64 << 20];
        new Random(1).nextBytes(noise);
        Files.write(host.worldFolder().resolve("region/r.9.9.mca"), noise);
        host.run("/backup create big zip 9");
        assertTrue(host.run("/backup status").stream().anyMatch(l -> l.startsWith("[chat] Backup \"big\": ")));
        assertTrue(host.run("/backup cancel").contains("[chat] Stopping the backup \"big\"..."));
        Hosts.await(host, "Backup cancelled. No backup was made.");
        try (Stream<Path> left = Files.list(backups())) {
            assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith(".ez-")));
        }
        // A cancelled backup leaves no partial file and no index entry, and status then reports
        // that nothing is running.
        assertTrue(BackupIndex.scan(backups()).entries().isEmpty());
        assertEquals(List.of("[chat] No backup or restore is running."), host.run("/backup status"));
    }

    @Test
    void fullEveryEndsTheChain() throws Exception {
        host = Hosts.start(dir);
        // A null return means the value was accepted. With at most 1 incremental between fulls, a
        // is full, b is incremental and c must be full again.
        assertNull(BackupConfig.setFullEvery(1));
        for (String name : List.of("a", "b", "c")) {
            Files.writeString(host.worldFolder().resolve("data/raids.dat"), name);
            host.run("/backup create " + name);
            Hosts.await(host, "Backup \"" + name + "\" done");
        }
        assertTrue(Hosts.await(host, "Backup \"b\" done").contains("incremental"));
        assertTrue(Hosts.await(host, "Backup \"c\" done").contains("(full"));
        Hosts.await(host, "The last 1 backups were incremental, so this one saves the whole world.");
    }

    @Test
    void autoBackupsAnnounceRunAndAreSkippedAfterAManualOne() throws Exception {
        host = Hosts.start(dir);
        // The interval DD:HH:MM 00:00:05 is 5 minutes, which at Minecraft's 20 ticks per second is
        // the 6000 ticks run after joining. The 1-minute and 10-second notices come first. A
        // second 6000 ticks after a manual backup must give the skip message.
        host.run("/backup auto 00:00:05");
        host.run("/backup auto on");
        host.run("join");
        host.run("tick 6000");
        Hosts.await(host, "[chat yellow] [GalvaVan] Automatic backup in 1 minute.");
        Hosts.await(host, "[chat yellow] [GalvaVan] Automatic backup in 10 seconds.");
        Hosts.await(host, "[chat yellow] [GalvaVan] Backup compressing in the background");
        assertTrue(Hosts.await(host, "done: ").contains("Backup \"auto-"));
        assertTrue(BackupIndex.scan(backups()).entries().stream().anyMatch(e -> e.name().startsWith("auto-")));
        host.run("/backup create manual");
        Hosts.await(host, "Backup \"manual\" done");
        host.run("tick 6000");
        Hosts.await(host, "[chat] [GalvaVan] Automatic backup skipped: the backup \"manual\" was made less than a minute ago.");
    }

    @Test
    void staleLeftoversAreSweptWhenTheServerStarts() throws Exception {
        host = Hosts.start(dir);
        Files.createDirectories(backups());
        Path partial = Files.writeString(backups().resolve(".ez-backup-x.partial"), "x");
        // A stale age of 0 minutes makes the planted partial count as stale at once. A second
        // start on the same folder must sweep it. The loop polls for up to 200 × 10 ms = 2 s, and
        // the property is cleared in finally so no other test sees it.
        System.setProperty(BackupCleanup.STALE_MINUTES_PROPERTY, "0");
        try {
            host = Launcher.start("fabric", dir, "world", false);
            for (int i = 0; i < 200 && Files.exists(partial); i++) {
                Thread.sleep(10);
            }
        } finally {
            System.clearProperty(BackupCleanup.STALE_MINUTES_PROPERTY);
        }
        assertFalse(Files.exists(partial));
    }
}
