package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for Forge's IEventBus: handlers are registered, and post() calls them. */
public interface IEventBus {
  <T extends Event> void addListener(Consumer<T> consumer);

  <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

  <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
      Consumer<T> consumer);

  /** Calls the handlers; true when the event was canceled. */
  boolean post(Event event);
}
