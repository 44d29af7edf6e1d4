package net.minecraft.resources;

/**
 * Stand-in for Minecraft's ResourceKey: a registry name and a location such as minecraft:overworld.
 * The real create takes registry objects; here both are plain strings.
 */
public final class ResourceKey<T> {
  private final String registry;
  private final String location;

  private ResourceKey(String registry, String location) {
    this.registry = registry;
    this.location = location;
  }

  public static <T> ResourceKey<T> create(String registry, String location) {
    return new ResourceKey<>(registry, location);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location);
  }

  @Override
  public int hashCode() {
    return registry.hashCode() * 31 + location.hashCode();
  }
}
