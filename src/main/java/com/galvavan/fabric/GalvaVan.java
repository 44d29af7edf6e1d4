/*
 * Connects the mod to Fabric when it loads. It routes BackupLog output to the SLF4J logger, loads
 * the settings, registers /backup whenever commands are registered, and hooks server start, the
 * end of each tick and server stopping.
 */
package com.galvavan.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Fabric main entrypoint: log, settings, the /backup command and the server hooks. */
public final class GalvaVan implements ModInitializer {
  public static final String MOD_ID = "galvavan";
  public static final Logger LOGGER = LoggerFactory.getLogger("GalvaVan");

  @Override
  public void onInitialize() {
    // Runs before the later steps so any message they send through BackupLog reaches this logger.
    BackupLog.install(LOGGER::info, LOGGER::warn, LOGGER::error);
    BackupConfig.load();
    CommandRegistrationCallback.EVENT.register(
        (dispatcher, registryAccess, environment) -> BackupCommands.register(dispatcher));
    // The backup folder is resolved once per server start, and cleanup receives a check for
    // whether a backup or restore is running.
    ServerLifecycleEvents.SERVER_STARTED.register(
        server -> BackupCleanup.startInBackground(BackupConfig.resolvedBackupDirectory(),
            () -> BackupManager.isRunning() || BackupManager.isRestoring()));
    // Restore ticking comes before automatic backup ticking at the end of every server tick.
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      RestoreManager.tick(server);
      AutoBackup.tick(server);
    });
    ServerLifecycleEvents.SERVER_STOPPING.register(server -> AutoBackup.shutdown());
    LOGGER.info("GalvaVan {} loaded on {}", Platform.modVersion(MOD_ID), Platform.loaderName());
  }
}
