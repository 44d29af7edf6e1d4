package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerPlayer: a player on the server, with a level and a permission level. */
public class ServerPlayer implements CommandSource {
  public final MinecraftServer server;
  private final String name;
  private final int permissionLevel;
  private ServerLevel level;
  private double x;
  private double y = 64;
  private double z;
  private float yRot;
  private float xRot;

  /**
   * Minecraft's constructor takes a game profile, not a name and a permission level.
   */
  public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
    this.server = server;
    this.level = level;
    this.name = name;
    this.permissionLevel = permissionLevel;
  }

  public Component getDisplayName() {
    return Component.literal(name);
  }

  public ServerLevel serverLevel() {
    return level;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public float getYRot() {
    return yRot;
  }

  public float getXRot() {
    return xRot;
  }

  /** Moves the player to a position in a level (fires no events). */
  public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
    this.level = level;
    this.x = x;
    this.y = y;
    this.z = z;
    this.yRot = yRot;
    this.xRot = xRot;
  }

  public boolean hasPermissions(int level) {
    return permissionLevel >= level;
  }

  @Override
  public void sendSystemMessage(Component message) {
    sendSystemMessage(message, false);
  }

  public void sendSystemMessage(Component message, boolean overlay) {
    // Goes to the host's chat view, not over a network connection.
    server.showChat(this, message, overlay);
  }

  public CommandSourceStack createCommandSourceStack() {
    return new CommandSourceStack(this, level, permissionLevel, name, getDisplayName(), server, this);
  }

  @Override
  public boolean acceptsSuccess() {
    // Always true here, while Minecraft's player follows the sendCommandFeedback game rule.
    return true;
  }

  @Override
  public boolean acceptsFailure() {
    return true;
  }
}
