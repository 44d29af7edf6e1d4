package com.galvavan.forge;

import java.util.Locale;
import java.util.Objects;

/**
 * The interval between automatic backups in the format DD:HH:MM (days, hours, minutes — at most
 * two digits each), and the readable forms of the remaining time.
 */
public final class AutoInterval {
    /** The highest possible interval in minutes. */
    public static final int MAX_MINUTES = 99 * 24 * 60 + 23 * 60 + 59; // DD ≤ 99, HH ≤ 23, MM ≤ 59

    public static final String FORMAT_HINT = "Write it as DD:HH:MM (days, hours, minutes), "
        + "for example 00:01:00 for one hour.";

    private AutoInterval() {
    }

    /** Result of the entry parsing: either the number of minutes or the error message. */
    public static final class Parsed {
        private final int minutes;
        /** null means success. */
        private final String error;

        public Parsed(int minutes, String error) {
            this.minutes = minutes;
            this.error = error;
        }

        public int minutes() {
            return minutes;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Parsed other)) return false;
            return minutes == other.minutes && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(minutes, error);
        }

        @Override
        public String toString() {
            return "Parsed[minutes=" + minutes + ", error=" + error + "]";
        }

        static Parsed ok(int minutes) {
            return new Parsed(minutes, null);
        }

        static Parsed failed(String error) {
            return new Parsed(0, error);
        }
    }

    /**
     * Parses DD:HH:MM (the separator may also be /). Each group is an unsigned one- or two-digit number;
     * hours must be 23 at most and minutes 59 at most. The shortest interval is 5 minutes.
     */
    public static Parsed parse(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) {
            return Parsed.failed("No interval given. " + FORMAT_HINT);
        }
        // The -1 limit keeps empty groups, so input like "1::" still yields three parts and is
        // rejected by the digit check. ":" and "/" may be mixed in one entry.
        String[] parts = text.split("[:/]", -1);
        if (parts.length != 3) {
            return Parsed.failed("'" + text + "' is not an interval. " + FORMAT_HINT);
        }
        int[] numbers = new int[3];
        for (int i = 0; i < 3; i++) {
            String part = parts[i].trim();
            // Only ASCII 0-9 passes. Integer.parseInt on its own would also accept a leading "+"
            // and other Unicode digits.
            if (part.isEmpty() || part.length() > 2
                || !part.chars().allMatch(c -> c >= '0' && c <= '9')) {
                return Parsed.failed("'" + text + "' is not an interval. " + FORMAT_HINT);
            }
            // Each part is at most "99", so parsing cannot overflow.
            numbers[i] = Integer.parseInt(part);
        }
        if (numbers[1] > 23) {
            return Parsed.failed("Hours must be 0 to 23 (use the days part for more). " + FORMAT_HINT);
        }
        if (numbers[2] > 59) {
            return Parsed.failed("Minutes must be 0 to 59 (use the hours part for more). " + FORMAT_HINT);
        }
        // For example, 01:02:03 gives (24 + 2) * 60 + 3 = 1,563. The largest entry, 99:23:59,
        // gives 143,999, which equals MAX_MINUTES.
        int minutes = (numbers[0] * 24 + numbers[1]) * 60 + numbers[2];
        // This also rejects 00:00:00.
        if (minutes < BackupLimits.MIN_AUTO_MINUTES) {
            return Parsed.failed("The shortest interval is " + AutoInterval.format(BackupLimits.MIN_AUTO_MINUTES)
                + " (5 minutes): a backup pauses the game while the world is copied.");
        }
        // Two digits per part keep the interval within MAX_MINUTES.
        return Parsed.ok(minutes);
    }

    /** True when {@code minutes} is a configurable interval. */
    public static boolean isValid(int minutes) {
        return minutes >= BackupLimits.MIN_AUTO_MINUTES && minutes <= MAX_MINUTES;
    }

    /** The canonical DD:HH:MM display. */
    public static String format(int minutes) {
        // Negative input shows as 00:00:00; 1,563 minutes shows as 01:02:03.
        int m = Math.max(0, minutes);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", m / (24 * 60), (m / 60) % 24, m % 60);
    }

    /**
     * Digital countdown for the announcement above the hotbar: m:ss under an hour, h:mm:ss under a
     * day, d:hh:mm:ss over a day.
     */
    public static String countdown(long ticksLeft) {
        // For example, 21 ticks gives 2 seconds ("0:02"), 20 gives "0:01", and 0 or less gives
        // "0:00".
        long total = Math.max(0L, (ticksLeft + 19L) / 20L); // round the seconds up: never 0:00 while a backup waits
        long d = total / 86_400L;
        long h = (total / 3_600L) % 24L;
        long m = (total / 60L) % 60L;
        long s = total % 60L;
        if (d > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d:%02d", d, h, m, s);
        }
        if (h > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /** Readable remaining time such as "1d 2h 3m", down to whole minutes. */
    public static String remaining(long ticksLeft) {
        // 1 to 1,200 ticks give 1 minute and 1,201 ticks give 2, so only zero or negative input
        // reads "less than a minute".
        long minutes = Math.max(0L, (ticksLeft + 1_199L) / 1_200L); // round up: "0m" must not be seen while a backup waits
        if (minutes <= 0) {
            return "less than a minute";
        }
        long d = minutes / (24 * 60);
        long h = (minutes / 60) % 24;
        long m = minutes % 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) {
            sb.append(d).append("d ");
        }
        // Hours appear whenever days do, even when zero, as in "1d 0h 5m".
        if (d > 0 || h > 0) {
            sb.append(h).append("h ");
        }
        sb.append(m).append("m");
        return sb.toString();
    }
}
