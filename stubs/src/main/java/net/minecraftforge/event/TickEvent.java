package net.minecraftforge.event;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/** Stand-in for Forge's TickEvent: posted at the START and END of a tick. */
public class TickEvent extends Event {
  public enum Type {
    SERVER
  }

  public enum Phase {
    START,
    END
  }

  public final Phase phase;

  /**
   * Type and side are ignored, while Forge's event stores both as public fields.
   */
  public TickEvent(Type type, LogicalSide side, Phase phase) {
    this.phase = phase;
  }

  public static class ServerTickEvent extends TickEvent {
    private final MinecraftServer server;

    public ServerTickEvent(Phase phase, BooleanSupplier haveTime, MinecraftServer server) {
      super(Type.SERVER, LogicalSide.SERVER, phase);
      this.server = server;
    }

    public MinecraftServer getServer() {
      return server;
    }
  }
}
