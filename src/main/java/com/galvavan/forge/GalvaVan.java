package com.galvavan.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galvavan.forge.client.ClientSetup;

/**
 * The Forge entry point: routes the mod's log lines to the game log, reads the settings, and hooks
 * the /backup command, the automatic backups and the leftover cleanup into Forge's server events.
 */
@Mod(GalvaVan.MOD_ID)
public final class GalvaVan {
    public static final String MOD_ID = "galvavan";
    public static final Logger LOGGER = LoggerFactory.getLogger("GalvaVan");

    public GalvaVan() {
        BackupLog.install(LOGGER::info, LOGGER::warn, LOGGER::error);
        BackupConfig.load();
        MinecraftForge.EVENT_BUS.addListener(GalvaVan::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(GalvaVan::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(GalvaVan::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(GalvaVan::onServerStopping);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSetup.init();
        }
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        BackupCommands.register(event.getDispatcher());
    }

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Once per tick, after the world has ticked: a confirmed restore waits for its settle
        // ticks, then the automatic backups count played time.
        if (event.phase == TickEvent.Phase.END) {
            RestoreManager.tick(event.getServer());
            AutoBackup.tick(event.getServer());
        }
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
