package net.minecraftforge.api.distmarker;

/** Stand-in for Forge's Dist: the client game or a dedicated server. */
public enum Dist {
  CLIENT;
}
