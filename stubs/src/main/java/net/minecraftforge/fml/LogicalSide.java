package net.minecraftforge.fml;

/** Stand-in for Forge's LogicalSide: the client or the server half of the game. */
public enum LogicalSide {
  SERVER
}
