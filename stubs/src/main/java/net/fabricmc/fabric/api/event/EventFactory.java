package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

/** Stand-in for Fabric API's EventFactory: array-backed events whose invoker loops over the listeners. */
public final class EventFactory {
  private EventFactory() {}

  public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
    return new ArrayBacked<>(type, invokerFactory);
  }

  private static final class ArrayBacked<T> extends Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;

    @SuppressWarnings("unchecked")
    ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
      this.type = type;
      this.invokerFactory = invokerFactory;
      this.listeners = (T[]) Array.newInstance(type, 0);
      this.invoker = invokerFactory.apply(listeners);
    }

    /**
     * Unlike Fabric's event, this one has no listener phases: each listener simply runs after
     * those registered before it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void register(T listener) {
      T[] next = (T[]) Array.newInstance(type, listeners.length + 1);
      System.arraycopy(listeners, 0, next, 0, listeners.length);
      next[listeners.length] = listener;
      listeners = next;
      invoker = invokerFactory.apply(listeners);
    }
  }
}
