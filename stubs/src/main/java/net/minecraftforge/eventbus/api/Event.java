package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's Event: the base of all events; cancelable when its class is marked @Cancelable. */
public class Event {
  private boolean isCanceled;

  public Event() {}

  public boolean isCancelable() {
    for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
      if (type.isAnnotationPresent(Cancelable.class)) {
        return true;
      }
    }
    return false;
  }

  public boolean isCanceled() {
    return isCanceled;
  }

  public void setCanceled(boolean cancel) {
    if (!isCancelable()) {
      throw new UnsupportedOperationException(
          "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
    }
    isCanceled = cancel;
  }
}
