package com.galvavan.forge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Parsing and tab-completion for command lines that carry optional flags
 * after their arguments.
 */
final class CommandFlags {

    static final String FULL = "-full";
    static final String INFO = "-info";
    /**
     * The list repeats the literal of FULL instead of referring to it. The two must stay equal,
     * because the parsers look up the lower-cased word in this list and then compare it with FULL.
     */
    static final List<String> CREATE_FLAGS = Collections.singletonList("-full");
    static final List<String> LIST_FLAGS = Collections.singletonList("-info");

    /** `true` when the word is one of the allowed flags, ignoring case. */
    static boolean isFlag(String word, List<String> allowed) {
        // Only the typed word is lower-cased, so entries in allowed must themselves be lower-case
        // to ever match.
        return word != null && allowed.contains(word.toLowerCase(Locale.ROOT));
    }

    static final String CONFIRM_WORD = "confirm";

    /**
     * A tokenized command line: the positional arguments, the flags that were
     * accepted (lower-cased), and the first problem, if any.
     */
    static final class Parsed {
        private final List<String> words;
        private final Set<String> flags;
        private final String error;

        Parsed(List<String> words, Set<String> flags, String error) {
            this.words = words;
            this.flags = flags;
            this.error = error;
        }

        /** The positional arguments, in order. */
        public List<String> words() {
            return words;
        }

        /** The accepted flags, lower-cased. */
        public Set<String> flags() {
            return flags;
        }

