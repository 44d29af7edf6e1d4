package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's Level: one dimension of the world. */
public abstract class Level {
  public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("minecraft:dimension", "minecraft:overworld");
  public static final ResourceKey<Level> NETHER = ResourceKey.create("minecraft:dimension", "minecraft:the_nether");
  public static final ResourceKey<Level> END = ResourceKey.create("minecraft:dimension", "minecraft:the_end");

  private final ResourceKey<Level> dimension;

  /**
   * Keeps only the dimension, while Minecraft's constructor takes much more.
   */
  protected Level(ResourceKey<Level> dimension) {
    this.dimension = dimension;
  }

  public ResourceKey<Level> dimension() {
    return dimension;
  }
}
