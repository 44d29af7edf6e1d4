/*
 * Turns byte counts, compression ratios and nanosecond durations into short text, using
 * Locale.ROOT so decimals always use a dot.
 */
package com.galvavan.forge;

import java.util.Locale;

final class Formatting {
    private Formatting() {
    }

    static String size(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        String[] units = new String[]{"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Divides by 1024 until below 1024 or TB is reached. For example, 1536 gives "1.50 KB",
        // and 3 times 1024 to the fifth stays in TB as "3072.00 TB".
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            ++unit;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    static String ratio(long original, long compressed) {
        // Zero or negative compressed sizes give "n/a" instead of dividing by zero; 1000 over 250
        // gives "4.00:1".
        if (compressed <= 0L) {
            return "n/a";
        }
        return String.format(Locale.ROOT, "%.2f:1", original / (double) compressed);
    }

    static String duration(long nanos) {
        // Truncates to whole seconds and clamps negatives to 0. For example, 3725 s gives "1h 2m
        // 5s", and zero minutes are still printed once hours are present.
        long seconds = Math.max(0L, nanos / 1_000_000_000L);
        long h = seconds / 3600L;
        long m = seconds % 3600L / 60L;
        long s = seconds % 60L;
        if (h > 0L) {
            return h + "h " + m + "m " + s + "s";
        }
        if (m > 0L) {
            return m + "m " + s + "s";
        }
        return s + "s";
    }
}
