package com.galvavan.neoforge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The user configurable automatic backup warnings, sent in chat at chosen points before an
 * automatic backup.
 */
public final class AutoAnnounceConfig {

	static final String PROPERTY_COUNT = "auto_announce_count";
	static final String PROPERTY_SECONDS = "auto_announce_seconds";
	/** The permission level used for the warnings before a backup. */
	static final String PROPERTY_WARNING_LEVEL = "auto_announce_warning_permission_level";
	/** The permission level used for the message after the pause. */
	static final String PROPERTY_AFTER_PAUSE_LEVEL = "auto_announce_after_pause_permission_level";

	/** How many of the seconds below warn about an imminent backup. Zero turns the warnings off. */
	static final int DEFAULT_COUNT = 3;
	static final int MAX_COUNT = 20;
	static final String DEFAULT_SECONDS = "300,60,10";

	/** A warning longer than a day is never wanted. */
	static final int MAX_SECONDS = 86400;

	/** Permission levels, from 0 to 4. */
	static final int MIN_LEVEL = 0;
	static final int MAX_LEVEL = 4;
	static final int DEFAULT_LEVEL = 0;

	/**
	 * The warning settings: how many of the listed points are used, how long before a backup each
	 * warns, and the permission levels of the messages.
	 */
	public static final class Values {
		private final int count;
		private final List<Integer> listed;
		private final List<Integer> used;
		private final int warningLevel;
		private final int afterPauseLevel;

		Values(int count, List<Integer> listed, int warningLevel, int afterPauseLevel) {
			// Kept whole, so that writing the settings back keeps the points past the count.
			this.count = count;
			// This list is copied, so later changes to the caller's list do not reach these
			// settings.
			this.listed = Collections.unmodifiableList(new ArrayList<>(listed));
			// Only this many count. A point listed past that limit is saved but never acts.
			List<Integer> firstN = new ArrayList<>(listed.subList(0, Math.min(count, listed.size())));
			// Sorting descending means that when several points are passed in one tick, their
			// warnings go out furthest first.
			Collections.sort(firstN, Collections.reverseOrder());
			// The same lead time listed twice warns only once.
			List<Integer> distinct = new ArrayList<>();
			for (Integer seconds : firstN) {
				if (!distinct.contains(seconds)) {
					distinct.add(seconds);
				}
			}
			this.used = Collections.unmodifiableList(distinct);
			this.warningLevel = warningLevel;
			this.afterPauseLevel = afterPauseLevel;
		}

		/** The warnings to send, furthest remaining time first. Empty means no warnings. */
		public List<Integer> warningSeconds() {
			return used;
		}

		/** The permission level used for the warnings before a backup. */
		public int warningLevel() {
			return warningLevel;
		}

		/** The permission level used for the message after the pause. */
		public int afterPauseLevel() {
			return afterPauseLevel;
		}

		/**
		 * The warnings due while the clock moves from {@code previousLeft} to {@code left}: each
		 * point, in ticks, below {@code previousLeft} and at or above {@code left}.
		 */
		public List<Integer> passed(long previousLeft, long left) {
			List<Integer> result = new ArrayList<>();
			for (Integer seconds : used) {
				// There are 20 ticks per second, so 60 seconds is 1200 ticks.
				long ticks = seconds.longValue() * 20L;
				// The range is half open, so a point fires once. Going from 1201 to 1200 fires the
				// 60 second warning, and going from 1200 to 1199 does not fire it again.
				if (previousLeft > ticks && ticks >= left) {
					result.add(seconds);
				}
			}
			return result;
		}

		void writeTo(Properties props) {
			// The full listed points are written, not the used ones, so points past the count and
			// duplicates survive a save.
			props.setProperty(PROPERTY_COUNT, Integer.toString(count));
			StringBuilder list = new StringBuilder();
			for (Integer seconds : listed) {
				if (list.length() > 0) {
					list.append(',');
				}
				list.append(seconds);
			}
			props.setProperty(PROPERTY_SECONDS, list.toString());
			props.setProperty(PROPERTY_WARNING_LEVEL, Integer.toString(warningLevel));
			props.setProperty(PROPERTY_AFTER_PAUSE_LEVEL, Integer.toString(afterPauseLevel));
		}
	}

	/**
	 * The default list is parsed with no file, so nothing in it gets reported.
	 */
	static final Values DEFAULTS = new Values(DEFAULT_COUNT, parseList(DEFAULT_SECONDS, null, null), DEFAULT_LEVEL, DEFAULT_LEVEL);

	/**
	 * The volatile field makes a load visible to other threads. Each load swaps in a whole Values
	 * object, so readers never see a mix of old and new settings.
	 */
	private static volatile Values current = DEFAULTS;

