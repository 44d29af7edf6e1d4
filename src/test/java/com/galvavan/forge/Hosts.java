package com.galvavan.forge;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.List;

import host.Launcher;

/** Starts the host with the forge port as a player would, with steady ticks. */
final class Hosts {
    private Hosts() {
    }

    /** A host on {@code dir}, its settings read from there and the backup folder {@code dir/backups}. */
    static Launcher start(Path dir) throws Exception {
        Launcher host = Launcher.start("forge", dir, "world", false);
        // The mod starts once per process; a later start reads this game folder's settings as a reload.
        BackupConfig.load();
        assertNull(BackupConfig.setBackupDirectory(dir.resolve("backups").toString()));
        return host;
    }

    /** Ticks until a line containing {@code text} has been printed; that line. */
    static String await(Launcher host, String text) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            List<String> lines = host.output();
            for (String line : lines) {
                if (line.contains(text)) {
                    return line;
                }
            }
            host.run("tick 1");
            Thread.sleep(5);
        }
        fail("no line with \"" + text + "\" in " + host.output());
        return null;
    }

    /** Ticks until no backup or restore runs. */
    static void idle(Launcher host) throws InterruptedException {
        for (int i = 0; i < 2000 && (BackupManager.isRunning() || BackupManager.isRestoring()); i++) {
            host.run("tick 1");
            Thread.sleep(5);
        }
    }
}
