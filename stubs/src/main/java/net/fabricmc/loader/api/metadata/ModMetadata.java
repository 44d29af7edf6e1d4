package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader's ModMetadata: a mod's id and version. */
public interface ModMetadata {
  String getId();

  Version getVersion();
}
