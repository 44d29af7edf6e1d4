package com.galvavan.forge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The automatic-backup chat notice settings, readable through the static {@link #get()}.
 *
 * <p>An immutable {@link Values} snapshot sits behind a single volatile reference, replaced on
 * {@link #load} and restored on {@link #reset}, so readers always see one consistent set and never
 * need to lock.
 */
public final class AutoAnnounceConfig {
	static final String PROPERTY_COUNT = "auto_announce_count";
	static final String PROPERTY_SECONDS = "auto_announce_seconds";
	static final String PROPERTY_WARNING_LEVEL = "auto_announce_warning_permission_level";
	static final String PROPERTY_AFTER_PAUSE_LEVEL = "auto_announce_after_pause_permission_level";

	/** How many of the listed moments are used by default. */
	static final int DEFAULT_COUNT = 3;
	/** Largest accepted count. */
	static final int MAX_COUNT = 20;
	/** Default moments to warn at, in seconds before a backup. */
	static final String DEFAULT_SECONDS = "300,60,10";
	/** The longest countdown accepted: a day. */
	static final int MAX_SECONDS = 86400;

	static final int MIN_LEVEL = 0;
	/** Vanilla's own ceiling for permission levels. */
	static final int MAX_LEVEL = 4;
	static final int DEFAULT_LEVEL = 0;

	public static final class Values {
		private final int count;
		private final List<Integer> listed;
		private final List<Integer> used;
		private final int warningLevel;
		private final int afterPauseLevel;

		Values(final int count, final List<Integer> listed, final int warningLevel, final int afterPauseLevel) {
			this.count = count;
			// The whole list is copied and kept, so writeTo() saves entries beyond count
			// unchanged.
			this.listed = Collections.unmodifiableList(new ArrayList<>(listed));
			// Only the first {@code count} listed entries are used.
			final List<Integer> firstN = new ArrayList<>(listed.subList(0, Math.min(count, listed.size())));
			// Handled largest first, whatever order they were listed in.
			Collections.sort(firstN, Collections.reverseOrder());
			// Each moment is warned about once.
			final List<Integer> distinct = new ArrayList<>();
			for (final Integer seconds : firstN) {
				if (!distinct.contains(seconds)) {
					distinct.add(seconds);
				}
			}
			this.used = Collections.unmodifiableList(distinct);
			this.warningLevel = warningLevel;
			this.afterPauseLevel = afterPauseLevel;
		}

		/** The moments in effect, deduplicated, largest first - the order they fire in. */
		public List<Integer> warningSeconds() {
			return this.used;
		}

		public int warningLevel() {
			return this.warningLevel;
		}

		public int afterPauseLevel() {
			return this.afterPauseLevel;
		}

		/**
		 * The moments this tick crossed: those whose tick count is below {@code previousLeft} and at
		 * or above {@code left}.
		 */
		public List<Integer> passed(final long previousLeft, final long left) {
			final List<Integer> result = new ArrayList<>();
			for (final int seconds : this.used) {
				// At 20 ticks per second, 60 seconds is 1200 ticks.
				final long ticks = (long) seconds * 20L;
				// The interval is open at previousLeft and closed at left, so ticks 1201 then 1200
				// fire 60 seconds exactly once, and the following step from 1200 to 1199 does not
				// repeat it.
				if (previousLeft > ticks && ticks >= left) {
					result.add(seconds);
				}
			}
			return result;
		}

		void writeTo(final Properties props) {
			props.setProperty(PROPERTY_COUNT, Integer.toString(this.count));
			final StringBuilder list = new StringBuilder();
			for (final Integer seconds : this.listed) {
				if (list.length() > 0) {
					list.append(',');
				}
				list.append(seconds);
			}
			props.setProperty(PROPERTY_SECONDS, list.toString());
			props.setProperty(PROPERTY_WARNING_LEVEL, Integer.toString(this.warningLevel));
			props.setProperty(PROPERTY_AFTER_PAUSE_LEVEL, Integer.toString(this.afterPauseLevel));
		}
	}

	/**
	 * A null reportTo keeps the built-in default list from being logged.
	 */
	static final Values DEFAULTS = new Values(DEFAULT_COUNT, parseList(DEFAULT_SECONDS, null, null),
			DEFAULT_LEVEL, DEFAULT_LEVEL);

	private static volatile Values current = DEFAULTS;

	private AutoAnnounceConfig() {
	}

	public static Values get() {
		return current;
	}

	static void reset() {
		current = DEFAULTS;
	}

	/** Reads the announcement keys from an already-parsed {@code config.properties}. */
	static void load(final Properties props, final Path file) {
		// The count may be 0, which turns off the countdown warnings.
		final int count = readInt(props, file, PROPERTY_COUNT, 0, MAX_COUNT, DEFAULT_COUNT);
		// When the key is absent or blank, the default list is kept without any message.
		List<Integer> listed = DEFAULTS.listed;
		final String text = props.getProperty(PROPERTY_SECONDS, "").trim();
		if (!text.isEmpty()) {
			final List<Integer> parsed = parseList(text, file, PROPERTY_SECONDS);
			if (parsed.isEmpty()) {
				// A key that is present but holds no usable number is reported and the default
				// list is used.
				BackupLog.error("Ignoring " + PROPERTY_SECONDS + " " + text + " in " + file
						+ ": no valid number of seconds (1-" + MAX_SECONDS + "); using " + DEFAULT_SECONDS);
			} else {
				listed = parsed;
			}
		}
		final int warningLevel = readInt(props, file, PROPERTY_WARNING_LEVEL, MIN_LEVEL, MAX_LEVEL, DEFAULT_LEVEL);
		final int afterPauseLevel = readInt(props, file, PROPERTY_AFTER_PAUSE_LEVEL, MIN_LEVEL, MAX_LEVEL, DEFAULT_LEVEL);
		// One volatile write publishes all four values together.
		current = new Values(count, listed, warningLevel, afterPauseLevel);
	}

	/** Writes the announcement keys back into a {@code config.properties}. */
	static void write(final Properties props) {
		current.writeTo(props);
	}

	/**
	 * Parses a list of seconds separated by commas, semicolons or whitespace. Each entry must be a
	 * whole number from 1 to {@link #MAX_SECONDS}; anything else is skipped, and reported when
	 * {@code reportTo} is given.
	 */
	static List<Integer> parseList(final String text, final Path reportTo, final String property) {
		final List<Integer> result = new ArrayList<>();
		// A leading separator makes the first split token empty, which is why empty tokens are
		// skipped.
		for (final String token : text.split("[,;\\s]+")) {
			if (token.isEmpty()) {
				continue;
			}
			int seconds = -1;
			boolean ok = false;
			try {
				// Integer.parseInt accepts a leading sign, so "+5" counts as 5, while "5.0" and
				// "1e3" are rejected.
				seconds = Integer.parseInt(token);
				ok = seconds >= 1 && seconds <= MAX_SECONDS;
			} catch (final NumberFormatException e) {
				ok = false;
			}
			if (ok) {
				result.add(seconds);
			} else if (reportTo != null) {
				BackupLog.error("Ignoring " + token + " in " + property + " in " + reportTo
						+ ": seconds must be a whole number from 1 to " + MAX_SECONDS);
			}
		}
		return result;
	}

	private static int readInt(final Properties props, final Path file, final String key, final int min,
			final int max, final int fallback) {
		final String text = props.getProperty(key, "").trim();
		if (text.isEmpty()) {
			return fallback;
		}
		try {
			final int value = Integer.parseInt(text);
			if (value >= min && value <= max) {
				return value;
			}
		} catch (final NumberFormatException e) {
			// Reported below with the rest of the range.
		}
		// Non-numeric and out-of-range values share this single message and the fallback.
		BackupLog.error("Ignoring " + key + " " + text + " in " + file + ": must be a whole number from " + min
				+ " to " + max + "; using " + fallback);
		return fallback;
	}

	/** Describes a count of seconds in whole units: {@code 300} is "5 minutes". */
	public static String describe(final int seconds) {
		// For example, 3661 gives "1 hour, 1 minute and 1 second". 0 or a negative value gives "0
		// seconds".
		final long[] amounts = {
				seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60
		};
		final String[] units = {"day", "hour", "minute", "second"};
		final List<String> parts = new ArrayList<>();
		for (int i = 0; i < amounts.length; i++) {
			if (amounts[i] > 0) {
				parts.add(amounts[i] + " " + units[i] + (amounts[i] == 1 ? "" : "s"));
			}
		}
		if (parts.size() <= 1) {
			return parts.isEmpty() ? "0 seconds" : parts.get(0);
		}
		final StringBuilder out = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			// Parts after the first are joined with ", ", and the last one with " and ".
			out.append(i == 0 ? "" : i == parts.size() - 1 ? " and " : ", ").append(parts.get(i));
		}
		return out.toString();
	}
}
