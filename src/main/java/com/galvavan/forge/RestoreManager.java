package com.galvavan.forge;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A restore takes two commands: an offer, then a confirm from the same source within 60 seconds.
 * After the settle ticks a restore backup of the world as it is is made, the backup is extracted
 * beside the world, and then, while the game pauses, the levels are unloaded, the world's files are
 * replaced and the levels are loaded again with the players put back where they were.
 */
final class RestoreManager {
    private static final DateTimeFormatter CREATED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** The running server holds this file; it is neither restored nor removed. */
    private static final String SESSION_LOCK = "session.lock";

    /** The offer waiting for its confirm; a new offer replaces it. */
    private static volatile Pending pending;
    /** A confirmed restore waiting for its settle ticks. */
    private static volatile Queued queued;

    private RestoreManager() {}

    /** A restore is confirmed and waiting, or running; the same answer as BackupManager.isRestoring(). */
    static boolean isRunning() {
        return BackupManager.isRestoring();
    }

    static boolean isQueued() {
        return queued != null;
    }

    /** Drops a confirmed restore that has not started yet; true when there was one. */
    static boolean cancelQueued() {
        Queued q = queued;
        queued = null;
        return q != null;
    }

    static int restore(CommandSourceStack source, String name, boolean confirm) {
        String busy = BackupManager.busy();
        if (busy != null) {
            return CommandSupport.fail(source, busy);
        }
        Path backupDir = BackupConfig.resolvedBackupDirectory();
        if (backupDir == null) {
            return CommandSupport.fail(source, "No backup folder is set. Open the GalvaVan screen from the pause menu (the button in the lower right corner), choose a folder for the backups and save. On a dedicated server, set backup_directory in config/galvavan.properties.");
        }
        return confirm ? confirm(source, backupDir, name) : offer(source, backupDir, name);
    }

    /** The one backup the name selects, or a failure text. */
    private static Object select(Path backupDir, String name) {
        List<BackupListing.Listed> matches;
        try {
            List<BackupListing.Listed> found = Files.isDirectory(backupDir) ? BackupListing.find(backupDir)
                    : Collections.emptyList();
            matches = BackupListing.findByName(found, name);
        } catch (IOException e) {
            BackupLog.error("Could not read the backup folder for /backup restore", e);
            return "Could not read the backup folder (" + e.getMessage() + "). Check that the folder exists and that Minecraft can access it, or choose another folder in the GalvaVan settings.";
        }
        if (matches.isEmpty()) {
            return "There is no backup named \"" + name + "\". Use /backup list to see your backups.";
        }
        if (matches.size() > 1) {
            StringBuilder files = new StringBuilder();
            for (BackupListing.Listed m : matches) {
                files.append(files.length() == 0 ? "" : ", ").append(m.file().getFileName());
            }
            return "More than one backup is named \"" + name + "\" (" + files + "), so nothing was restored. Open the backup folder, rename the extra copies so each backup name is unique, then run this command again.";
        }
        return matches.get(0);
    }

    private static int offer(CommandSourceStack source, Path backupDir, String name) {
        Object selected = select(backupDir, name);
        if (selected instanceof String failure) {
            return CommandSupport.fail(source, failure);
        }
        BackupListing.Listed target = (BackupListing.Listed) selected;
        if (target.info() == null || target.info().algorithm() == null) {
            return CommandSupport.fail(source, "The backup \"" + name + "\" cannot be read, so it cannot be restored.");
        }
        Path world = McCompat.worldFolder(source.getServer());
        try {
            long needed = target.info().archiveSize() + Snapshot.sizeOf(world) + BackupLimits.RESTORE_FREE_SPACE_MARGIN_BYTES;
            long free = Files.getFileStore(world).getUsableSpace();
            if (free < needed) {
                return CommandSupport.fail(source, "Not enough free space to restore \"" + name + "\": it needs " + Formatting.size(needed)
                        + " on the world's drive, but only " + Formatting.size(free) + " is free. Free some space, then try again.");
            }
        } catch (IOException e) {
            BackupLog.error("Could not check the free space for /backup restore", e);
            return CommandSupport.fail(source, "Could not check the free space (" + Problems.describe(e) + "), so nothing was restored.");
        }
        pending = new Pending(target.file(), CommandSupport.sourceKey(source),
                System.currentTimeMillis() + BackupLimits.RESTORE_CONFIRM_MILLIS);
        McCompat.sendSuccess(source, "Restore backup \"" + name + "\" (" + target.file().getFileName() + ", "
                + target.info().algorithm().displayName() + ", " + Formatting.size(target.info().archiveSize()) + ", created "
                + CREATED_TIME.format(Instant.ofEpochMilli(target.info().createdMillis())) + ")?");
        McCompat.sendWarning(source, "The world is replaced by this backup. A restore backup of the world as it is now is made first.");
        McCompat.sendSuccess(source, "Type /backup restore " + BackupNames.commandName(name) + " confirm within " + BackupLimits.RESTORE_CONFIRM_MILLIS / 1000
                + " seconds to continue.");
        return 1;
    }

