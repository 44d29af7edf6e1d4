package net.minecraftforge.forgespi.language;

/** Stand-in for Forge's IModInfo: a mod's id and version as written in mods.toml. */
public interface IModInfo {
  /** Stands in for Maven's ArtifactVersion (not served); toString() gives the version text. */
  interface ArtifactVersion {}

  String getModId();

  ArtifactVersion getVersion();
}
