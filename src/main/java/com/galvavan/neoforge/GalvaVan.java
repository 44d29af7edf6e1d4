package com.galvavan.neoforge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The NeoForge entry point: routes the mod's log lines to the game log, reads the settings, and hooks
 * the /backup command, the automatic backups and the leftover cleanup into NeoForge's server events.
 */
@Mod(GalvaVan.MOD_ID)
public final class GalvaVan {
	public static final String MOD_ID = "galvavan";
	public static final Logger LOGGER = LoggerFactory.getLogger("GalvaVan");

	public GalvaVan(IEventBus modBus, ModContainer container) {
		BackupLog.install(LOGGER::info, LOGGER::warn, LOGGER::error);
		BackupConfig.load();
		NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, GalvaVan::onRegisterCommands);
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, GalvaVan::onServerTick);
		NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, GalvaVan::onServerStarted);
		NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, GalvaVan::onServerStopping);
		LOGGER.info("GalvaVan loaded on NeoForge");
	}

	private static void onRegisterCommands(RegisterCommandsEvent event) {
		BackupCommands.register(event.getDispatcher());
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		// Post: once per tick, after the world has ticked.
		RestoreManager.tick(event.getServer());
		AutoBackup.tick(event.getServer());
	}

	private static void onServerStarted(ServerStartedEvent event) {
		// Nothing is swept while a backup or a restore is busy.
		BackupCleanup.startInBackground(BackupConfig.resolvedBackupDirectory(),
				() -> BackupManager.isRunning() || BackupManager.isRestoring());
	}

	private static void onServerStopping(ServerStoppingEvent event) {
		AutoBackup.shutdown();
	}
}