    private static int confirm(CommandSourceStack source, Path backupDir, String name) {
        // The offer is used at most once, even by a refused confirm.
        Pending p = pending;
        pending = null;
        if (p == null || !p.sourceKey.equals(CommandSupport.sourceKey(source)) || System.currentTimeMillis() > p.expiresMillis) {
            return CommandSupport.fail(source, "Nothing to confirm: the confirmation was never asked for, it expired, or it was started by another player. Type /backup restore " + BackupNames.commandName(name) + " first, then /backup restore " + BackupNames.commandName(name) + " confirm within " + BackupLimits.RESTORE_CONFIRM_MILLIS / 1000 + " seconds.");
        }
        Object selected = select(backupDir, name);
        if (selected instanceof String failure) {
            return CommandSupport.fail(source, failure);
        }
        Path file = ((BackupListing.Listed) selected).file();
        if (!file.toAbsolutePath().normalize().equals(p.file.toAbsolutePath().normalize())) {
            return CommandSupport.fail(source, "\"" + name + "\" is no longer the backup that was shown, so nothing was restored. Run /backup list to see the current backups, then type /backup restore " + BackupNames.commandName(name) + " again.");
        }
        queued = new Queued(source, name, file, backupDir);
        McCompat.sendSuccess(source, "Restoring \"" + name + "\" in a moment. Check progress with /backup status, or stop it with /backup cancel.");
        return 1;
    }

    /** Called every server tick: starts a confirmed restore once its settle ticks have passed. */
    static void tick(MinecraftServer server) {
        Queued q = queued;
        if (q == null || ++q.ticks < BackupLimits.RESTORE_SETTLE_TICKS) {
            return;
        }
        RestoreJob job = new RestoreJob(server, q.source, q.name, q.file, q.backupDir);
        if (!BackupManager.claim(job)) {
            return; // retried on the next tick, once the running job is done
        }
        queued = null;
        Thread thread = new Thread(job::run, "GalvaVan-Restore");
        thread.setDaemon(true);
        job.thread = thread;
        thread.start();
    }

    /** One restore: restore backup, extraction beside the world, then the swap. */
    static final class RestoreJob extends BackgroundJob {
        private final Path file;
        private final Path backupDir;
        private final Path world;
        private volatile String phase = "starting";
        private volatile long bytes;
        private volatile long files;

        RestoreJob(MinecraftServer server, CommandSourceStack source, String name, Path file, Path backupDir) {
            super(server, source, name, "restore");
            this.file = file;
            this.backupDir = backupDir;
            this.world = McCompat.worldFolder(server);
        }

        @Override
        public void progress(long totalBytes, long compressedBytes, long files) {
            this.bytes = totalBytes;
            this.files = files;
        }

        String describe() {
            return "Restore of \"" + name + "\": " + phase + ", " + Formatting.size(bytes) + ", " + files
                    + " files, running for " + Formatting.duration(System.nanoTime() - startNanos) + ".";
        }

