package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's PlayerList: the players in the game. */
public class PlayerList {
  private final MinecraftServer server;
  private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

  public PlayerList(MinecraftServer server) {
    this.server = server;
  }

  /** The player joins the game (the real one also takes the network connection). */
  public void placeNewPlayer(ServerPlayer player) {
    if (!players.contains(player)) {
      players.add(player);
    }
  }

  public void remove(ServerPlayer player) {
    players.remove(player);
  }

  public int getPlayerCount() {
    return players.size();
  }

  public List<ServerPlayer> getPlayers() {
    return players;
  }

  public void broadcastSystemMessage(Component message, boolean overlay) {
    server.sendSystemMessage(message);
    for (ServerPlayer player : players) {
      player.sendSystemMessage(message, overlay);
    }
  }
}
