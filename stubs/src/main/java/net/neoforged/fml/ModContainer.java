package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

/** Stand-in for NeoForge's ModContainer: a loaded mod and its mod event bus. */
public class ModContainer {
  private final IModInfo modInfo;

  public ModContainer(IModInfo modInfo, IEventBus eventBus) {
    this.modInfo = modInfo;
  }

  public String getModId() {
    return modInfo.getModId();
  }

  public IModInfo getModInfo() {
    return modInfo;
  }
}