        /** The first problem found, or `null` when the line is well-formed. */
        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Parsed)) return false;
            Parsed other = (Parsed) o;
            return Objects.equals(words, other.words)
                && Objects.equals(flags, other.flags)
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
            return new Parsed(Collections.emptyList(), Collections.emptySet(), error);
        }

        /**
         * This lookup is exact and case-sensitive. It works because parse stores every flag
         * lower-cased, so callers pass the lower-case constant.
         */
        boolean has(String flag) {
            return flags.contains(flag);
        }
    }

    /**
     * The arguments of `[algorithm] [level] [-full]`. `algorithm` and `level`
     * are null when left out; `full` is true when `-full` was passed.
     */
    static final class Create {
        private final String algorithm;
        private final Integer level;
        private final boolean full;
        private final String error;

        Create(String algorithm, Integer level, boolean full, String error) {
            this.algorithm = algorithm;
            this.level = level;
            this.full = full;
            this.error = error;
        }

        /** The algorithm word, or `null` when none was given. */
        public String algorithm() {
            return algorithm;
        }

        /** The compression level, or `null` when none was given. */
        public Integer level() {
            return level;
        }

        /** `true` when `-full` was passed. */
        public boolean full() {
            return full;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Create)) return false;
            Create other = (Create) o;
            return Objects.equals(algorithm, other.algorithm)
                && Objects.equals(level, other.level)
                && full == other.full
                && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(algorithm, level, full, error);
        }

        @Override
        public String toString() {
            return "Create[algorithm=" + algorithm
                + ", level=" + level
                + ", full=" + full
                + ", error=" + error + "]";
        }

        static Create failed(String error) {
            return new Create(null, null, false, error);
        }
    }

    /**
     * The arguments of `[page] [-info]`: the 1-based page to show and whether
     * `-info` was passed.
     */
    static final class ListArgs {
        private final int page;
        private final boolean info;
        private final String error;

        ListArgs(int page, boolean info, String error) {
            this.page = page;
            this.info = info;
            this.error = error;
        }

        /** The 1-based page to show. */
        public int page() {
            return page;
        }

        /** `true` when `-info` was passed. */
        public boolean info() {
            return info;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ListArgs)) return false;
            ListArgs other = (ListArgs) o;
            return page == other.page
                && info == other.info
                && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(page, info, error);
        }

        @Override
        public String toString() {
            return "ListArgs[page=" + page
                + ", info=" + info
                + ", error=" + error + "]";
        }

        static ListArgs failed(String error) {
            // A failed result still reports page 1, so callers must check error() before trusting
            // page().
            return new ListArgs(1, false, error);
        }
    }

    /**
     * The arguments of `name [algorithm [level]] [-full]`: `algorithm` and
     * `level` are null when omitted, `algorithm` carries only the algorithm
     * word (never a level), and `full` is true when `-full` was passed.
     */
    static final class CreateLine {
        private final String name;
        private final String algorithm;
        private final Integer level;
        private final boolean full;
        private final String error;

        CreateLine(String name, String algorithm, Integer level, boolean full, String error) {
            this.name = name;
            this.algorithm = algorithm;
            this.level = level;
            this.full = full;
            this.error = error;
        }

        /** The backup name. */
        public String name() {
            return name;
        }

        /** The algorithm word only, never its level. */
        public String algorithm() {
            return algorithm;
        }

        /** The compression level, or `null` when none was given. */
        public Integer level() {
            return level;
        }

        /** `true` when `-full` was passed. */
        public boolean full() {
            return full;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CreateLine)) return false;
            CreateLine other = (CreateLine) o;
            return Objects.equals(name, other.name)
                && Objects.equals(algorithm, other.algorithm)
                && Objects.equals(level, other.level)
                && full == other.full
                && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, algorithm, level, full, error);
        }

        @Override
        public String toString() {
            return "CreateLine[name=" + name
                + ", algorithm=" + algorithm
                + ", level=" + level
                + ", full=" + full
                + ", error=" + error + "]";
        }

        static CreateLine failed(String error) {
            return new CreateLine(null, null, null, false, error);
        }
    }

    /**
     * One name plus an optional trailing `confirm`; `confirm` is true when the
     * line ended with the word.
     */
    static final class NameConfirm {
        private final String name;
        private final boolean confirm;
        private final String error;

        NameConfirm(String name, boolean confirm, String error) {
            this.name = name;
            this.confirm = confirm;
            this.error = error;
        }

        /** The backup name. */
        public String name() {
            return name;
        }

        /** `true` when the line ended with `confirm`. */
        public boolean confirm() {
            return confirm;
        }

        public String error() {
            return error;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NameConfirm)) return false;
            NameConfirm other = (NameConfirm) o;
            return Objects.equals(name, other.name)
                && confirm == other.confirm
                && Objects.equals(error, other.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, confirm, error);
        }

        @Override
        public String toString() {
            return "NameConfirm[name=" + name
                + ", confirm=" + confirm
                + ", error=" + error + "]";
        }

        static NameConfirm failed(String error) {
            return new NameConfirm(null, false, error);
        }
    }

    /**
     * `[start, end)` character ranges of the whitespace-separated words, so
     * parts of the line can be cut out with their interior whitespace intact.
     */
    private static List<int[]> spans(String text) {
        List<int[]> spans = new ArrayList<>();
        int i = 0;
        int n = text.length();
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
            spans.add(new int[]{start, i});
        }
        return spans;
    }

    private static String wordAt(String text, List<int[]> spans, int index) {
        int[] span = spans.get(index);
        return text.substring(span[0], span[1]);
    }

    private static boolean isInteger(String word) {
        try {
            // This accepts a leading '+' and rejects values outside the int range. So
            // "99999999999" is never a level and stays part of the name.
            Integer.parseInt(word);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the word names one of the algorithms, ignoring case. */
    private static boolean isAlgorithm(String word, List<String> algorithms) {
        for (String algorithm : algorithms) {
            if (algorithm.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    /** A quoted word scanned off the front of a line. */
    private static final class Quoted {
        final String value;

        final String rest;

        Quoted(String value, String rest) {
            this.value = value;
            this.rest = rest;
        }
    }

    /**
     * Reads `"name"` off the front of {@code text} (which starts with a quote);
     * a backslash takes the next character literally. Returns the unescaped
     * value and what followed the closing quote, or `null` when the quote is
     * never closed.
     */
    private static Quoted readQuoted(String text) {
        StringBuilder value = new StringBuilder();
        // The loop starts at 1 to skip the opening quote the caller has already checked for.
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the very last character has nothing to escape. It is kept as typed,
            // and the loop then ends without a closing quote, giving null.
            if (c == '\\' && i + 1 < text.length()) {
                // An escaped quote lands in the value and does not close it.
                value.append(text.charAt(++i));
            } else if (c == '"') {
                // The rest need not start with whitespace. For "a"b the rest is "b", which the
                // callers then treat as an extra word.
                return new Quoted(value.toString(), text.substring(i + 1));
            } else {
                value.append(c);
            }
        }
        return null;
    }

    /**
     * Parses `name [algorithm [level]] [-full]`. Trailing flags are taken off
     * first; a trailing word that is a known algorithm is the algorithm, a
     * trailing integer right after an algorithm is its level.
     */
    static CreateLine parseCreateLine(String text, List<String> algorithms) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return CreateLine.failed("No backup name given.");
        }
        // A quoted name keeps its spaces; only the algorithm, level and flags
        // may follow the closing quote.
        String quotedName = null;
        String rest = trimmed;
        if (trimmed.startsWith("\"")) {
            Quoted quoted = readQuoted(trimmed);
            if (quoted == null) {
                return CreateLine.failed("The name starts with a quote but the closing quote is missing.");
            }
            quotedName = quoted.value;
            rest = quoted.rest.trim();
        }
        // An unquoted name must keep at least one word. So a lone "-full" or "zstd" is never
        // consumed as a flag or algorithm and is judged as a name below. After a quoted name,
        // every word may be a flag or an algorithm.
        int minNameWords = quotedName != null ? 0 : 1;
        List<int[]> spans = spans(rest);
        int count = spans.size();
        boolean full = false;
        // Only the run of trailing words starting with "-" is taken as flags, and a repeated -full
        // is accepted. The error shows the flag lower-cased, not as typed.
        while (count > minNameWords && wordAt(rest, spans, count - 1).startsWith("-")) {
            count--;
            String flag = wordAt(rest, spans, count).toLowerCase(Locale.ROOT);
            if (!CREATE_FLAGS.contains(flag)) {
                return CreateLine.failed("Unknown flag '" + flag + "'. The only flag here is " + FULL + ".");
            }
            full = full || flag.equals(FULL);
        }
        String algorithm = null;
        Integer level = null;
        // A level is recognised only when it directly follows a known algorithm word. "world zstd
        // 3" gives algorithm zstd and level 3, while "world 3" keeps 3 in the name. Unquoted "zstd
        // 3" has too few words, so the whole line is the name. The algorithm keeps the case it was
        // typed in.
        if (count >= minNameWords + 2
            && isInteger(wordAt(rest, spans, count - 1))
            && isAlgorithm(wordAt(rest, spans, count - 2), algorithms)) {
            // This cannot throw, because isInteger accepted the same word.
            level = Integer.parseInt(wordAt(rest, spans, count - 1));
            algorithm = wordAt(rest, spans, count - 2);
            count -= 2;
        } else if (count >= minNameWords + 1
            && isAlgorithm(wordAt(rest, spans, count - 1), algorithms)) {
            algorithm = wordAt(rest, spans, count - 1);
            count--;
        }
        if (quotedName != null) {
            if (count > 0) {
                // count is at least 1 here, so the substring covers exactly the leftover words as
                // typed.
                return CreateLine.failed("Too many arguments after the quoted name: '"
                    + rest.substring(spans.get(0)[0], spans.get(count - 1)[1]) + "'.");
            }
            return new CreateLine(quotedName, algorithm, level, full, null);
        }
        // Any remaining word starting with "-" is rejected. This catches a flag typed before the
        // algorithm: "world -full zstd" takes zstd as the algorithm, then fails on "-full".
        for (int i = 0; i < count; i++) {
            String word = wordAt(rest, spans, i);
            // The first word gets its own message when it is an allowed flag, as with a line that
            // is just "-full".
            if (i == 0 && isFlag(word, CREATE_FLAGS)) {
                return CreateLine.failed("'" + word + "' is a flag, not a name: flags go after the name.");
            }
            if (word.startsWith("-")) {
                return CreateLine.failed("Flags must come last: '" + word + "' has to be after the name.");
            }
        }
        // The name is the remaining words, taken by span so interior
        // whitespace survives.
        return new CreateLine(rest.substring(0, spans.get(count - 1)[1]), algorithm, level, full, null);
    }

    /**
     * Parses `name` plus an optional trailing `confirm`, matched ignoring
     * case. The word is taken as confirmation only when a name precedes it, so
     * a name that is just `confirm` still works. A quoted name must be
     * followed by nothing or by `confirm`.
     */
    static NameConfirm parseNameConfirm(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return NameConfirm.failed("No backup name given.");
        }
        if (trimmed.startsWith("\"")) {
            Quoted quoted = readQuoted(trimmed);
            if (quoted == null) {
                return NameConfirm.failed("The name starts with a quote but the closing quote is missing.");
            }
            String after = quoted.rest.trim();
            if (after.isEmpty()) {
                return new NameConfirm(quoted.value, false, null);
            }
            // After a quoted name, only the single word confirm (any case) may follow. Anything
            // else, including confirm followed by more words, is an error.
            if (after.equalsIgnoreCase(CONFIRM_WORD)) {
                return new NameConfirm(quoted.value, true, null);
            }
            return NameConfirm.failed("Too many arguments after the quoted name: '" + after + "'.");
        }
        List<int[]> spans = spans(trimmed);
        int count = spans.size();
        // Requiring two words makes "confirm" on its own the name rather than a confirmation.
        // "world confirm" gives name "world" with confirm true, and whitespace before "confirm" is
        // dropped.
        if (count >= 2 && wordAt(trimmed, spans, count - 1).equalsIgnoreCase(CONFIRM_WORD)) {
            return new NameConfirm(trimmed.substring(0, spans.get(count - 2)[1]), true, null);
        }
        // Interior whitespace is kept as typed.
        return new NameConfirm(trimmed, false, null);
    }

    /**
     * Tab-completion result: the offset the suggestions replace from and the
     * prefix-filtered candidates for the word being typed.
     */
    static final class Completion {
        private final int offset;
        private final List<String> values;

        Completion(int offset, List<String> values) {
            this.offset = offset;
            this.values = values;
        }

        /** The index just past the last space, where the typed word starts. */
        public int offset() {
            return offset;
        }

        /** The candidates for the word being typed. */
        public List<String> values() {
            return values;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Completion)) return false;
            Completion other = (Completion) o;
            return offset == other.offset
                && Objects.equals(values, other.values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(offset, values);
        }

        @Override
        public String toString() {
            return "Completion[offset=" + offset
                + ", values=" + values + "]";
        }
    }

    /**
     * Splits a line into positional words and trailing flags. Flags are
     * matched ignoring case and must come after every positional word.
     */
    static Parsed parse(String text, List<String> allowed) {
        List<String> words = new ArrayList<>();
        Set<String> flags = new LinkedHashSet<>();
        String firstFlag = null;
        String trimmed = text == null ? "" : text.trim();
        if (!trimmed.isEmpty()) {
            // The line is trimmed first, so split yields no empty leading token. Every token
            // starting with "-", including a bare "-", is treated as a flag.
            for (String token : trimmed.split("\\s+")) {
                if (token.startsWith("-")) {
                    String flag = token.toLowerCase(Locale.ROOT);
                    if (!allowed.contains(flag)) {
                        // The message quotes the token as typed, while the lookup used its
                        // lower-cased form.
                        return Parsed.failed("Unknown flag '" + token + "'. " + (allowed.size() == 1
                            ? "The only flag here is " + allowed.get(0) + "."
                            : "The flags here are " + String.join(", ", allowed) + "."));
                    }
                    if (firstFlag == null) {
                        firstFlag = token;
                    }
                    // A repeated flag collapses into one entry.
                    flags.add(flag);
                } else {
                    if (firstFlag != null) {
                        // The first positional word after any flag fails the whole parse, naming
                        // the flag seen first.
                        return Parsed.failed("Flags must come last: '" + token + "' has to be before '"
                            + firstFlag + "'.");
                    }
                    words.add(token);
                }
            }
        }
        return new Parsed(Collections.unmodifiableList(new ArrayList<>(words)),
            Collections.unmodifiableSet(new HashSet<>(flags)), null);
    }

    /** Parses `[algorithm] [level] [-full]`. */
    static Create parseCreate(String text) {
        Parsed parsed = parse(text, CREATE_FLAGS);
        if (parsed.error() != null) {
            return Create.failed(parsed.error());
        }
        List<String> words = parsed.words();
        // A single word is taken as the algorithm without checking it against any list. A level
        // exists only when there are two words, and its range is not checked here.
        if (words.size() > 2) {
            return Create.failed("Too many arguments.");
        }
        Integer level = null;
        if (words.size() == 2) {
            try {
                // Values outside the int range also land in the catch and get the "whole number"
                // message.
                level = Integer.parseInt(words.get(1));
            } catch (NumberFormatException e) {
                return Create.failed("The level must be a whole number, not '" + words.get(1) + "'.");
            }
        }
        return new Create(words.isEmpty() ? null : words.get(0), level, parsed.has(FULL), null);
    }

    /** Parses `[page] [-info]`; the page defaults to 1. */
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
            // Zero and negatives are rejected. A typed "-1" never gets here, because parse treats
            // it as an unknown flag.
            if (page < 1) {
                return ListArgs.failed("The page must be 1 or higher.");
            }
        }
        return new ListArgs(page, parsed.has(INFO), null);
    }

    /**
     * Suggestions for the word being typed: algorithm words after the first
     * word until an algorithm or flag appears, and flags not used yet.
     */
    static Completion complete(String typed, List<String> algorithms, List<String> flags, boolean nameFirst) {
        String text = typed == null ? "" : typed;
        // Only a plain space marks the start of the word being typed. "world z" gives offset 6 and
        // partial "z", with "world" as the one word before it.
        int lastSpace = text.lastIndexOf(' ');
        // partial is lower-cased. Algorithms are compared lower-cased too, but flags are compared
        // as stored, so flag entries must be lower-case to be offered.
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
                    used.add(token.toLowerCase(Locale.ROOT));
                } else {
                    // Every non-flag word counts, including the name of a name-first command.
                    words++;
                    if (isAlgorithm(token, algorithms)) {
                        algorithmSeen = true;
                    }
                }
            }
        }
        List<String> values = new ArrayList<>();
        // Algorithms only once a first word is typed, and only before any
        // algorithm or flag.
        if (!algorithms.isEmpty() && !flagSeen && !algorithmSeen && words >= 1) {
            for (String algorithm : algorithms) {
                if (algorithm.toLowerCase(Locale.ROOT).startsWith(partial)) {
                    values.add(algorithm);
                }
            }
        }
        // Unused flags; for name-first commands only after the name.
        if (!nameFirst || words >= 1) {
            for (String flag : flags) {
                // Typed flags are stored lower-cased in used, so "-FULL" typed earlier still hides
                // -full.
                if (!used.contains(flag) && flag.startsWith(partial)) {
                    values.add(flag);
                }
            }
        }
        return new Completion(lastSpace + 1, values);
    }

    private CommandFlags() {
    }
}
