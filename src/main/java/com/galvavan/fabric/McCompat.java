package com.galvavan.fabric;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** The chat and game calls of the mod, kept in one place. */
final class McCompat {
  private McCompat() {}

  static void sendSuccess(CommandSourceStack source, String message) {
    source.sendSuccess(() -> Component.literal(message), false);
  }

  static void sendFailure(CommandSourceStack source, String message) {
    source.sendFailure(Component.literal(message));
  }

  static void sendWarning(CommandSourceStack source, String message) {
    source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.YELLOW), false);
  }

  /** Sends a menu line, each piece in the colour of its tone. */
  static void send(CommandSourceStack source, ChatLine line) {
    source.sendSuccess(() -> component(line), false);
  }

  static MutableComponent component(ChatLine line) {
    MutableComponent text = Component.empty();
    for (ChatLine.Piece piece : line.pieces()) {
      text.append(Component.literal(piece.text()).withStyle(color(piece.tone())));
    }
    return text;
  }

  static ChatFormatting color(ChatLine.Tone tone) {
    switch (tone) {
      case TITLE:
        return ChatFormatting.GOLD;
      case SECTION:
        return ChatFormatting.YELLOW;
      case COMMAND:
        return ChatFormatting.AQUA;
      case NAME:
        return ChatFormatting.LIGHT_PURPLE;
      case MUTED:
        return ChatFormatting.GRAY;
      case GOOD:
        return ChatFormatting.GREEN;
      case WARN:
        return ChatFormatting.GOLD;
      case BAD:
        return ChatFormatting.RED;
      default:
        return ChatFormatting.WHITE;
    }
  }

  /** A message to every player; {@code error} paints it red. */
  static void broadcast(MinecraftServer server, String message, boolean error) {
    MutableComponent text = Component.literal(message);
    server.getPlayerList().broadcastSystemMessage(error ? text.withStyle(ChatFormatting.RED) : text, false);
  }

  /** A message in the colour {@code rgb} to the players with at least {@code permissionLevel}. */
  static void announce(MinecraftServer server, String message, int rgb, int permissionLevel) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (permissionLevel <= 0 || player.hasPermissions(permissionLevel)) {
        player.sendSystemMessage(Component.literal(message).withColor(rgb));
      }
    }
  }

  /** The loader's config directory, or null when it cannot be had. */
  static Path configDirectory() {
    try {
      return Platform.configDirectory();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** The folder of the world the server runs. */
  static Path worldFolder(MinecraftServer server) {
    return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
  }
}
