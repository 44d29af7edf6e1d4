package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint of a mod. */
@FunctionalInterface
public interface ModInitializer {
  void onInitialize();
}
