package com.galvavan.neoforge;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * How much memory Zstd asks for, estimated before GalvaVan runs it.
 *
 * <p>The estimate is derived from the levels' parameters (see {@link #ZSTD_PARAMS}). The safety
 * factor keeps it on the pessimistic side.</p>
 *
 * <p>The budget GalvaVan grants the compression is 10% of RAM.</p>
 */
public final class CompressionMemory {

	/** Share of the RAM reserved for compressing, as a whole percentage. */
	public static final int BUDGET_PERCENT = 10;

	/** Pads the estimate so it errs on the high side. */
	private static final double SAFETY_FACTOR = 1.25;

	private static final int MIN_ZSTD_LEVEL = 1;
	private static final int MAX_ZSTD_LEVEL = 22;

	/**
	 * Zstd's parameters for levels 1-22, as {windowLog, chainLog, hashLog}. The window log sizes the
	 * window; the chain and hash logs size the per-thread match tables.
	 */
	private static final int[][] ZSTD_PARAMS = {
			{19, 12, 13}, // 1
			{19, 13, 14}, // 2
			{20, 15, 16}, // 3
			{21, 16, 17}, // 4
			{21, 18, 18}, // 5
			{21, 18, 19}, // 6
			{21, 18, 19}, // 7
			{21, 19, 20}, // 8
			{21, 19, 20}, // 9
			{22, 20, 21}, // 10
			{22, 21, 22}, // 11
			{22, 21, 22}, // 12
			{22, 22, 23}, // 13
			{22, 22, 22}, // 14
			{22, 22, 23}, // 15
			{22, 23, 23}, // 16
			{22, 22, 22}, // 17
			{23, 23, 22}, // 18
			{23, 23, 22}, // 19
			{25, 25, 23}, // 20
			{26, 26, 24}, // 21
			{27, 27, 25}, // 22
	};

	/** Cached RAM size; {@link Long#MIN_VALUE} until first read, negative once it is known unknown. */
	private static volatile long cachedTotalRam = Long.MIN_VALUE;

	private CompressionMemory() {
	}

	/** @return the computer's RAM in bytes, or a negative value when it cannot be read */
	public static long totalRamBytes() {
		// Concurrent first calls may each run readTotalRam. Each one writes its own measurement.
		long cached = cachedTotalRam;
		if (cached != Long.MIN_VALUE) {
			return cached;
		}

		long measured = readTotalRam();
		cachedTotalRam = measured;
		return measured;
	}

	/**
	 * The com.sun.management flavor names the size getter differently across JDKs; resolve whichever
	 * this runtime ships by reflection. Any failure yields -1 instead of an error.
	 */
	private static long readTotalRam() {
		try {
			OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			Class<?> sunFlavor = Class.forName("com.sun.management.OperatingSystemMXBean");
			if (!sunFlavor.isInstance(os)) {
				return -1;
			}

			// Getters are tried in order. A missing getter or a non-positive result moves on to
			// the next one. Any other failure goes to the outer catch and gives -1.
			for (String getter : new String[]{"getTotalMemorySize", "getTotalPhysicalMemorySize"}) {
				try {
					Method size = sunFlavor.getMethod(getter);
					Object result = size.invoke(os);
					if (result instanceof Long value && value > 0) {
						return value;
					}
				} catch (NoSuchMethodException ignored) {
				}
			}

			return -1;
		} catch (Throwable ignored) {
			return -1;
		}
	}

	/**
	 * Estimates Zstd's peak memory for a level. Levels outside 1-22 are clamped into that range.
	 *
	 * @param level the Zstd level, clamped into the supported range
	 * @param workers the multithread worker count (0 for single-threaded)
	 * @return the estimated peak number of bytes
	 */
	public static long zstdEstimateBytes(int level, int workers) {
		// Clamping keeps the index within 0-21. Level 0 and below use level 1, and anything above
		// 22 uses level 22.
		int[] params = ZSTD_PARAMS[Math.max(MIN_ZSTD_LEVEL, Math.min(MAX_ZSTD_LEVEL, level)) - 1];
		long window = 1L << params[0];
		long tables = 4L * ((1L << params[1]) + (1L << params[2]));
		long perThread;
		// For example, level 3 single-threaded: the window is 1 MiB, the tables are 4·(2^15+2^16)
		// = 393216, and perThread is 2490368. With the 1.25 factor that gives 3112960 bytes.
		if (workers <= 0) {
			// Window plus input buffer, both window-sized.
			perThread = tables + 2L * window;
		} else {
			// Two job buffers of four windows each, clamped to 1 MiB..1 GiB.
			long job = Math.min(1024L << 20, Math.max(1L << 20, window << 2));
			// For example, level 3 with 2 workers: the job is 4 MiB, perThread is 8781824, and
			// ×2×1.25 gives 21954560 bytes.
			perThread = tables + 2L * job;
		}

		long threads = Math.max(1, workers);
		return (long) (perThread * threads * SAFETY_FACTOR);
	}

