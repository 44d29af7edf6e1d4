package com.galvavan.fabric;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;

/**
 * How backup files are named. A new backup is {@code <name>~<id><extension>}, for
 * example {@code My save~3f9a0c1b.zip}: the name is what the player sees and types,
 * the id is the stable key that indexes and stamps refer to. Older files without an
 * id are known by their stem.
 */
final class BackupNames {
    /** Separates the name from the id in a file name. */
    private static final char ID_SEPARATOR = '~';
    /** Length of an id: lower-case hex digits. */
    private static final int ID_LENGTH = 8;
    /** Name prefix of the backup taken of the current world before a restore. */
    static final String RESTORE_PREFIX = "before-restore-";
    private static final String FORBIDDEN = "\\/:*?\"<>|";
    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupNames() {
    }

    /** The file name of a new backup. */
    static String fileName(String name, String id, Compression compression) {
        return name + ID_SEPARATOR + id + compression.extension();
    }

    /** A new id that no backup on disk uses, ignoring case. */
    static String newId(Set<String> usedIds) {
        while (true) {
            String id = String.format(Locale.ROOT, "%08x", RANDOM.nextInt());
            boolean taken = false;
            for (String used : usedIds) {
                taken |= used.equalsIgnoreCase(id);
            }
            if (!taken) {
                return id;
            }
        }
    }

    /** Why a name cannot become a backup file name, or null when it can. */
    static String nameProblem(String name) {
        if (name == null || name.isBlank()) {
            return "No backup name given.";
        }
        if (name.length() > BackupLimits.MAX_NAME_LENGTH) {
            return "The name is too long: at most " + BackupLimits.MAX_NAME_LENGTH + " characters.";
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < 0x20 || ch == 0x7f || FORBIDDEN.indexOf(ch) >= 0) {
                return "The name may not contain \\ / : * ? \" < > | or control characters.";
            }
        }
        // Hidden files are never listed.
        if (name.startsWith(".")) {
            return "The name may not start with a dot.";
        }
        return null;
    }

    /** The file name without its archive extension; the whole name when it has none. */
    static String stem(String fileName) {
        Compression compression = Compression.fromFileName(fileName);
        return compression == null ? fileName
                : fileName.substring(0, fileName.length() - compression.extension().length());
    }

    /** The stable id in the file name, or null when it carries none. */
    static String idOf(String fileName) {
        String stem = stem(fileName);
        int at = stem.length() - ID_LENGTH - 1;
        // An id needs a non-empty name before it.
        if (at < 1 || stem.charAt(at) != ID_SEPARATOR) {
            return null;
        }
        for (int i = at + 1; i < stem.length(); i++) {
            char ch = stem.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
                return null;
            }
        }
        return stem.substring(at + 1);
    }

    /** The name the player sees and types. */
    static String logicalName(String fileName) {
        String stem = stem(fileName);
        return idOf(fileName) == null ? stem : stem.substring(0, stem.length() - ID_LENGTH - 1);
    }

    /** The key indexes and stamps use: the id, or the stem of a file without one. */
    static String keyOf(String fileName) {
        String id = idOf(fileName);
        return id != null ? id : stem(fileName);
    }

    /**
     * The name as it must be typed before {@code confirm}: quoted, with backslash escapes,
     * when it starts with a quote, ends with the word confirm or has spaces at either end.
     */
    static String commandName(String name) {
        int lastSpace = name.lastIndexOf(' ');
        boolean quote = name.startsWith("\"") || !name.equals(name.trim())
                || name.substring(lastSpace + 1).equalsIgnoreCase(CommandFlags.CONFIRM_WORD);
        return quote ? '"' + name.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : name;
    }

    /** Restore backups copy the world a restore replaced; they never serve as a base. */
    static boolean isRestoreBackup(String logicalName) {
        return logicalName.regionMatches(true, 0, RESTORE_PREFIX, 0, RESTORE_PREFIX.length());
    }
}
