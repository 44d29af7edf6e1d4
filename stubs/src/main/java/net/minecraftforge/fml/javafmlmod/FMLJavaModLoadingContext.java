package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;

/** Stand-in for Forge's FMLJavaModLoadingContext: the mod being loaded and its mod event bus. */
public class FMLJavaModLoadingContext {
  private static volatile FMLJavaModLoadingContext current;

  private final IEventBus modEventBus;
  private final ModContainer container;

  /** Host: made by the loader for the mod it loads; get() then returns it. */
  public FMLJavaModLoadingContext(IEventBus modEventBus, ModContainer container) {
    this.modEventBus = modEventBus;
    this.container = container;
    current = this;
  }

  public static FMLJavaModLoadingContext get() {
    return current;
  }

  public IEventBus getModEventBus() {
    return modEventBus;
  }

  public ModContainer getContainer() {
    return container;
  }
}
