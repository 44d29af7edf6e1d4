package com.galvavan.forge;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/// The cancellation check used while writing and restoring an archive, so the backup and restore
/// paths throw the same [CancellationException] with the same message whichever way the
/// cancellation is signalled (a [BooleanSupplier] or a [BackupArchive.Listener]).
final class Cancellation {

    private static final String BACKUP_MESSAGE = "Backup cancelled";
    private static final String RESTORE_MESSAGE = "Restore cancelled";

    private Cancellation() {
    }

    /// Fail fast when cancellation of a backup was requested.
    static void backup(BooleanSupplier cancelled) {
        // The supplier must not be null, unlike the listener overloads.
        if (cancelled.getAsBoolean()) {
            throw new CancellationException(BACKUP_MESSAGE);
        }
    }

    /**
     * Same backup message when the signal comes from a listener.
     */
    static void backup(BackupArchive.Listener listener) {
        // A null listener means the operation cannot be cancelled.
        if (listener != null && listener.cancelled()) {
            throw new CancellationException(BACKUP_MESSAGE);
        }
    }

    /// Fail fast when cancelled while restoring an archive.
    static void restore(BackupArchive.Listener listener) {
        if (listener != null && listener.cancelled()) {
            throw new CancellationException(RESTORE_MESSAGE);
        }
    }
}
