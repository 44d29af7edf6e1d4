package com.galvavan.forge;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Estimates zstd compression memory and caps it at a share of the machine's
 * RAM.
 */
public final class CompressionMemory {

    /** Share of total RAM, in percent, that compression may use. */
    public static final int BUDGET_PERCENT = 10;

    /** Headroom multiplied onto the formula estimate. */
    private static final double SAFETY_FACTOR = 1.25;

    private static final int MIN_ZSTD_LEVEL = 1;
    private static final int MAX_ZSTD_LEVEL = 22;

    /** Per-level zstd parameters: window log and two table logs; index is level - 1. */
    private static final int[][] ZSTD_PARAMS = {
        {19, 12, 13}, {19, 13, 14}, {20, 15, 16}, {21, 16, 17}, {21, 18, 18},
        {21, 18, 19}, {21, 18, 19}, {21, 19, 20}, {21, 19, 20}, {22, 20, 21},
        {22, 21, 22}, {22, 21, 22}, {22, 22, 23}, {22, 22, 22}, {22, 22, 23},
        {22, 23, 23}, {22, 22, 22}, {23, 23, 22}, {23, 23, 22}, {25, 25, 23},
        {26, 26, 24}, {27, 27, 25}
    };

    /** Cached total RAM in bytes; Long.MIN_VALUE until read, -1 when unavailable. */
    private static volatile long cachedTotalRam = Long.MIN_VALUE;

    private CompressionMemory() {
    }

    /** Total physical RAM in bytes, or negative when the JVM cannot report it. */
    public static long totalRamBytes() {
        // The value is read once and cached. Two threads may both read it before either stores it,
        // which only repeats the same lookup. -1 is cached as well, so an unavailable figure is
        // never retried. readTotalRam never returns Long.MIN_VALUE, so the sentinel cannot be
        // mistaken for a result.
        long value = cachedTotalRam;
        if (value == Long.MIN_VALUE) {
            value = readTotalRam();
            cachedTotalRam = value;
        }
        return value;
    }

