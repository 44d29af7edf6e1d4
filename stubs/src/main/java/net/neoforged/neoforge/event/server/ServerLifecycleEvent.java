package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ServerLifecycleEvent: the base of the server start and stop events. */
public abstract class ServerLifecycleEvent extends Event {
  protected ServerLifecycleEvent(MinecraftServer server) {
  }
}
