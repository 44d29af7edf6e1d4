/*
 * Starts the neoforge port. One test reads the written settings and the /backup menu. The other
 * leaves a partial file in the backup folder and restarts the server so that the start sweep
 * deletes it. stop() clears the stale-age property and stops whichever host the test left in the
 * field.
 */
package com.galvavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NeoForge start: found by @Mod, settings written, /backup registered, the sweep at server start. */
class GalvaVanTest {
	@TempDir
	Path dir;

	private Launcher host;

	@AfterEach
	void stop() {
		System.clearProperty(BackupCleanup.STALE_MINUTES_PROPERTY);
		if (host != null) {
			host.stop();
		}
	}

	@Test
	void startWritesDefaultsAndBackupPrintsTheMenu() throws Exception {
		host = Launcher.start("neoforge", dir, "world", false);
		// The mod starts only once per process, so this reload makes the settings come from this
		// test's temp folder.
		BackupConfig.load();
		String file = Files.readString(dir.resolve("config/galvavan.properties"));
		assertTrue(file.contains("algorithm=zip"), file);
		List<String> lines = host.run("/backup");
		assertEquals("[chat gold] GalvaVan - world backups", lines.get(0));
		assertTrue(lines.stream().anyMatch(l -> l.contains("/backup restore <name> [confirm]")), lines.toString());
	}

	@Test
	void aStaleLeftoverIsSweptWhenTheServerStarts() throws Exception {
		Path partial = dir.resolve("backups/.ez-backup-x.partial");
		Files.createDirectories(partial.getParent());
		Files.writeString(partial, "left over");
		host = Hosts.start(dir);
		// A stale age of zero lets the next sweep remove the file just written. The property stays
		// set until stop() clears it.
		System.setProperty(BackupCleanup.STALE_MINUTES_PROPERTY, "0");
		// A new server start fires ServerStartedEvent with this game folder's backup folder.
		host.stop();
		host = Launcher.start("neoforge", dir, "world", false);
		// The sweep may finish after start returns, so this polls for up to about two seconds.
		for (int i = 0; i < 200 && Files.exists(partial); i++) {
			Thread.sleep(10);
		}
		assertFalse(Files.exists(partial));
	}
}
