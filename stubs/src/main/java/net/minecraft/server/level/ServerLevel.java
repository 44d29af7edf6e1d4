package net.minecraft.server.level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ServerLevel: one loaded dimension of the server's world (holds no chunks). */
public class ServerLevel extends Level implements AutoCloseable {
  /** Set by save-off: the level is then not saved by the server's saves. */
  public boolean noSave;

  private final MinecraftServer server;
  private volatile boolean closed;

  public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
    super(dimension);
    this.server = server;
  }

  public MinecraftServer getServer() {
    return server;
  }

  public List<ServerPlayer> players() {
    List<ServerPlayer> players = new ArrayList<>();
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (player.level() == this) {
        players.add(player);
      }
    }
    return players;
  }

  public void save(ProgressListener progressListener, boolean flush, boolean skipSave) {}

  /** A closed level is no longer saved; the server keeps it listed until loadLevel() replaces it. */
  @Override
  public void close() throws IOException {
    closed = true;
  }

  /** Stand-in only: true once close() was called. */
  public boolean isClosed() {
    return closed;
  }

  @Override
  public String toString() {
    return "ServerLevel[" + dimension().location() + "]";
  }
}
