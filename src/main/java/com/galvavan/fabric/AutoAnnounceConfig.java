package com.galvavan.fabric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The marks on which players get warned before an automatic backup, and
 * who receives the warnings. Each mark is a number of seconds left before
 * the backup, counted in ticks at 20 per second.
 */
public final class AutoAnnounceConfig {
    // How many of the listed marks are used, and the list of marks.
    static final String PROPERTY_COUNT = "auto_announce_count";
    static final String PROPERTY_SECONDS = "auto_announce_seconds";
    static final int DEFAULT_COUNT = 3;
    static final int MAX_COUNT = 20;
    static final String DEFAULT_SECONDS = "300,60,10";
    static final int MAX_SECONDS = 86_400;
    // Permission level needed to receive each kind of message, from 0
    // (everyone) to 4.
    static final String PROPERTY_WARNING_LEVEL = "auto_announce_warning_permission_level";
    static final String PROPERTY_AFTER_PAUSE_LEVEL = "auto_announce_after_pause_permission_level";
    static final int MIN_LEVEL = 0;
    static final int MAX_LEVEL = 4;
    static final int DEFAULT_LEVEL = 0;

    /**
     * The configured values: the count, the listed marks, and the marks
     * actually used, computed once so the per-tick {@code passed} check
     * only compares numbers.
     */
    public static final class Values {
        private final int count;
        private final List<Integer> listed;
        private final List<Integer> used;
        private final int warningLevel;
        private final int afterPauseLevel;

        Values(int count, List<Integer> listed, int warningLevel, int afterPauseLevel) {
            this.count = count;
            // The full list is copied as given, so writeTo saves it back unchanged, including
            // entries beyond count and duplicates.
            this.listed = Collections.unmodifiableList(new ArrayList<>(listed));
            // The first `count` listed marks, highest first.
            List<Integer> firstN = new ArrayList<>(listed.subList(0, Math.min(count, listed.size())));
            Collections.sort(firstN, Collections.reverseOrder());
            // Duplicate marks are announced only once.
            List<Integer> distinct = new ArrayList<>();
            for (Integer seconds : firstN) {
                if (!distinct.contains(seconds)) distinct.add(seconds);
            }
            this.used = Collections.unmodifiableList(distinct);
            this.warningLevel = warningLevel;
            this.afterPauseLevel = afterPauseLevel;
        }

        public List<Integer> warningSeconds() {
            return used;
        }

        public int warningLevel() {
            return warningLevel;
        }

        public int afterPauseLevel() {
            return afterPauseLevel;
        }

        /**
         * The marks passed while the ticks left fell from
         * {@code previousLeft} to {@code left}; several marks passed in
         * one step are all reported.
         */
        public List<Integer> passed(long previousLeft, long left) {
            List<Integer> result = new ArrayList<>();
            for (Integer seconds : used) {
                // The multiplication is done in long. A mark is passed when previousLeft is above
                // its tick count and left has reached it. Example: 60 s is 1200 ticks, so 1201 to
                // 1200 passes it, but 1200 to 1199 does not.
                long ticks = seconds * 20L;
                if (previousLeft > ticks && ticks >= left) result.add(seconds);
            }
            return result;
        }

        void writeTo(Properties props) {
            props.setProperty(PROPERTY_COUNT, Integer.toString(count));
            StringBuilder list = new StringBuilder();
            for (Integer seconds : listed) {
                if (list.length() > 0) list.append(',');
                list.append(seconds);
            }
            props.setProperty(PROPERTY_SECONDS, list.toString());
            props.setProperty(PROPERTY_WARNING_LEVEL, Integer.toString(warningLevel));
            props.setProperty(PROPERTY_AFTER_PAUSE_LEVEL, Integer.toString(afterPauseLevel));
        }
    }

