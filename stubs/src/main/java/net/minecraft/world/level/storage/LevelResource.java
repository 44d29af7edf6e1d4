package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's LevelResource: a well-known path inside the world folder. */
public final class LevelResource {
  public static final LevelResource ROOT = new LevelResource(".");
  public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");

  private final String id;

  public LevelResource(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
