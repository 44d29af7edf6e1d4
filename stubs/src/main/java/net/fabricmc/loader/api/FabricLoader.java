package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/** Stand-in for Fabric Loader's FabricLoader: the game and config folders and the loaded mods. */
public interface FabricLoader {
  static FabricLoader getInstance() {
    return FabricLoaderImpl.INSTANCE;
  }

  Path getConfigDir();

  Optional<ModContainer> getModContainer(String id);

  boolean isModLoaded(String id);
}
