/*
 * Builds the Brigadier tree for /backup and routes each subcommand to the class that does the
 * work. The create, delete and restore branches take the rest of the line as one greedy string,
 * parse it through CommandFlags, and answer a parse error with a usage line. The list, status,
 * cancel and auto branches call BackupList, BackupManager and AutoBackup directly. Tab completion
 * for create and list comes from CommandFlags and is moved to the offset it reports. Bare /backup
 * prints a command menu with the backup folder and automatic-backup state read from BackupConfig
 * when it is shown.
 */
package com.galvavan.forge;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** The /backup command tree; each branch hands its words to the job that owns them. */
final class BackupCommands {
    private BackupCommands() {}

    /**
     * Each bare literal runs its handler with an empty string, so the same parser decides what a
     * missing name or option means. Because the arguments are greedy strings, flags such as -full
     * or confirm reach the parsers as part of one text rather than as separate Brigadier nodes.
     * Under auto, Brigadier prefers a literal child that matches the next word, so exactly on or
     * off never reaches the interval argument.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("backup")
                .executes(context -> menu(context.getSource()))
                .then(Commands.literal("create")
                        .executes(context -> create(context.getSource(), ""))
                        .then(Commands.argument("line", StringArgumentType.greedyString())
                                .suggests((context, builder) -> complete(builder, Compression.NAMES,
                                        CommandFlags.CREATE_FLAGS, true))
                                .executes(context -> create(context.getSource(),
                                        StringArgumentType.getString(context, "line")))))
                .then(Commands.literal("list")
                        .executes(context -> BackupList.list(context.getSource(), ""))
                        .then(Commands.argument("args", StringArgumentType.greedyString())
                                .suggests((context, builder) -> complete(builder, Collections.emptyList(),
                                        CommandFlags.LIST_FLAGS, false))
                                .executes(context -> BackupList.list(context.getSource(),
                                        StringArgumentType.getString(context, "args")))))
                .then(Commands.literal("delete")
                        .executes(context -> delete(context.getSource(), ""))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> delete(context.getSource(),
                                        StringArgumentType.getString(context, "name")))))
                .then(Commands.literal("restore")
                        .executes(context -> restore(context.getSource(), ""))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> restore(context.getSource(),
                                        StringArgumentType.getString(context, "name")))))
                .then(Commands.literal("status")
                        .executes(context -> BackupManager.status(context.getSource())))
                .then(Commands.literal("cancel")
                        .executes(context -> BackupManager.cancel(context.getSource())))
                .then(Commands.literal("auto")
                        .executes(context -> AutoBackup.status(context.getSource()))
                        .then(Commands.literal("on")
                                .executes(context -> AutoBackup.setEnabled(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> AutoBackup.setEnabled(context.getSource(), false)))
                        .then(Commands.argument("interval", StringArgumentType.greedyString())
                                .executes(context -> AutoBackup.setInterval(context.getSource(),
                                        StringArgumentType.getString(context, "interval"))))));
    }

    /**
     * The builder's remaining text is everything typed after the argument starts, and CommandFlags
     * reports how far into it the word being completed begins. If it reports 6 for the remaining
     * text "world zs", the offset builder starts at getStart() + 6, so a suggestion replaces only
     * "zs" and not the name before it.
     */
    private static CompletableFuture<Suggestions> complete(SuggestionsBuilder builder,
            List<String> algorithms, List<String> flags, boolean nameFirst) {
        CommandFlags.Completion completion =
                CommandFlags.complete(builder.getRemaining(), algorithms, flags, nameFirst);
        // Without the offset, an accepted suggestion would overwrite the whole greedy argument,
        // including the words already typed.
        SuggestionsBuilder offset = builder.createOffset(builder.getStart() + completion.offset());
        for (String value : completion.values()) {
            offset.suggest(value);
        }
        return offset.buildFuture();
    }

    /**
     * The usage text joins Compression.NAMES, so it always names the same algorithms that the
     * parser and the tab completion accept.
     */
    private static int create(CommandSourceStack source, String line) {
        CommandFlags.CreateLine parsed = CommandFlags.parseCreateLine(line, Compression.NAMES);
        if (parsed.error() != null) {
            return CommandSupport.fail(source, parsed.error()
                    + " Usage: /backup create <name> [" + String.join("|", Compression.NAMES) + " [level]] [-full]");
        }
        return BackupManager.create(source, parsed.name(), parsed.algorithm(), parsed.level(), parsed.full());
    }

    /**
     * Delete and restore share one name-plus-confirm parser; the confirm flag is only passed on,
     * and DeleteManager and RestoreManager decide what an unconfirmed request does.
     */
    private static int delete(CommandSourceStack source, String line) {
        CommandFlags.NameConfirm parsed = CommandFlags.parseNameConfirm(line);
        if (parsed.error() != null) {
            return CommandSupport.fail(source, parsed.error() + " Usage: /backup delete <name> [confirm]");
        }
        return DeleteManager.delete(source, parsed.name(), parsed.confirm());
    }

    private static int restore(CommandSourceStack source, String line) {
        CommandFlags.NameConfirm parsed = CommandFlags.parseNameConfirm(line);
        if (parsed.error() != null) {
            return CommandSupport.fail(source, parsed.error() + " Usage: /backup restore <name> [confirm]");
        }
        return RestoreManager.restore(source, parsed.name(), parsed.confirm());
    }

    /** /backup alone: what the mod can do, and where the backups go. */
    static int menu(CommandSourceStack source) {
        for (ChatLine line : menuLines()) {
            McCompat.send(source, line);
        }
        // The command returns 1, a success result to Brigadier, whatever the menu shows.
        return 1;
    }

    /**
     * The lines are built anew on each call, so the folder and automatic-backup rows show the
     * settings as they are at that moment.
     */
    static List<ChatLine> menuLines() {
        String algorithms = String.join("|", Compression.NAMES);
        // This is null when no folder is set or the stored text does not resolve to a path, and
        // that null picks the warning row over the folder row.
        Path dir = BackupConfig.resolvedBackupDirectory();
        return List.of(
                ChatLine.of(ChatLine.Tone.TITLE, "GalvaVan - world backups"),
                ChatLine.section("Backups"),
                row("/backup create <name> [" + algorithms + " [level]] [-full]", "make a backup"),
                row("/backup list [page] [-info]", "show the backups, newest first"),
                row("/backup delete <name> [confirm]", "delete a backup"),
                row("/backup restore <name> [confirm]", "put the world back as it was at a backup"),
                row("/backup status", "progress of the running backup or restore"),
                row("/backup cancel", "stop the running backup or restore"),
                ChatLine.section("Automatic backups"),
                row("/backup auto", "show the state and the time left"),
                row("/backup auto on|off", "switch them on or off"),
                row("/backup auto <DD:HH:MM>", "the played time between two of them"),
                ChatLine.section("Settings"),
                dir == null
                        ? ChatLine.warn("No backup folder is set: choose one in the GalvaVan screen, or set "
                                + BackupConfig.BACKUP_DIRECTORY + " in config/" + BackupConfig.FILE_NAME + ".")
                        : ChatLine.field("Backup folder", dir.toString()),
                ChatLine.field("Automatic backups", BackupConfig.autoBackup()
                        ? "ON, every " + BackupConfig.autoInterval() : "OFF"));
    }

    /**
     * A row is the command in the command tone followed by its description in the muted tone,
     * joined by " - ".
     */
    private static ChatLine row(String command, String what) {
        return ChatLine.of(ChatLine.piece(ChatLine.Tone.COMMAND, command),
                ChatLine.piece(ChatLine.Tone.MUTED, " - " + what));
    }
}
