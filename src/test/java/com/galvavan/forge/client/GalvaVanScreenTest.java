/*
 * Drives the client through the host. It opens the pause menu and clicks near the bottom-right
 * corner to open the mod's screen. It then types a backup folder, saves, and reloads the settings
 * to check the value. Last, it checks that Escape returns to the same pause screen instance.
 */
package com.galvavan.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import com.galvavan.forge.BackupConfig;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GalvaVanScreenTest {
	@Test
	void pauseButtonOpensTheScreenWhoseSettingsAreSaved(@TempDir Path game) throws Exception {
		Launcher host = Launcher.start("forge", game, "world", false);
		try {
			// The mod starts once per process; a later start reads this game folder's settings as a reload.
			BackupConfig.load();
			host.run("pause");
			PauseScreen pause = assertInstanceOf(PauseScreen.class, Minecraft.getInstance().screen);
			// The mod's button is expected 10 pixels in from both the right and bottom edges of
			// the pause screen.
			host.run("click " + (pause.width - 10) + " " + (pause.height - 10));
			GalvaVanScreen screen = assertInstanceOf(GalvaVanScreen.class, Minecraft.getInstance().screen);

			host.run("click 250 31"); // the backup folder field
			host.run("type my backups");
			host.run("click 110 " + (pause.height - 20)); // Save
			assertEquals("Saved.", screen.status.text());
			// Reloading reads the settings again, so the next assertion sees what Save stored, not
			// only what the screen holds.
			BackupConfig.load();
			assertEquals("my backups", BackupConfig.settings().backupDirectory());

			host.run("key ESCAPE");
			assertSame(pause, Minecraft.getInstance().screen);
		} finally {
			host.stop();
		}
	}
}
