package com.galvavan.forge;

import java.util.logging.Level;
import java.util.logging.Logger;

/// Per-loader logging, installed at the loader entrypoint so shared code can log without depending on
/// any loader. Lines take a `format` with `{}` placeholders and an optional trailing `Throwable`.
public final class BackupLog {
    /// java.util.logging fallback used until a loader installs its own lines.
    private static final Logger FALLBACK = Logger.getLogger("galvavan");

    /// Start on the fallback logger so logging is safe before `install`.
    private static volatile Line info = (format, arguments) -> fallback(Level.INFO, format, arguments);
    private static volatile Line warn = (format, arguments) -> fallback(Level.WARNING, format, arguments);
    private static volatile Line error = (format, arguments) -> fallback(Level.SEVERE, format, arguments);

    private BackupLog() {
    }

    /// One log line in the `{}` + optional trailing-`Throwable` shape.
    @FunctionalInterface
    public interface Line {
        void log(String format, Object... arguments);
    }

    /// Install the loader's sinks. A null line is left unchanged.
    public static void install(Line info, Line warn, Line error) {
        // The fields are volatile, so lines installed here are seen by every thread. Passing null
        // for one sink keeps its current line.
        if (info != null) {
            BackupLog.info = info;
        }
        if (warn != null) {
            BackupLog.warn = warn;
        }
        if (error != null) {
            BackupLog.error = error;
        }
    }

    public static void info(String format, Object... arguments) {
        info.log(format, arguments);
    }

    public static void warn(String format, Object... arguments) {
        warn.log(format, arguments);
    }

    public static void error(String format, Object... arguments) {
        error.log(format, arguments);
    }

    private static void fallback(Level level, String format, Object[] arguments) {
        // Formatting is skipped entirely when the level is off.
        if (!FALLBACK.isLoggable(level)) {
            return;
        }
        int used = 0;
        StringBuilder text = new StringBuilder();
        int from = 0;
        // Placeholders are filled left to right. Extra `{}` stay literal, and surplus arguments
        // are not inserted.
        while (arguments != null && used < arguments.length) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            // A null argument prints as `null`.
            text.append(format, from, at).append(arguments[used++]);
            from = at + 2;
        }
        text.append(format, from, format.length());
        // A trailing Throwable with no placeholder takes the stack-trace slot, like SLF4J.
        Throwable thrown = null;
        // A Throwable consumed by a `{}` is only printed as text. For example, `("failed {}", ex)`
        // logs no stack trace.
        if (arguments != null && used < arguments.length && arguments[arguments.length - 1] instanceof Throwable t) {
            thrown = t;
        }
        if (thrown != null) {
            FALLBACK.log(level, text.toString(), thrown);
        } else {
            FALLBACK.log(level, text.toString());
        }
    }
}
