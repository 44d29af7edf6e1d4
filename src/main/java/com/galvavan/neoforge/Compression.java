package com.galvavan.neoforge;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The archive formats a backup can be written in: a zip file, or a tar stream
 * compressed with zstd ({@code .tar.zst}), which can only be read in one pass.
 */
enum Compression {
	ZIP("zip", "Zip", ".zip", false, 0, 9, 6),
	ZSTD("zstd", "Zstd", ".tar.zst", true, 1, 22, 3);

	/** The algorithm words offered by the create command, in this order. */
	static final List<String> NAMES = List.of(ZIP.commandName, ZSTD.commandName);

	private final String commandName;
	private final String displayName;
	private final String extension;
	private final boolean stream;
	private final int minLevel;
	private final int maxLevel;
	private final int defaultLevel;

	Compression(String commandName, String displayName, String extension, boolean stream,
			int minLevel, int maxLevel, int defaultLevel) {
		this.commandName = commandName;
		this.displayName = displayName;
		this.extension = extension;
		this.stream = stream;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.defaultLevel = defaultLevel;
	}

	/** The algorithm a typed word names, ignoring case; null when it names none. */
	static Compression byName(String word) {
		for (Compression c : values()) {
			if (c.commandName.equalsIgnoreCase(word)) {
				return c;
			}
		}
		return null;
	}

	/** The format a backup file name carries, by its extension; null for any other file. */
	static Compression fromFileName(String fileName) {
		String lower = fileName.toLowerCase(Locale.ROOT);
		for (Compression c : values()) {
			if (lower.endsWith(c.extension)) {
				return c;
			}
		}
		return null;
	}

	String commandName() {
		return commandName;
	}

	String displayName() {
		return displayName;
	}

	String extension() {
		return extension;
	}

	/** True for formats that can only be read in one pass. */
	boolean isStream() {
		return stream;
	}

	int minLevel() {
		return minLevel;
	}

	int maxLevel() {
		return maxLevel;
	}

	int defaultLevel() {
		return defaultLevel;
	}

	/** The typed level, or this algorithm's default when none was typed. */
	int level(Integer typed) {
		return typed == null ? defaultLevel : typed;
	}

	/** Why a level cannot be used with this algorithm, or null when it can. */
	String levelProblem(int level) {
		if (level < minLevel || level > maxLevel) {
			return displayName + " levels go from " + minLevel + " to " + maxLevel + ".";
		}
		return null;
	}

	/** Fails with a readable message when this format cannot be read or written here. */
	void ensureAvailable() throws IOException {
		if (this != ZSTD) {
			return;
		}
		try {
			com.github.luben.zstd.util.Native.load();
		} catch (LinkageError | RuntimeException e) {
			throw new IOException("Zstd is not available on this system (" + e.getMessage()
					+ "). Use zip instead.", e);
		}
	}
}
