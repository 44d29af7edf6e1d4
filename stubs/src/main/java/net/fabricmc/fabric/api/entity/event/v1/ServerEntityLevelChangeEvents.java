package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Fabric API's ServerEntityLevelChangeEvents: a player moved to another level. */
public final class ServerEntityLevelChangeEvents {
  private ServerEntityLevelChangeEvents() {}

  /**
   * Only the player event exists here; Fabric also has one for other entities.
   */
  public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = EventFactory.createArrayBacked(
      AfterPlayerChange.class,
      callbacks -> (player, origin, destination) -> {
        for (AfterPlayerChange callback : callbacks) {
          callback.afterChangeLevel(player, origin, destination);
        }
      });

  @FunctionalInterface
  public interface AfterPlayerChange {
    void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
  }
}
