package com.galvavan.fabric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;

/** /backup list [page] [-info]: the backups newest first, one page at a time. */
final class BackupList {
  private static final DateTimeFormatter CREATED_TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

  private BackupList() {}

  static int list(CommandSourceStack source, String args) {
    CommandFlags.ListArgs parsed = CommandFlags.parseList(args);
    if (parsed.error() != null) {
      return CommandSupport.fail(source, parsed.error() + " Usage: /backup list [page] [-info]");
    }
    Path dir = BackupConfig.resolvedBackupDirectory();
    if (dir == null) {
      return CommandSupport.fail(source, "No backup folder is set. Open the GalvaVan screen from the pause menu (the button in the lower right corner), choose a folder for the backups and save. On a dedicated server, set backup_directory in config/galvavan.properties.");
    }
    List<ChatLine> lines;
    try {
      lines = lines(dir, parsed.page(), parsed.info(), BackupConfig.settings().listPageSize());
    } catch (IOException e) {
      BackupLog.error("Could not read the backup folder for /backup list", e);
      return CommandSupport.fail(source, "Could not read the backup folder (" + e.getMessage() + "). Check that the folder exists and that Minecraft can access it, or choose another folder in the GalvaVan settings.");
    }
    if (lines == null) {
      return CommandSupport.fail(source, "There is no page " + parsed.page() + ". Use /backup list to see the first page.");
    }
    for (ChatLine line : lines) {
      McCompat.send(source, line);
    }
    return 1;
  }

  /** The lines of one page; null when the page is past the last one. */
  static List<ChatLine> lines(Path dir, int page, boolean info, int pageSize) throws IOException {
    List<ChatLine> lines = new ArrayList<>();
    if (!Files.isDirectory(dir)) {
      lines.add(ChatLine.plain("No backups yet in " + dir + ". Make one with /backup create <name>."));
      return lines;
    }
    BackupIndex index = BackupIndex.scan(dir);
    List<BackupListing.Listed> all = BackupListing.find(index);
    if (all.isEmpty()) {
      lines.add(ChatLine.plain("No backups yet in " + dir + ". Make one with /backup create <name>."));
      return lines;
    }
    int pages = (all.size() + pageSize - 1) / pageSize;
    if (page > pages) {
      return null;
    }
    lines.add(ChatLine.section("Backups in " + dir + " (" + all.size() + ", newest first), page " + page + " of " + pages));
    for (BackupListing.Listed listed : all.subList((page - 1) * pageSize, Math.min(all.size(), page * pageSize))) {
      String name = listed.entry().name();
      BackupListing.Info about = listed.info();
      if (about == null) {
        lines.add(ChatLine.of(ChatLine.piece(ChatLine.Tone.BAD, "- "), ChatLine.piece(ChatLine.Tone.NAME, name),
            ChatLine.piece(ChatLine.Tone.MUTED, " (" + listed.entry().fileName() + ", unreadable)")));
        continue;
      }
      lines.add(ChatLine.of(ChatLine.piece(ChatLine.Tone.NAME, name), ChatLine.piece(ChatLine.Tone.MUTED,
          "  " + Formatting.size(about.archiveSize()) + ", " + CREATED_TIME.format(Instant.ofEpochMilli(about.createdMillis())))));
      if (info) {
        lines.addAll(details(listed, index));
      }
    }
    if (page < pages) {
      lines.add(ChatLine.of(ChatLine.piece(ChatLine.Tone.MUTED, "More: "),
          ChatLine.piece(ChatLine.Tone.COMMAND, "/backup list " + (page + 1) + (info ? " " + CommandFlags.INFO : ""))));
    }
    return lines;
  }

  /** What a backup is: algorithm, size, created, full or incremental and what it needs. */
  private static List<ChatLine> details(BackupListing.Listed listed, BackupIndex index) {
    List<ChatLine> lines = new ArrayList<>();
    BackupListing.Info about = listed.info();
    lines.add(ChatLine.field("Algorithm", about.algorithm().displayName()));
    lines.add(ChatLine.field("Size", Formatting.size(about.archiveSize())));
    lines.add(ChatLine.field("Created", CREATED_TIME.format(Instant.ofEpochMilli(about.createdMillis()))));
    try {
      about.algorithm().ensureAvailable();
      Incremental.Manifest manifest = Incremental.readManifest(listed.file(), about.algorithm(), true);
      if (manifest == null) {
        lines.add(ChatLine.field("Kind", "full (a plain world archive)"));
        return lines;
      }
      lines.add(ChatLine.field("World", manifest.world() + ", " + manifest.fileCount() + " files, "
          + Formatting.size(manifest.totalBytes()) + " (ratio " + Formatting.ratio(manifest.totalBytes(), about.archiveSize()) + ")"));
      if (manifest.depth() == 0) {
        lines.add(ChatLine.field("Kind", "full"));
      } else {
        lines.add(ChatLine.field("Kind", "incremental, " + manifest.depth() + " after a full one; needs "
            + String.join(", ", index.displayNames(manifest.needs()))));
        List<String> missing = Incremental.missingParts(manifest, index::findByKey);
        if (!missing.isEmpty()) {
          lines.add(ChatLine.bad("Missing: " + String.join(", ", missing) + " - this backup cannot be restored."));
        }
      }
    } catch (IOException | RuntimeException e) {
      lines.add(ChatLine.bad("Unreadable: " + Problems.describe(e)));
    }
    return lines;
  }
}
