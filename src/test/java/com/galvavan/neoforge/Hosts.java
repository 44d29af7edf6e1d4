package com.galvavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;

import host.Launcher;

/** Starts the host with the neoforge port as a player would, with steady ticks. */
final class Hosts {
	private Hosts() {
	}

	/** A host on {@code dir}, its settings read from there and the backup folder {@code dir/backups}. */
	static Launcher start(Path dir) throws Exception {
		Launcher host = Launcher.start("neoforge", dir, "world", false);
		// The mod starts once per process; a later start reads this game folder's settings as a reload.
		BackupConfig.load();
		assertNull(BackupConfig.setBackupDirectory(dir.resolve("backups").toString()));
		return host;
	}

	/** Ticks until a line containing {@code text} has been printed; that line. */
	static String await(Launcher host, String text) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			for (String line : host.output()) {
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

	/** Runs a command, waits for the line that says it is done and then for the job to end. */
	static String runAndAwait(Launcher host, String command, String text) throws InterruptedException {
		host.run(command);
		String line = await(host, text);
		for (int i = 0; i < 2000 && (BackupManager.isRunning() || BackupManager.isRestoring()); i++) {
			host.run("tick 1");
			Thread.sleep(5);
		}
		return line;
	}
}
