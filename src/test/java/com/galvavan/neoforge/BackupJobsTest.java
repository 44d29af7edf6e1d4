/*
 * Types /backup commands into the neoforge host and checks the chat lines and the files they
 * leave. Each test gets a fresh host from Hosts.start, with the backup folder under its temp
 * folder, and stop() ends that host. change() rewrites one world file so the next backup has
 * something new. Jobs run in the background, so the tests wait through Hosts.await or runAndAwait,
 * which tick the server until a line appears.
 */
package com.galvavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import host.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every /backup job of the NeoForge port, typed as the player types it. */
class BackupJobsTest {
	@TempDir
	Path dir;

	private Launcher host;
	private Path world;

	@BeforeEach
	void start() throws Exception {
		host = Hosts.start(dir);
		world = host.worldFolder();
	}

	@AfterEach
	void stop() {
		host.stop();
	}

	private void change(String text) throws IOException {
		Files.writeString(world.resolve("data/raids.dat"), text);
	}

	@Test
	void createMakesAFullThenAnIncrementalBackupAndRefusesWhatTheCodeRefuses() throws Exception {
		Hosts.runAndAwait(host, "/backup create first", "Backup \"first\" done");
		change("changed");
		// A quoted name with a space, plus an explicit zstd level 3. After the one change, the
		// backup is expected to be incremental, storing 2 of 7 files.
		String done = Hosts.runAndAwait(host, "/backup create \"second save\" zstd 3", "Backup \"second save\" done");
		assertTrue(done.contains("incremental, 2 of 7 files stored"), done);
		// -full must give a full backup even though an earlier backup exists.
		assertTrue(Hosts.runAndAwait(host, "/backup create third -full", "Backup \"third\" done").contains("(full,"));
		assertTrue(host.run("/backup create first").get(0).contains("A backup named \"first\" already exists"));
		assertTrue(host.run("/backup create x -fast").get(0).contains("Unknown flag '-fast'"));
	}

	@Test
	void zstdOverTheMemoryBudgetIsRefusedWithCompressionMemorysMessage() throws Exception {
		int workers = BackupLimits.maxZstdWorkers();
		// zstdProblem returns null when level 22 fits with the most workers, and then the test is
		// skipped, since only a refusal can be checked.
		String problem = CompressionMemory.zstdProblem(22, workers);
		Assumptions.assumeTrue(problem != null, "this computer has room for zstd 22");
		// Sets the worker count to the same maximum the problem text was computed for, so the
		// refusal must match it exactly.
		assertNull(BackupConfig.setZstdWorkers(workers));
		assertEquals("[chat red] " + problem, host.run("/backup create big zstd 22").get(0));
	}

	@Test
	void statusShowsTheRunningBackupAndCancelStopsItWithoutLeftovers() throws Exception {
		// 64 << 20 is 64 MiB of random data at zip level 9, so the job is expected to still be
		// running when status and cancel are typed.
		byte[] noise = new byte[64 << 20];
		new Random(1).nextBytes(noise);
		Files.write(world.resolve("region/r.9.9.mca"), noise);
		host.run("/backup create big zip 9");
		assertTrue(host.run("/backup status").stream().anyMatch(l -> l.contains("Backup \"big\":")));
		host.run("/backup cancel");
		Hosts.await(host, "Backup cancelled. No backup was made.");
		try (Stream<Path> left = Files.walk(dir.resolve("backups"))) {
			assertFalse(left.anyMatch(p -> p.getFileName().toString().startsWith(".ez-")));
		}
		assertTrue(host.run("/backup cancel").get(0).contains("Nothing to cancel"));
	}

	@Test
	void listDeleteAndRestoreWorkOnAChainOfBackups() throws Exception {
		Hosts.runAndAwait(host, "/backup create a", "Backup \"a\" done");
		change("at b");
		Hosts.runAndAwait(host, "/backup create b zstd", "Backup \"b\" done");
		// Hashes taken before the next change, which restoring b must bring back.
		Map<String, String> atB = hashes(world);
		change("after b");
		Hosts.runAndAwait(host, "/backup create c", "Backup \"c\" done");

		assertTrue(String.join("\n", host.run("/backup list 1 -info")).contains("incremental, 1 after a full one; needs a"));

		// a is expected to be needed by both later backups, so deleting it is refused. A confirm
		// with no pending delete has nothing to confirm; after a plain delete c, the confirm
		// deletes.
		assertTrue(host.run("/backup delete a").get(0).contains("\"a\" cannot be deleted: 2 other backups"));
		assertTrue(host.run("/backup delete c confirm").get(0).contains("Nothing to confirm"));
		host.run("/backup delete c");
		assertTrue(host.run("/backup delete c confirm").get(0).contains("Deleted backup \"c\""));

		assertTrue(host.run("/backup restore nothing").get(0).contains("There is no backup named \"nothing\""));
		host.run("/backup restore b");
		host.run("/backup restore b confirm");
		Hosts.await(host, "Restored \"b\"");
		assertEquals(atB, hashes(world));
		// After the restore, the list is expected to show a backup whose name carries
		// RESTORE_PREFIX.
		assertTrue(String.join("\n", host.run("/backup list")).contains(BackupNames.RESTORE_PREFIX));
	}

	@Test
	void automaticBackupsComeAfterThePlayedIntervalAndSkipARecentManualOne() throws Exception {
		host.run("/backup auto 00:00:05");
		host.run("/backup auto on");
		host.run("join");
		// The interval is five seconds of play and a player has joined. The warning is expected
		// after tick 6000, and one more tick starts the backup.
		host.run("tick 6000");
		Hosts.await(host, "[GalvaVan] Automatic backup in 10 seconds.");
		Hosts.runAndAwait(host, "tick 1", "[GalvaVan] Backup compressing in the background");
		Hosts.await(host, "\" done");
		Hosts.runAndAwait(host, "/backup create manual", "Backup \"manual\" done");
		host.run("tick 6000");
		// The manual backup made just before makes the next automatic one skip.
		Hosts.await(host, "Automatic backup skipped: the backup \"manual\" was made less than a minute ago.");
		assertTrue(host.run("/backup auto off").get(0).contains("Automatic backups are OFF."));
	}

	private static Map<String, String> hashes(Path root) throws Exception {
		Map<String, String> result = new TreeMap<>();
		try (Stream<Path> files = Files.walk(root)) {
			// session.lock is left out, so the comparison covers only world data.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				if (file.getFileName().toString().equals("session.lock")) {
					continue;
				}
				try (InputStream in = Files.newInputStream(file)) {
					result.put(root.relativize(file).toString(), Hashing.hex(Hashing.sha256().digest(in.readAllBytes())));
				}
			}
		}
		return result;
	}
}
