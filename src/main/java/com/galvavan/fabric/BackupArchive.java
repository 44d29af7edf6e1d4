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
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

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
        private final TarArchiveOutputStream tar;

        TarWriter(OutputStream out, int level, int workers) throws IOException {
            Compression.ZSTD.ensureAvailable();
            zstd = new ZstdOutputStream(out, level);
            zstd.setChecksum(true);
            if (workers > 0) {
                zstd.setWorkers(workers);
            }
            tar = new TarArchiveOutputStream(zstd, StandardCharsets.UTF_8.name());
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
        }

        @Override
        public void directory(String path, FileTime modified) throws IOException {
            tar.putArchiveEntry(entry(path + '/', 0, modified));
            tar.closeArchiveEntry();
        }

        @Override
        public void file(String path, long size, FileTime modified) throws IOException {
            tar.putArchiveEntry(entry(path, size, modified));
        }

        @Override
        public OutputStream stream() {
            return tar;
        }

        @Override
        public void closeFile() throws IOException {
            tar.closeArchiveEntry();
        }

        @Override
        public void finish() throws IOException {
            tar.finish();
        }

        @Override
        public void close() throws IOException {
            // After finish() the tar stream holds nothing back; after a failure it is not ended.
            zstd.close();
        }

        private static TarArchiveEntry entry(String path, long size, FileTime modified) {
            TarArchiveEntry entry = new TarArchiveEntry(path);
            entry.setSize(size);
            // Whole seconds, so that no entry needs a pax header for its time.
            entry.setModTime(modified.to(TimeUnit.SECONDS) * 1000);
            entry.setUserName(BackupLimits.GENERATOR_NAME);
            entry.setGroupName(BackupLimits.GENERATOR_NAME);
            return entry;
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
        private final InputStream zstd;
        private final TarArchiveInputStream tar;
        private boolean ended;

        TarSource(Path archive) throws IOException {
            Compression.ZSTD.ensureAvailable();
            InputStream file = new BufferedInputStream(Files.newInputStream(archive), BUFFER);
            try {
                zstd = new ZstdInputStream(file);
            } catch (IOException | RuntimeException e) {
                file.close();
                throw e;
            }
            // Blocks of one record: what follows the tar end is left to finish().
            tar = new TarArchiveInputStream(zstd, BLOCK, StandardCharsets.UTF_8.name()) {
                @Override
                protected byte[] readRecord() throws IOException {
                    byte[] record = super.readRecord();
                    // The library takes a stream that stops where a header should be for the tar end.
                    if (record == null && !isAtEOF()) {
                        throw new IOException("The backup file ends early; it is damaged or incomplete.");
                    }
                    return record;
                }
            };
        }

        @Override
        public Entry next() throws IOException {
            TarArchiveEntry entry = tar.getNextEntry();
            if (entry == null) {
                ended = true;
                return null;
            }
            if (!entry.isCheckSumOK()) {
                throw new IOException("The backup file is damaged (bad entry header).");
            }
            if (entry.isDirectory()) {
                return new Entry(entry.getName(), true, NO_CONTENT);
            }
            byte type = entry.getLinkFlag();
            if (type != TarConstants.LF_NORMAL && type != TarConstants.LF_OLDNORM && type != TarConstants.LF_CONTIG) {
                throw new IOException("The backup holds a link or special file (" + entry.getName()
                        + "), which cannot be restored.");
            }
            return new Entry(entry.getName(), false, tar);
        }

        @Override
        public void finish(long entryCount) throws IOException {
            if (!ended) {
                throw new IOException("The backup file was not read to its end.");
            }
            // Reading to the end also lets zstd check the frame and its checksum.
            byte[] rest = new byte[BUFFER];
            for (int read; (read = zstd.read(rest)) >= 0;) {
                for (int i = 0; i < read; i++) {
                    if (rest[i] != 0) {
                        throw new IOException("The backup file has unexpected data after its end.");
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            tar.close();
        }
    }
}
