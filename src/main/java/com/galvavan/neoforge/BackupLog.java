package com.galvavan.neoforge;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where backend messages are reported. Hooks can be set with {@link #install}; until then the
 * defaults forward the same call shape to {@link #FALLBACK}.
 */
public final class BackupLog {
  /**
   * A log line with SLF4J-style {@code {}} placeholders (a trailing Throwable that fills no
   * placeholder is logged as the thrown exception).
   */
  @FunctionalInterface
  public interface Line {
    void log(String format, Object... args);
  }

  private static final Logger FALLBACK = Logger.getLogger("galvavan");

  /**
   * volatile lets a hook installed on one thread be seen by loggers on other threads without
   * locking.
   */
  private static volatile Line info = (format, args) -> fallback(Level.INFO, format, args);
  private static volatile Line warn = (format, args) -> fallback(Level.WARNING, format, args);
  private static volatile Line error = (format, args) -> fallback(Level.SEVERE, format, args);

  private BackupLog() {}

  /** Install the output hooks; a null hook keeps the current one. */
  public static void install(Line infoLine, Line warnLine, Line errorLine) {
    if (infoLine != null) info = infoLine;
    if (warnLine != null) warn = warnLine;
    if (errorLine != null) error = errorLine;
  }

  public static void info(String format, Object... args) {
    info.log(format, args);
  }

  public static void warn(String format, Object... args) {
    warn.log(format, args);
  }

  public static void error(String format, Object... args) {
    error.log(format, args);
  }

  /** Pre-install path: format into java.util.logging (trailing Throwable kept whole). */
  private static void fallback(Level level, String format, Object[] args) {
    // Formatting is skipped entirely when the level is disabled.
    if (!FALLBACK.isLoggable(level)) return;
    int next = 0;
    StringBuilder text = new StringBuilder();
    int from = 0;
    // Placeholders are filled left to right. Once the args run out, the remaining {} stay literal;
    // surplus args are dropped.
    while (args != null && next < args.length) {
      int at = format.indexOf("{}", from);
      if (at < 0) break;
      text.append(format, from, at).append(args[next++]);
      from = at + 2;
    }
    text.append(format, from, format.length());
    Throwable thrown = null;
    // A Throwable is attached only when it filled no placeholder. ("failed {}", path, ex) logs a
    // stack trace; ("failed {}", ex) only prints ex as text.
    if (args != null && next < args.length && args[args.length - 1] instanceof Throwable t) {
      thrown = t;
    }
    if (thrown != null) {
      FALLBACK.log(level, text.toString(), thrown);
    } else {
      FALLBACK.log(level, text.toString());
    }
  }
}
