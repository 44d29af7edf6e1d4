/*
 * Deletes one backup in two commands. A first call without confirm resolves the name against the
 * backup listing and refuses three cases: ambiguous names, files outside the backup layout, and
 * segments that other backups are stored relative to. If none applies, it records a Pending offer.
 * A second call with confirm acts on that offer only if it came from the same source, has not
 * expired and still names the same file. The single static pending field holds all state between
 * the two calls, so at most one offer exists and any newer offer replaces it.
 */
package com.galvavan.forge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;

final class DeleteManager {
    /**
     * Formats in the system default zone, so creation times appear in the host's local time.
     */
    private static final DateTimeFormatter CREATED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * volatile makes an offer written by one thread visible to a confirmation handled on another;
     * each offer() overwrites whatever was stored.
     */
    private static volatile Pending pending;

    private DeleteManager() {
    }

    /**
     * The running checks and the folder check come before the confirm flag is read, so a confirm
     * refused here leaves any pending offer in place.
     */
    static int delete(CommandSourceStack source, String name, boolean confirm) {
        if (RestoreManager.isRunning()) {
            return CommandSupport.fail(source, "A restore is running. Wait for it to finish (check progress with /backup status), then run this command again.");
        }
        if (BackupManager.isRunning()) {
            return CommandSupport.fail(source, "A backup is running. Wait for it to finish (check progress with /backup status), or stop it with /backup cancel, then run this command again.");
        }
        Path backupDir = BackupConfig.resolvedBackupDirectory();
        if (backupDir == null) {
            return CommandSupport.fail(source, "No backup folder is set. Open the GalvaVan screen from the pause menu (the button in the lower right corner), choose a folder for the backups and save. On a dedicated server, set backup_directory in config/galvavan.properties.");
        }
        return confirm ? confirm(source, backupDir, name) : offer(source, backupDir, name);
    }

    // Looks the name up in the same listing as /backup list and remembers that
    // exact file, so the confirmation acts on the backup that was displayed.
    private static int offer(CommandSourceStack source, Path backupDir, String name) {
        List<BackupListing.Listed> found;
        List<BackupListing.Listed> matches;
        try {
            // A missing folder counts as holding no backups, so the lookup ends at the "no backup
            // named" message instead of an IOException.
            found = Files.isDirectory(backupDir) ? BackupListing.find(backupDir) : Collections.emptyList();
            matches = BackupListing.findByName(found, name);
        } catch (IOException e) {
            BackupLog.error("Could not read the backup folder for /backup delete", e);
            return CommandSupport.fail(source, "Could not read the backup folder (" + e.getMessage() + "). Check that the folder exists and that Minecraft can access it, or choose another folder in the GalvaVan settings.");
        }
        if (matches.isEmpty()) {
            return CommandSupport.fail(source, "There is no backup named \"" + name + "\". Use /backup list to see your backups.");
        }
        // An ambiguous name is refused rather than resolved to one of the files, because the later
        // confirmation must act on exactly one file.
        if (matches.size() > 1) {
            StringBuilder files = new StringBuilder();
            for (BackupListing.Listed m : matches) {
                files.append(files.length() == 0 ? "" : ", ").append(m.file().getFileName());
            }
            return CommandSupport.fail(source, "More than one backup is named \"" + name + "\" (" + files + "), so none was deleted. Open the backup folder, rename the extra copies so each backup name is unique, then run this command again.");
        }
        BackupListing.Listed target = matches.get(0);
        Path file = target.file();
        String fileName = file.getFileName().toString();
        // Checked before the offer is stored, so a file resolved outside the layout never becomes
        // pending.
        if (!BackupLayout.isInsideLayout(backupDir, file)) {
            return CommandSupport.fail(source, "Refusing to delete a file outside the backup folder, so nothing was deleted. Check that backup_directory in the GalvaVan settings is the folder where the backups are kept.");
        }
        // Refuse up front to delete a segment that a sibling snapshot
        // reconstructs from, so the user is not asked to confirm something that
        // confirm() would then refuse later.
        List<String> dependents = Incremental.dependentsOf(found, BackupNames.keyOf(fileName), BackupNames.logicalName(fileName));
        if (!dependents.isEmpty()) {
            return CommandSupport.fail(source, dependentMessage(name, dependents));
        }
        // Records every file listed now, so confirm() can tell which backups appeared afterwards.
        // Identities are normalized absolute paths, so set membership does not depend on how a
        // path was spelled.
        Set<Path> filesWhenOffered = new HashSet<>();
        for (BackupListing.Listed listed : found) {
            filesWhenOffered.add(identity(listed.file()));
        }
        // Binds the offer to the caller's source key and to a deadline DELETE_CONFIRM_MILLIS from
        // now.
        pending = new Pending(fileName, file, filesWhenOffered, CommandSupport.sourceKey(source),
                System.currentTimeMillis() + BackupLimits.DELETE_CONFIRM_MILLIS);
        McCompat.sendSuccess(source, "Delete backup \"" + name + "\" (" + describe(target) + ")?");
        McCompat.sendWarning(source, "The backup file is deleted permanently and cannot be recovered.");
        McCompat.sendSuccess(source, "Type /backup delete " + BackupNames.commandName(name) + " confirm within 30 seconds to continue.");
        return 1;
    }

