package net.minecraft.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;

/**
 * Stand-in for Minecraft's client: one window (854 x 480, GUI scale 2), the font, the sound manager and the open
 * screen. Nothing is shown; the host draws the screen into an image on request.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;
    /**
     * Run after every screen's init: the host sets it to fire the loader's screen-init events, which the loaders
     * hook into Screen's init.
     */
    public Consumer<Screen> screenInitHook = screen -> { };
    private final SoundManager soundManager = new SoundManager();
    private final Window window;

    private Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            new Minecraft(new Window(854, 480, 2));
        }
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    /** Opens a screen, sized to the scaled window; null closes the open one and returns to the game. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
