package com.galvavan.fabric;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

final class FileOps {
    private FileOps() {
    }

    /**
     * A missing root is a no-op. NOFOLLOW_LINKS makes a dangling link count as present, so it is
     * still deleted. Children are deleted before their directory because postVisitDirectory runs
     * after them.
     */
    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Retries once after clearing the read-only flag. A missing file or a non-empty directory is
     * rethrown at once, since the flag cannot be the cause. If the flag cannot be cleared, the
     * first error is thrown.
     */
    static void delete(Path path) throws IOException {
        try {
            Files.delete(path);
        } catch (NoSuchFileException | DirectoryNotEmptyException e) {
            throw e;
        } catch (IOException first) {
            if (!path.toFile().setWritable(true)) {
                throw first;
            }
            Files.delete(path);
        }
    }

    /**
     * Same retry rule as delete(). Returns false when the path is already absent.
     */
    static boolean deleteIfExists(Path path) throws IOException {
        try {
            return Files.deleteIfExists(path);
        } catch (DirectoryNotEmptyException e) {
            throw e;
        } catch (IOException first) {
            if (path.toFile().setWritable(true)) {
                return Files.deleteIfExists(path);
            }
            throw first;
        }
    }

    /**
     * Best effort: any failure, including a non-empty directory, is ignored.
     */
    static void deleteIfEmpty(Path dir) {
        try {
            Files.delete(dir);
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
