package com.galvavan.forge;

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
 * A shared directory-walking routine.
 * <p>
 * Entries arrive in name order <em>within each directory</em>, so repeated
 * walks over the same tree visit it identically. Symbolic links and special
 * files are refused loudly instead of being followed, skipped or coerced into
 * directories; a vanished root is the caller's error unless the walk is live,
 * in which case vanished paths are skipped.
 */
final class TreeWalker {

	/** Visitor invoked once per directory and once per regular file. */
	interface Visitor {

		/**
		 * A directory, before its children. Returning false prunes the subtree.
		 * The root's relative path is empty; folder paths do not end with a slash.
		 */
		default boolean directory(Path dir, String relative, BasicFileAttributes attributes)
				throws IOException {
			return true;
		}

		/** A regular file. */
		void file(Path file, String relative, BasicFileAttributes attributes) throws IOException;
	}

	private TreeWalker() {
	}

	/**
	 * Walks a directory the caller owns: a root racing away is a genuine
	 * failure, as is a file or special file at the root.
	 */
	static void walk(Path root, Visitor visitor) throws IOException {
		walk(root, false, visitor);
	}

	/**
	 * Walks a directory that may vanish between the caller's check and this
	 * walk; when {@code live} is true a vanished root is then an empty walk.
	 * When {@code live} is false a vanished root throws instead.
	 */
	static void walk(Path root, boolean live, Visitor visitor) throws IOException {
		// Attributes are read without following links, so a symlinked root is refused instead of
		// being walked through.
		BasicFileAttributes attributes = attributes(root, live);
		if (attributes == null) {
			return; // The root itself vanished in a live race; nothing to walk
		}
		// A root that is a regular file raises NotDirectoryException; a link or special file gets
		// the shared refusal instead.
		if (!attributes.isDirectory()) {
			if (attributes.isRegularFile()) {
				throw new NotDirectoryException(root.toString());
			}
			throw refusal(root);
		}
		walkDirectory(root, "", attributes, live, visitor);
	}

	private static void walkDirectory(Path dir, String relative, BasicFileAttributes attributes,
			boolean live, Visitor visitor) throws IOException {
		// Pruning happens before the listing, so a pruned directory is never opened.
		if (!visitor.directory(dir, relative, attributes)) {
			return;
		}
		for (Path child : children(dir, live)) {
			// Each child is read again without following links, so a link inside the tree falls
			// through to the refusal below.
			BasicFileAttributes childAttributes = attributes(child, live);
			if (childAttributes == null) {
				continue; // Live race: the child vanished; nothing left to store
			}
			// Relative paths always use '/', whatever the platform separator: "" plus "a" gives
			// "a", and "a" plus "b" gives "a/b".
			String childRelative = relative.isEmpty() ? "" : relative + '/';
			childRelative += child.getFileName();
			if (childAttributes.isDirectory()) {
				walkDirectory(child, childRelative, childAttributes, live, visitor);
			} else if (childAttributes.isRegularFile()) {
				visitor.file(child, childRelative, childAttributes);
			} else {
				// Throwing here aborts the whole walk, not just this child.
				throw refusal(child);
			}
		}
	}

	/**
	 * The directory's children in name order, regardless of filesystem
	 * enumeration order. {@code Files.list} streams lazily over the open
	 * directory stream, so the sort must happen inside the try block and only
	 * the sorted list escapes it.
	 */
	private static List<Path> children(Path dir, boolean live) throws IOException {
		try (Stream<Path> children = Files.list(dir)) {
			// Names are compared as plain Strings, so the order is case-sensitive: "B" sorts
			// before "a".
			return children
					.map(child -> new Named(child.getFileName().toString(), child))
					.sorted(Comparator.comparing(Named::name))
					.map(Named::path)
					.collect(Collectors.toList());
		} catch (UncheckedIOException e) {
			// Rethrows the underlying IOException so callers see a checked exception rather than
			// an unchecked wrapper.
			throw e.getCause(); // Files.list wraps its iteration; unwrap for the caller
		} catch (NoSuchFileException e) {
			// Live-file race: the directory vanished in the instant between the
			// attribute read and the listing. A live walk tolerates this; a
			// non-live walk still throws.
			if (live) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	/**
	 * Pairs each path with its name, converted to a String once, so the sort does not convert the
	 * path on every comparison.
	 */
	private record Named(String name, Path path) {
	}

	/**
	 * Reads attributes without following links. When {@code live} is true a
	 * path vanishing between the caller's check and this read reports null;
	 * when false it throws.
	 */
	private static BasicFileAttributes attributes(Path path, boolean live) throws IOException {
		try {
			return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		} catch (NoSuchFileException e) {
			if (live) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * A link or special file cannot be reproduced exactly, so every walker
	 * surfaces this one message.
	 */
	static IOException refusal(Path path) {
		// The refusal is returned rather than thrown, so callers throw it and it shows up at their
		// call site.
		return new IOException("Cannot back up " + path
				+ " because it is a symbolic link or special file, and it could not be copied exactly.");
	}
}