	private AutoAnnounceConfig() {
	}

	public static Values get() {
		return current;
	}

	/** Back to the defaults. */
	static void reset() {
		current = DEFAULTS;
	}

	static void load(Properties props, Path file) {
		// The count must lie between 0 and MAX_COUNT. A missing or bad value means DEFAULT_COUNT.
		int count = readInt(props, file, PROPERTY_COUNT, 0, MAX_COUNT, DEFAULT_COUNT);

		// An empty list means the default points; only the count turns the warnings off.
		List<Integer> listed = DEFAULTS.listed;
		String text = props.getProperty(PROPERTY_SECONDS, "").trim();
		if (!text.isEmpty()) {
			List<Integer> parsed = parseList(text, file, PROPERTY_SECONDS);
			if (parsed.isEmpty()) {
				// A list without a single valid entry falls back to the defaults.
				BackupLog.error("Ignoring " + PROPERTY_SECONDS + " " + text + " in " + file
						+ ": no valid number of seconds (1-" + MAX_SECONDS + "); using " + DEFAULT_SECONDS);
			} else {
				listed = parsed;
			}
		}
		// Each level is read on its own; a missing key leaves it at the default.
		int warningLevel = readInt(props, file, PROPERTY_WARNING_LEVEL, MIN_LEVEL, MAX_LEVEL, DEFAULT_LEVEL);
		int afterPauseLevel = readInt(props, file, PROPERTY_AFTER_PAUSE_LEVEL, MIN_LEVEL, MAX_LEVEL, DEFAULT_LEVEL);

		current = new Values(count, listed, warningLevel, afterPauseLevel);
	}

	static void write(Properties props) {
		current.writeTo(props);
	}

	/**
	 * The valid numbers of seconds in a list separated by commas, semicolons or whitespace.
	 * Anything that will not parse or lies outside 1 to {@link #MAX_SECONDS} is skipped, and
	 * reported when {@code file} is not {@code null}.
	 */
	static List<Integer> parseList(String text, Path file, String key) {
		List<Integer> result = new ArrayList<>();
		// A leading separator yields an empty first token, for example with ",60". Such a token is
		// skipped below without being reported.
		for (String token : text.split("[,;\\s]+")) {
			if (token.isEmpty()) {
				continue;
			}
			try {
				int seconds = Integer.parseInt(token);
				if (seconds >= 1 && seconds <= MAX_SECONDS) {
					// Duplicates are kept here and only removed once a Values object is built.
					result.add(seconds);
					continue;
				}
			} catch (NumberFormatException e) {
				// fall through and get reported below
			}
			if (file != null) {
				BackupLog.error("Ignoring " + token + " in " + key + " in " + file
						+ ": seconds must be a whole number from 1 to " + MAX_SECONDS);
			}
		}
		return result;
	}

	private static int readInt(Properties props, Path file, String key, int min, int max, int fallback) {
		String text = props.getProperty(key, "").trim();
		if (text.isEmpty()) {
			return fallback;
		}
		try {
			int value = Integer.parseInt(text);
			if (value >= min && value <= max) {
				return value;
			}
		} catch (NumberFormatException e) {
			// reported below like any other bad value
		}
		// A value that cannot be parsed and one out of range are reported the same way, and both
		// fall back.
		BackupLog.error("Ignoring " + key + " " + text + " in " + file
				+ ": must be a whole number from " + min + " to " + max
				+ "; using " + fallback);
		return fallback;
	}

	/**
	 * Writes a number of seconds as a length of time, such as {@code "1 minute and 30 seconds"}.
	 */
	public static String describe(int seconds) {
		// For example, 90 gives "1 minute and 30 seconds" and 3661 gives "1 hour, 1 minute and 1
		// second". Zero or a negative number leaves every amount at zero or below, so it reads "0
		// seconds".
		long[] amounts = {
				seconds / 86400,
				seconds % 86400 / 3600,
				seconds % 3600 / 60,
				seconds % 60
		};
		String[] units = {"day", "hour", "minute", "second"};
		List<String> parts = new ArrayList<>();
		for (int i = 0; i < amounts.length; i++) {
			if (amounts[i] > 0) {
				parts.add(amounts[i] + " " + units[i] + (amounts[i] == 1 ? "" : "s"));
			}
		}
		if (parts.size() <= 1) {
			// Nothing or a single unit needs no joining.
			return parts.isEmpty() ? "0 seconds" : parts.get(0);
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			out.append(i == 0 ? "" : i == parts.size() - 1 ? " and " : ", ").append(parts.get(i));
		}
		return out.toString();
	}

}
