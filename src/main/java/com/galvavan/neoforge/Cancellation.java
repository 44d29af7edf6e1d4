package com.galvavan.neoforge;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Cooperative-cancel checkpoints for backup/restore: each throws a
 * {@link CancellationException} when cancellation is reported. A null listener never cancels.
 */
final class Cancellation {
  private static final String BACKUP_MESSAGE = "Backup cancelled";
  private static final String RESTORE_MESSAGE = "Restore cancelled";

  private Cancellation() {}

  /** Cancel a backup when the supplied poll reports it. */
  static void backup(BooleanSupplier cancelled) {
    // Unlike the listener overloads, a null supplier is not tolerated here.
    if (cancelled.getAsBoolean()) throw new CancellationException(BACKUP_MESSAGE);
  }

  /** Same as {@link #backup(BooleanSupplier)} for a listener; tolerates null. */
  static void backup(BackupArchive.Listener listener) {
    // CancellationException is unchecked, so it unwinds through callers without being declared.
    if (listener != null && listener.cancelled()) throw new CancellationException(BACKUP_MESSAGE);
  }

  /** Cancel a restore when the listener reports it; tolerates null. */
  static void restore(BackupArchive.Listener listener) {
    if (listener != null && listener.cancelled()) throw new CancellationException(RESTORE_MESSAGE);
  }
}
