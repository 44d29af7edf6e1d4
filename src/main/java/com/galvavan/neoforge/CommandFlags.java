package com.galvavan.neoforge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Parser and completer for the optional flags and arguments of GalvaVan's text commands.
 *
 * <p>{@code create} accepts the flag {@code -full} and an optional algorithm and compression level:
 * <pre>
 *   create [name] [algorithm] [level] [-full]
 * </pre>
 * {@code list [page] [-info]} accepts the flag {@code -info}.
 *
 * <p>Flags must come last, after all ordinary words. The methods return result values carrying an
 * error message instead of throwing.
 */
final class CommandFlags {

	/** The flag accepted by {@code create}. */
	static final String FULL = "-full";

	/** The flag accepted by {@code list}. */
	static final String INFO = "-info";

	/** The flags accepted by {@code create}, in the order tab completion offers them. */
	static final List<String> CREATE_FLAGS = Collections.singletonList(FULL);

	/** The flags accepted by {@code list}. */
	static final List<String> LIST_FLAGS = Collections.singletonList(INFO);

	/** The trailing word that confirms a {@code delete}. */
	static final String CONFIRM_WORD = "confirm";

	/**
	 * The result of splitting a command's raw argument text into plain words and flags.
	 *
	 * <p>On error both collections are empty and {@link #error} is set.
	 *
	 * @param words ordinary (non-flag) tokens, in order, as typed
	 * @param flags the recognized flags, lowercased and de-duplicated
	 * @param error null on success; otherwise a human-readable complaint
	 */
	record Parsed(List<String> words, Set<String> flags, String error) {

		/** @return a failed result carrying {@code error} */
		static Parsed failed(String error) {
			return new Parsed(Collections.emptyList(), Collections.emptySet(), error);
		}

		/** @return whether the given (lowercase) flag was present */
		boolean has(String flag) {
			return flags.contains(flag);
		}
	}

	/**
	 * The parsed arguments of {@code create}.
	 *
	 * @param algorithm the given algorithm, or null when omitted
	 * @param level the given compression level, or null when omitted
	 * @param full whether {@code -full} was given
	 * @param error null on success; otherwise a human-readable complaint and the others are unset
	 */
	record Create(String algorithm, Integer level, boolean full, String error) {

		/** @return a failed result carrying {@code error} */
		static Create failed(String error) {
			return new Create(null, null, false, error);
		}
	}

	/**
	 * The parsed arguments of {@code list}.
	 *
	 * @param page the 1-based page, 1 when omitted
	 * @param info whether {@code -info} was given
	 * @param error null on success; otherwise a human-readable complaint, the page is 1 and info false
	 */
	record ListArgs(int page, boolean info, String error) {

		/** @return a failed result carrying {@code error} */
		static ListArgs failed(String error) {
			return new ListArgs(1, false, error);
		}
	}

	/**
	 * One backup creation request as typed on a command line.
	 *
	 * @param name the backup name, or null on failure
	 * @param algorithm the algorithm, or null when omitted
	 * @param level the compression level, or null when omitted
	 * @param full whether {@code -full} was given
	 * @param error null on success; otherwise a human-readable complaint and the rest are unset
	 */
	record CreateLine(String name, String algorithm, Integer level, boolean full, String error) {

		/** @return a failed result carrying {@code error} */
		static CreateLine failed(String error) {
			return new CreateLine(null, null, null, false, error);
		}
	}

	/**
	 * A backup name and a confirmation request as typed on a command line.
	 *
	 * @param name the backup name, or null on failure
	 * @param confirm whether the trailing {@code confirm} word was present
	 * @param error null on success; otherwise a human-readable complaint and the others are unset
	 */
	record NameConfirm(String name, boolean confirm, String error) {

		/** @return a failed result carrying {@code error} */
		static NameConfirm failed(String error) {
			return new NameConfirm(null, false, error);
		}
	}

