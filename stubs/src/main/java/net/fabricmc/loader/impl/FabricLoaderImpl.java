package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for Fabric Loader's FabricLoaderImpl; the launcher sets the game folder and adds the mods. */
public final class FabricLoaderImpl implements FabricLoader {
  public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

  private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
  private volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();

  private FabricLoaderImpl() {}

  /** Host: the game folder (config is its "config" folder). */
  public void setGameDir(Path gameDir) {
    this.gameDir = gameDir;
  }

  /** Host: a mod the loader has found. */
  public void addMod(String id, String version) {
    Version v = () -> version;
    ModMetadata metadata = new ModMetadata() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public Version getVersion() {
        return v;
      }
    };
    mods.put(id, () -> metadata);
  }

  @Override
  public Path getConfigDir() {
    return gameDir.resolve("config");
  }

  @Override
  public Optional<ModContainer> getModContainer(String id) {
    return Optional.ofNullable(mods.get(id));
  }

  @Override
  public boolean isModLoaded(String id) {
    return mods.containsKey(id);
  }
}
