/*
 * Turns byte counts, compression ratios and elapsed nanoseconds into short text, formatting with
 * Locale.ROOT so decimals always use a dot.
 */
package com.galvavan.fabric;

import java.util.Locale;

final class Formatting {
  private Formatting() {}

  static String size(long bytes) {
    if (bytes < 1024) return bytes + " B";
    String[] units = {"KB", "MB", "GB", "TB"};
    double value = bytes;
    int unit = -1;
    // Divides by 1024 until below 1024 or at TB, so 1_572_864 bytes gives 1.50 MB and larger
    // values stay in TB.
    while (value >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
  }

  static String ratio(long original, long compressed) {
    if (compressed <= 0) return "n/a";
    return String.format(Locale.ROOT, "%.2f:1", original / (double) compressed);
  }

  static String duration(long nanos) {
    // Drops fractions of a second and shows negative input as 0s; 3725 seconds reads 1h 2m 5s.
    long seconds = Math.max(0, nanos / 1_000_000_000L);
    long hours = seconds / 3600;
    long minutes = seconds % 3600 / 60;
    long remaining = seconds % 60;
    if (hours > 0) return hours + "h " + minutes + "m " + remaining + "s";
    if (minutes > 0) return minutes + "m " + remaining + "s";
    return remaining + "s";
  }
}
