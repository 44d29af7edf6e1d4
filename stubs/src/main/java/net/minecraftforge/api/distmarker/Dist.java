package net.minecraftforge.api.distmarker;

/** Stand-in for Forge's Dist: the client game or a dedicated server. */
public enum Dist {
  CLIENT,
  DEDICATED_SERVER;

  public boolean isClient() {
    return this == CLIENT;
  }

  public boolean isDedicatedServer() {
    return this == DEDICATED_SERVER;
  }
}
