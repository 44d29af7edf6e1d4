package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge's IModInfo: a mod's id and version as written in neoforge.mods.toml. */
public interface IModInfo {
  /** Stands in for Maven's ArtifactVersion (not served); toString() gives the version text. */
  interface ArtifactVersion {}

  String getModId();

  ArtifactVersion getVersion();
}
