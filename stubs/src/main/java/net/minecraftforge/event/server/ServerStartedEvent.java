package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Forge's ServerStartedEvent: posted when the server is started. */
public class ServerStartedEvent extends ServerLifecycleEvent {
  public ServerStartedEvent(MinecraftServer server) {
    super(server);
  }
}
