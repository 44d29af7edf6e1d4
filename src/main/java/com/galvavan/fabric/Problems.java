package com.galvavan.fabric;

/** Short failure text built from exceptions. */
final class Problems {
  private Problems() {}

  /** The exception's message, or its class name when the message is blank. */
  static String describe(Throwable t) {
    final String message = t.getMessage();
    // Whitespace-only messages count as blank.
    return message == null || message.trim().isEmpty() ? t.getClass().getSimpleName() : message;
  }

  /** Like {@link #describe}, but always ending in sentence punctuation. */
  static String describeBeforeSentence(Throwable t) {
    final String message = t.getMessage();
    if (message == null || message.trim().isEmpty()) {
      return t.getClass().getSimpleName() + ".";
    }
    final String trimmed = message.trim();
    final char last = trimmed.charAt(trimmed.length() - 1);
    // Punctuation is checked on the trimmed text, but the original message is returned.
    return last == '.' || last == '!' || last == '?' ? message : message + ".";
  }
}
