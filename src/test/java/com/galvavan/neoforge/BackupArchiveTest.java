/*
 * Tests the archive layer beneath the manager for each Compression value. A small world is backed
 * up full, then incrementally, and each backup is restored and compared byte for byte. An archive
 * with a wrong checksum, and one cut in half, must both fail to extract. A hand-built zstd tar
 * with a nested level.dat must extract as written. backup() follows the manager's order: scan the
 * index, prepare the base, take a snapshot, plan, write a partial file, publish, record stamps,
 * and finally delete the snapshot.
 */
package com.galvavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class BackupArchiveTest {
	@TempDir
	Path tmp;

	/** World-relative path to content, directories as "dir/". */
	private static Map<String, String> tree(Path root) throws IOException {
		// A TreeMap, so two trees compare equal whatever order the walk yields, and a failure
		// prints them sorted.
		Map<String, String> out = new TreeMap<>();
		try (Stream<Path> all = Files.walk(root)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				// Backslashes become slashes so the keys match on Windows as well.
				String rel = root.relativize(p).toString().replace('\\', '/');
				if (rel.isEmpty()) continue;
				out.put(Files.isDirectory(p) ? rel + "/" : rel,
						Files.isDirectory(p) ? "" : new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
			}
		}
		return out;
	}

	private Path world() throws IOException {
		Path world = Files.createDirectories(tmp.resolve("saves/My World"));
		Files.writeString(world.resolve("level.dat"), "level");
		Files.createDirectories(world.resolve("region"));
		// 3 << 20 is 3 MiB of bytes from a fixed seed, so the region file is identical on each
		// run.
		byte[] big = new byte[3 << 20];
		new java.util.Random(1).nextBytes(big);
		Files.write(world.resolve("region/r.0.0.mca"), big);
		Files.createDirectories(world.resolve("empty"));
		// Over 100 bytes: the tar stream needs a pax header for it.
		Files.writeString(world.resolve("x".repeat(120) + ".dat"), "long name");
		Files.writeString(world.resolve("session.lock"), "lock");
		return world;
	}

	/** The backup job as the manager runs it: snapshot, plan, write, publish. */
	private Path backup(Path world, Path dir, String name, Compression c) throws IOException {
		BackupIndex index = BackupIndex.scan(dir);
		Incremental.Base base = Incremental.prepareBase(dir, index, "My World", 100, false, true, null);
		Snapshot snap = Snapshot.take(world, dir, base.unchanged(), 2, () -> false);
		try {
			Incremental.Plan plan = Incremental.plan(base, snap.dir(), "My World", snap.uncovered(), null);
			String file = BackupNames.fileName(name, BackupNames.newId(index.usedIds()), c);
			BackupLayout.Placement place = BackupLayout.place(dir, plan.parentFile(), BackupNames.stem(file));
			Path partial = BackupArchive.newPartial(dir);
			BackupArchive.Stats stats = BackupArchive.write(partial, c, c.defaultLevel(), 1, snap.dir(), "My World",
					plan.manifestBytes(), plan.stored(), null);
			// The counts the writer reports must equal those the plan predicted from the
			// snapshot's directories.
			assertEquals(plan.expectedStats(snap.dirs()), stats);
			Path target = place.targetDir().resolve(file);
			BackupArchive.publish(partial, target);
			// Records the snapshot's stamps under the new backup's key, timed 10_000 ms after the
			// snapshot was taken.
			FileStamps.write(dir, BackupNames.keyOf(file), "My World", snap.takenMillis() + 10_000, snap.stamps());
			return target;
		} finally {
			// Runs in finally, so the snapshot copy is removed even when writing or an assertion
			// fails.
			snap.delete();
		}
	}

	private Map<String, String> restore(Path archive, Path dir) throws IOException {
		Path into = tmp.resolve("restored-" + archive.getFileName());
		BackupIndex index = BackupIndex.scan(dir);
		// findByKey is the lookup used to locate the backups that an incremental archive lists as
		// needed.
		Incremental.extractBackup(archive, Compression.fromFileName(archive.getFileName().toString()),
				index::findByKey, into, null, null);
		return tree(into);
	}

	@ParameterizedTest
	@EnumSource(Compression.class)
	void fullThenIncrementalBackupsRestoreByteExact(Compression c) throws IOException {
		Path world = world();
		Path dir = Files.createDirectories(tmp.resolve("backups"));
		Map<String, String> expected = tree(world);
		// The lock file is written into the world but is not expected among the restored files.
		expected.remove("session.lock");

		Path full = backup(world, dir, "first", c);
		assertEquals(expected, restore(full, dir));
		try (Stream<Path> left = Files.list(dir)) {
			assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith(".ez-")));
		}

		// Only level.dat changes, so the second backup is expected to be incremental at depth 1,
		// needing just the first archive's key.
		Files.writeString(world.resolve("level.dat"), "level 2");
		expected.put("level.dat", "level 2");
		Path next = backup(world, dir, "second", c);
		Incremental.Manifest manifest = Incremental.readManifest(next, c, false);
		assertEquals(1, manifest.depth());
		assertEquals(List.of(BackupNames.keyOf(full.getFileName().toString())), manifest.needs());
		assertEquals(expected, restore(next, dir));
	}

	@ParameterizedTest
	@EnumSource(Compression.class)
	void damagedBackupsAreRefused(Compression c) throws IOException {
		Path world = world();
		Path dir = Files.createDirectories(tmp.resolve("backups"));
		Path archive = backup(world, dir, "one", c);
		Incremental.Manifest manifest = Incremental.readManifest(archive, c, false);
		Map<String, String> sums = new HashMap<>();
		manifest.files().forEach((path, entry) -> sums.put(path, entry.sha256()));
		// Gives level.dat a wrong expected checksum. Extraction must throw, and the message must
		// name that file.
		sums.put("level.dat", "0".repeat(64));
		IOException wrongSum = assertThrows(IOException.class, () -> BackupArchive.extract(archive, c,
				tmp.resolve("out"), p -> false, sums, new HashSet<>(), null));
		assertTrue(wrongSum.getMessage().contains("level.dat"), wrongSum.getMessage());

		byte[] bytes = Files.readAllBytes(archive);
		Path cut = dir.resolve("cut" + c.extension());
		// Keeping the first half of the bytes gives a truncated archive, which must also make
		// extraction throw.
		Files.write(cut, java.util.Arrays.copyOf(bytes, bytes.length / 2));
		assertThrows(IOException.class, () -> BackupArchive.extract(cut, c, tmp.resolve("cut"), null, null));
	}

	/** A streamed backup whose world is its top level, with a folder's own level.dat read first. */
	@Test
	void aTopLevelWorldWinsOverAFolderLevelDatReadBeforeIt() throws IOException {
		Path archive = tmp.resolve("mixed.tar.zst");
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
				new com.github.luben.zstd.ZstdOutputStream(Files.newOutputStream(archive)))) {
			// The nested level.dat is written before the top-level one. Each entry's content is
			// its own ASCII name, so its size is the name's length.
			for (String name : List.of("Other/level.dat", "level.dat")) {
				TarArchiveEntry entry = new TarArchiveEntry(name);
				entry.setSize(name.length());
				tar.putArchiveEntry(entry);
				tar.write(name.getBytes(StandardCharsets.UTF_8));
				tar.closeArchiveEntry();
			}
		}
		// Both files must land at their archive paths, with Other kept as a plain folder inside
		// the world.
		BackupArchive.extract(archive, Compression.ZSTD, tmp.resolve("out"), null, null);
		assertEquals(Map.of("Other/", "", "Other/level.dat", "Other/level.dat", "level.dat", "level.dat"),
				tree(tmp.resolve("out")));
	}
}