    private static int confirm(CommandSourceStack source, Path backupDir, String name) {
        // Clears the offer before any check, so every confirm attempt, failed or not, consumes it.
        // A retry then needs a fresh /backup delete without confirm.
        Pending p = pending;
        pending = null;
        String key = CommandSupport.sourceKey(source);
        // A missing offer, another source's key, and a time past expiresMillis all get the same
        // message. For example, an offer made at time t fails confirmation at any millisecond
        // after t plus the limit.
        if (p == null || !p.sourceKey.equals(key) || System.currentTimeMillis() > p.expiresMillis) {
            return CommandSupport.fail(source, "Nothing to confirm: the confirmation was never asked for, it expired, or it was started by another player. Type /backup delete " + BackupNames.commandName(name) + " first, then /backup delete " + BackupNames.commandName(name) + " confirm within 30 seconds.");
        }
        List<BackupIndex.Entry> entries;
        try {
            entries = Files.isDirectory(backupDir) ? BackupIndex.scan(backupDir).entries() : Collections.emptyList();
        } catch (IOException e) {
            BackupLog.error("Could not read the backup folder for /backup delete", e);
            return CommandSupport.fail(source, "Could not read the backup folder (" + e.getMessage() + "). Check that the folder exists and that Minecraft can access it, or choose another folder in the GalvaVan settings.");
        }
        // Re-resolve at confirmation so the exact row is deleted, identifying it
        // by both logical name and file, and refusing if anything changed.
        List<BackupIndex.Entry> matches = BackupIndex.select(entries, entry -> entry, name);
        if (matches.isEmpty()) {
            return CommandSupport.fail(source, "There is no backup named \"" + name + "\". Use /backup list to see your backups.");
        }
        if (matches.size() > 1) {
            StringBuilder files = new StringBuilder();
            for (BackupIndex.Entry m : matches) {
                files.append(files.length() == 0 ? "" : ", ").append(m.fileName());
            }
            return CommandSupport.fail(source, "More than one backup is named \"" + name + "\" (" + files + "), so none was deleted. Open the backup folder, rename the extra copies so each backup name is unique, then run this command again.");
        }
        Path file = matches.get(0).file();
        // If a different file now carries the same name, the mismatch of normalized paths refuses
        // it instead of deleting it.
        if (!identity(file).equals(identity(p.file))) {
            return CommandSupport.fail(source, "\"" + name + "\" is no longer the backup that was shown, so nothing was deleted. Run /backup list to see the current backups, then type /backup delete " + BackupNames.commandName(name) + " again.");
        }
        if (!BackupLayout.isInsideLayout(backupDir, file)) {
            return CommandSupport.fail(source, "Refusing to delete a file outside the backup folder, so nothing was deleted. Check that backup_directory in the GalvaVan settings is the folder where the backups are kept.");
        }
        // A backup may have been created since this delete was offered; refuse
        // rather than delete a segment that the new backup reconstructs from.
        List<BackupListing.Listed> appeared = new ArrayList<>();
        for (BackupIndex.Entry entry : entries) {
            if (!p.filesWhenOffered.contains(identity(entry.file()))) {
                // Wrapped with null info because only the index entry is at hand, while
                // dependentsOf takes Listed values.
                appeared.add(new BackupListing.Listed(entry, null));
            }
        }
        List<String> dependents = Incremental.dependentsOf(appeared, BackupNames.keyOf(p.fileName), BackupNames.logicalName(p.fileName));
        if (!dependents.isEmpty()) {
            return CommandSupport.fail(source, dependentMessage(name, dependents));
        }
        try {
            // If the path now holds a directory or other non-regular file, it is refused rather
            // than handed to delete.
            if (!Files.isRegularFile(file)) {
                return CommandSupport.fail(source, "\"" + p.fileName + "\" is no longer a backup file, so nothing was deleted. Run /backup list to see the current backups.");
            }
            // FileOps.delete retries once after making the file writable. A NoSuchFileException
            // from a file removed after the check lands in the catch below.
            FileOps.delete(file);
            // Runs only after the file itself was removed, pruning folders the removal left empty.
            BackupLayout.removeEmptyFolders(backupDir, file);
        } catch (NoSuchFileException e) {
            return CommandSupport.fail(source, "The backup \"" + name + "\" is already gone. Run /backup list to see which backups exist.");
        } catch (IOException e) {
            BackupLog.error("Could not delete backup " + file, e);
            return CommandSupport.fail(source, "Could not delete the backup (" + e.getMessage() + "). It may be open in another program. Close it, then try again.");
        }
        BackupLog.info("Deleted backup {}", file);
        // Counted from the scan taken before the delete, minus the removed file; for example, 3
        // scanned entries give "2 backups left".
        int left = entries.size() - 1;
        McCompat.sendSuccess(source, "Deleted backup \"" + name + "\" (" + p.fileName + "). " + (left == 0 ? "No backups left." : left + " backup" + (left == 1 ? "" : "s") + " left."));
        return 1;
    }