    /**
     * A null file means parsing the built-in defaults logs nothing.
     */
    static final Values DEFAULTS = new Values(DEFAULT_COUNT,
        parseList(DEFAULT_SECONDS, null, null), DEFAULT_LEVEL, DEFAULT_LEVEL);
    /**
     * load builds a complete Values before assigning it, so readers on other threads see either
     * the old set or the new one, never a mix.
     */
    private static volatile Values current = DEFAULTS;

    private AutoAnnounceConfig() {
    }

    public static Values get() {
        return current;
    }

    static void reset() {
        current = DEFAULTS;
    }

    static void load(Properties props, Path file) {
        // A count outside 0 to MAX_COUNT falls back to DEFAULT_COUNT.
        int count = readInt(props, file, PROPERTY_COUNT, 0, MAX_COUNT, DEFAULT_COUNT);
        // A missing or blank list keeps the defaults. If a list is given but none of its tokens is
        // valid, the error is logged and the defaults are kept.
        List<Integer> listed = DEFAULTS.listed;
        String text = props.getProperty(PROPERTY_SECONDS, "").trim();
        if (!text.isEmpty()) {
            List<Integer> parsed = parseList(text, file, PROPERTY_SECONDS);
            if (parsed.isEmpty()) {
                BackupLog.error("Ignoring " + PROPERTY_SECONDS + " " + text + " in " + file
                    + ": no valid number of seconds (1-" + MAX_SECONDS + "); using " + DEFAULT_SECONDS);
            } else {
                listed = parsed;
            }
        }
        int warningLevel = readInt(props, file, PROPERTY_WARNING_LEVEL, MIN_LEVEL, MAX_LEVEL, DEFAULT_LEVEL);
        int afterPauseLevel = readInt(props, file, PROPERTY_AFTER_PAUSE_LEVEL, MIN_LEVEL, MAX_LEVEL, DEFAULT_LEVEL);
        current = new Values(count, listed, warningLevel, afterPauseLevel);
    }

    static void write(Properties props) {
        current.writeTo(props);
    }

    /**
     * A whitespace-, comma- or semicolon-separated list of seconds.
     * Anything that is not a number from 1 to {@link #MAX_SECONDS} is
     * skipped, and logged when {@code file} is given.
     */
    static List<Integer> parseList(String text, Path file, String key) {
        List<Integer> result = new ArrayList<Integer>();
        for (String token : text.split("[,;\\s]+")) {
            // A leading separator makes split return an empty first token.
            if (token.isEmpty()) continue;
            int seconds;
            try {
                seconds = Integer.parseInt(token);
                if (seconds >= 1 && seconds <= MAX_SECONDS) {
                    result.add(seconds);
                    continue;
                }
            } catch (NumberFormatException ignored) {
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
        // A blank value silently falls back. An unparsable or out-of-range value is logged, then
        // falls back.
        if (text.isEmpty()) return fallback;
        try {
            int value = Integer.parseInt(text);
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException ignored) {
        }
        BackupLog.error("Ignoring " + key + " " + text + " in " + file + ": must be a whole number from "
            + min + " to " + max + "; using " + fallback);
        return fallback;
    }

    /** A duration in words: {@code describe(90)} gives "1 minute and 30
     *  seconds". */
    public static String describe(int seconds) {
        // Example: 3661 gives amounts 0, 1, 1, 1, which becomes "1 hour, 1 minute and 1 second".
        // Zero units are left out.
        long[] amounts = {seconds / 86_400, seconds % 86_400 / 3_600, seconds % 3_600 / 60, seconds % 60};
        String[] units = {"day", "hour", "minute", "second"};
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                parts.add(amounts[i] + " " + units[i] + (amounts[i] == 1 ? "" : "s"));
            }
        }
        // Zero or a negative input gives no parts and returns "0 seconds".
        if (parts.size() <= 1) return parts.isEmpty() ? "0 seconds" : parts.get(0);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            out.append(i == 0 ? "" : i == parts.size() - 1 ? " and " : ", ").append(parts.get(i));
        }
        return out.toString();
    }
}
