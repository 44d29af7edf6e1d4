/*
 * Types each /backup command into the forge port through the test Launcher and checks the chat
 * lines. It covers create, list and delete; status and cancel on a long-running zip backup;
 * refusal of zstd settings over the memory budget; restore with its confirm step; and automatic
 * backups driven by played ticks. The AfterEach hook waits for jobs, turns automatic backups off
 * and stops the host.
 */
package com.galvavan.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every /backup job, typed as the player types it in the forge port. */
class BackupJobsTest {
    @TempDir
    Path dir;

    private Launcher host;

    @AfterEach
    void stop() throws Exception {
        if (host != null) {
            Hosts.idle(host);
            // Turns automatic backups off after each test, so the setting made in the auto test
            // does not carry into the next one.
            BackupConfig.setAutoBackup(false);
            host.stop();
        }
    }

    @Test
    void createListDelete() throws Exception {
        host = Hosts.start(dir);
        host.run("/backup create first");
        // The first backup is full, and the default settings make it zip.
        assertTrue(Hosts.await(host, "Backup \"first\" done").contains("(full, zip"));
        Hosts.idle(host);
        assertTrue(host.run("/backup list").get(1).contains("first"));
        // The second line of the delete prompt warns that the deletion is permanent.
        assertEquals("[chat yellow] The backup file is deleted permanently and cannot be recovered.",
                host.run("/backup delete first").get(1));
        assertTrue(host.run("/backup delete first confirm").get(0).startsWith("[chat] Deleted backup \"first\""));
        assertTrue(BackupIndex.scan(dir.resolve("backups")).entries().isEmpty());
    }

    @Test
    void statusShowsTheRunningBackupAndCancelStopsIt() throws Exception {
        host = Hosts.start(dir);
        // A big random file keeps the compression busy long enough for status and cancel to find it.
        byte[] noise = new byte[64 << 20];
        new Random(1).nextBytes(noise);
        Files.write(host.worldFolder().resolve("region/r.9.9.mca"), noise);
        host.run("/backup create big zip 9");
        // Status is asked right after create, while the job is still compressing.
        assertTrue(host.run("/backup status").stream().anyMatch(l -> l.startsWith("[chat] Backup \"big\": ")));
        assertTrue(host.run("/backup cancel").contains("[chat] Stopping the backup \"big\"..."));
        Hosts.await(host, "Backup cancelled. No backup was made.");
        Hosts.idle(host);
        // A cancelled job leaves no partial .ez- file behind.
        try (Stream<Path> left = Files.list(dir.resolve("backups"))) {
            assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith(".ez-")));
        }
        assertEquals(List.of("[chat] No backup or restore is running."), host.run("/backup status"));
    }

    @Test
    void zstdOverTheMemoryBudgetIsRefused() throws Exception {
        host = Hosts.start(dir);
        int workers = BackupLimits.maxZstdWorkers();
        String problem = CompressionMemory.zstdProblem(22, workers);
        // The test is skipped on machines where zstd level 22 with the most workers fits the
        // memory budget.
        assumeTrue(problem != null, "zstd 22 fits this machine's budget");
        assertNull(BackupConfig.setZstdWorkers(workers));
        // The create is refused with the same text zstdProblem returned.
        assertEquals(List.of("[chat red] " + problem), host.run("/backup create big zstd 22"));
    }

    @Test
    void restorePutsTheWorldBackAfterARestoreBackup() throws Exception {
        host = Hosts.start(dir);
        Path raids = host.worldFolder().resolve("data/raids.dat");
        byte[] before = Files.readAllBytes(raids);
        host.run("/backup create before");
        Hosts.await(host, "Backup \"before\" done");
        Hosts.idle(host);
        Files.writeString(raids, "changed");
        // The third line of the restore prompt gives the confirm command to type.
        assertTrue(host.run("/backup restore before").get(2).contains("/backup restore before confirm"));
        host.run("/backup restore before confirm");
        // Both views of "a restore runs" agree, so delete waits for it.
        assertTrue(RestoreManager.isRunning() && BackupManager.isRestoring());
        // Delete is refused while the restore runs.
        assertTrue(host.run("/backup delete before").get(0).startsWith("[chat red] A restore is running."));
        Hosts.await(host, "Restored \"before\"");
        Hosts.idle(host);
        assertEquals(new String(before), Files.readString(raids));
        // The backup made before restoring is listed under the restore prefix.
        assertTrue(host.run("/backup list").stream().anyMatch(l -> l.contains(BackupNames.RESTORE_PREFIX)));
    }

    @Test
    void autoBackupRunsOnPlayedTime() throws Exception {
        host = Hosts.start(dir);
        host.run("/backup auto 00:00:05");
        assertEquals("[chat] Automatic backups are ON: one every 00:00:05 of played time.", host.run("/backup auto on").get(0));
        host.run("join");
        // 6000 ticks at 20 ticks a second is 300 seconds, the five minutes set as 00:00:05,
        // following the 300, 60, 10 second announcements.
        host.run("tick 6000");
        Hosts.await(host, "[chat yellow] [GalvaVan] Automatic backup in 10 seconds.");
        Hosts.await(host, "[chat yellow] [GalvaVan] Backup compressing in the background");
        assertTrue(Hosts.await(host, "done: ").contains("Backup \"auto-"));
        Hosts.idle(host);
        assertEquals("[chat] Automatic backups: ON", host.run("/backup auto").get(0));
        // A backup made by hand restarts the interval.
        host.run("tick 3000");
        host.run("/backup create byhand");
        Hosts.idle(host);
        // After 3000 more ticks the old countdown would have about 3000 left; more than 5000 shows
        // the hand-made backup reset it.
        assertTrue(AutoBackup.ticksLeft(host.server()) > 5000);
    }
}
