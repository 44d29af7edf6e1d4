package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Forge's ModList: the loaded mods, by id. */
public class ModList {
  private static final ModList INSTANCE = new ModList();

  private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

  public static ModList get() {
    return INSTANCE;
  }

  /** Host: a mod the loader has loaded. */
  public void add(ModContainer container) {
    mods.put(container.getModId(), container);
  }

  public Optional<? extends ModContainer> getModContainerById(String modId) {
    return Optional.ofNullable(mods.get(modId));
  }
}
