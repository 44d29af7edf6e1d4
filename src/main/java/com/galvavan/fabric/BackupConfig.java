/*
 * Keeps every setting in one immutable Settings held in a volatile field, so any thread reads a
 * complete set without locking. load, save and all the setters are synchronized on the class. Each
 * setter checks its input, copies the current Settings with one value changed and passes it to
 * save. save writes the whole file, including AutoAnnounceConfig's keys, and only after a
 * successful write makes the new set current. load checks each key separately, so one bad value
 * falls back to its own default without discarding the others.
 */
package com.galvavan.fabric;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * The settings in {@code config/galvavan.properties}: the backup folder, automatic backups, the
 * algorithm and level, the thread counts, full-every, the list page size and the two GUI colours,
 * plus the announcement settings of {@link AutoAnnounceConfig}. A missing file is written with the
 * defaults; a bad value is logged and its default used. Every setter saves the file and returns an
 * error text, or null on success.
 */
public final class BackupConfig {
    /**
     * Resolved inside McCompat.configDirectory(); the menu's warning also names this file.
     */
    static final String FILE_NAME = "galvavan.properties";

    /**
     * These keys are the names in existing files; renaming one makes load ignore the old value and
     * use its default.
     */
    static final String BACKUP_DIRECTORY = "backup_directory";
    static final String AUTO_BACKUP = "auto_backup";
    static final String AUTO_INTERVAL = "auto_interval";
    static final String ALGORITHM = "algorithm";
    static final String LEVEL = "level";
    static final String COPY_THREADS = "copy_threads";
    static final String ZSTD_WORKERS = "zstd_workers";
    static final String FULL_EVERY = "incremental_full_every";
    static final String LIST_PAGE_SIZE = "list_page_size";
    static final String GUI_BACKGROUND = "guiBackground";
    static final String TAB_SELECTION = "tabSelection";

    /**
     * Defaults for the list page size and the two GUI colours; colours are 24-bit RGB and are
     * saved as #RRGGBB.
     */
    static final int DEFAULT_LIST_PAGE_SIZE = 10;
    static final int DEFAULT_GUI_BACKGROUND = 0x111A24;
    static final int DEFAULT_TAB_SELECTION = 0x1E5AA8;

    /** One consistent set of values; a setter replaces it whole. */
    public static final class Settings {
        /**
         * The fields are read directly by the setters, which copy all but one of them into a new
         * Settings.
         */
        private final String backupDirectory;
        private final boolean autoBackup;
        private final int autoMinutes;
        private final Compression algorithm;
        private final Integer level;
        private final int copyThreads;
        private final int zstdWorkers;
        private final int fullEvery;
        private final int listPageSize;
        private final int guiBackground;
        private final int tabSelection;

        /**
         * No checks here: load and the setters range-check values before they build a Settings.
         */
        Settings(String backupDirectory, boolean autoBackup, int autoMinutes, Compression algorithm,
                Integer level, int copyThreads, int zstdWorkers, int fullEvery, int listPageSize,
                int guiBackground, int tabSelection) {
            this.backupDirectory = backupDirectory;
            this.autoBackup = autoBackup;
            this.autoMinutes = autoMinutes;
            this.algorithm = algorithm;
            this.level = level;
            this.copyThreads = copyThreads;
            this.zstdWorkers = zstdWorkers;
            this.fullEvery = fullEvery;
            this.listPageSize = listPageSize;
            this.guiBackground = guiBackground;
            this.tabSelection = tabSelection;
        }

        /** The folder as written in the file; empty when none is set. */
        public String backupDirectory() {
            return backupDirectory;
        }

        public boolean autoBackup() {
            return autoBackup;
        }

        public int autoMinutes() {
            return autoMinutes;
        }

        Compression algorithm() {
            return algorithm;
        }

        /** The level, or null for the algorithm's default. */
        public Integer level() {
            return level;
        }

        public int copyThreads() {
            return copyThreads;
        }

        public int zstdWorkers() {
            return zstdWorkers;
        }

        public int fullEvery() {
            return fullEvery;
        }

        public int listPageSize() {
            return listPageSize;
        }

        public int guiBackground() {
            return guiBackground;
        }

        public int tabSelection() {
            return tabSelection;
        }
    }

