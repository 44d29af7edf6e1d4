package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Forge's ServerStoppingEvent: posted when the server is stopping. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
  public ServerStoppingEvent(MinecraftServer server) {
    super(server);
  }
}
