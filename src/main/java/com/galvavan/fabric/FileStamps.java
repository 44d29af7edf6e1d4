/*
 * Records a size and modification time for each backed-up path in a per-world text file, so a
 * later run can look up the earlier stamp of a path. write sends a header of magic line, backup
 * key, world and entry count, then one size, nanos and path line per stamp that passes the trust
 * check. These go into a temporary file that is renamed over the target, after which a legacy
 * shared file naming this world is deleted. read prefers the world's own file and otherwise tries
 * the legacy one, and any mismatch in header, count or line shape yields null rather than an
 * error.
 */
package com.galvavan.fabric;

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

/** Carries per-file stamps forward so big backup files can be reused safely. */
final class FileStamps {
  static final String LEGACY_FILE_NAME = ".galvavan-stamps";
  static final String FILE_PREFIX = ".galvavan-stamps-";
  private static final String MAGIC = "GalvaVan file stamps 1";
  /**
   * Stamps modified less than this many milliseconds before the snapshot time are left out of the
   * written file, see trusted.
   */
  static final long RACY_MARGIN_MILLIS = 3000;
  /**
   * Longest encoded world part kept whole; longer ones become 103 characters plus a tilde and 16
   * hash digits, exactly 120 in total.
   */
  private static final int MAX_WORLD_PART = 120;

  private final Map<String, Snapshot.Stamp> stamps;

  private FileStamps(Map<String, Snapshot.Stamp> stamps) {
    this.stamps = stamps;
  }

  static String fileName(String world) {
    // Percent-encode everything outside [A-Za-z0-9_-] so the name cannot carry path tricks.
    byte[] worldBytes = world.getBytes(StandardCharsets.UTF_8);
    StringBuilder encoded = new StringBuilder(worldBytes.length + 16);
    for (byte worldByte : worldBytes) {
      // Masking turns the negative bytes of multi-byte UTF-8 characters into 0..255, so a space
      // (32) becomes %20 and each non-ASCII byte gets its own two-digit escape.
      int unsigned = worldByte & 0xff;
      if (unsigned >= 'a' && unsigned <= 'z'
          || unsigned >= 'A' && unsigned <= 'Z'
          || unsigned >= '0' && unsigned <= '9'
          || unsigned == '_'
          || unsigned == '-') {
        encoded.append((char) unsigned);
      } else {
        encoded.append('%')
            .append(Character.toUpperCase(Character.forDigit(unsigned >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(unsigned & 15, 16)));
      }
    }
    if (encoded.length() > MAX_WORLD_PART) {
      // The hash covers the full UTF-8 bytes, so long names sharing their first 103 encoded
      // characters still end in different suffixes.
      encoded.setLength(MAX_WORLD_PART - 17);
      encoded.append('~').append(shortHash(worldBytes));
    }
    return FILE_PREFIX + encoded;
  }

  /**
   * Returns the first 8 bytes of SHA-256 as 16 lowercase hex digits, high nibble first.
   */
  private static String shortHash(byte[] bytes) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder out = new StringBuilder(16);
      for (int i = 0; i < 8; i++) {
        out.append(Character.forDigit((hash[i] >> 4) & 15, 16));
        out.append(Character.forDigit(hash[i] & 15, 16));
      }
      return out.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  Snapshot.Stamp get(String path) {
    return stamps.get(path);
  }

  int size() {
    return stamps.size();
  }

  /** Reads the world's stamps file, falling back to the older shared file. */
  static FileStamps read(Path backupDir, String key, String world) {
    Path file = backupDir.resolve(fileName(world));
    // Use the shared legacy file until a world-owned file exists.
    if (!Files.exists(file)) file = backupDir.resolve(LEGACY_FILE_NAME);
    return readFile(file, key, world);
  }

  private static FileStamps readFile(Path file, String key, String world) {
    try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      // Each header line must match in order: magic, this backup key, this world; a file written
      // for another key or world is ignored by returning null.
      if (!MAGIC.equals(in.readLine())) return null;
      if (!key.equals(field(in.readLine(), "backup"))) return null;
      if (!world.equals(field(in.readLine(), "world"))) return null;
      long count = Long.parseLong(field(in.readLine(), "files"));
      // Cap the initial capacity; a damaged count must not reserve gigabytes.
      Map<String, Snapshot.Stamp> read = new HashMap<>((int) Math.min(count, 1 << 24) * 2);
      for (long i = 0; i < count; i++) {
        String line = in.readLine();
        if (line == null) return null;
        int firstTab = line.indexOf('\t');
        int secondTab = firstTab < 0 ? -1 : line.indexOf('\t', firstTab + 1);
        // Only the first two tabs split the line, so the path is everything after the second tab
        // and must not be empty.
        if (secondTab < 0 || secondTab == line.length() - 1) return null;
        // Keep the path text exactly as stored.
        read.put(
            line.substring(secondTab + 1),
            new Snapshot.Stamp(
                Long.parseLong(line.substring(0, firstTab)),
                Long.parseLong(line.substring(firstTab + 1, secondTab))));
      }
      // Extra trailing lines, or duplicate paths that leave the map smaller than count, cause the
      // whole file to be rejected.
      return in.readLine() == null && read.size() == count ? new FileStamps(read) : null;
    } catch (IOException | RuntimeException noShortcut) {
      // Unreadable or damaged stamps mean no reuse, never a failed backup.
      return null;
    }
  }

