package host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraftforge.common.MinecraftForge;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The launcher's client side: the game client's part for the screen lines. It fires the loader's screen events where
 * the game and the loaders fire them, passes input to the open screen, draws it into a PNG and prints
 * {@code screen: <title>} whenever the open screen changes (output goes through {@link Launcher#out}). Coordinates
 * are GUI coordinates (the PNG's pixels / 2).
 */
public final class ClientHost {
    /** Key names accepted by {@code key}, beside plain GLFW key codes, letters and digits. */
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ESCAPE", InputConstants.KEY_ESCAPE),
            Map.entry("ENTER", InputConstants.KEY_RETURN),
            Map.entry("RETURN", InputConstants.KEY_RETURN),
            Map.entry("KP_ENTER", InputConstants.KEY_NUMPADENTER),
            Map.entry("TAB", InputConstants.KEY_TAB),
            Map.entry("BACKSPACE", InputConstants.KEY_BACKSPACE),
            Map.entry("DELETE", InputConstants.KEY_DELETE),
            Map.entry("LEFT", InputConstants.KEY_LEFT),
            Map.entry("RIGHT", InputConstants.KEY_RIGHT),
            Map.entry("UP", InputConstants.KEY_UP),
            Map.entry("DOWN", InputConstants.KEY_DOWN),
            Map.entry("HOME", InputConstants.KEY_HOME),
            Map.entry("END", InputConstants.KEY_END),
            Map.entry("SPACE", InputConstants.KEY_SPACE));
    /** GLFW's modifier bit for Shift, as in {@code key SHIFT+TAB}. */
    private static final int SHIFT = 1;
    /** A drag moves the mouse in steps of at most this many GUI pixels, as a real mouse reports moves. */
    private static final double DRAG_STEP = 8;

    private static Minecraft minecraft;
    private static double mouseX = -1;
    private static double mouseY = -1;
    private static Screen reported;

    private ClientHost() {
    }

    /** Starts the client once the mod is loaded: the window, and the loader's screen-init events. */
    public static void start(String loader) {
        minecraft = Minecraft.getInstance();
        minecraft.screenInitHook = screen -> screenInitialized(loader, screen);
        // Each start is a new session: in the game, no screen open, the mouse not yet over the window.
        minecraft.screen = null;
        reported = null;
        mouseX = -1;
        mouseY = -1;
    }

    /** Handles one client line; false when the line is not a client line. */
    public static boolean handle(String loader, String line) {
        String trimmed = line.strip();
        int space = trimmed.indexOf(' ');
        String word = space < 0 ? trimmed : trimmed.substring(0, space);
        String rest = space < 0 ? "" : trimmed.substring(space + 1).strip();
        switch (word) {
            case "pause" -> minecraft.setScreen(new PauseScreen(true));
            case "click" -> {
                double[] at = point(rest, "click X Y");
                if (at != null && hasScreen()) {
                    press(loader, at[0], at[1]);
                    release(at[0], at[1]);
                }
            }
            case "drag" -> {
                double[] at = point(rest, "drag X Y");
                if (at != null && hasScreen()) {
                    drag(loader, at[0], at[1]);
                }
            }
            case "key" -> key(rest);
            case "type" -> {
                // The text is everything after "type ", inner spaces included.
                String text = space < 0 ? "" : line.substring(line.indexOf("type") + 5);
                if (hasScreen()) {
                    text.codePoints().forEach(cp -> {
                        if (minecraft.screen != null) {
                            minecraft.screen.charTyped(new CharacterEvent(cp, 0));
                        }
                    });
                }
            }
            case "shot" -> shot(rest);
            default -> {
                return false;
            }
        }
        reportScreen();
        return true;
    }

    /** Fires the loader's events for a screen that has just built its widgets. */
    private static void screenInitialized(String loader, Screen screen) {
        switch (loader) {
            case "fabric" -> {
                ScreenMouseEvents.renewEvents(screen);
                ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, screen.width, screen.height);
            }
            case "forge" -> MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.client.event.ScreenEvent.Init.Post(screen, screen::addEventWidget));
            case "neoforge" -> NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(screen, screen::addEventWidget));
            default -> {
            }
        }
    }

    /** Presses the left button at (x, y): the loader may cancel the click before the screen gets it. */
    private static void press(String loader, double x, double y) {
        mouseX = x;
        mouseY = y;
        Screen screen = minecraft.screen;
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        boolean allowed = switch (loader) {
            case "fabric" -> ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event);
            case "forge" -> {
                var pre = new net.minecraftforge.client.event.ScreenEvent.MouseButtonPressed.Pre(screen, event);
                MinecraftForge.EVENT_BUS.post(pre);
                yield !pre.isCanceled();
            }
            case "neoforge" -> !NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre(screen, event))
                    .isCanceled();
            default -> true;
        };
        if (allowed) {
            screen.mouseClicked(event, false);
        }
    }

    /** Releases the left button over whatever screen is open by then. */
    private static void release(double x, double y) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseReleased(new MouseButtonEvent(x, y, 0));
        }
    }

    /** Presses at the last mouse position, moves to (x, y) in small steps, and releases there. */
    private static void drag(String loader, double x, double y) {
        double fromX = Math.max(0, mouseX);
        double fromY = Math.max(0, mouseY);
        press(loader, fromX, fromY);
        int steps = (int) Math.max(1, Math.ceil(Math.hypot(x - fromX, y - fromY) / DRAG_STEP));
        double lastX = fromX;
        double lastY = fromY;
        for (int i = 1; i <= steps && minecraft.screen != null; i++) {
            double nextX = fromX + (x - fromX) * i / steps;
            double nextY = fromY + (y - fromY) * i / steps;
            minecraft.screen.mouseDragged(new MouseButtonEvent(nextX, nextY, 0), nextX - lastX, nextY - lastY);
            lastX = nextX;
            lastY = nextY;
        }
        mouseX = x;
        mouseY = y;
        release(x, y);
    }

    /** {@code key CODE}: a GLFW key code or a name (ESCAPE, ENTER, TAB, a letter...), optionally SHIFT+ before it. */
    private static void key(String spec) {
        String name = spec.toUpperCase(Locale.ROOT);
        int modifiers = 0;
        if (name.startsWith("SHIFT+")) {
            modifiers = SHIFT;
            name = name.substring(6);
        }
        Integer code = KEYS.get(name);
        if (code == null && name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) {
            // GLFW's codes for letters and digits are their upper-case ASCII codes.
            code = (int) name.charAt(0);
        }
        if (code == null) {
            try {
                code = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                Launcher.out("unknown key: " + spec + " (use a GLFW key code, a letter or digit, or one of "
                        + new TreeSet<>(KEYS.keySet()) + ")");
                return;
            }
        }
        if (minecraft.screen == null) {
            // In the game, Escape opens the pause menu.
            if (code == InputConstants.KEY_ESCAPE) {
                minecraft.setScreen(new PauseScreen(true));
            } else {
                Launcher.out("no screen is open");
            }
            return;
        }
        minecraft.screen.keyPressed(new KeyEvent(code, 0, modifiers));
    }

    /** Draws the open screen over a plain sky and ground, with the mouse at its last position, into a PNG. */
    private static void shot(String fileName) {
        if (fileName.isEmpty()) {
            Launcher.out("usage: shot FILE.png");
            return;
        }
        int width = minecraft.getWindow().getWidth();
        int height = minecraft.getWindow().getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, minecraft.getWindow().getGuiScale());
        int guiWidth = graphics.guiWidth();
        int guiHeight = graphics.guiHeight();
        graphics.fill(0, 0, guiWidth, guiHeight * 3 / 5, 0xFF78A7FF);
        graphics.fill(0, guiHeight * 3 / 5, guiWidth, guiHeight, 0xFF5B8731);
        if (minecraft.screen != null) {
            minecraft.screen.extractRenderState(graphics, (int) Math.floor(mouseX), (int) Math.floor(mouseY), 0f);
        }
        File file = new File(fileName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Launcher.out("shot " + fileName + " " + width + "x" + height);
    }

    private static double[] point(String rest, String usage) {
        String[] parts = rest.split("\\s+");
        try {
            if (parts.length == 2) {
                return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            }
        } catch (NumberFormatException e) {
            // falls through to the usage line
        }
        Launcher.out("usage: " + usage);
        return null;
    }

    private static boolean hasScreen() {
        if (minecraft.screen == null) {
            Launcher.out("no screen is open");
            return false;
        }
        return true;
    }

    private static void reportScreen() {
        Screen screen = minecraft.screen;
        if (screen != reported) {
            reported = screen;
            Launcher.out("screen: " + (screen == null ? "none (in game)" : screen.getTitle().getString()));
        }
    }
}
