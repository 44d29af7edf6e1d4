package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Stand-in for Fabric API's ScreenMouseEvents: per-screen events. Fabric makes a screen's events afresh each time the
 * screen is initialised, so listeners registered during one init do not pile up.
 */
public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_CLICK = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    /** The event asked before a click reaches the screen; any listener returning false cancels the click. */
    public static synchronized Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_CLICK.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseClick.class,
                callbacks -> (target, click) -> {
                    for (AllowMouseClick callback : callbacks) {
                        if (!callback.allowMouseClick(target, click)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    /** Host hook for the start of a screen's init: drops the screen's events, as Fabric renews them there. */
    public static synchronized void renewEvents(Screen screen) {
        ALLOW_CLICK.remove(screen);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }
}