    static Settings defaults() {
        // A new object on each call; ZIP with a null level means the ZIP algorithm's own default
        // level.
        return new Settings("", false, BackupLimits.DEFAULT_AUTO_MINUTES, Compression.ZIP, null,
                BackupLimits.defaultCopyThreads(), BackupLimits.DEFAULT_ZSTD_WORKERS,
                BackupLimits.DEFAULT_INCREMENTAL_FULL_EVERY, DEFAULT_LIST_PAGE_SIZE,
                DEFAULT_GUI_BACKGROUND, DEFAULT_TAB_SELECTION);
    }

    /**
     * Readers take this reference without locking; a setter or load swaps the whole object and
     * never changes one in place.
     */
    private static volatile Settings current = defaults();

    private BackupConfig() {
    }

    static Path file() {
        // Null when the config folder is unknown; load then uses defaults without writing, and
        // save returns an error.
        Path dir = McCompat.configDirectory();
        return dir == null ? null : dir.resolve(FILE_NAME);
    }

    /** Reads the file; a missing file is written with the defaults. */
    public static synchronized void load() {
        // Each early exit also resets the announcement settings, so they are never kept from an
        // earlier load while the main settings are reset.
        Path file = file();
        if (file == null) {
            current = defaults();
            AutoAnnounceConfig.reset();
            return;
        }
        // A missing file gets the defaults written out. If the path is something else, such as a
        // folder, the write fails; save logs that and load keeps the defaults in memory.
        if (!Files.isRegularFile(file)) {
            current = defaults();
            AutoAnnounceConfig.reset();
            String error = save(current);
            if (error == null) {
                BackupLog.info("Wrote the default settings to {}", file);
            }
            return;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            BackupLog.error("Could not read {}; using the default settings", file, e);
            current = defaults();
            AutoAnnounceConfig.reset();
            return;
        }
        // Every later key falls back to its value in d, never to the value it had before this
        // load.
        Settings d = defaults();
        String directory = props.getProperty(BACKUP_DIRECTORY, "").trim();
        // An unparseable path is cleared rather than kept, so resolvedBackupDirectory returns null
        // and the menu shows the no-folder warning.
        if (!directory.isEmpty() && resolve(directory) == null) {
            BackupLog.error("Ignoring " + BACKUP_DIRECTORY + " " + directory + " in " + file
                    + ": not a valid folder path; no backup folder is set");
            directory = "";
        }
        boolean auto = d.autoBackup();
        String autoText = props.getProperty(AUTO_BACKUP, "").trim();
        // Accepts true/on and false/off in any letter case; an empty value silently keeps the
        // default, and anything else is logged first.
        if (autoText.equalsIgnoreCase("true") || autoText.equalsIgnoreCase("on")) {
            auto = true;
        } else if (autoText.equalsIgnoreCase("false") || autoText.equalsIgnoreCase("off")) {
            auto = false;
        } else if (!autoText.isEmpty()) {
            BackupLog.error("Ignoring " + AUTO_BACKUP + " " + autoText + " in " + file
                    + ": must be true or false; using " + d.autoBackup());
        }
        int minutes = d.autoMinutes();
        String intervalText = props.getProperty(AUTO_INTERVAL, "").trim();
        if (!intervalText.isEmpty()) {
            AutoInterval.Parsed parsed = AutoInterval.parse(intervalText);
            // The interval must both parse and pass isValid; otherwise the default minutes stay.
            if (parsed.error() == null && AutoInterval.isValid(parsed.minutes())) {
                minutes = parsed.minutes();
            } else {
                BackupLog.error("Ignoring " + AUTO_INTERVAL + " " + intervalText + " in " + file + ": "
                        + parsed.error() + " Using " + AutoInterval.format(minutes));
            }
        }
        // The algorithm is read before the level because the level's allowed range is that
        // algorithm's minLevel to maxLevel.
        Compression algorithm = d.algorithm();
        String algorithmText = props.getProperty(ALGORITHM, "").trim();
        if (!algorithmText.isEmpty()) {
            Compression named = Compression.byName(algorithmText);
            if (named != null) {
                algorithm = named;
            } else {
                BackupLog.error("Ignoring " + ALGORITHM + " " + algorithmText + " in " + file
                        + ": must be one of " + String.join(", ", Compression.NAMES) + "; using "
                        + algorithm.commandName());
            }
        }
        // An empty or bad level means the algorithm's default.
        int levelValue = readInt(props, file, LEVEL, algorithm.minLevel(), algorithm.maxLevel(), Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the fallback sentinel and becomes a null level; readInt's log then
        // says "the default" instead of printing the sentinel.
        Integer level = levelValue == Integer.MIN_VALUE ? null : levelValue;
        // list_page_size is read here but has no setter; save writes back whatever value is
        // current.
        current = new Settings(directory, auto, minutes, algorithm, level,
                readInt(props, file, COPY_THREADS, BackupLimits.MIN_COPY_THREADS,
                        BackupLimits.MAX_COPY_THREADS, d.copyThreads()),
                readInt(props, file, ZSTD_WORKERS, BackupLimits.MIN_ZSTD_WORKERS,
                        BackupLimits.maxZstdWorkers(), d.zstdWorkers()),
                readInt(props, file, FULL_EVERY, BackupLimits.MIN_INCREMENTAL_FULL_EVERY,
                        BackupLimits.MAX_INCREMENTAL_FULL_EVERY, d.fullEvery()),
                readInt(props, file, LIST_PAGE_SIZE, BackupLimits.MIN_LIST_PAGE_SIZE,
                        BackupLimits.MAX_LIST_PAGE_SIZE, d.listPageSize()),
                readColor(props, file, GUI_BACKGROUND, d.guiBackground()),
                readColor(props, file, TAB_SELECTION, d.tabSelection()));
        // The announcement keys are read from the same Properties, after the main settings have
        // been swapped in.
        AutoAnnounceConfig.load(props, file);
    }

    private static int readInt(Properties props, Path file, String key, int min, int max, int fallback) {
        // Empty or missing text means the fallback without a log line; only text that is present
        // but bad is logged.
        String text = props.getProperty(key, "").trim();
        if (text.isEmpty()) {
            return fallback;
        }
        try {
            // A value that is not a number, such as "abc", is caught here and ends at the same log
            // line as an out-of-range one. For example, copy_threads 0 with a minimum of 1 logs
            // and returns the fallback. The fallback itself is not checked against min and max.
            int value = Integer.parseInt(text);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        BackupLog.error("Ignoring " + key + " " + text + " in " + file + ": must be a whole number from "
                + min + " to " + max + "; using " + (fallback == Integer.MIN_VALUE ? "the default" : fallback));
        return fallback;
    }

    private static int readColor(Properties props, Path file, String key, int fallback) {
        String text = props.getProperty(key, "").trim();
        if (text.isEmpty()) {
            return fallback;
        }
        // Unlike readInt, this has no range to check: parseColor already limits the text to six
        // hex digits.
        Integer color = parseColor(text);
        if (color == null) {
            BackupLog.error("Ignoring " + key + " " + text + " in " + file
                    + ": must be a colour written #RRGGBB; using " + formatColor(fallback));
            return fallback;
        }
        return color;
    }

    /** {@code #RRGGBB}, {@code 0xRRGGBB} or {@code RRGGBB}; null when it is none of them. */
    static Integer parseColor(String text) {
        // The 0x prefix is matched in any letter case. For example, "#1E5AA8" and "0x1e5aa8" both
        // give hex "1E5AA8", which parses to 0x1E5AA8.
        String hex = text.startsWith("#") ? text.substring(1)
                : text.regionMatches(true, 0, "0x", 0, 2) ? text.substring(2) : text;
        // Exactly six characters are required, so short forms such as "#FFF" and eight-digit ARGB
        // values are rejected.
        if (hex.length() != 6) {
            return null;
        }
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String formatColor(int rgb) {
        // The mask keeps only the RGB bytes, and %06X pads with zeros: 0x111A24 becomes "#111A24",
        // and 0xFF000000 becomes "#000000".
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** Writes {@code settings} and makes them current; an error text, or null. */
    private static synchronized String save(Settings settings) {
        // Builds the whole file from settings every time, so keys that are absent or were rejected
        // are written back with the values in use.
        Path file = file();
        if (file == null) {
            return "The config folder is unknown, so the settings cannot be saved.";
        }
        Properties props = new Properties();
        props.setProperty(BACKUP_DIRECTORY, settings.backupDirectory());
        props.setProperty(AUTO_BACKUP, Boolean.toString(settings.autoBackup()));
        props.setProperty(AUTO_INTERVAL, AutoInterval.format(settings.autoMinutes()));
        props.setProperty(ALGORITHM, settings.algorithm().commandName());
        // A null level is written as an empty value, which load reads back as the algorithm's
        // default.
        props.setProperty(LEVEL, settings.level() == null ? "" : settings.level().toString());
        props.setProperty(COPY_THREADS, Integer.toString(settings.copyThreads()));
        props.setProperty(ZSTD_WORKERS, Integer.toString(settings.zstdWorkers()));
        props.setProperty(FULL_EVERY, Integer.toString(settings.fullEvery()));
        props.setProperty(LIST_PAGE_SIZE, Integer.toString(settings.listPageSize()));
        props.setProperty(GUI_BACKGROUND, formatColor(settings.guiBackground()));
        props.setProperty(TAB_SELECTION, formatColor(settings.tabSelection()));
        AutoAnnounceConfig.write(props);
        try {
            // Creates the config folder first, so the first save on a fresh install can succeed.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(writer, "GalvaVan settings");
            }
        } catch (IOException e) {
            BackupLog.error("Could not save the settings to {}", file, e);
            return "Could not save the settings to " + file + " (" + Problems.describe(e) + ").";
        }
        // Only reached after the write succeeded: a failed save leaves the previous settings in
        // effect and returns the error text instead.
        current = settings;
        return null;
    }

    // --------------------------------------------------------------- reading

    public static Settings settings() {
        // A caller that needs several values should read them from one returned Settings, because
        // a setter may swap current between separate static getter calls.
        return current;
    }

    /** The backup folder as an absolute path, or null when none is set. */
    public static Path resolvedBackupDirectory() {
        // Resolved on every call from the stored text, so a relative folder follows the current
        // game directory.
        String text = current.backupDirectory();
        return text.isEmpty() ? null : resolve(text);
    }

    /** A relative folder is taken from the game directory, the one above the config folder. */
    private static Path resolve(String text) {
        try {
            // For example, "backups" with the config folder at /game/config gives /game/backups.
            // With no config folder known, the path is made absolute from the working directory.
            Path path = Path.of(text);
            if (!path.isAbsolute()) {
                Path config = McCompat.configDirectory();
                Path game = config == null ? null : config.toAbsolutePath().getParent();
                path = game == null ? path : game.resolve(path);
            }
            return path.toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    public static boolean autoBackup() {
        return current.autoBackup();
    }

    public static int autoMinutes() {
        return current.autoMinutes();
    }

    /** The automatic-backup interval as {@code DD:HH:MM}. */
    public static String autoInterval() {
        return AutoInterval.format(current.autoMinutes());
    }

    /** The configured algorithm's name, for the settings screen. */
    public static String algorithmName() {
        return current.algorithm().commandName();
    }

    /** The algorithms there are to choose from. */
    public static java.util.List<String> algorithmNames() {
        return Compression.NAMES;
    }

    public static int guiBackground() {
        return current.guiBackground();
    }

    public static int tabSelection() {
        return current.tabSelection();
    }

    // --------------------------------------------------------------- setters

    public static synchronized String setBackupDirectory(String text) {
        // Null or blank clears the folder. The trimmed text is stored, not the resolved path, so a
        // relative folder stays relative in the file.
        String trimmed = text == null ? "" : text.trim();
        if (!trimmed.isEmpty() && resolve(trimmed) == null) {
            return "\"" + trimmed + "\" is not a valid folder path.";
        }
        Settings s = current;
        return save(new Settings(trimmed, s.autoBackup, s.autoMinutes, s.algorithm, s.level, s.copyThreads,
                s.zstdWorkers, s.fullEvery, s.listPageSize, s.guiBackground, s.tabSelection));
    }

    public static synchronized String setAutoBackup(boolean on) {
        Settings s = current;
        return save(new Settings(s.backupDirectory, on, s.autoMinutes, s.algorithm, s.level, s.copyThreads,
                s.zstdWorkers, s.fullEvery, s.listPageSize, s.guiBackground, s.tabSelection));
    }

    /** Takes {@code DD:HH:MM}; the error text is {@link AutoInterval#parse}'s. */
    public static synchronized String setAutoInterval(String input) {
        // Any text that parses is saved. Unlike load, this method does not call
        // AutoInterval.isValid itself.
        AutoInterval.Parsed parsed = AutoInterval.parse(input);
        if (parsed.error() != null) {
            return parsed.error();
        }
        Settings s = current;
        return save(new Settings(s.backupDirectory, s.autoBackup, parsed.minutes(), s.algorithm, s.level,
                s.copyThreads, s.zstdWorkers, s.fullEvery, s.listPageSize, s.guiBackground, s.tabSelection));
    }

    /** An algorithm and its level (null for the default); a level out of range is refused. */
    public static synchronized String setAlgorithm(String name, Integer level) {
        // The name is trimmed before lookup, but the error message quotes it as it was given.
        Compression algorithm = Compression.byName(name == null ? "" : name.trim());
        if (algorithm == null) {
            return "Unknown algorithm '" + name + "'. Choose one of " + String.join(", ", Compression.NAMES) + ".";
        }
        // A null level is never checked; it is stored as null and later means the new algorithm's
        // default.
        if (level != null && algorithm.levelProblem(level) != null) {
            return algorithm.levelProblem(level);
        }
        Settings s = current;
        return save(new Settings(s.backupDirectory, s.autoBackup, s.autoMinutes, algorithm, level, s.copyThreads,
                s.zstdWorkers, s.fullEvery, s.listPageSize, s.guiBackground, s.tabSelection));
    }

    public static synchronized String setCopyThreads(int threads) {
        // When the range check fails, the error is returned and nothing is saved; current and the
        // file stay unchanged.
        String error = range("Copy threads", threads, BackupLimits.MIN_COPY_THREADS, BackupLimits.MAX_COPY_THREADS);
        Settings s = current;
        return error != null ? error : save(new Settings(s.backupDirectory, s.autoBackup, s.autoMinutes,
                s.algorithm, s.level, threads, s.zstdWorkers, s.fullEvery, s.listPageSize, s.guiBackground,
                s.tabSelection));
    }

    public static synchronized String setZstdWorkers(int workers) {
        String error = range("Zstd workers", workers, BackupLimits.MIN_ZSTD_WORKERS, BackupLimits.maxZstdWorkers());
        Settings s = current;
        return error != null ? error : save(new Settings(s.backupDirectory, s.autoBackup, s.autoMinutes,
                s.algorithm, s.level, s.copyThreads, workers, s.fullEvery, s.listPageSize, s.guiBackground,
                s.tabSelection));
    }

    public static synchronized String setFullEvery(int fullEvery) {
        String error = range("Full backup every", fullEvery, BackupLimits.MIN_INCREMENTAL_FULL_EVERY,
                BackupLimits.MAX_INCREMENTAL_FULL_EVERY);
        Settings s = current;
        return error != null ? error : save(new Settings(s.backupDirectory, s.autoBackup, s.autoMinutes,
                s.algorithm, s.level, s.copyThreads, s.zstdWorkers, fullEvery, s.listPageSize, s.guiBackground,
                s.tabSelection));
    }

    /** Saves both GUI colours, {@code 0xRRGGBB}. */
    public static synchronized String setColors(int guiBackground, int tabSelection) {
        // The mask drops any alpha byte, so 0xFF1E5AA8 is saved as 0x1E5AA8 and written as
        // "#1E5AA8".
        Settings s = current;
        return save(new Settings(s.backupDirectory, s.autoBackup, s.autoMinutes, s.algorithm, s.level,
                s.copyThreads, s.zstdWorkers, s.fullEvery, s.listPageSize, guiBackground & 0xFFFFFF,
                tabSelection & 0xFFFFFF));
    }

    private static String range(String what, int value, int min, int max) {
        // Both bounds are inclusive: with 1 to 8, the values 1 and 8 pass and 9 returns "... must
        // be from 1 to 8."
        return value < min || value > max ? what + " must be from " + min + " to " + max + "." : null;
    }
}
