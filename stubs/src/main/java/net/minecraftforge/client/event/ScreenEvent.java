package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's ScreenEvent: events about a screen, posted on MinecraftForge.EVENT_BUS. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** Fired when a screen is initialised; widgets added through {@link #addListener} join the screen. */
    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        /** Fired after the screen has built its own widgets. */
        public static class Post extends Init {
            public Post(Screen screen, Consumer<GuiEventListener> add) {
                super(screen, add);
            }
        }
    }

    /** Fired when a mouse button is pressed over a screen, at a position in GUI coordinates. */
    public abstract static class MouseButtonPressed extends ScreenEvent {
        private final MouseButtonEvent mouseButtonEvent;

        protected MouseButtonPressed(Screen screen, MouseButtonEvent mouseButtonEvent) {
            super(screen);
            this.mouseButtonEvent = mouseButtonEvent;
        }

        public double getMouseX() {
            return mouseButtonEvent.x();
        }

        public double getMouseY() {
            return mouseButtonEvent.y();
        }

        public int getButton() {
            return mouseButtonEvent.button();
        }

        /** Fired before the screen handles the click; cancelling it keeps the click from the screen. */
        @Cancelable
        public static class Pre extends MouseButtonPressed {
            public Pre(Screen screen, MouseButtonEvent mouseButtonEvent) {
                super(screen, mouseButtonEvent);
            }
        }
    }
}
