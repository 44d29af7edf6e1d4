package net.neoforged.api.distmarker;

/** Stand-in for NeoForge's Dist: the client game or a dedicated server. */
public enum Dist {
  CLIENT,
  DEDICATED_SERVER;
}
