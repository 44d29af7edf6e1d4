package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's ServerTickEvents: called at the start and end of every server tick. */
public final class ServerTickEvents {
  private ServerTickEvents() {}

  /**
   * Only server-wide tick events exist here; Fabric's class also has per-level tick events.
   */
  public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class,
      callbacks -> server -> {
        for (StartTick callback : callbacks) {
          callback.onStartTick(server);
        }
      });

  public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
      callbacks -> server -> {
        for (EndTick callback : callbacks) {
          callback.onEndTick(server);
        }
      });

  @FunctionalInterface
  public interface StartTick {
    void onStartTick(MinecraftServer server);
  }

  @FunctionalInterface
  public interface EndTick {
    void onEndTick(MinecraftServer server);
  }
}
