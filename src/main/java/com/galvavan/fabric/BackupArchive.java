package com.galvavan.fabric;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Reads, writes and extracts backup archives: zip files, and tar streams compressed
 * with zstd. A backup made by GalvaVan holds its world folder entry first, then, for
 * an incremental backup, the {@code .galvavan-incremental} index, then the
 * directories and files of the world.
 */
final class BackupArchive {

    /** Receives progress and is asked whether the user wants to stop. */
    interface Listener {
        /** {@code compressedBytes} is -1 when unknown. */
        void progress(long totalBytes, long compressedBytes, long files);

        boolean cancelled();
    }

    /** One raw archive entry; a file's content must be read before the next entry. */
    record Entry(String path, boolean directory, InputStream content) {
    }

    /** Entries and bytes an archive was written or extracted with. */
    record Stats(long files, long dirs, long bytes) {
    }

    /** The entries of an archive in archive order. */
    interface Source {
        /** The next entry, or null at the end. */
        Entry next() throws IOException;

        /** Called after the last entry: checks that the archive was read completely. */
        void finish(long entryCount) throws IOException;

        void close() throws IOException;
    }

    private static final int BUFFER = 1 << 16;
    /** Progress reporting step (4 MiB). */
    private static final long PROGRESS_STEP = 4L << 20;
    private static final int BLOCK = 512;
    private static final InputStream NO_CONTENT = InputStream.nullInputStream();

    private BackupArchive() {
    }

    /** A readable error for a damaged file or one that is not a zip archive. */
    static IOException zipProblem(ZipException e) {
        return new IOException("The backup file is damaged or is not a zip archive (" + e.getMessage() + ").", e);
    }

    /** The raw entries of an archive, names as stored. */
    static Source openSource(Path archive, Compression algorithm) throws IOException {
        return algorithm.isStream() ? new TarSource(archive) : new ZipSource(archive);
    }

    // -- extracting -----------------------------------------------------------

    /** Extracts a backup without an index into {@code world}; {@code skip} (may be null) gets world-relative paths. */
    static Stats extract(Path archive, Compression algorithm, Path world, Predicate<String> skip,
            Listener listener) throws IOException {
        return extract(archive, algorithm, world, skip, null, null, listener);
    }

    /**
     * Extracts the files of one part of an incremental backup: only paths that are keys of
     * {@code sha256ByPath} are written, each is checked against its SHA-256 and then added
     * to {@code done}. Directories are created unless skipped.
     */
    static Stats extract(Path archive, Compression algorithm, Path world, Predicate<String> skip,
            Map<String, String> sha256ByPath, Set<String> done, Listener listener) throws IOException {
        long files = 0;
        long dirs = 0;
        long bytes = 0;
        long reportedAt = 0;
        long entries = 0;
        byte[] buffer = new byte[BUFFER];
        MessageDigest hash = Hashing.sha256();
        Source source = ArchiveLayout.open(archive, algorithm);
        try {
            Entry entry;
            while ((entry = source.next()) != null) {
                Cancellation.restore(listener);
                entries++;
                String path = entry.path();
                int slash = path.indexOf('/');
                if (slash < 0) {
                    Files.createDirectories(world); // the world folder itself
                    continue;
                }
                String relative = path.substring(slash + 1);
                if (skip != null && skip.test(relative)) {
                    continue;
                }
                Path target = world.resolve(relative);
                if (entry.directory()) {
                    Files.createDirectories(target);
                    dirs++;
                    continue;
                }
                String expected = null;
                if (sha256ByPath != null) {
                    expected = sha256ByPath.get(relative);
                    // Not part of this version, such as the archive's own index.
                    if (expected == null) {
                        continue;
                    }
                }
                Files.createDirectories(target.getParent());
                hash.reset();
                InputStream content = entry.content();
                try (OutputStream out = Files.newOutputStream(target)) {
                    for (int read; (read = content.read(buffer)) > 0;) {
                        out.write(buffer, 0, read);
                        hash.update(buffer, 0, read);
                        bytes += read;
                        if (listener != null && bytes - reportedAt >= PROGRESS_STEP) {
                            reportedAt = bytes;
                            listener.progress(bytes, -1L, files);
                            Cancellation.restore(listener);
                        }
                    }
                }
                if (expected != null) {
                    if (!expected.equals(Hashing.hex(hash.digest()))) {
                        throw new IOException("The backup is damaged: " + relative
                                + " does not match the checksum in its index.");
                    }
                    done.add(relative);
                }
                files++;
            }
            source.finish(entries);
        } finally {
            source.close();
        }
        if (listener != null) {
            listener.progress(bytes, -1L, files);
        }
        return new Stats(files, dirs, bytes);
    }

