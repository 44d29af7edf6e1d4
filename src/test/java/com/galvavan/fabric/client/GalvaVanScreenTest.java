/*
 * Drives the mod's client screen with synthetic mouse and key events on the single Minecraft
 * client instance. The pause-screen button opens the screen, typed settings are checked and saved
 * to the properties file, and a colour picked on the Colours tab is previewed at once, saved, and
 * reloaded by GuiTheme. Each test points the Fabric game directory at a fresh temporary folder and
 * reloads BackupConfig, so no settings carry over between tests. Clicks use fixed coordinates, so
 * they follow the screen's layout.
 */
package com.galvavan.fabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.galvavan.fabric.BackupConfig;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GalvaVanScreenTest {
    private static final Minecraft MC = Minecraft.getInstance();
    @TempDir
    Path game;

    @BeforeAll
    static void startClient() {
        // As Fabric does: the screen-init events fire after every init, and the mod's client entrypoint registers.
        MC.screenInitHook = screen -> {
            // Fresh per-screen mouse events come before AFTER_INIT, so callbacks registered during
            // init attach to this screen's events.
            ScreenMouseEvents.renewEvents(screen);
            ScreenEvents.AFTER_INIT.invoker().afterInit(MC, screen, screen.width, screen.height);
        };
        // Registers the client entrypoint once for all tests in this class.
        new GalvaVanClient().onInitializeClient();
    }

    @BeforeEach
    void loadConfig() {
        FabricLoaderImpl.INSTANCE.setGameDir(game);
        BackupConfig.load();
    }

    @Test
    void pauseButtonOpensTheScreenWhoseSettingsAreSaved() throws Exception {
        PauseScreen pause = new PauseScreen(true);
        MC.setScreen(pause);
        // The GalvaVan button sits near the pause screen's bottom-right corner.
        click(pause.width - 10, pause.height - 10);
        GalvaVanScreen screen = assertInstanceOf(GalvaVanScreen.class, MC.screen);

        click(250, 31); // the backup folder field
        type("my backups");
        // y = 27 + 5 × 19 + 4 = 126, a row of 19-pixel steps counted from y 27.
        click(220, 27 + 5 * 19 + 4); // copy threads
        // End, then two Backspace presses (259), remove the last two characters before the new
        // value is typed.
        key(269); // End
        key(259);
        key(259);
        type("99");
        click(105, 240 - 20); // Save
        // 99 is refused on Save with a status message; the field is then edited again with a valid
        // value.
        assertEquals("Copy threads must be from 1 to 16.", screen.status.text());
        click(220, 27 + 5 * 19 + 4);
        key(269); // End
        key(259);
        key(259);
        type("4");
        click(105, 240 - 20);
        assertEquals("Saved.", screen.status.text());
        BackupConfig.load();
        assertEquals("my backups", BackupConfig.settings().backupDirectory());
        assertEquals(4, BackupConfig.settings().copyThreads());
        assertTrue(Files.readString(game.resolve("config/galvavan.properties")).contains("backup_directory=my backups"));

        // Escape closes the screen and returns to the pause screen that opened it.
        key(256); // Escape
        assertSame(pause, MC.screen);
    }

    @Test
    void tabsSwitchByKeyboardAndAColourIsPreviewedSavedAndReloaded() {
        // A null parent: the screen is opened directly, not from the pause menu.
        GalvaVanScreen screen = new GalvaVanScreen(null);
        MC.setScreen(screen);
        key(258); // Tab: the Settings tab
        key(258); // Tab: the Colours tab
        key(257); // Enter
        click(100 + 199 / 2, 27 + 19 + 6); // middle of the background hue strip
        // The panel colour changes at once while the stored background stays 0x111A24, so a
        // preview does not save.
        int previewed = GuiTheme.panel();
        assertNotEquals(0xFF111A24, previewed);
        // The middle of the hue strip gives a hue near 0.5, within 0.03.
        assertEquals(0.5f, new ColorChoice(previewed).hue(), 0.03f);
        assertEquals(0x111A24, BackupConfig.guiBackground());

        click(105, 240 - 20); // Save
        BackupConfig.load();
        GuiTheme.reload();
        assertEquals(previewed, GuiTheme.panel());

        // Leaving without saving drops the preview.
        click(100, 27 + 19 + 6);
        key(256);
        // The unsaved second pick is dropped on Escape, and the panel keeps the saved colour.
        assertEquals(previewed, GuiTheme.panel());
    }

    private static void click(double x, double y) {
        Screen screen = MC.screen;
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        // Like Fabric, allowMouseClick callbacks can veto a click; otherwise the screen gets a
        // press followed by a release.
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            screen.mouseClicked(event, false);
            screen.mouseReleased(event);
        }
    }

    private static void key(int code) {
        MC.screen.keyPressed(new KeyEvent(code, 0, 0));
    }

    private static void type(String text) {
        // Each code point becomes one character event, as typing sends them.
        text.codePoints().forEach(cp -> MC.screen.charTyped(new CharacterEvent(cp, 0)));
    }
}
