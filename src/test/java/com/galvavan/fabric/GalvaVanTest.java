/*
 * Starts the fabric port through the test Launcher and checks the settings file. A first start
 * writes defaults, and /backup then reports them in its menu. Values saved through the
 * BackupConfig setters survive a reload, while out-of-range or unreadable values written straight
 * into the file fall back to defaults. The host is kept in a field so the AfterEach hook can stop
 * it even when an assertion fails.
 */
package com.galvavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and settings. */
class GalvaVanTest {
    @TempDir
    Path dir;

    private Launcher host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void startWritesDefaultsAndBackupPrintsTheMenu() throws Exception {
        // Launcher.start is called directly rather than Hosts.start, so no backup folder is set
        // and the menu must show the no-folder hint.
        host = Launcher.start("fabric", dir, "world", false);
        BackupConfig.load();
        String file = Files.readString(dir.resolve("config/galvavan.properties"));
        // The default backup folder is written as an empty value; either line ending is accepted.
        assertTrue(file.contains("backup_directory=\n") || file.contains("backup_directory=\r\n"), file);
        assertTrue(file.contains("algorithm=zip"), file);
        assertTrue(file.contains("auto_announce_seconds=300,60,10"), file);
        List<String> lines = host.run("/backup");
        assertEquals("[chat gold] GalvaVan - world backups", lines.get(0));
        assertTrue(lines.stream().anyMatch(l -> l.contains("/backup create <name> [zip|zstd [level]] [-full]")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("No backup folder is set")), lines.toString());
    }

    @Test
    void settingsSurviveAReloadAndBadValuesFallBack() throws Exception {
        host = Hosts.start(dir);
        // Setters return null on success and a message on refusal; the refused 00:00:04 and 17
        // threads leave the values saved just before in place.
        assertNull(BackupConfig.setAutoInterval("00:02:00"));
        assertNull(BackupConfig.setCopyThreads(4));
        assertNotNull(BackupConfig.setAutoInterval("00:00:04"));
        assertNotNull(BackupConfig.setCopyThreads(17));
        BackupConfig.load();
        // The string 00:02:00 is kept as 120 minutes.
        assertEquals(120, BackupConfig.autoMinutes());
        assertEquals(4, BackupConfig.settings().copyThreads());
        assertEquals(dir.resolve("backups"), BackupConfig.resolvedBackupDirectory());

        Path file = dir.resolve("config/galvavan.properties");
        // The saved file escapes colons, so the interval appears as 00\:02\:00; the edit puts an
        // out-of-range thread count and a non-time interval straight into the file.
        Files.writeString(file, Files.readString(file).replace("copy_threads=4", "copy_threads=99")
                .replace("auto_interval=00\\:02\\:00", "auto_interval=banana"));
        BackupConfig.load();
        // Loading replaces each bad value with its default instead of failing.
        assertEquals(BackupLimits.defaultCopyThreads(), BackupConfig.settings().copyThreads());
        assertEquals(BackupLimits.DEFAULT_AUTO_MINUTES, BackupConfig.autoMinutes());
    }
}