    /** Reads total physical RAM via the com.sun extension, guarded for portability. */
    private static long readTotalRam() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            Class<?> sun = Class.forName("com.sun.management.OperatingSystemMXBean");
            // Only the com.sun interface exposes total RAM; any other bean gives -1.
            if (!sun.isInstance(os)) {
                return -1L;
            }
            // Try the newer method name first, then the older one.
            for (String name : new String[]{"getTotalMemorySize", "getTotalPhysicalMemorySize"}) {
                try {
                    Method method = sun.getMethod(name);
                    Object result = method.invoke(os);
                    // A zero, negative or non-Long result falls through to the older method name.
                    if (result instanceof Long && ((Long) result) > 0L) {
                        return (Long) result;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            return -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Estimated peak memory for zstd {@code level} compression. Single-threaded
     * (workers == 0) is bounded by the window; the multithreaded path adds two
     * bounded per-job buffers per worker. SAFETY_FACTOR adds headroom.
     */
    public static long zstdEstimateBytes(int level, int workers) {
        // Levels are clamped, so 0 or below uses level 1's row and anything above 22 uses level
        // 22's.
        int[] p = ZSTD_PARAMS[Math.max(MIN_ZSTD_LEVEL, Math.min(MAX_ZSTD_LEVEL, level)) - 1];
        long window = 1L << p[0];
        long tables = 4L * ((1L << p[1]) + (1L << p[2]));
        long perThread;
        if (workers <= 0) {
            // Example with window log 19 and table logs 12 and 13: window is 524288, tables are 4
            // × (4096 + 8192) = 49152, and perThread is 1097728. After × 1.25 the estimate is
            // 1372160 bytes.
            perThread = tables + 2L * window;
        } else {
            // Each job buffer is four windows, clamped to between 1 MiB and 1 GiB; window log 19
            // gives 2 MiB.
            long job = Math.min(1L << 30, Math.max(1L << 20, window << 2));
            perThread = tables + 2L * job;
        }
        // Workers of 0 or below count as one thread.
        long threads = Math.max(1, workers);
        return (long) (perThread * threads * SAFETY_FACTOR);
    }

    /** Memory budget in bytes, or {@code Long.MAX_VALUE} when RAM cannot be read. */
    public static long budgetBytes() {
        return budgetBytes(totalRamBytes());
    }

    /** Budget for a given RAM figure; {@code Long.MAX_VALUE} when it cannot be read. */
    static long budgetBytes(long totalRam) {
        // Dividing before multiplying keeps large RAM figures from overflowing. 16 GiB
        // (17179869184) gives 171798691 × 10 = 1717986910 bytes. A negative figure means unknown
        // and lifts the limit.
        return totalRam < 0L ? Long.MAX_VALUE : (totalRam / 100L) * BUDGET_PERCENT;
    }

    /** Highest zstd level whose estimate fits the budget at {@code workers}, else 1. */
    public static int maxZstdLevel(int workers) {
        return maxZstdLevel(workers, totalRamBytes());
    }

    /**
     * The highest zstd level that fits {@code totalRam} at {@code workers};
     * level 1 when nothing higher fits.
     */
    static int maxZstdLevel(int workers, long totalRam) {
        long budget = budgetBytes(totalRam);
        // The loop stops above level 1, so level 1 is returned even when its own estimate is over
        // budget.
        for (int level = MAX_ZSTD_LEVEL; level > MIN_ZSTD_LEVEL; level--) {
            if (zstdEstimateBytes(level, workers) <= budget) {
                return level;
            }
        }
        return MIN_ZSTD_LEVEL;
    }

    /**
     * An explanation when {@code level}/{@code workers} exceeds this machine's
     * memory budget, else {@code null}.
     */
    public static String zstdProblem(int level, int workers) {
        return zstdProblem(level, workers, totalRamBytes());
    }

    /** {@link #zstdProblem} for an explicit RAM figure. */
    static String zstdProblem(int level, int workers, long totalRam) {
        // Level 1, out-of-range levels and unknown RAM never produce a message.
        if (totalRam < 0L || level <= MIN_ZSTD_LEVEL || level > MAX_ZSTD_LEVEL) {
            return null;
        }
        long budget = budgetBytes(totalRam);
        long estimate = zstdEstimateBytes(level, workers);
        if (estimate <= budget) {
            return null;
        }
        StringBuilder message = new StringBuilder();
        message.append("Zstd ").append(level).append(" needs about ").append(gigabytes(estimate)).append(" of memory");
        if (workers > 0) {
            message.append(" with ").append(workers).append(" Zstd thread").append(workers == 1 ? "" : "s");
        }
        message.append(", but this computer has ").append(gigabytes(totalRam))
            .append(" of RAM and GalvaVan allows at most ").append(gigabytes(budget))
            .append(" (").append(BUDGET_PERCENT).append("%) for compressing")
            .append(" so the game does not run out of memory.")
            .append(" The highest level that is safe here is Zstd ")
            .append(maxZstdLevel(workers, totalRam)).append('.');
        // This suggests the largest smaller thread count that fits; 0 means single-threaded.
        for (int fewer = workers - 1; fewer >= 0; fewer--) {
            if (zstdEstimateBytes(level, fewer) <= budget) {
                message.append(" Or set Zstd Threads to ").append(fewer)
                    .append(fewer == 0 ? " (single-threaded)" : "").append('.');
                break;
            }
        }
        return message.toString();
    }

    private static String gigabytes(long bytes) {
        // The value is divided by 1024³ but labelled GB, with one decimal below 10 and none from
        // 10 up.
        double gb = bytes / (1024.0 * 1024.0 * 1024.0);
        return gb < 10.0 ? String.format(Locale.ROOT, "%.1f GB", gb) : String.format(Locale.ROOT, "%.0f GB", gb);
    }
}
