package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for NeoForge's ServerStoppingEvent: posted when the server is stopping. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
  public ServerStoppingEvent(MinecraftServer server) {
    super(server);
  }
}
