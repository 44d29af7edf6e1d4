package net.minecraft.server.level;

import java.io.IOException;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ServerLevel: one loaded dimension of the server's world (holds no chunks). */
public class ServerLevel extends Level implements AutoCloseable {
  private volatile boolean closed;

  public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
    super(dimension);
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
}
