package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;

/** Stand-in for Forge's FMLJavaModLoadingContext: the mod being loaded and its mod event bus. */
public class FMLJavaModLoadingContext {
  /** Host: made by the loader for the mod it loads. */
  public FMLJavaModLoadingContext(IEventBus modEventBus, ModContainer container) {
  }
}
