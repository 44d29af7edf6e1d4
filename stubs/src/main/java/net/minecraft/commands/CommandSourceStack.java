package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where replies go. */
public class CommandSourceStack {
  private final CommandSource source;
  private final ServerLevel level;
  private final int permissionLevel;
  private final String textName;
  private final Component displayName;
  private final MinecraftServer server;
  private final ServerPlayer player;

  public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName,
      Component displayName, MinecraftServer server, ServerPlayer player) {
    this.source = source;
    this.level = level;
    this.permissionLevel = permissionLevel;
    this.textName = textName;
    this.displayName = displayName;
    this.server = server;
    this.player = player;
  }

  public MinecraftServer getServer() {
    return server;
  }

  public ServerLevel getLevel() {
    return level;
  }

  public boolean hasPermission(int level) {
    return permissionLevel >= level;
  }

  public String getTextName() {
    return textName;
  }

  public Component getDisplayName() {
    return displayName;
  }

  public ServerPlayer getPlayer() {
    return player;
  }

  public boolean isPlayer() {
    return player != null;
  }

  public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
    if (player == null) {
      throw new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"))
          .create();
    }
    return player;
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

  public void sendSystemMessage(Component message) {
    source.sendSystemMessage(message);
  }
}
