package com.galvavan.neoforge;

import java.util.Locale;
import java.util.Objects;

/**
 * The automatic-backup interval exists in <b>one</b> number format everywhere -
 * {@code days:hours:minutes}, zero-padded.
 *
 * Storage is the total time in minutes. The written form is {@code DD:HH:MM}; hours and
 * minutes stay under 24 and 60, so there is one canonical way to write an interval.
 */
public final class AutoInterval {
	public static final String FORMAT_HINT =
			"Write it as DD:HH:MM (days, hours, minutes), for example 00:01:00 for one hour.";
	/** The longest interval two-digit days can hold: 99:23:59. */
	public static final int MAX_MINUTES = 100 * 1_440 - 1;

	private AutoInterval() {
	}

	/** Result of a parse: minutes, or the exact reason it was invalid. */
	public static final class Parsed {
		private final int minutes;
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
			if (this == o) {
				return true;
			}
			if (!(o instanceof Parsed other)) {
				return false;
			}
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
	 * Parse {@code DD:HH:MM} (zero-padding optional) into total minutes. Every part is
	 * range-checked: {@code 00:01:90} is an error here, not "2h 30m". Returns the error
	 * text instead of throwing.
	 */
	public static Parsed parse(String raw) {
		String text = raw == null ? "" : raw.trim();
		if (text.isEmpty()) {
			return Parsed.failed("No interval given. " + FORMAT_HINT);
		}
		// ':' and '/' are both accepted as separators.
		String[] parts = text.split("[:/]", -1);
		if (parts.length != 3) {
			return Parsed.failed("'" + text + "' is not an interval. " + FORMAT_HINT);
		}
		int[] numbers = new int[3];
		for (int i = 0; i < 3; i++) {
			String part = parts[i].trim();
			// At most two ASCII digits, so days stay within 0-99, parseInt cannot overflow, and
			// signs are rejected.
			if (part.isEmpty() || part.length() > 2 || !part.chars().allMatch(c -> c >= '0' && c <= '9')) {
				return Parsed.failed("'" + text + "' is not an interval. " + FORMAT_HINT);
			}
			numbers[i] = Integer.parseInt(part);
		}
		if (numbers[1] > 23) {
			return Parsed.failed("Hours must be 0 to 23 (use the days part for more). " + FORMAT_HINT);
		}
		if (numbers[2] > 59) {
			return Parsed.failed("Minutes must be 0 to 59 (use the hours part for more). " + FORMAT_HINT);
		}
		// For example, 01:02:03 gives (24 + 2) * 60 + 3 = 1563. The largest input, 99:23:59,
		// equals MAX_MINUTES, so no upper check is needed.
		int minutes = (numbers[0] * 24 + numbers[1]) * 60 + numbers[2];
		if (minutes < BackupLimits.MIN_AUTO_MINUTES) {
			return Parsed.failed("The shortest interval is " + format(BackupLimits.MIN_AUTO_MINUTES)
					+ " (5 minutes): a backup pauses the game while the world is copied.");
		}
		return Parsed.ok(minutes);
	}

	/** True when {@code minutes} lies within the allowed interval bounds. */
	public static boolean isValid(int minutes) {
		return minutes >= BackupLimits.MIN_AUTO_MINUTES && minutes <= MAX_MINUTES;
	}

	/** The one rendering of an interval: {@code DD:HH:MM}, zero-padded, ROOT-locale digits. */
	public static String format(int minutes) {
		// Negative input renders as 00:00:00.
		int m = Math.max(0, minutes);
		return String.format(Locale.ROOT, "%02d:%02d:%02d", m / 1_440, (m / 60) % 24, m % 60);
	}

	// --------------------------------------------------------- countdown rendering --

	/**
	 * Live in-game countdown with seconds: {@code M:SS}, {@code H:MM:SS} or
	 * {@code D:HH:MM:SS}, the leading part unpadded.
	 * Rounds up: half a second left is not "0:00", the next second has not arrived yet.
	 */
	public static String countdown(long ticksLeft) {
		// Ticks rounded up to seconds: 21 ticks give 2 s and 20 give 1 s. Zero or negative input
		// gives 0:00.
		long total = Math.max(0, (ticksLeft + 19) / 20);
		long d = total / 86_400;
		long h = (total / 3_600) % 24;
		long m = (total / 60) % 60;
		long s = total % 60;
		if (d > 0) {
			return String.format(Locale.ROOT, "%d:%02d:%02d:%02d", d, h, m, s);
		}
		if (h > 0) {
			return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.ROOT, "%d:%02d", m, s);
	}

	/**
	 * A tick count as something a sentence can hold: "2d 3h 5m", "5h 30m", "42m". Rounds up,
	 * so anything not yet due says so rather than "done".
	 */
	public static String remaining(long ticksLeft) {
		// Rounded up: 1 to 1200 ticks give 1 minute, and 1201 gives 2.
		long minutes = Math.max(0, (ticksLeft + 1_200 - 1) / 1_200);
		if (minutes <= 0) {
			return "less than a minute";
		}
		long d = minutes / 1_440;
		long h = (minutes / 60) % 24;
		long m = minutes % 60;
		StringBuilder sb = new StringBuilder();
		if (d > 0) {
			sb.append(d).append("d ");
		}
		// Hours are always shown when days are, for example "2d 0h 5m".
		if (d > 0 || h > 0) {
			sb.append(h).append("h ");
		}
		sb.append(m).append("m");
		return sb.toString();
	}
}
