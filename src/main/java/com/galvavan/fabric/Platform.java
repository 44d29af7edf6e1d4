package com.galvavan.fabric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

// Small platform work lives here so hooks can stay easy to read.
final class Platform {
  private static final String LIFECYCLE = "net.fabricmc.fabric.api.event.lifecycle.v1.";
  private static final String ENTITY_EVENTS = "net.fabricmc.fabric.api.entity.event.v1.";

  private Platform() {}

  static Path configDirectory() {
    return FabricLoader.getInstance().getConfigDir();
  }

  // A mod's version, or "unknown" when it cannot be read.
  static String modVersion(String modId) {
    try {
      // An absent mod gives an empty Optional and so "unknown".
      return FabricLoader.getInstance()
          .getModContainer(modId)
          .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
          .orElse("unknown");
    } catch (RuntimeException detailUnavailable) {
      return "unknown";
    }
  }

  // "Quilt" when the Quilt loader is present, otherwise "Fabric".
  static String loaderName() {
    try {
      // Quilt ships a mod with id "quilt_loader", which Fabric's API can see.
      return FabricLoader.getInstance().isModLoaded("quilt_loader") ? "Quilt" : "Fabric";
    } catch (RuntimeException unknown) {
      return "Fabric";
    }
  }

  // Tell other mods this level was loaded.
  static void levelLoaded(MinecraftServer server, ServerLevel level) {
    fire(
        new String[] {LIFECYCLE + "ServerLevelEvents", LIFECYCLE + "ServerWorldEvents"},
        "LOAD",
        server,
        level);
  }

  // Tell other mods this level was unloaded.
  static void levelUnloaded(MinecraftServer server, ServerLevel level) {
    fire(
        new String[] {LIFECYCLE + "ServerLevelEvents", LIFECYCLE + "ServerWorldEvents"},
        "UNLOAD",
        server,
        level);
  }

  // Tell other mods this player moved to a new dimension.
  static void playerChangedDimension(
      ServerPlayer player, ServerLevel origin, ServerLevel destination) {
    fire(
        new String[] {
          ENTITY_EVENTS + "ServerEntityLevelChangeEvents",
          ENTITY_EVENTS + "ServerEntityWorldChangeEvents"
        },
        "AFTER_PLAYER_CHANGE_LEVEL",
        player,
        origin,
        destination);
  }

  // Event classes and fields are named "Level" or "World" depending on the API version,
  // so each candidate is looked up by reflection.
  private static void fire(String[] classNames, String field, Object... args) {
    for (String className : classNames) {
      // For the dimension event this also tries AFTER_PLAYER_CHANGE_WORLD. For LOAD and UNLOAD the
      // replace changes nothing, so the same name is tried twice.
      for (String fieldName : new String[] {field, field.replace("LEVEL", "WORLD")}) {
        try {
          Object event = Class.forName(className).getField(fieldName).get(null);
          Object invoker = event.getClass().getMethod("invoker").invoke(event);
          // The invoker implements the callback interface. Its single abstract method with a
          // matching parameter count is the callback.
          for (Class<?> implemented : invoker.getClass().getInterfaces()) {
            for (Method method : implemented.getMethods()) {
              if (method.getParameterCount() == args.length && !method.isDefault()) {
                method.invoke(invoker, args);
                // Stop after the first successful call so listeners are notified only once.
                return;
              }
            }
          }
        } catch (InvocationTargetException e) {
          // A listener failed after the event was fired, so it is not fired again.
          GalvaVan.LOGGER.error("A mod failed to handle {}", field, e.getCause());
          return;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
          // Try another name before giving up.
        }
      }
    }
    // Reached only when no class and field pair could be invoked.
    GalvaVan.LOGGER.warn("Could not tell other mods about a dimension change ({})", field);
  }
}