        void run() {
            Path temp = world.resolveSibling(".ez-restore-" + world.getFileName());
            boolean swapping = false;
            try {
                say("Restore of \"" + name + "\" started.");
                phase = "making a restore backup of the world as it is";
                BackupConfig.Settings settings = BackupConfig.settings();
                String spaceProblem = BackupManager.spaceProblem(backupDir, Snapshot.sizeOf(world));
                if (spaceProblem != null) {
                    throw new IOException(spaceProblem);
                }
                String safetyName = BackupNames.RESTORE_PREFIX + LocalDateTime.now().format(NAME_TIME);
                new BackupManager.BackupJob(server, source, safetyName, backupDir, world, settings.algorithm(),
                        settings.algorithm().level(settings.level()), false, false, settings, this).make();
                Cancellation.restore(this);
                phase = "extracting";
                if (Files.exists(temp, LinkOption.NOFOLLOW_LINKS)) {
                    FileOps.deleteTree(temp);
                }
                Files.createDirectories(temp);
                Compression compression = Compression.fromFileName(file.getFileName().toString());
                if (compression == null) {
                    throw new IOException("Unknown backup file type: " + file.getFileName());
                }
                compression.ensureAvailable();
                BackupIndex index = BackupIndex.scan(BackupLayout.rootOf(file));
                BackupArchive.Stats stats = Incremental.extractBackup(file, compression, index::findByKey, temp,
                        path -> path.equals(SESSION_LOCK), this);
                Cancellation.restore(this);
                phase = "replacing the world (the game pauses)";
                swapping = true;
                BackupManager.onServerThread(server, () -> {
                    swap(temp);
                    AutoBackup.reset();
                    return null;
                });
                say("Restored \"" + name + "\": " + stats.files() + " files, " + Formatting.size(stats.bytes()) + " in "
                        + Formatting.duration(System.nanoTime() - startNanos) + ". The world as it was is kept as the backup \""
                        + safetyName + "\".");
            } catch (CancellationException e) {
                fail("Restore cancelled. The world was not changed.");
            } catch (IOException | RuntimeException e) {
                BackupLog.error("Restore of {} failed", name, e);
                fail("Restore of \"" + name + "\" failed: " + Problems.describeBeforeSentence(e)
                        + (swapping ? " The world may be incomplete: restore the restore backup (see /backup list)."
                                : " The world was not changed."));
            } finally {
                try {
                    if (Files.exists(temp, LinkOption.NOFOLLOW_LINKS)) {
                        FileOps.deleteTree(temp);
                    }
                } catch (IOException | RuntimeException e) {
                    BackupLog.warn("Could not remove {} - you can delete it manually", temp, e);
                }
                BackupManager.release(this);
            }
        }

        /** On the server thread: levels unloaded, files replaced, levels loaded, players put back. */
        private void swap(Path restored) throws IOException {
            Map<ServerPlayer, Spot> spots = new LinkedHashMap<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                spots.put(player, new Spot(player.serverLevel(), player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot()));
            }
            List<ServerLevel> levels = new ArrayList<>();
            for (ServerLevel level : server.getAllLevels()) {
                levels.add(level);
            }
            try {
                for (ServerLevel level : levels) {
                    level.close();
                }
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(world)) {
                    for (Path entry : entries) {
                        if (entry.getFileName().toString().equals(SESSION_LOCK)) {
                            continue;
                        }
                        if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                            FileOps.deleteTree(entry);
                        } else {
                            FileOps.delete(entry);
                        }
                    }
                }
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(restored)) {
                    for (Path entry : entries) {
                        Files.move(entry, world.resolve(entry.getFileName().toString()));
                    }
                }
            } finally {
                server.loadLevel();
                for (Map.Entry<ServerPlayer, Spot> e : spots.entrySet()) {
                    Spot spot = e.getValue();
                    ServerLevel destination = server.getLevel(spot.level.dimension());
                    if (destination == null) {
                        destination = server.overworld();
                    }
                    e.getKey().teleportTo(destination, spot.x, spot.y, spot.z, spot.yRot, spot.xRot);
                }
            }
        }
    }

    /** Where a player stood before the swap. */
    private record Spot(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
    }

    private static final class Pending {
        private final Path file;
        private final String sourceKey;
        private final long expiresMillis;

        Pending(Path file, String sourceKey, long expiresMillis) {
            this.file = file;
            this.sourceKey = sourceKey;
            this.expiresMillis = expiresMillis;
        }
    }

    private static final class Queued {
        private final CommandSourceStack source;
        private final String name;
        private final Path file;
        private final Path backupDir;
        private int ticks;

        Queued(CommandSourceStack source, String name, Path file, Path backupDir) {
            this.source = source;
            this.name = name;
            this.file = file;
            this.backupDir = backupDir;
        }
    }
}
