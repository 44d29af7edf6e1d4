package com.galvavan.fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Turns the words after a menu command into arguments: which words are real, which
 * start with '-' and are flags, and one parser per command's grammar.
 *
 * Flags go last and are spelled "-flag" with one dash.
 *
 * - The grammar parsers return either the arguments or one fixed error message.
 * - {@link #complete} offers flags and algorithm names for the last word typed.
 *
 * {@link #parseCreateLine} and {@link #parseNameConfirm} also accept a leading
 * double-quoted name so it may hold spaces.
 */
final class CommandFlags {

    /** The flag backup creation understands. */
    static final String FULL = "-full";

    /** The flag the list command understands. */
    static final String INFO = "-info";

    /** The flags backup creation accepts, in the order they are offered. */
    static final List<String> CREATE_FLAGS = Collections.singletonList(FULL);

    /** The flags the list command accepts, in the order they are offered. */
    static final List<String> LIST_FLAGS = Collections.singletonList(INFO);

    /** The word that confirms a prompt; it always comes last. */
    static final String CONFIRM_WORD = "confirm";

    private CommandFlags() {
    }

    /**
     * Words split into real arguments and flags ('-' prefixed). {@link #error} is
     * non-null when the line is malformed - a flag that is not allowed, or a word
     * sitting after the first flag.
     */
    static final class Parsed {

        /** The words that are not flags, in order. Empty when {@link #error} is set. */
        private final List<String> words;

        /** The flags that were present, lower-cased. Empty when {@link #error} is set. */
        private final Set<String> flags;

        /** The fixed error message, or null when the line parsed cleanly. */
        private final String error;

        Parsed(List<String> words, Set<String> flags, String error) {
            this.words = words;
            this.flags = flags;
            this.error = error;
        }

        public List<String> words() {
            return words;
        }

        public Set<String> flags() {
            return flags;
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
            return Objects.equals(words, other.words) && Objects.equals(flags, other.flags)
                    && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(words, flags, error);
        }

        @Override
        public String toString() {
            return "Parsed[words=" + words + ", flags=" + flags + ", error=" + error + "]";
        }

        static Parsed failed(String error) {
            // Empty collections rather than null, so words() and flags() can be read without a
            // null check even on failure.
            return new Parsed(Collections.emptyList(), Collections.emptySet(), error);
        }

        /** Whether the given lower-case flag was present. */
        boolean has(String flag) {
            return flags.contains(flag);
        }
    }

    /** Arguments of the create command: {@code [algorithm [level]] [-full]}. */
    static final class Create {

        /** The typed algorithm, or null when none was given. */
        private final String algorithm;

        /** The algorithm level, or null for its default. */
        private final Integer level;

        /** Whether {@code -full} was present. */
        private final boolean full;

        /** The fixed error message, or null when the line parsed cleanly. */
        private final String error;

        Create(String algorithm, Integer level, boolean full, String error) {
            this.algorithm = algorithm;
            this.level = level;
            this.full = full;
            this.error = error;
        }

        public String algorithm() {
            return algorithm;
        }

        public Integer level() {
            return level;
        }

        public boolean full() {
            return full;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Create other)) {
                return false;
            }
            return Objects.equals(algorithm, other.algorithm) && Objects.equals(level, other.level)
                    && full == other.full && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(algorithm, level, full, error);
        }

        @Override
        public String toString() {
            return "Create[algorithm=" + algorithm + ", level=" + level + ", full=" + full + ", error=" + error + "]";
        }

        static Create failed(String error) {
            return new Create(null, null, false, error);
        }
    }

    /** Arguments of the list command: {@code [page] [-info]}. */
    static final class ListArgs {

        /** The 1-based page; 1 when omitted. */
        private final int page;

        /** Whether {@code -info} was present. */
        private final boolean info;

        /** The fixed error message, or null when the line parsed cleanly. */
        private final String error;

        ListArgs(int page, boolean info, String error) {
            this.page = page;
            this.info = info;
            this.error = error;
        }

        public int page() {
            return page;
        }

        public boolean info() {
            return info;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ListArgs other)) {
                return false;
            }
            return page == other.page && info == other.info && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(page, info, error);
        }

        @Override
        public String toString() {
            return "ListArgs[page=" + page + ", info=" + info + ", error=" + error + "]";
        }

        static ListArgs failed(String error) {
            // A failed result still reports page 1, so error() must be checked before page().
            return new ListArgs(1, false, error);
        }
    }

    /** A backup-creation prompt line: a quoted or bare name, then optional hints and flags. */
    static final class CreateLine {

        /** The typed name, or null when the line failed to parse. */
        private final String name;

        /** The typed algorithm, or null when none was given. */
        private final String algorithm;

        /** The algorithm level, or null for its default. */
        private final Integer level;

        /** Whether a trailing {@code -full} was present. */
        private final boolean full;

        /** The fixed error message, or null when the line parsed cleanly. */
        private final String error;

        CreateLine(String name, String algorithm, Integer level, boolean full, String error) {
            this.name = name;
            this.algorithm = algorithm;
            this.level = level;
            this.full = full;
            this.error = error;
        }

        public String name() {
            return name;
        }

        public String algorithm() {
            return algorithm;
        }

        public Integer level() {
            return level;
        }

        public boolean full() {
            return full;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CreateLine other)) {
                return false;
            }
            return Objects.equals(name, other.name) && Objects.equals(algorithm, other.algorithm)
                    && Objects.equals(level, other.level) && full == other.full && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, algorithm, level, full, error);
        }

        @Override
        public String toString() {
            return "CreateLine[name=" + name + ", algorithm=" + algorithm + ", level=" + level + ", full=" + full
                    + ", error=" + error + "]";
        }

        static CreateLine failed(String error) {
            return new CreateLine(null, null, null, false, error);
        }
    }

    /** A name alone, or a name plus {@code confirm}. */
    static final class NameConfirm {

        /** The typed name, or null when the line failed to parse. */
        private final String name;

        /** Whether a trailing {@code confirm} was present. */
        private final boolean confirm;

        /** The fixed error message, or null when the line parsed cleanly. */
        private final String error;

        NameConfirm(String name, boolean confirm, String error) {
            this.name = name;
            this.confirm = confirm;
            this.error = error;
        }

        public String name() {
            return name;
        }

        public boolean confirm() {
            return confirm;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NameConfirm other)) {
                return false;
            }
            return Objects.equals(name, other.name) && confirm == other.confirm && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, confirm, error);
        }

        @Override
        public String toString() {
            return "NameConfirm[name=" + name + ", confirm=" + confirm + ", error=" + error + "]";
        }

        static NameConfirm failed(String error) {
            return new NameConfirm(null, false, error);
        }
    }

    /**
     * Start and end offsets of every whitespace-separated word in a line, so words can
     * be sliced out of the original text with its spacing intact.
     */
    private static List<int[]> spans(String text) {
        List<int[]> spans = new ArrayList<>();
        int i = 0;
        int n = text.length();
        // Offsets use Character.isWhitespace: "  ab c" gives [2,4] and [5,6].
        while (i < n) {
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            int start = i;
            while (i < n && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            spans.add(new int[] {start, i});
        }
        return spans;
    }

    /** The word at {@code index}, sliced out of the original line. */
    private static String wordAt(String text, List<int[]> spans, int index) {
        int[] span = spans.get(index);
        return text.substring(span[0], span[1]);
    }

    /** Whether the word is a level number. */
    private static boolean isInteger(String word) {
        // Accepts a leading + or - sign. A value outside int range fails.
        try {
            Integer.parseInt(word);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the word names one of the algorithms, in either case. */
    private static boolean isAlgorithm(String word, List<String> algorithms) {
        for (String algorithm : algorithms) {
            if (algorithm.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    /** A quoted name and the text that followed its closing quote. */
    private static final class Quoted {

        final String value;

        final String rest;

        Quoted(String value, String rest) {
            this.value = value;
            this.rest = rest;
        }
    }

    /**
     * Reads one leading double-quoted name, taking the backslash as escape for the
     * character after it.
     *
     * @return the name and what followed the closing quote, or null when it never closes
     */
    private static Quoted readQuoted(String text) {
        StringBuilder value = new StringBuilder();
        // Starts at 1 to skip the opening quote; callers check the first character is '"'.
        // Whatever follows a backslash is taken literally, so \" yields a quote.
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash that ends the text has nothing to escape and is kept as is.
            if (c == '\\' && i + 1 < text.length()) {
                i++;
                value.append(text.charAt(i));
            } else if (c == '"') {
                // The text after the closing quote is returned raw and needs no space: "a"zip
                // leaves "zip".
                return new Quoted(value.toString(), text.substring(i + 1));
            } else {
                value.append(c);
            }
        }
        return null;
    }

    /**
     * Parses one backup-creation prompt line: a name, then an optional algorithm with
     * an optional level after it, then trailing flags. The name may be double-quoted;
     * then nothing but the algorithm, level and flags may follow the closing quote.
     * An unquoted name is everything before the algorithm and flags.
     */
    static CreateLine parseCreateLine(String text, List<String> algorithms) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return CreateLine.failed("No backup name given.");
        }
        String quotedName = null;
        String rest = trimmed;
        if (trimmed.startsWith("\"")) {
            Quoted quoted = readQuoted(trimmed);
            if (quoted == null) {
                return CreateLine.failed(
                        "The name starts with a quote but the closing quote is missing.");
            }
            quotedName = quoted.value;
            // Trimmed so the word offsets below are relative to the text after the quote.
            rest = quoted.rest.trim();
        }
        // A quoted name needs no further words; an unquoted one keeps at least one word as the name.
        int minNameWords = quotedName != null ? 0 : 1;
        List<int[]> spans = spans(rest);
        int count = spans.size();
        boolean full = false;
        // Peels flags off the end only and stops at the first word without a dash. minNameWords
        // keeps an unquoted lone word from being taken as a flag, so "-full" alone reaches the
        // name check below. A repeated -full is accepted.
        while (count > minNameWords && wordAt(rest, spans, count - 1).startsWith("-")) {
            count--;
            String flag = wordAt(rest, spans, count).toLowerCase(Locale.ROOT);
            if (!CREATE_FLAGS.contains(flag)) {
                return CreateLine.failed("Unknown flag '" + flag + "'. The only flag here is "
                        + FULL + ".");
            }
            full |= flag.equals(FULL);
        }
        String algorithm = null;
        Integer level = null;
        // A level counts only when an algorithm word sits right before it and enough words remain
        // for the name. With algorithms [zip], "my save zip 9 -full" gives name "my save",
        // algorithm "zip", level 9 and full. "save 9" keeps the 9 in the name. A number outside
        // int range fails isInteger and also stays in the name.
        if (count >= minNameWords + 2 && isInteger(wordAt(rest, spans, count - 1))
                && isAlgorithm(wordAt(rest, spans, count - 2), algorithms)) {
            level = Integer.valueOf(wordAt(rest, spans, count - 1));
            // The algorithm is kept as typed, not in the case of the known list.
            algorithm = wordAt(rest, spans, count - 2);
            count -= 2;
        } else if (count >= minNameWords + 1
                && isAlgorithm(wordAt(rest, spans, count - 1), algorithms)) {
            algorithm = wordAt(rest, spans, count - 1);
            count--;
        }
        if (quotedName != null) {
            // Any word left over after a quoted name is an error. The message slices those words
            // from the line with their spacing intact.
            if (count > 0) {
                return CreateLine.failed("Too many arguments after the quoted name: '"
                        + rest.substring(spans.get(0)[0], spans.get(count - 1)[1]) + "'.");
            }
            return new CreateLine(quotedName, algorithm, level, full, null);
        }
        // Any dash-prefixed word still left in the name is a flag in the wrong place.
        for (int i = 0; i < count; i++) {
            String word = wordAt(rest, spans, i);
            // A first word that is a known flag gets its own message. Any other dash word is
            // reported as misplaced: "-x foo" fails with "Flags must come last".
            if (i == 0 && isFlag(word, CREATE_FLAGS)) {
                return CreateLine.failed("'" + word + "' is a flag, not a name: flags go after the name.");
            }
            if (word.startsWith("-")) {
                return CreateLine.failed("Flags must come last: '" + word + "' has to be after the name.");
            }
        }
        // When this line is reached, count is at least 1, because every step above leaves an
        // unquoted name one word. The name runs from the start of the line to the end of its last
        // word, keeping inner spacing: "my   save zip" gives "my   save".
        return new CreateLine(rest.substring(0, spans.get(count - 1)[1]),
                algorithm, level, full, null);
    }

    /**
     * Reads one name, optionally double-quoted so it may hold spaces, and optionally
     * followed by {@code confirm}. An unquoted name is the whole line minus a trailing
     * {@code confirm}.
     */
    static NameConfirm parseNameConfirm(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return NameConfirm.failed("No backup name given.");
        }
        if (trimmed.startsWith("\"")) {
            Quoted quoted = readQuoted(trimmed);
            if (quoted == null) {
                return NameConfirm.failed(
                        "The name starts with a quote but the closing quote is missing.");
            }
            String after = quoted.rest.trim();
            if (after.isEmpty()) {
                return new NameConfirm(quoted.value, false, null);
            }
            // After a quoted name, only exactly one confirm word may follow, in any case; "confirm
            // confirm" fails.
            if (after.equalsIgnoreCase(CONFIRM_WORD)) {
                return new NameConfirm(quoted.value, true, null);
            }
            return NameConfirm.failed("Too many arguments after the quoted name: '" + after + "'.");
        }
        List<int[]> spans = spans(trimmed);
        int count = spans.size();
        // Confirm is peeled off only when another word precedes it, so a lone "confirm" is the
        // name. Matching ignores case, and the name keeps its inner spacing.
        if (count >= 2 && wordAt(trimmed, spans, count - 1).equalsIgnoreCase(CONFIRM_WORD)) {
            return new NameConfirm(
                    trimmed.substring(0, spans.get(count - 2)[1]), true, null);
        }
        return new NameConfirm(trimmed, false, null);
    }

    /** The start offset of the word being completed and the values that could extend it. */
    static final class Completion {

        /** Start offset of the partial word inside the completed text. */
        private final int offset;

        /** Matching values: algorithms first, then flags. */
        private final List<String> values;

        Completion(int offset, List<String> values) {
            this.offset = offset;
            this.values = values;
        }

        public int offset() {
            return offset;
        }

        public List<String> values() {
            return values;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Completion other)) {
                return false;
            }
            return offset == other.offset && Objects.equals(values, other.values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(offset, values);
        }

        @Override
        public String toString() {
            return "Completion[offset=" + offset + ", values=" + values + "]";
        }
    }

    /** Whether a word is one of the given '-' flag spellings, case-insensitively. */
    static boolean isFlag(String word, List<String> allowed) {
        return word != null && allowed.contains(word.toLowerCase(Locale.ROOT));
    }

    /** Splits a raw line into its words and flags, flags case-insensitively. */
    static Parsed parse(String text, List<String> allowed) {
        List<String> words = new ArrayList<>();
        Set<String> flags = new LinkedHashSet<>();
        String firstFlag = null;
        String trimmed = text == null ? "" : text.trim();
        if (!trimmed.isEmpty()) {
            // Any token starting with '-' is a flag, including "-" alone. It is matched
            // lower-cased, but error messages echo it as typed.
            for (String token : trimmed.split("\\s+")) {
                if (token.startsWith("-")) {
                    String flag = token.toLowerCase(Locale.ROOT);
                    if (!allowed.contains(flag)) {
                        return Parsed.failed("Unknown flag '" + token + "'. "
                                + (allowed.size() == 1
                                        ? "The only flag here is " + allowed.get(0) + "."
                                        : "The flags here are " + String.join(", ", allowed) + "."));
                    }
                    if (firstFlag == null) {
                        firstFlag = token;
                    }
                    flags.add(flag);
                } else if (firstFlag != null) {
                    return Parsed.failed("Flags must come last: '" + token
                            + "' has to be before '" + firstFlag + "'.");
                } else {
                    words.add(token);
                }
            }
        }
        // Both results are read-only copies. Copying into a HashSet does not keep the order in
        // which flags were seen.
        return new Parsed(Collections.unmodifiableList(new ArrayList<>(words)),
                Collections.unmodifiableSet(new HashSet<>(flags)), null);
    }

    /** Parses the arguments of the create command: {@code [algorithm [level]] [-full]}. */
    static Create parseCreate(String text) {
        Parsed parsed = parse(text, CREATE_FLAGS);
        if (parsed.error() != null) {
            return Create.failed(parsed.error());
        }
        List<String> words = parsed.words();
        // The first word is taken as the algorithm without checking it against any list. A second
        // word must parse as an int. A negative level starts with '-' and so is rejected earlier
        // as an unknown flag.
        if (words.size() > 2) {
            return Create.failed("Too many arguments.");
        }
        Integer level = null;
        if (words.size() == 2) {
            try {
                level = Integer.parseInt(words.get(1));
            } catch (NumberFormatException e) {
                return Create.failed("The level must be a whole number, not '" + words.get(1) + "'.");
            }
        }
        return new Create(
                words.isEmpty() ? null : words.get(0),
                level,
                parsed.has(FULL),
                null);
    }

    /** Parses the arguments of the list command: {@code [page] [-info]}. */
    static ListArgs parseList(String text) {
        Parsed parsed = parse(text, LIST_FLAGS);
        if (parsed.error() != null) {
            return ListArgs.failed(parsed.error());
        }
        List<String> words = parsed.words();
        if (words.size() > 1) {
            return ListArgs.failed("Too many arguments.");
        }
        int page = 1;
        if (words.size() == 1) {
            try {
                page = Integer.parseInt(words.get(0));
            } catch (NumberFormatException e) {
                return ListArgs.failed("The page must be a whole number, not '" + words.get(0) + "'.");
            }
            // Only the lower bound is checked. A page past int range fails the parse above.
            if (page < 1) {
                return ListArgs.failed("The page must be 1 or higher.");
            }
        }
        return new ListArgs(page, parsed.has(INFO), null);
    }

    /**
     * Completes the last word of the typed text. Algorithm names are offered once at
     * least one word precedes and no flag or algorithm has been typed yet; flags not yet
     * used are offered unless {@code nameFirst} is set and no word precedes.
     */
    static Completion complete(String typed, List<String> algorithms, List<String> flags,
                               boolean nameFirst) {
        String text = typed == null ? "" : typed;
        // Only a plain space separates the partial word. The returned offset is where the
        // completion starts: for "save zi" the partial is "zi" and the offset is 5; for empty text
        // it is 0.
        int lastSpace = text.lastIndexOf(' ');
        String partial = text.substring(lastSpace + 1).toLowerCase(Locale.ROOT);
        String before = text.substring(0, lastSpace + 1).trim();
        boolean flagSeen = false;
        boolean algorithmSeen = false;
        int words = 0;
        Set<String> used = new HashSet<>();
        if (!before.isEmpty()) {
            for (String token : before.split("\\s+")) {
                if (token.startsWith("-")) {
                    flagSeen = true;
                    // Lower-cased so "-FULL" typed earlier still hides "-full" from the offers.
                    used.add(token.toLowerCase(Locale.ROOT));
                } else {
                    words++;
                    if (isAlgorithm(token, algorithms)) {
                        algorithmSeen = true;
                    }
                }
            }
        }
        List<String> values = new ArrayList<>();
        // With algorithms [zip], "save zi" offers "zip": one word precedes and no flag or
        // algorithm has been typed. Names match ignoring case but are offered in their own case.
        if (!algorithms.isEmpty() && !flagSeen && !algorithmSeen && words >= 1) {
            for (String algorithm : algorithms) {
                if (algorithm.toLowerCase(Locale.ROOT).startsWith(partial)) {
                    values.add(algorithm);
                }
            }
        }
        // When a name comes first, flags are only offered after it.
        if (!nameFirst || words >= 1) {
            for (String flag : flags) {
                // The match is case-sensitive against the lower-cased partial, so it relies on
                // flag spellings being lower case.
                if (!used.contains(flag) && flag.startsWith(partial)) {
                    values.add(flag);
                }
            }
        }
        return new Completion(lastSpace + 1, values);
    }
}
