package com.galvavan.neoforge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-path size and modified-time stamps recorded for one backup of one world. They are only used
 * when both the backup key and the world match.
 */
final class FileStamps {
	// Per world sidecar so a backup updates only its own file rather than
	// rewriting one shared manifest.
	static final String FILE_PREFIX = ".galvavan-stamps-";
	static final String LEGACY_FILE_NAME = ".galvavan-stamps";
	private static final int MAX_WORLD_PART = 120;
	/**
	 * In milliseconds. A file modified this close to the snapshot time is not recorded.
	 */
	static final long RACY_MARGIN_MILLIS = 3000L;
	// A manifest is usable only with the backup it came from.
	private static final String MAGIC = "GalvaVan file stamps 1";
	private final Map<String, Snapshot.Stamp> stamps;

	private FileStamps(Map<String, Snapshot.Stamp> stamps) {
		this.stamps = stamps;
	}

	// A readable sidecar name derived from the world, so distinct worlds get
	// distinct files. Separators and other special characters are escaped so
	// the name cannot contain a path separator or escape the backup folder.
	static String fileName(String world) {
		byte[] bytes = world.getBytes(StandardCharsets.UTF_8);
		StringBuilder encoded = new StringBuilder(bytes.length + 16);
		for (byte b : bytes) {
			// Masks the byte to unsigned. Each byte outside [A-Za-z0-9_-] becomes %XX. For
			// example, "My World" encodes to "My%20World", and "é" (two UTF-8 bytes) encodes to
			// "%C3%A9".
			int c = b & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-') {
				encoded.append((char) c);
			} else {
				encoded.append('%');
				encoded.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
				encoded.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			}
		}
		// World names are not validated for length, so a very long non-ASCII
		// name would encode beyond a filesystem name limit and the write would
		// fail. Keep a readable prefix plus a hash of the name so distinct long
		// worlds still get distinct files.
		if (encoded.length() > MAX_WORLD_PART) {
			// 103 prefix chars, plus "~", plus 16 hash chars equals MAX_WORLD_PART (120).
			encoded.setLength(103);
			encoded.append('~').append(shortHash(bytes));
		}
		return FILE_PREFIX + encoded;
	}

	/**
	 * Returns the first 8 bytes of SHA-256 as 16 lowercase hex characters.
	 */
	private static String shortHash(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
			StringBuilder hex = new StringBuilder(16);
			for (int i = 0; i < 8; i++) {
				hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16))
						.append(Character.forDigit(digest[i] & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	Snapshot.Stamp get(String path) {
		return stamps.get(path);
	}

	// Reads the world sidecar, falling back to the legacy single file so a
	// world reads its own stamps and never sees another world's entries.
	static FileStamps read(Path backupDir, String key, String world) {
		Path file = backupDir.resolve(fileName(world));
		// The legacy file is used only when this world has no sidecar. readFile still rejects it
		// unless its world field matches.
		if (!Files.exists(file)) {
			file = backupDir.resolve(LEGACY_FILE_NAME);
		}
		return readFile(file, key, world);
	}

	/**
	 * Returns null on any doubt: a missing file, wrong magic, another backup key or world, a short
	 * file, a malformed line, trailing lines, or duplicate paths.
	 */
	private static FileStamps readFile(Path file, String key, String world) {
		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			if (!MAGIC.equals(reader.readLine())
					|| !key.equals(field(reader.readLine(), "backup"))
					|| !world.equals(field(reader.readLine(), "world"))) {
				return null;
			}
			long count = Long.parseLong(field(reader.readLine(), "files"));
			// The initial capacity is capped, so a corrupt huge count cannot allocate a huge map
			// up front. The ×2 leaves room for the load factor.
			Map<String, Snapshot.Stamp> result = new HashMap<>((int) Math.min(count, 1 << 24) * 2);
			for (long i = 0; i < count; i++) {
				String line = reader.readLine();
				if (line == null) {
					return null;
				}
				int firstTab = line.indexOf('\t');
				int secondTab = firstTab < 0 ? -1 : line.indexOf('\t', firstTab + 1);
				// Requires two tabs and a non-empty path after the second one.
				if (secondTab < 0 || secondTab == line.length() - 1) {
					return null;
				}
				result.put(line.substring(secondTab + 1), new Snapshot.Stamp(
						Long.parseLong(line.substring(0, firstTab)),
						Long.parseLong(line.substring(firstTab + 1, secondTab))));
			}
			// The size check rejects files that repeat a path, since duplicates collapse in the
			// map.
			return reader.readLine() == null && result.size() == count ? new FileStamps(result) : null;
		} catch (IOException | RuntimeException ignored) {
			return null;
		}
	}

	private static String field(String line, String name) {
		return line != null && line.startsWith(name + "\t") ? line.substring(name.length() + 1) : null;
	}

	private static boolean trusted(String path, Snapshot.Stamp stamp, long takenMillis) {
		// Stamps carry nanosecond modified times while takenMillis is in
		// milliseconds, so convert for a fair comparison. Math.floorDiv keeps
		// pre-1970 ns negative and rounds down rather than truncating toward 0.
		long modifiedMillis = Math.floorDiv(stamp.modifiedNanos(), 1_000_000L);
		// Reject entries that cannot be represented safely in the manifest:
		// the tab/newline separators cannot be escaped by this format, and
		// values within RACY_MARGIN_MILLIS of the time taken may still be racing
		// concurrent writes. Dropping affected files only disables later reuse.
		return modifiedMillis + RACY_MARGIN_MILLIS <= takenMillis
				&& path.indexOf('\t') < 0 && path.indexOf('\n') < 0 && path.indexOf('\r') < 0;
	}

	static void write(Path backupDir, String key, String world, long takenMillis, Map<String, Snapshot.Stamp> stamps)
			throws IOException {
		// Count first to write the header before streaming, so the stamp map is
		// never duplicated; trusted() is pure so the count and the write see the
		// same set.
		long kept = 0;
		for (Map.Entry<String, Snapshot.Stamp> e : stamps.entrySet()) {
			if (trusted(e.getKey(), e.getValue(), takenMillis)) {
				kept++;
			}
		}
		String name = fileName(world);
		// Written to a temporary file and moved into place, so a reader never sees a partly
		// written manifest. On failure the temporary file is removed.
		Path temporary = backupDir.resolve(name + ".tmp");
		try (BufferedWriter out = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
			out.write(MAGIC);
			out.write('\n');
			out.write("backup\t" + key + '\n');
			out.write("world\t" + world + '\n');
			out.write("files\t" + kept + '\n');
			for (Map.Entry<String, Snapshot.Stamp> e : stamps.entrySet()) {
				Snapshot.Stamp stamp = e.getValue();
				if (trusted(e.getKey(), stamp, takenMillis)) {
					out.write(Long.toString(stamp.size()));
					out.write('\t');
					out.write(Long.toString(stamp.modifiedNanos()));
					out.write('\t');
					out.write(e.getKey());
					out.write('\n');
				}
			}
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(temporary);
			throw e;
		}
		Path target = backupDir.resolve(name);
		try {
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException e) {
			// Falls back to a non-atomic replace where the filesystem cannot move atomically.
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
		// Retire the old single file once this world owns its sidecar, so it is
		// not read again as a fallback. Only this world's own data is removed:
		// the legacy file is deleted if its world field names this world,
		// otherwise it is another world's data and is left untouched.
		removeLegacy(backupDir, world);
	}

	/**
	 * A missing or unreadable legacy file is ignored. The backup field only has to be present, not
	 * match.
	 */
	private static void removeLegacy(Path backupDir, String world) {
		Path legacy = backupDir.resolve(LEGACY_FILE_NAME);
		try {
			boolean ours;
			try (BufferedReader reader = Files.newBufferedReader(legacy, StandardCharsets.UTF_8)) {
				ours = MAGIC.equals(reader.readLine())
						&& field(reader.readLine(), "backup") != null
						&& world.equals(field(reader.readLine(), "world"));
			}
			if (ours) {
				Files.deleteIfExists(legacy);
			}
		} catch (IOException | RuntimeException ignored) {
		}
	}
}