    private static String dependentMessage(String name, List<String> dependents) {
        // Shows at most five names. With 7 dependents, the first five are joined and ", ..."
        // appended, while the message still reports 7.
        String shown = String.join(", ", dependents.subList(0, Math.min(dependents.size(), 5))) + (dependents.size() > 5 ? ", ..." : "");
        return "\"" + name + "\" cannot be deleted: " + dependents.size() + " other backup" + (dependents.size() == 1 ? " is" : "s are") + " stored relative to it and could not be restored without it (" + shown + "). Delete those first, or keep this one.";
    }

    /**
     * Makes the path absolute and normalized without resolving symbolic links.
     */
    private static Path identity(Path file) {
        return file.toAbsolutePath().normalize();
    }

    private static String describe(BackupListing.Listed listed) {
        String fileName = listed.file().getFileName().toString();
        // A listing without readable info still shows the file name, marked unreadable, instead of
        // algorithm, size and creation time.
        if (listed.info() == null) {
            return fileName + ", unreadable";
        }
        return fileName + ", " + listed.info().algorithm().displayName()
                + ", " + Formatting.size(listed.info().archiveSize())
                + ", created " + CREATED_TIME.format(Instant.ofEpochMilli(listed.info().createdMillis()));
    }

    /**
     * Immutable snapshot of one offer; filesWhenOffered is the set built in offer() and is only
     * read afterwards.
     */
    private static final class Pending {
        private final String fileName;
        private final Path file;
        // Files visible when the delete was offered, so a backup created since
        // can be detected before confirmation deletes a segment it uses.
        private final Set<Path> filesWhenOffered;
        private final String sourceKey;
        private final long expiresMillis;

        Pending(String fileName, Path file, Set<Path> filesWhenOffered, String sourceKey, long expiresMillis) {
            this.fileName = fileName;
            this.file = file;
            this.filesWhenOffered = filesWhenOffered;
            this.sourceKey = sourceKey;
            this.expiresMillis = expiresMillis;
        }
    }
}
