package com.galvavan.fabric;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A leveled log with SLF4J-style {@code {}} placeholders.
 *
 * Each level routes to a sink installed via {@link #install(Line, Line, Line)}. Until
 * then every line falls back to a {@code java.util.logging} logger, with the last
 * argument used as the trace when it is a {@link Throwable} that no placeholder took.
 */
public final class BackupLog {

    /** One log statement. The format may use {@code {}} placeholders. */
    @FunctionalInterface
    public interface Line {

        /** Emits {@code format} with {@code arguments} substituted at the placeholders. */
        void log(String format, Object... arguments);
    }

    private static final Logger FALLBACK = Logger.getLogger("galvavan");

    /**
     * The sinks are volatile so that an install on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile Line info = (format, arguments) ->
            fallback(Level.INFO, format, arguments);

    private static volatile Line warn = (format, arguments) ->
            fallback(Level.WARNING, format, arguments);

    private static volatile Line error = (format, arguments) ->
            fallback(Level.SEVERE, format, arguments);

    private BackupLog() {
    }

    /**
     * Routes each level to the given sink.
     * A null argument leaves that level on the current sink.
     */
    public static void install(Line infoLine, Line warnLine, Line errorLine) {
        if (infoLine != null) {
            info = infoLine;
        }
        if (warnLine != null) {
            warn = warnLine;
        }
        if (errorLine != null) {
            error = errorLine;
        }
    }

    /** Emits an informational line. */
    public static void info(String format, Object... arguments) {
        info.log(format, arguments);
    }

    /** Emits a warning line. */
    public static void warn(String format, Object... arguments) {
        warn.log(format, arguments);
    }

    /** Emits an error line. */
    public static void error(String format, Object... arguments) {
        error.log(format, arguments);
    }

    private static void fallback(Level level, String format, Object[] arguments) {
        // Skips building the text when the fallback logger would discard this level anyway.
        if (!FALLBACK.isLoggable(level)) {
            return;
        }
        int used = 0;
        StringBuilder text = new StringBuilder();
        int from = 0;
        // Fills placeholders left to right, one argument each, and stops when the arguments or the
        // "{}" markers run out. Extra "{}" stay literal and extra arguments are dropped: "a {} b
        // {}" with [1] gives "a 1 b {}".
        while (arguments != null && used < arguments.length) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arguments[used++]);
            from = at + 2;
        }
        text.append(format, from, format.length());
        Throwable thrown = null;
        // Only a trailing Throwable that no placeholder consumed becomes the trace. One that
        // filled a "{}" appears only as text.
        if (arguments != null && used < arguments.length
                && arguments[arguments.length - 1] instanceof Throwable) {
            thrown = (Throwable) arguments[arguments.length - 1];
        }
        if (thrown != null) {
            FALLBACK.log(level, text.toString(), thrown);
        } else {
            FALLBACK.log(level, text.toString());
        }
    }
}
