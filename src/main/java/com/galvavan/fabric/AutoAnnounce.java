package com.galvavan.fabric;

import java.util.List;

import net.minecraft.server.MinecraftServer;

final class AutoAnnounce {
    // Warnings are yellow; a failed backup is reported in red.
    private static final int YELLOW = 0xFFFF55;
    private static final int RED = 0xFF5555;

    static final String COMPRESSING_MESSAGE = "[GalvaVan] Backup compressing in the background";
    static final String FAILED_MESSAGE = "[GalvaVan] Backup failed";

    // Ticks left at the previous call; Long.MIN_VALUE when there is none.
    private static long previousLeft = Long.MIN_VALUE;
    private static final long NONE = Long.MIN_VALUE;

    private AutoAnnounce() {
    }

    /**
     * Clears the baseline, so the next call has no previous value to step from.
     */
    static void forget() {
        previousLeft = NONE;
    }

    /**
     * Called with the ticks left. A warning fires only when the count drops by exactly one from
     * the previous call. For a 10-second mark (200 ticks), that means the step from 201 to 200.
     */
    static void tick(MinecraftServer server, long left) {
        long previous = previousLeft;
        // The baseline moves before the check, so a jump still becomes the starting point for the
        // next step.
        previousLeft = left;
        // Only single-tick steps are announced; any other change is a
        // jump, and marks skipped by it stay silent.
        if (previous != left + 1) {
            return;
        }
        try {
            // The config is read on each announcement, so a reload takes effect at the next mark.
            AutoAnnounceConfig.Values values = AutoAnnounceConfig.get();
            for (int seconds : values.passed(previous, left)) {
                String message = "[GalvaVan] Automatic backup in "
                    + AutoAnnounceConfig.describe(seconds)
                    + ". The game will pause briefly while the world is copied.";
                BackupLog.info("[auto backup] {}", message);
                McCompat.announce(server, message, YELLOW, values.warningLevel());
            }
        } catch (RuntimeException e) {
            // A failed announcement is logged and otherwise ignored.
            BackupLog.warn("Automatic backups: could not announce the coming backup", e);
        }
    }

    /**
     * ok selects the yellow compressing message; otherwise the red failure message is sent.
     */
    static void afterPause(MinecraftServer server, boolean ok) {
        Runnable task = () -> {
            try {
                String message = ok ? COMPRESSING_MESSAGE : FAILED_MESSAGE;
                BackupLog.info("[auto backup] {}", message);
                McCompat.announce(server, message, ok ? YELLOW : RED,
                    AutoAnnounceConfig.get().afterPauseLevel());
            } catch (RuntimeException e) {
                BackupLog.warn("Automatic backups: could not announce the backup state", e);
            }
        };
        // Chat stays on the server thread.
        if (server.isSameThread()) {
            task.run();
        } else {
            server.execute(task);
        }
    }
}
