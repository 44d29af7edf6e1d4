/*
 * Filters listeners by event type, sorts them by priority and skips a canceled event for listeners
 * that don't receive canceled ones; unlike Forge's EventBus, it has no register(Object) for
 * annotated handler methods.
 */
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for Forge's EventBus: calls the handlers for an event's type, highest priority first. */
public class EventBus implements IEventBus {
  private record Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type,
      Consumer<Event> handler) {}

  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  @Override
  public <T extends Event> void addListener(Consumer<T> consumer) {
    addListener(EventPriority.NORMAL, consumer);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
    Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
    if (type == TypeResolver.Unknown.class) {
      throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
    }
    addListener(priority, false, (Class<T>) type, consumer);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
      Consumer<T> consumer) {
    listeners.add(new Listener(consumer, priority, receiveCancelled, eventType, event -> consumer.accept((T) event)));
  }

  @Override
  public boolean post(Event event) {
    List<Listener> matching = new ArrayList<>();
    for (Listener listener : listeners) {
      if (listener.type().isInstance(event)) {
        matching.add(listener);
      }
    }
    matching.sort(Comparator.comparing(Listener::priority));
    for (Listener listener : matching) {
      if (!event.isCanceled() || listener.receiveCanceled()) {
        listener.handler().accept(event);
      }
    }
    return event.isCanceled();
  }
}
