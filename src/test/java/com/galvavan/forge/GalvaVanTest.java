/*
 * Starts the forge port through the host launcher and checks two effects of that start. First, the
 * settings file is written with zip as the algorithm, and /backup answers with its gold title
 * line. Second, a stale partial file left in the backup folder is deleted after a new server has
 * started.
 */
package com.galvavan.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start: the @Mod class is loaded as Forge loads it and hooks /backup into the server. */
class GalvaVanTest {
    @Test
    void startWritesTheSettingsAndRegistersBackup(@TempDir Path dir) throws Exception {
        Launcher host = Launcher.start("forge", dir, "world", false);
        try {
            BackupConfig.load();
            assertTrue(Files.readString(dir.resolve("config/galvavan.properties")).contains("algorithm=zip"));
            List<String> lines = host.run("/backup");
            assertEquals("[chat gold] GalvaVan - world backups", lines.get(0));
            // No backup folder has been set yet, so the menu is expected to say so. If the check
            // fails, its message lists every printed line.
            assertTrue(lines.stream().anyMatch(l -> l.contains("No backup folder is set")), lines.toString());
        } finally {
            host.stop();
        }
    }

    @Test
    void staleLeftoversAreSweptWhenTheServerStarts(@TempDir Path dir) throws Exception {
        Hosts.start(dir);
        Path partial = Files.writeString(Files.createDirectories(dir.resolve("backups")).resolve(".ez-backup-x.partial"), "x");
        // A stale age of zero minutes lets the sweep remove the just-written file. The property is
        // cleared in finally so that later tests see the default.
        System.setProperty(BackupCleanup.STALE_MINUTES_PROPERTY, "0");
        // Starting again stops the first server; the sweep runs when the new one has started.
        Launcher host = Launcher.start("forge", dir, "world", false);
        try {
            // The sweep may finish after start returns, so this polls up to 200 times at 10 ms,
            // about two seconds, before asserting.
            for (int i = 0; i < 200 && Files.exists(partial); i++) {
                Thread.sleep(10);
            }
            assertFalse(Files.exists(partial));
        } finally {
            System.clearProperty(BackupCleanup.STALE_MINUTES_PROPERTY);
            host.stop();
        }
    }
}
