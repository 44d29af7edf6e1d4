package com.galvavan.neoforge;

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
 * Depth-first directory recursion with children visited in name order.
 *
 * <p>Symlinks and special files abort the walk, because they cannot be copied exactly. When
 * the walk runs over a live tree, paths that disappear between listing and reading are skipped
 * instead of reported.
 *
 * <p>Each directory is listed once, as a snapshot of its single-level contents.
 */
final class TreeWalker {

    /**
     * Callbacks get the real path plus a "/"-joined path relative to the root; the root's own
     * relative path is "".
     */
    interface Visitor {
        /** Return false to skip the directory and everything under it. */
        default boolean directory(Path path, String relative, BasicFileAttributes attrs)
                throws IOException {
            return true;
        }

        void file(Path path, String relative, BasicFileAttributes attrs) throws IOException;
    }

    private TreeWalker() {}

    static void walk(Path root, Visitor visitor) throws IOException {
        // Paths that vanish mid-walk are reported as NoSuchFileException.
        walk(root, false, visitor);
    }

    /** @param missingIsDeletion true skips paths that vanish during the walk; false reports them. */
    static void walk(Path root, boolean missingIsDeletion, Visitor visitor) throws IOException {
        // NOFOLLOW_LINKS makes a symlinked root count as neither a directory nor a regular file,
        // so it is refused instead of followed.
        BasicFileAttributes attrs = attributes(root, missingIsDeletion);
        if (attrs == null) return;
        if (!attrs.isDirectory()) {
            if (attrs.isRegularFile()) {
                throw new NotDirectoryException(root.toString());
            }
            throw refusal(root);
        }

        walkDirectory(root, "", attrs, missingIsDeletion, visitor);
    }

    private static void walkDirectory(Path dir, String relative, BasicFileAttributes attrs,
            boolean missingIsDeletion, Visitor visitor) throws IOException {
        // The visitor sees the directory before it is listed, so returning false also skips the
        // listing.
        if (!visitor.directory(dir, relative, attrs)) return;

        List<Path> children = children(dir, missingIsDeletion);
        // Children of the root get bare names; deeper entries get "a/b", always joined with "/"
        // whatever the platform separator.
        String prefix = relative.isEmpty() ? "" : relative + "/";
        for (Path child : children) {
            BasicFileAttributes childAttrs = attributes(child, missingIsDeletion);
            if (childAttrs == null) continue; // vanished since the directory was listed
            String childRelative = prefix + child.getFileName();
            if (childAttrs.isDirectory()) {
                walkDirectory(child, childRelative, childAttrs, missingIsDeletion, visitor);
            } else if (childAttrs.isRegularFile()) {
                visitor.file(child, childRelative, childAttrs);
            } else {
                throw refusal(child);
            }
        }
    }

    private static List<Path> children(Path dir, boolean missingIsDeletion) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            // Sorting by the name string (case-sensitive, by UTF-16 unit) makes the visit order
            // independent of the order Files.list returns.
            return stream
                    .map(path -> new Named(path.getFileName().toString(), path))
                    .sorted(Comparator.comparing(Named::name))
                    .map(Named::path)
                    .collect(Collectors.toList());
        } catch (UncheckedIOException e) {
            // The stream wraps errors raised while iterating; unwrapping lets callers see a
            // checked IOException.
            throw e.getCause();
        } catch (NoSuchFileException e) {
            // A directory removed after its parent was listed counts as empty when vanished paths
            // are skipped.
            if (!missingIsDeletion) throw e;
            return Collections.emptyList();
        }
    }

    private record Named(String name, Path path) {}

    private static BasicFileAttributes attributes(Path path, boolean missingIsDeletion)
            throws IOException {
        try {
            // Without following links, a symlink reports neither isDirectory nor isRegularFile, so
            // walkDirectory refuses it.
            return Files.readAttributes(path, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            if (missingIsDeletion) return null;
            throw e;
        }
    }

    /**
     * Returned rather than thrown, so callers write "throw refusal(path)".
     */
    static IOException refusal(Path path) {
        return new IOException("Cannot back up " + path + " because it is a symbolic link or"
                + " special file, and it could not be copied exactly.");
    }
}
