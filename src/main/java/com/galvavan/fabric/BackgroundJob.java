package com.galvavan.fabric;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

/**
 * One background backup or restore: what both share - the server, the command
 * source that started it, cancellation, and the log and chat reporting.
 */
abstract class BackgroundJob implements BackupArchive.Listener {
  final MinecraftServer server;
  final CommandSourceStack source;
  final String name;
  /**
   * The start time is taken when the job object is created, not when the thread starts.
   */
  final long startNanos = System.nanoTime();
  volatile boolean cancelled;
  /** The worker thread running this job. */
  volatile Thread thread;

  /** Log lines read {@code [<kind> <name>] ...} in the log. */
  private final String logFormat;

  BackgroundJob(MinecraftServer server, CommandSourceStack source, String name, String logAction) {
    this.server = server;
    this.source = source;
    this.name = name;
    // For example, the action "backup" gives "[backup {}] {}".
    this.logFormat = "[" + logAction + " {}] {}";
  }

  @Override
  public boolean cancelled() {
    return cancelled;
  }

  void say(String message) {
    send(message, false);
  }

  void fail(String message) {
    send(message, true);
  }

  final void log(String message) {
    BackupLog.info(logFormat, name, message);
  }

  final void send(String message, boolean error) {
    log(message);
    // The chat feedback is always delivered on the server thread.
    Runnable step = () -> {
      try {
        deliver(message, error);
      } catch (Throwable ignored) {
        // already logged above
      }
    };
    // On the server thread the message is sent at once, which keeps the order of messages. From a
    // worker thread it is queued on the server thread.
    if (server.isSameThread()) {
      step.run();
    } else {
      server.execute(step);
    }
  }

  /** Where the chat feedback goes: by default the source that started the job. */
  void deliver(String message, boolean error) {
    if (error) {
      McCompat.sendFailure(source, message);
    } else {
      McCompat.sendSuccess(source, message);
    }
  }
}