	/** @return the bytes GalvaVan grants the compression on this computer, Long.MAX_VALUE when RAM is unknown */
	public static long budgetBytes() {
		return budgetBytes(totalRamBytes());
	}

	/** Testable pure core of budgetBytes: unknown (negative) RAM gives an unlimited budget. */
	static long budgetBytes(long totalRamBytes) {
		// Dividing before multiplying keeps the product within long range, at the cost of
		// truncation. For example, 16 GiB = 17179869184 gives 171798691·10 = 1717986910.
		return totalRamBytes < 0 ? Long.MAX_VALUE : totalRamBytes / 100 * BUDGET_PERCENT;
	}

	/**
	 * @param workers the multithread worker count
	 * @return the highest Zstd level GalvaVan allows on this computer
	 */
	public static int maxZstdLevel(int workers) {
		return maxZstdLevel(workers, totalRamBytes());
	}

	/** Testable pure core of maxZstdLevel. */
	static int maxZstdLevel(int workers, long totalRamBytes) {
		long budget = budgetBytes(totalRamBytes);
		// The loop never tests level 1. It is the floor whatever the budget.
		for (int level = MAX_ZSTD_LEVEL; level > MIN_ZSTD_LEVEL; level--) {
			if (zstdEstimateBytes(level, workers) <= budget) {
				return level;
			}
		}

		// Level 1 is returned even when it does not fit the budget.
		return MIN_ZSTD_LEVEL;
	}

	/**
	 * Checks a user's chosen Zstd level. Levels of 1 and below or above 22 are never reported, nor is
	 * anything when the RAM size is unknown.
	 *
	 * @param level the chosen Zstd level
	 * @param workers the multithread worker count
	 * @return a human explanation when the level exceeds the budget, null when it is fine
	 */
	public static String zstdProblem(int level, int workers) {
		return zstdProblem(level, workers, totalRamBytes());
	}

	/** Testable pure core of zstdProblem. */
	static String zstdProblem(int level, int workers, long totalRamBytes) {
		// Level 1 is excluded because maxZstdLevel could suggest nothing lower.
		if (totalRamBytes < 0 || level <= MIN_ZSTD_LEVEL || level > MAX_ZSTD_LEVEL) {
			return null;
		}

		long budget = budgetBytes(totalRamBytes);
		long estimate = zstdEstimateBytes(level, workers);
		if (estimate <= budget) {
			return null;
		}

		StringBuilder message = new StringBuilder();
		message.append("Zstd ").append(level).append(" needs about ").append(gigabytes(estimate)).append(" of memory");
		if (workers > 0) {
			message.append(" with ").append(workers).append(" Zstd thread").append(workers == 1 ? "" : "s");
		}

		message.append(", but this computer has ").append(gigabytes(totalRamBytes))
				.append(" of RAM and GalvaVan allows at most ").append(gigabytes(budget))
				.append(" (").append(BUDGET_PERCENT).append("%) for compressing so the game does not run out of memory. The highest level that is safe here is ")
				.append("Zstd ").append(maxZstdLevel(workers, totalRamBytes)).append('.');
		// Suggests the highest thread count below the current one that fits. With workers = 0 the
		// loop does not run.
		for (int fewer = workers - 1; fewer >= 0; fewer--) {
			if (zstdEstimateBytes(level, fewer) <= budget) {
				message.append(" Or set Zstd Threads to ").append(fewer).append(fewer == 0 ? " (single-threaded)" : "").append('.');
				break;
			}
		}

		return message.toString();
	}

	private static String gigabytes(long bytes) {
		double gb = bytes / (1024.0 * 1024.0 * 1024.0);
		// Below 10 GB one decimal is shown, for example "1.6 GB". From 10 GB upward the value is
		// rounded to whole GB.
		return gb < 10 ? String.format(Locale.ROOT, "%.1f GB", gb) : String.format(Locale.ROOT, "%.0f GB", gb);
	}
}
