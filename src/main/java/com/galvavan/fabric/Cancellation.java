package com.galvavan.fabric;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * The single place a running operation is told to stop.
 *
 * A cancelled stage ends with a {@link CancellationException} carrying a fixed message,
 * one for backups and one for restores. Cancellation is checked through either a
 * {@link BooleanSupplier} or a {@link BackupArchive.Listener}; stage code calls the
 * matching method here and either throws or carries on.
 */
final class Cancellation {

    /**
     * Backup and restore checks throw with different messages, so a stage must call the method for
     * its own kind.
     */
    private static final String BACKUP_MESSAGE = "Backup cancelled";

    private static final String RESTORE_MESSAGE = "Restore cancelled";

    private Cancellation() {
    }

    /**
     * Throws {@link CancellationException} with the backup message if the supplier says
     * the user asked to stop.
     */
    static void backup(BooleanSupplier cancelled) {
        // Polls the supplier once per call; nothing watches for cancellation between calls.
        if (cancelled.getAsBoolean()) {
            throw new CancellationException(BACKUP_MESSAGE);
        }
    }

    /**
     * Throws {@link CancellationException} with the backup message when the listener
     * reports the user asked to stop. A null listener is never cancelled.
     */
    static void backup(BackupArchive.Listener listener) {
        // A null listener means there is no source of cancellation, so the stage always carries
        // on.
        if (listener != null && listener.cancelled()) {
            throw new CancellationException(BACKUP_MESSAGE);
        }
    }

    /**
     * Throws {@link CancellationException} with the restore message when the listener
     * reports the user asked to stop. A null listener is never cancelled.
     */
    static void restore(BackupArchive.Listener listener) {
        if (listener != null && listener.cancelled()) {
            throw new CancellationException(RESTORE_MESSAGE);
        }
    }
}
