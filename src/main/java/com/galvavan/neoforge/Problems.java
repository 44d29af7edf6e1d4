package com.galvavan.neoforge;

final class Problems {
	private Problems() {
	}

	/**
	 * A null or blank message falls back to the exception's simple class name.
	 */
	static String describe(Throwable t) {
		String message = t.getMessage();
		return message == null || message.trim().isEmpty() ? t.getClass().getSimpleName() : message;
	}

	// Same, but ends the text as a sentence so another sentence can follow.
	// A Java message does not always end with punctuation, so add a period
	// only when there is none and never double an existing one.
	static String describeBeforeSentence(Throwable t) {
		String message = t.getMessage();
		if (message == null || message.trim().isEmpty()) {
			return t.getClass().getSimpleName() + ".";
		}
		String trimmed = message.trim();
		char last = trimmed.charAt(trimmed.length() - 1);
		// The untrimmed message is returned, so trailing whitespace stays in place, ahead of any
		// added period.
		return last == '.' || last == '!' || last == '?' ? message : message + ".";
	}
}
