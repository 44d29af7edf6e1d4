package com.galvavan.neoforge;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

/**
 * Base of a job that runs on a background thread: the cancel flag, the worker thread and
 * the two ways a line goes out. {@link #say} and {@link #fail} write the plain text to the
 * log first and then hand it to {@link #deliver} on the server thread.
 */
abstract class BackgroundJob implements BackupArchive.Listener {
	final MinecraftServer server;
	final CommandSourceStack source;
	final String name;
	/**
	 * Taken when the job is created, not when its thread starts.
	 */
	final long startNanos = System.nanoTime();
	volatile boolean cancelled;
	volatile Thread thread;

	/** Log pattern: {@code "[<kind> <name>] <message>"}. */
	private final String logFormat;

	BackgroundJob(MinecraftServer server, CommandSourceStack source, String name, String what) {
		this.server = server;
		this.source = source;
		this.name = name;
		// With what "backup", a line reads "[backup <name>] <message>".
		this.logFormat = "[" + what + " {}] {}";
	}

	@Override
	public boolean cancelled() {
		return cancelled;
	}

	/** Sends a normal message. */
	void say(String feedback) {
		send(feedback, false);
	}

	void fail(String message) {
		send(message, true);
	}

	/** Log straight from the worker thread - the log is safe there. */
	final void log(String feedback) {
		BackupLog.info(logFormat, name, feedback);
	}

	final void send(String feedback, boolean error) {
		// Logged first, so the text is kept even if delivery throws or the queued task never runs.
		log(feedback);
		Runnable deliver = () -> {
			try {
				deliver(feedback, error);
			} catch (Throwable ignored) {
				// The line is already in the log; a failed send must not break the job.
			}
		};
		// On the server thread the line is delivered at once; otherwise it is queued to that
		// thread.
		if (server.isSameThread()) {
			deliver.run();
		} else {
			server.execute(deliver);
		}
	}

	/** Sends the message to the command source. Server thread only. */
	void deliver(String feedback, boolean error) {
		if (error) {
			McCompat.sendFailure(source, feedback);
		} else {
			McCompat.sendSuccess(source, feedback);
		}
	}
}
