package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** Stand-in for Forge's ModContainer: a loaded mod. */
public class ModContainer {
  private final IModInfo modInfo;

  /**
   * This class can be instantiated, unlike Forge's abstract ModContainer.
   */
  public ModContainer(IModInfo modInfo) {
    this.modInfo = modInfo;
  }

  public String getModId() {
    return modInfo.getModId();
  }

  public IModInfo getModInfo() {
    return modInfo;
  }
}