	/**
	 * Splits {@code s} into its whitespace-separated tokens as {@code [start, end)} index pairs,
	 * so the <i>original</i> text (including any tricky spacing) can be sliced back out later.
	 *
	 * @param s the text
	 * @return the token spans
	 */
	private static List<int[]> spans(String s) {
		List<int[]> tokens = new ArrayList<>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			while (i < n && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			if (i >= n) {
				break;
			}
			int start = i;
			while (i < n && !Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			tokens.add(new int[] { start, i });
		}

		return tokens;
	}

	/**
	 * @param s the text the spans index into
	 * @param tokens the token spans from {@link #spans}
	 * @param i a token index
	 * @return that token, exactly as typed
	 */
	private static String wordAt(String s, List<int[]> tokens, int i) {
		int[] span = tokens.get(i);
		return s.substring(span[0], span[1]);
	}

	/** @return whether {@code token} is a (possibly negative) integer */
	private static boolean isInteger(String token) {
		try {
			// parseInt accepts a leading '+' or '-'. Values outside the int range fail and count
			// as "not an integer".
			Integer.parseInt(token);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** @return whether {@code token} names one of the known compression algorithms (ignoring case) */
	private static boolean isAlgorithm(String token, List<String> algorithms) {
		for (String algorithm : algorithms) {
			if (algorithm.equalsIgnoreCase(token)) {
				return true;
			}
		}
		return false;
	}

	/** A leading {@code "..."} group: its decoded content and whatever follows the closing quote. */
	private static final class Quoted {
		final String value;
		final String rest;

		Quoted(String value, String rest) {
			this.value = value;
			this.rest = rest;
		}
	}

	/**
	 * Reads a leading {@code "..."} group. The content may contain whitespace, and a backslash
	 * escapes the next character.
	 *
	 * @param text text starting with {@code "}
	 * @return the group, or {@code null} when the closing quote is missing
	 */
	private static Quoted readQuoted(String text) {
		StringBuilder value = new StringBuilder();
		// Starts at 1 to skip the opening quote, which the caller guarantees is there.
		for (int i = 1; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash in last position has nothing to escape, so it is kept as is and the loop
			// ends without a closing quote. An escaped quote never closes the group.
			if (c == '\\' && i + 1 < text.length()) {
				i++;
				value.append(text.charAt(i));
			} else if (c == '"') {
				// The rest is returned untrimmed and may touch the quote, as in "\"a\"zstd", which
				// leaves "zstd". Callers trim it.
				return new Quoted(value.toString(), text.substring(i + 1));
			} else {
				value.append(c);
			}
		}

		return null;
	}

	/**
	 * Splits free-form {@code create} arguments into the backup {@code [name]} and the optional
	 * {@code [algorithm] [level] [-full]} group.
	 *
	 * <p>The name may be quoted, so names with spaces survive:
	 * <pre>
	 *   create [name] [algorithm] [level] [-full]   "my world" zstd 7 -full
	 * </pre>
	 * Trailing flags are taken off the end first, then an optional algorithm with an optional level.
	 * For an unquoted name, the remaining leading words form the name with their original spacing.
	 *
	 * @param text the raw arguments
	 * @param algorithms the known algorithm names
	 * @return the parsed line, or {@code name = null} plus an error on garbage
	 */
	static CreateLine parseCreateLine(String text, List<String> algorithms) {
		String s = text == null ? "" : text.trim();
		if (s.isEmpty()) {
			return CreateLine.failed("No backup name given.");
		}

		String name = null;
		String rest = s;
		if (s.startsWith("\"")) {
			Quoted quoted = readQuoted(s);
			if (quoted == null) {
				return CreateLine.failed("The name starts with a quote but the closing quote is missing.");
			}
			name = quoted.value;
			rest = quoted.rest.trim();
		}

		// Without a quoted name the first word is still the name; with one, everything after the quote is
		// the algorithm/level/flag group.
		int minWords = name != null ? 0 : 1;
		List<int[]> tokens = spans(rest);
		int ws = tokens.size();

		boolean full = false;
		// ws > minWords never peels off the first word of an unquoted line. A lone "-full" is
		// therefore left as the name and rejected below with the "is a flag, not a name" message.
		// "world -full" ends with ws = 1 and full = true.
		while (ws > minWords && wordAt(rest, tokens, ws - 1).startsWith("-")) {
			ws--;
			// Lowercased so "-FULL" matches. Error messages show the lowercased form.
			String flag = wordAt(rest, tokens, ws).toLowerCase(Locale.ROOT);
			if (!CREATE_FLAGS.contains(flag)) {
				return CreateLine.failed("Unknown flag '" + flag + "'. The only flag here is " + FULL + ".");
			}
			// A repeated -full just sets the same value again.
			full |= flag.equals(FULL);
		}

		String algorithm = null;
		Integer level = null;
		// An integer counts as a level only directly after a known algorithm, and the pair is
		// tried before a lone algorithm. The minWords bound keeps the name word. "my world zstd 7"
		// gives name "my world", zstd and 7. "world 7" keeps 7 in the name. An unquoted "zstd"
		// alone is the name.
		if (ws >= minWords + 2 && isInteger(wordAt(rest, tokens, ws - 1))
				&& isAlgorithm(wordAt(rest, tokens, ws - 2), algorithms)) {
			// Cannot throw: isInteger just accepted this token.
			level = Integer.valueOf(wordAt(rest, tokens, ws - 1));
			// The algorithm keeps the case it was typed in. Only the match against the known names
			// ignores case.
			algorithm = wordAt(rest, tokens, ws - 2);
			ws -= 2;
		} else if (ws >= minWords + 1 && isAlgorithm(wordAt(rest, tokens, ws - 1), algorithms)) {
			algorithm = wordAt(rest, tokens, ws - 1);
			ws -= 1;
		}

		if (name != null) {
			// With a quoted name every leftover token is an error. The message quotes the leftover
			// tokens with their original spacing.
			if (ws > 0) {
				return CreateLine.failed("Too many arguments after the quoted name: '"
						+ rest.substring(tokens.get(0)[0], tokens.get(ws - 1)[1]) + "'.");
			}
			return new CreateLine(name, algorithm, level, full, null);
		}

		// Any dash word left here stood before a non-flag word, so flags were not last. A known
		// flag in the first position gets its own message.
		for (int i = 0; i < ws; i++) {
			String word = wordAt(rest, tokens, i);
			if (i == 0 && isFlag(word, CREATE_FLAGS)) {
				return CreateLine.failed("'" + word + "' is a flag, not a name: flags go after the name.");
			}

			if (word.startsWith("-")) {
				return CreateLine.failed("Flags must come last: '" + word + "' has to be after the name.");
			}
		}

		// The raw span keeps the backup name's original internal spacing.
		return new CreateLine(rest.substring(0, tokens.get(ws - 1)[1]), algorithm, level, full, null);
	}

	/**
	 * Splits free-form {@code delete} arguments into the backup name and the optional trailing
	 * {@code confirm} word. The name may be quoted:
	 * <pre>
	 *   delete [name, can be quoted] [confirm]          "my save" confirm
	 * </pre>
	 *
	 * @param text the raw arguments
	 * @return the name and whether {@code confirm} was present, or a null name on a syntax error
	 */
	static NameConfirm parseNameConfirm(String text) {
		String s = text == null ? "" : text.trim();
		if (s.isEmpty()) {
			return NameConfirm.failed("No backup name given.");
		}

		if (s.startsWith("\"")) {
			Quoted quoted = readQuoted(s);
			if (quoted == null) {
				return NameConfirm.failed("The name starts with a quote but the closing quote is missing.");
			}

			String trailing = quoted.rest.trim();
			if (trailing.isEmpty()) {
				return new NameConfirm(quoted.value, false, null);
			}

			// "confirm" must be the only thing after the quoted name, in any case.
			if (trailing.equalsIgnoreCase(CONFIRM_WORD)) {
				return new NameConfirm(quoted.value, true, null);
			}

			return NameConfirm.failed("Too many arguments after the quoted name: '" + trailing + "'.");
		}

		List<int[]> tokens = spans(s);
		int n = tokens.size();
		// n >= 2 makes a lone "confirm" the name instead of a confirmation. The name is the raw
		// text up to the second-to-last token, so its inner spacing is kept.
		if (n >= 2 && wordAt(s, tokens, n - 1).equalsIgnoreCase(CONFIRM_WORD)) {
			return new NameConfirm(s.substring(0, tokens.get(n - 2)[1]), true, null);
		}

		// Without a quote the whole trimmed text is the name, dashes and quote characters
		// included.
		return new NameConfirm(s, false, null);
	}

	/** Where the word being completed starts in the typed text, and the candidates for it. */
	record Completion(int offset, List<String> values) {
	}

	/**
	 * @param word a token, possibly null
	 * @param allowed the flags relevant at the cursor
	 * @return whether {@code word} is one of the flags relevant at the cursor
	 */
	static boolean isFlag(String word, List<String> allowed) {
		return word != null && allowed.contains(word.toLowerCase(Locale.ROOT));
	}

	/**
	 * Splits raw input on whitespace into its ordinary words and its flags.
	 *
	 * @param text the text after the command node
	 * @param allowed the recognized flags (lowercase)
	 * @return the words and flags, or an {@link Parsed#error() error} for an unknown flag or a
	 *         word that follows a flag
	 */
	static Parsed parse(String text, List<String> allowed) {
		List<String> words = new ArrayList<>();
		Set<String> flags = new LinkedHashSet<>();
		String firstFlag = null;
		String s = text == null ? "" : text.trim();
		if (!s.isEmpty()) {
			// After trim, splitting on \s+ yields no empty tokens.
			for (String token : s.split("\\s+")) {
				// Every dash token is a flag candidate. A negative number such as "-3" therefore
				// fails as an unknown flag and never reaches the word checks.
				if (token.startsWith("-")) {
					String lower = token.toLowerCase(Locale.ROOT);
					if (!allowed.contains(lower)) {
						String advice = allowed.size() == 1 ? "The only flag here is " + allowed.get(0) + "."
								: "The flags here are " + String.join(", ", allowed) + ".";
						return Parsed.failed("Unknown flag '" + token + "'. " + advice);
					}

					if (firstFlag == null) {
						// The first flag is kept as typed, so the "must come last" message can
						// quote it.
						firstFlag = token;
					}

					flags.add(lower);
				} else {
					if (firstFlag != null) {
						return Parsed.failed(
								"Flags must come last: '" + token + "' has to be before '" + firstFlag + "'.");
					}

					words.add(token);
				}
			}
		}

		return new Parsed(Collections.unmodifiableList(new ArrayList<>(words)),
				Collections.unmodifiableSet(new HashSet<>(flags)), null);
	}

	/**
	 * Parses the free-form argument text of {@code create} as {@code [algorithm] [level] [-full]}.
	 *
	 * @param text the raw arguments
	 * @return the parsed request, or a null algorithm plus an error on garbage
	 */
	static Create parseCreate(String text) {
		Parsed parsed = parse(text, CREATE_FLAGS);
		if (parsed.error() != null) {
			return Create.failed(parsed.error());
		}

		List<String> words = parsed.words();
		// The algorithm word is not checked against the known algorithms here. The level can never
		// be negative, because "-5" is parsed as a flag.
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

		return new Create(words.isEmpty() ? null : words.get(0), level, parsed.has(FULL), null);
	}

	/**
	 * Parses the free-form argument text of {@code list}.
	 *
	 * @param text the raw arguments
	 * @return the parsed request, or page 1 plus an error on garbage
	 */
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

			// Only 0 can reach this check, since negative pages already failed as unknown flags.
			if (page < 1) {
				return ListArgs.failed("The page must be 1 or higher.");
			}
		}

		return new ListArgs(page, parsed.has(INFO), null);
	}

	/**
	 * The tab completion candidates for the word at the end of {@code typed}.
	 *
	 * <p>Algorithms are offered once at least one word was typed and neither a flag nor an
	 * algorithm has appeared yet. Flags not typed yet are offered unless {@code nameFirst} is set
	 * and no word was typed yet.
	 *
	 * @param typed the text typed so far, after the command node
	 * @param algorithms the known algorithm names (empty when not completing algorithms)
	 * @param flags the flags this command accepts
	 * @param nameFirst whether the first word is a name, before which no flag is offered
	 * @return where the current word starts and the candidates to offer
	 */
	static Completion complete(String typed, List<String> algorithms, List<String> flags, boolean nameFirst) {
		String s = typed == null ? "" : typed;
		// lastIndexOf returns -1 when there is no space, which makes the partial the whole text
		// and the offset 0. For example, "world zs" gives partial "zs", arguments "world" and
		// offset 6.
		int space = s.lastIndexOf(' ');
		String partial = s.substring(space + 1).toLowerCase(Locale.ROOT);
		String arguments = s.substring(0, space + 1).trim();

		boolean flagSeen = false;
		boolean algorithmSeen = false;
		int words = 0;
		Set<String> used = new HashSet<>();
		if (!arguments.isEmpty()) {
			// Only finished words before the cursor are counted. The partial word is not.
			for (String word : arguments.split("\\s+")) {
				if (word.startsWith("-")) {
					flagSeen = true;
					// Any dash word, known or not, stops algorithm completion.
					used.add(word.toLowerCase(Locale.ROOT));
				} else {
					words++;
					if (isAlgorithm(word, algorithms)) {
						algorithmSeen = true;
					}
				}
			}
		}

		List<String> values = new ArrayList<>();
		// words >= 1 offers algorithms only once the first word (the name) is typed. Candidates
		// keep their stored case.
		if (!algorithms.isEmpty() && !flagSeen && !algorithmSeen && words >= 1) {
			for (String algorithm : algorithms) {
				if (algorithm.toLowerCase(Locale.ROOT).startsWith(partial)) {
					values.add(algorithm);
				}
			}
		}

		boolean offerFlags = !nameFirst || words >= 1;
		if (offerFlags) {
			for (String flag : flags) {
				// Flags are matched against the lowercased partial without lowercasing, so the
				// flag lists must be lowercase. Flags already typed are not offered again.
				if (!used.contains(flag) && flag.startsWith(partial)) {
					values.add(flag);
				}
			}
		}

		return new Completion(space + 1, values);
	}

	private CommandFlags() {
	}
}
