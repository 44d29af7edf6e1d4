/*
 * The level, permission level and display name are dropped, and sendSuccess ignores allowLogging,
 * which in the game also informs operators.
 */
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where replies go. */
public class CommandSourceStack {
  private final CommandSource source;
  private final String textName;
  private final MinecraftServer server;
  private final ServerPlayer player;

  public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName,
      Component displayName, MinecraftServer server, ServerPlayer player) {
    this.source = source;
    this.textName = textName;
    this.server = server;
    this.player = player;
  }

  public MinecraftServer getServer() {
    return server;
  }

  public String getTextName() {
    return textName;
  }

  public boolean isPlayer() {
    return player != null;
  }

  public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
    if (source.acceptsSuccess()) {
      source.sendSystemMessage(message.get());
    }
  }

  public void sendFailure(Component message) {
    if (source.acceptsFailure()) {
      source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
  }
}