    // -- writing --------------------------------------------------------------

    /** A new, empty {@code .ez-backup-*.partial} file directly in the backup folder. */
    static Path newPartial(Path backupDir) throws IOException {
        return Files.createTempFile(backupDir, ".ez-backup-", ".partial");
    }

    /**
     * Writes the snapshot of a world into {@code partial}: the world folder entry, the
     * index ({@code manifestBytes}, left out when null), then every directory of
     * {@code snapshotDir} and the files in {@code stored} (every file when null). The
     * result counts the index as a file and the directories below the world folder. On
     * any failure, cancellation included, the partial file is deleted.
     */
    static Stats write(Path partial, Compression algorithm, int level, int workers, Path snapshotDir,
            String worldFolder, byte[] manifestBytes, Set<String> stored, Listener listener) throws IOException {
        long[] counts = new long[4]; // files, dirs, bytes, bytes at the last report
        try {
            try (CountingOutputStream file = new CountingOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(partial), BUFFER));
                    ArchiveWriter out = algorithm.isStream() ? new TarWriter(file, level, workers)
                            : new ZipWriter(file, level)) {
                byte[] buffer = new byte[BUFFER];
                FileTime now = FileTime.fromMillis(System.currentTimeMillis());
                out.directory(worldFolder, Files.getLastModifiedTime(snapshotDir));
                if (manifestBytes != null) {
                    out.file(worldFolder + '/' + Incremental.MANIFEST_NAME, manifestBytes.length, now);
                    out.stream().write(manifestBytes);
                    out.closeFile();
                    counts[0]++;
                    counts[2] += manifestBytes.length;
                }
                TreeWalker.walk(snapshotDir, new TreeWalker.Visitor() {
                    @Override
                    public boolean directory(Path dir, String relative, BasicFileAttributes attrs) throws IOException {
                        Cancellation.backup(listener);
                        if (!relative.isEmpty()) {
                            out.directory(worldFolder + '/' + relative, attrs.lastModifiedTime());
                            counts[1]++;
                        }
                        return true;
                    }

                    @Override
                    public void file(Path path, String relative, BasicFileAttributes attrs) throws IOException {
                        if (stored != null && !stored.contains(relative)) {
                            return;
                        }
                        Cancellation.backup(listener);
                        long size = attrs.size();
                        long copied = 0;
                        out.file(worldFolder + '/' + relative, size, attrs.lastModifiedTime());
                        try (InputStream in = Files.newInputStream(path)) {
                            for (int read; copied < size
                                    && (read = in.read(buffer, 0, (int) Math.min(buffer.length, size - copied))) > 0;) {
                                out.stream().write(buffer, 0, read);
                                copied += read;
                                counts[2] += read;
                                if (listener != null && counts[2] - counts[3] >= PROGRESS_STEP) {
                                    counts[3] = counts[2];
                                    listener.progress(counts[2], file.count, counts[0]);
                                    Cancellation.backup(listener);
                                }
                            }
                            // The snapshot is not written to while the archive is made.
                            if (copied != size || in.read() >= 0) {
                                throw new IOException("The snapshot file " + relative + " changed while it was archived.");
                            }
                        }
                        out.closeFile();
                        counts[0]++;
                    }
                });
                out.finish();
            }
            if (listener != null) {
                listener.progress(counts[2], Files.size(partial), counts[0]);
            }
        } catch (IOException | RuntimeException | Error e) {
            try {
                FileOps.deleteIfExists(partial);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        return new Stats(counts[0], counts[1], counts[2]);
    }

    /** Moves a finished partial file to its place; an existing file is never replaced. */
    static void publish(Path partial, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        if (Files.exists(target)) {
            throw new FileAlreadyExistsException(target.toString());
        }
        try {
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(partial, target);
        }
    }

    /** Counts the bytes that reach the backup file. */
    private static final class CountingOutputStream extends FilterOutputStream {
        volatile long count;

        CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }

    /** One archive format being written: directories, then files opened, filled and closed. */
    private interface ArchiveWriter extends AutoCloseable {
        void directory(String path, FileTime modified) throws IOException;

        void file(String path, long size, FileTime modified) throws IOException;

        /** Where the content of the open file goes. */
        OutputStream stream();

        void closeFile() throws IOException;

        void finish() throws IOException;

        @Override
        void close() throws IOException;
    }

    private static final class ZipWriter implements ArchiveWriter {
        private final ZipOutputStream zip;

        ZipWriter(OutputStream out, int level) {
            zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
            zip.setLevel(level);
            zip.setComment(BackupLimits.GENERATOR_NAME);
        }

        @Override
        public void directory(String path, FileTime modified) throws IOException {
            ZipEntry entry = new ZipEntry(path + '/');
            entry.setLastModifiedTime(modified);
            zip.putNextEntry(entry);
            zip.closeEntry();
        }

        @Override
        public void file(String path, long size, FileTime modified) throws IOException {
            ZipEntry entry = new ZipEntry(path);
            entry.setLastModifiedTime(modified);
            zip.putNextEntry(entry);
        }

        @Override
        public OutputStream stream() {
            return zip;
        }

        @Override
        public void closeFile() throws IOException {
            zip.closeEntry();
        }

        @Override
        public void finish() throws IOException {
            zip.finish();
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    /** A POSIX tar stream (long names in pax headers) compressed with zstd. */
    private static final class TarWriter implements ArchiveWriter {
        private final ZstdOutputStream zstd;
        private long open;

        TarWriter(OutputStream out, int level, int workers) throws IOException {
            Compression.ZSTD.ensureAvailable();
            zstd = new ZstdOutputStream(out, level);
            zstd.setChecksum(true);
            if (workers > 0) {
                zstd.setWorkers(workers);
            }
        }

        @Override
        public void directory(String path, FileTime modified) throws IOException {
            header(path + '/', '5', 0, modified);
        }

        @Override
        public void file(String path, long size, FileTime modified) throws IOException {
            header(path, '0', size, modified);
            open = size;
        }

        @Override
        public OutputStream stream() {
            return zstd;
        }

        @Override
        public void closeFile() throws IOException {
            pad(open);
            open = 0;
        }

        @Override
        public void finish() throws IOException {
            zstd.write(new byte[2 * BLOCK]);
            zstd.flush();
        }

        @Override
        public void close() throws IOException {
            zstd.close();
        }

        private void pad(long size) throws IOException {
            int rest = (int) (size % BLOCK);
            if (rest != 0) {
                zstd.write(new byte[BLOCK - rest]);
            }
        }

        private void header(String path, char type, long size, FileTime modified) throws IOException {
            byte[] name = path.getBytes(StandardCharsets.UTF_8);
            long seconds = Math.max(0, modified.toMillis() / 1000);
            // Names over 100 bytes and sizes over the 11 octal digits go into a pax header first.
            StringBuilder pax = new StringBuilder();
            if (name.length > 100) {
                pax.append(paxRecord("path", path));
            }
            if (size > 077777777777L) {
                pax.append(paxRecord("size", Long.toString(size)));
            }
            if (pax.length() > 0) {
                byte[] records = pax.toString().getBytes(StandardCharsets.UTF_8);
                zstd.write(block("PaxHeaders/" + seconds, 'x', records.length, seconds));
                zstd.write(records);
                pad(records.length);
            }
            zstd.write(block(name.length > 100 ? path.substring(0, Math.min(path.length(), 50)) : path,
                    type, size > 077777777777L ? 0 : size, seconds));
        }

        /** One pax record: its own decimal length, a space, key=value and a newline. */
        private static String paxRecord(String key, String value) {
            int body = (" " + key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8).length;
            int length = body + Integer.toString(body).length();
            if (Integer.toString(length).length() != Integer.toString(body).length()) {
                length++;
            }
            return length + " " + key + "=" + value + "\n";
        }

        private static byte[] block(String name, char type, long size, long seconds) {
            byte[] b = new byte[BLOCK];
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(n, 0, b, 0, Math.min(100, n.length));
            octal(b, 100, 8, type == '5' ? 0755 : 0644);
            octal(b, 108, 8, 0);
            octal(b, 116, 8, 0);
            octal(b, 124, 12, size);
            octal(b, 136, 12, seconds);
            b[156] = (byte) type;
            System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, b, 257, 8);
            byte[] generator = BackupLimits.GENERATOR_NAME.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(generator, 0, b, 265, generator.length);
            System.arraycopy(generator, 0, b, 297, generator.length);
            Arrays.fill(b, 148, 156, (byte) ' ');
            long sum = 0;
            for (byte x : b) {
                sum += x & 0xff;
            }
            octal(b, 148, 7, sum);
            return b;
        }

        /** Zero-padded octal digits and a terminating NUL. */
        private static void octal(byte[] b, int offset, int length, long value) {
            String digits = Long.toOctalString(value);
            int start = offset + length - 1 - digits.length();
            Arrays.fill(b, offset, start, (byte) '0');
            System.arraycopy(digits.getBytes(StandardCharsets.US_ASCII), 0, b, start, digits.length());
            b[offset + length - 1] = 0;
        }
    }

    // -- reading --------------------------------------------------------------

    private static final class ZipSource implements Source {
        private final ZipFile zip;
        private final Enumeration<? extends ZipEntry> entries;
        private InputStream current;

        ZipSource(Path archive) throws IOException {
            try {
                zip = new ZipFile(archive.toFile(), StandardCharsets.UTF_8);
            } catch (ZipException e) {
                throw zipProblem(e);
            }
            entries = zip.entries();
        }

        @Override
        public Entry next() throws IOException {
            closeCurrent();
            if (!entries.hasMoreElements()) {
                return null;
            }
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                return new Entry(entry.getName(), true, NO_CONTENT);
            }
            try {
                current = zip.getInputStream(entry);
            } catch (ZipException e) {
                throw zipProblem(e);
            }
            return new Entry(entry.getName(), false, current);
        }

        @Override
        public void finish(long entryCount) throws IOException {
            if (entryCount != zip.size()) {
                throw new IOException("The backup file was not read to its end.");
            }
        }

        @Override
        public void close() throws IOException {
            closeCurrent();
            zip.close();
        }

        private void closeCurrent() throws IOException {
            if (current != null) {
                current.close();
                current = null;
            }
        }
    }

    private static final class TarSource implements Source {
        private final InputStream in;
        private final byte[] header = new byte[BLOCK];
        /** Content bytes of the current entry not yet read, and its padding. */
        private long remaining;
        private long padding;
        private boolean ended;

        TarSource(Path archive) throws IOException {
            Compression.ZSTD.ensureAvailable();
            InputStream file = new BufferedInputStream(Files.newInputStream(archive), BUFFER);
            try {
                in = new ZstdInputStream(file);
            } catch (IOException | RuntimeException e) {
                file.close();
                throw e;
            }
        }

        @Override
        public Entry next() throws IOException {
            if (ended) {
                return null;
            }
            skip(remaining + padding);
            remaining = 0;
            padding = 0;
            String longName = null;
            long longSize = -1;
            while (true) {
                if (!readFully(header)) {
                    throw new IOException("The backup file ends early; it is damaged or incomplete.");
                }
                if (isZero(header)) {
                    ended = true;
                    return null;
                }
                checkSum();
                char type = (char) header[156];
                long size = longSize >= 0 ? longSize : number(124, 12);
                String name = longName != null ? longName : name();
                if (type == 'x' || type == 'g' || type == 'L') {
                    byte[] data = content(size);
                    if (type == 'L') {
                        longName = text(data, 0, data.length);
                    } else if (type == 'x') {
                        for (Map.Entry<String, String> e : pax(data).entrySet()) {
                            if (e.getKey().equals("path")) {
                                longName = e.getValue();
                            } else if (e.getKey().equals("size")) {
                                longSize = parseLong(e.getValue());
                            }
                        }
                    }
                    continue;
                }
                if (type == '5') {
                    skip(size + padding(size));
                    return new Entry(name, true, NO_CONTENT);
                }
                if (type != '0' && type != '\0' && type != '7') {
                    throw new IOException("The backup holds a link or special file (" + name
                            + "), which cannot be restored.");
                }
                remaining = size;
                padding = padding(size);
                return new Entry(name, false, new EntryStream());
            }
        }

        @Override
        public void finish(long entryCount) throws IOException {
            if (!ended) {
                throw new IOException("The backup file was not read to its end.");
            }
            // Reading to the end also lets zstd check the frame and its checksum.
            byte[] rest = new byte[BUFFER];
            for (int read; (read = in.read(rest)) >= 0;) {
                for (int i = 0; i < read; i++) {
                    if (rest[i] != 0) {
                        throw new IOException("The backup file has unexpected data after its end.");
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        private String name() {
            String name = text(header, 0, 100);
            // A ustar prefix holds the leading folders of a long name.
            if (text(header, 257, 5).equals("ustar")) {
                String prefix = text(header, 345, 155);
                if (!prefix.isEmpty()) {
                    name = prefix + '/' + name;
                }
            }
            return name;
        }

        private void checkSum() throws IOException {
            long stored = number(148, 8);
            long sum = 0;
            for (int i = 0; i < BLOCK; i++) {
                sum += i >= 148 && i < 156 ? ' ' : header[i] & 0xff;
            }
            if (sum != stored) {
                throw new IOException("The backup file is damaged (bad entry header).");
            }
        }

        private long number(int offset, int length) throws IOException {
            // GNU base-256: the high bit of the first byte is set.
            if ((header[offset] & 0x80) != 0) {
                long value = header[offset] & 0x7f;
                for (int i = offset + 1; i < offset + length; i++) {
                    value = (value << 8) | (header[i] & 0xff);
                }
                return value;
            }
            String digits = text(header, offset, length).trim();
            return digits.isEmpty() ? 0 : parseLong(digits, 8);
        }

        private static long parseLong(String text) throws IOException {
            return parseLong(text, 10);
        }

        private static long parseLong(String text, int radix) throws IOException {
            try {
                long value = Long.parseLong(text, radix);
                if (value < 0) {
                    throw new NumberFormatException(text);
                }
                return value;
            } catch (NumberFormatException e) {
                throw new IOException("The backup file is damaged (bad number in an entry header).");
            }
        }

        /** Text up to the first NUL. */
        private static String text(byte[] b, int offset, int length) {
            int end = offset;
            while (end < offset + length && b[end] != 0) {
                end++;
            }
            return new String(b, offset, end - offset, StandardCharsets.UTF_8);
        }

        private static Map<String, String> pax(byte[] data) throws IOException {
            Map<String, String> records = new java.util.HashMap<>();
            int at = 0;
            while (at < data.length) {
                int space = at;
                while (space < data.length && data[space] != ' ') {
                    space++;
                }
                long length = parseLong(new String(data, at, space - at, StandardCharsets.US_ASCII));
                if (length <= space - at || at + length > data.length) {
                    throw new IOException("The backup file is damaged (bad pax header).");
                }
                String record = new String(data, space + 1, (int) (at + length - space - 2), StandardCharsets.UTF_8);
                int equals = record.indexOf('=');
                if (equals > 0) {
                    records.put(record.substring(0, equals), record.substring(equals + 1));
                }
                at += (int) length;
            }
            return records;
        }

        private byte[] content(long size) throws IOException {
            byte[] data = new byte[(int) size];
            if (!readFully(data)) {
                throw new IOException("The backup file ends early; it is damaged or incomplete.");
            }
            skip(padding(size));
            return data;
        }

        private static long padding(long size) {
            return (BLOCK - size % BLOCK) % BLOCK;
        }

        private static boolean isZero(byte[] b) {
            for (byte x : b) {
                if (x != 0) {
                    return false;
                }
            }
            return true;
        }

        /** False when the stream ends before the first byte; an end inside the block is damage. */
        private boolean readFully(byte[] b) throws IOException {
            int done = 0;
            while (done < b.length) {
                int read = in.read(b, done, b.length - done);
                if (read < 0) {
                    if (done == 0) {
                        return false;
                    }
                    throw new IOException("The backup file ends early; it is damaged or incomplete.");
                }
                done += read;
            }
            return true;
        }

        private void skip(long count) throws IOException {
            byte[] scratch = new byte[(int) Math.min(BUFFER, Math.max(count, 1))];
            while (count > 0) {
                int read = in.read(scratch, 0, (int) Math.min(scratch.length, count));
                if (read < 0) {
                    throw new IOException("The backup file ends early; it is damaged or incomplete.");
                }
                count -= read;
            }
        }

        /** The content of the current file entry. */
        private final class EntryStream extends InputStream {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (remaining == 0) {
                    return -1;
                }
                if (len == 0) {
                    return 0;
                }
                int read;
                // zstd may hand back nothing at a frame boundary; the entry is not over then.
                do {
                    read = in.read(b, off, (int) Math.min(len, remaining));
                } while (read == 0);
                if (read < 0) {
                    throw new IOException("The backup file ends early; it is damaged or incomplete.");
                }
                remaining -= read;
                return read;
            }
        }
    }
}
