package com.galvavan.forge;

import net.minecraft.commands.CommandSourceStack;

/**
 * Small pieces shared by the /backup commands.
 */
final class CommandSupport {
    private CommandSupport() {
    }

    /** Shows the message as a failure and gives the failed command result, 0. */
    static int fail(CommandSourceStack source, String message) {
        McCompat.sendFailure(source, message);
        return 0;
    }

    /**
     * Who runs a command, so a confirmation is only taken from the one who was asked: a player by
     * name, anything else (the server console, a command block) by its own name. Never null.
     */
    static String sourceKey(CommandSourceStack source) {
        return (source.isPlayer() ? "player:" : "other:") + source.getTextName();
    }
}
