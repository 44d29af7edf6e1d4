/*
 * Walks a directory tree depth-first and hands each subdirectory and regular file to a Visitor,
 * with its absolute path and a slash-separated path relative to the root. Children are sorted by
 * file name, so the visit order is the same on every run. Attributes are read without following
 * links, so a symbolic link or special file stops the walk with the refusal IOException. A Visitor
 * can skip a subtree by returning false, and tolerateMissing makes the walk skip entries that
 * disappear during it.
 */
package com.galvavan.fabric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Depth-first tree walker producing deterministic (name-sorted) relative paths.
 */
final class TreeWalker {
    /**
     * directory runs before a directory's children are listed, and runs once for the root with an
     * empty relative path; returning false skips that whole subtree. By default every directory is
     * entered.
     */
    interface Visitor {
        default boolean directory(Path absolute, String relative, BasicFileAttributes attributes) throws IOException {
            return true;
        }

        /**
         * Runs only for regular files; links and special files never reach it because the walk
         * throws first.
         */
        void file(Path absolute, String relative, BasicFileAttributes attributes) throws IOException;
    }

    private TreeWalker() {
    }

    /**
     * Strict form: any entry missing during the walk raises NoSuchFileException.
     */
    static void walk(Path root, Visitor visitor) throws IOException {
        walk(root, false, visitor);
    }

    /**
     * @param tolerateMissing when true, entries that vanish mid-walk are
     *     ignored instead of failing the walk.
     */
    static void walk(Path root, boolean tolerateMissing, Visitor visitor) throws IOException {
        // The root is read without following links, so a root that is a symbolic link to a
        // directory is refused rather than walked.
        BasicFileAttributes rootAttributes = attributes(root, tolerateMissing);
        if (rootAttributes == null) {
            return; // tolerated: the root vanished before the walk began
        }
        // A regular-file root raises NotDirectoryException; any other non-directory root, such as
        // a link or device, raises the refusal.
        if (!rootAttributes.isDirectory()) {
            if (rootAttributes.isRegularFile()) {
                throw new NotDirectoryException(root.toString());
            }
            throw refusal(root);
        }
        walkDirectory(root, "", rootAttributes, tolerateMissing, visitor);
    }

    private static void walkDirectory(Path directory, String directoryRelative,
            BasicFileAttributes attributes, boolean tolerateMissing, Visitor visitor) throws IOException {
        if (!visitor.directory(directory, directoryRelative, attributes)) {
            return;
        }
        // A tolerated missing directory simply has nothing to enumerate.
        List<Path> children = children(directory, tolerateMissing);
        // Root children get bare names and deeper entries get slash-joined names; e.g. root child
        // "a" gives "a", and its child "b.txt" gives "a/b.txt".
        String directoryPrefix = directoryRelative.isEmpty() ? "" : directoryRelative + "/";
        for (Path child : children) {
            BasicFileAttributes childAttributes = attributes(child, tolerateMissing);
            if (childAttributes == null) {
                continue; // vanished between listing and stat
            }
            String relative = directoryPrefix + child.getFileName();
            if (childAttributes.isDirectory()) {
                walkDirectory(child, relative, childAttributes, tolerateMissing, visitor);
            } else if (childAttributes.isRegularFile()) {
                visitor.file(child, relative, childAttributes);
            } else {
                throw refusal(child);
            }
        }
    }

    private static List<Path> children(Path directory, boolean tolerateMissing) throws IOException {
        try (Stream<Path> stream = Files.list(directory)) {
            // Plain String order compares UTF-16 code units, so "B" sorts before "a".
            record Named(String name, Path path) {
            }
            return stream.map(child -> new Named(child.getFileName().toString(), child))
                    .sorted(Comparator.comparing(Named::name))
                    .map(Named::path)
                    .collect(Collectors.toList());
        } catch (UncheckedIOException exception) {
            // Files.list wraps I/O errors raised during iteration in UncheckedIOException;
            // unwrapping it keeps the checked IOException contract of walk.
            throw exception.getCause();
        } catch (NoSuchFileException exception) {
            // A directory removed before it could be listed yields no children when tolerated.
            if (tolerateMissing) {
                return Collections.emptyList();
            }
            throw exception;
        }
    }

    private static BasicFileAttributes attributes(Path path, boolean tolerateMissing) throws IOException {
        try {
            // With NOFOLLOW_LINKS a symbolic link reports as neither directory nor regular file,
            // which routes it to the refusal branch.
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException exception) {
            if (tolerateMissing) {
                return null;
            }
            throw exception;
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw refusal(...) and the
     * compiler sees the branch end.
     */
    static IOException refusal(Path path) {
        return new IOException("Cannot back up " + path
                + " because it is a symbolic link or special file, and it could not be copied exactly.");
    }
}