  /**
   * Returns the text after "name" and a tab, or null when the line is missing or carries another
   * name.
   */
  private static String field(String line, String name) {
    return line != null && line.startsWith(name + '\t') ? line.substring(name.length() + 1) : null;
  }

  /**
   * Keeps a stamp only when its modification time, floored from nanoseconds to milliseconds, lies
   * at least 3000 ms before takenMillis, and its path has no tab, newline or carriage return to
   * break the line format; with takenMillis 13_000, a stamp modified at 10_000 ms passes and one
   * at 10_001 ms does not.
   */
  private static boolean trusted(String path, Snapshot.Stamp stamp, long takenMillis) {
    // Ignore changes made very close to the scan.
    long modifiedMillis = Math.floorDiv(stamp.modifiedNanos(), 1_000_000);
    return modifiedMillis + RACY_MARGIN_MILLIS <= takenMillis
        && path.indexOf('\t') < 0
        && path.indexOf('\n') < 0
        && path.indexOf('\r') < 0;
  }

  static void write(
      Path backupDir, String key, String world, long takenMillis, Map<String, Snapshot.Stamp> stamps)
      throws IOException {
    // Counted in a first pass so the files header can come before the entries; the second pass
    // applies the same filter, so the count matches what readFile demands.
    long kept = 0;
    for (Map.Entry<String, Snapshot.Stamp> e : stamps.entrySet()) {
      if (trusted(e.getKey(), e.getValue(), takenMillis)) kept++;
    }
    String name = fileName(world);
    Path temporary = backupDir.resolve(name + ".tmp");
    try (BufferedWriter out = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
      out.write(MAGIC);
      out.write('\n');
      out.write("backup\t");
      out.write(key);
      out.write('\n');
      out.write("world\t");
      out.write(world);
      out.write('\n');
      out.write("files\t");
      out.write(Long.toString(kept));
      out.write('\n');
      // Keep path text exactly as listed.
      for (Map.Entry<String, Snapshot.Stamp> e : stamps.entrySet()) {
        Snapshot.Stamp s = e.getValue();
        if (trusted(e.getKey(), s, takenMillis)) {
          out.write(Long.toString(s.size()));
          out.write('\t');
          out.write(Long.toString(s.modifiedNanos()));
          out.write('\t');
          out.write(e.getKey());
          out.write('\n');
        }
      }
    } catch (IOException | RuntimeException failed) {
      // Deleting only the temporary file leaves any earlier stamps file for this world unchanged.
      Files.deleteIfExists(temporary);
      throw failed;
    }
    Path target = backupDir.resolve(name);
    try {
      Files.move(
          temporary,
          target,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException noAtomicMove) {
      // Fall back to a plain replace when atomic rename is unsupported.
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }
    // Runs only after the new file has replaced the target, so the legacy data goes away once this
    // world has its own file.
    removeLegacy(backupDir, world);
  }

  private static void removeLegacy(Path backupDir, String world) {
    Path legacy = backupDir.resolve(LEGACY_FILE_NAME);
    try {
      boolean ours;
      try (BufferedReader in = Files.newBufferedReader(legacy, StandardCharsets.UTF_8)) {
        // Any backup key is accepted here; only the world line decides whether the legacy file is
        // this world's.
        ours =
            MAGIC.equals(in.readLine())
                && field(in.readLine(), "backup") != null
                && world.equals(field(in.readLine(), "world"));
      }
      // Only remove the legacy file when it belongs to this world.
      if (ours) Files.deleteIfExists(legacy);
    } catch (IOException | RuntimeException notNeededOrChanged) {
      // Leave the file alone when we cannot read it.
    }
  }
}
