package com.galvavan.forge;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

/**
 * Shared plumbing of the off-thread backup jobs: the per-job log prefix, the server-thread message
 * dispatch and the cooperative cancel flag.
 */
abstract class BackgroundJob implements BackupArchive.Listener {

    final MinecraftServer server;
    final CommandSourceStack source;
    final String name;
    /**
     * Taken at construction, so elapsed time includes any wait before the worker thread starts.
     * nanoTime does not jump with wall-clock changes.
     */
    final long startNanos = System.nanoTime();

    /** Polled by the archiver through Listener#cancelled(). */
    volatile boolean cancelled;
    /** The worker thread running this job. */
    volatile Thread thread;

    private final String logFormat;

    BackgroundJob(MinecraftServer server, CommandSourceStack source, String name, String kind) {
        this.server = server;
        this.source = source;
        this.name = name;
        // Two placeholders, filled with the job name and then the message.
        this.logFormat = "[" + kind + " {}] {}";
    }

    @Override
    public boolean cancelled() {
        return cancelled;
    }

    /** Reports an outcome line (chat and log). */
    void say(String message) {
        send(message, false);
    }

    void fail(String message) {
        send(message, true);
    }

    /** Log-only progress/warning output (never chat spam). */
    final void log(String message) {
        BackupLog.info(logFormat, name, message);
    }

    /**
     * Logs the message and delivers it on the server thread. A failed delivery must not crash the job.
     */
    final void send(String message, boolean error) {
        log(message);
        // Throwable is caught so that even an Error in delivery cannot escape into the server's
        // task queue.
        Runnable task = () -> {
            try {
                deliver(message, error);
            } catch (Throwable ignored) {
                // Nothing more can be said to a player whose chat connection just failed.
            }
        };
        // On the server thread the message is delivered at once and keeps its order with the
        // caller's own output. Any other thread queues it, because chat and command sources belong
        // to the server thread.
        if (server.isSameThread()) {
            task.run();
        } else {
            server.execute(task);
        }
    }

    /** Server-thread message dispatch to the command source; subclasses may override it. */
    void deliver(String message, boolean error) {
        if (error) {
            McCompat.sendFailure(source, message);
        } else {
            McCompat.sendSuccess(source, message);
        }
    }

}
