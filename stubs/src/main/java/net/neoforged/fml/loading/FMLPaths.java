package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for NeoForge's FMLPaths: the game folder and the folders inside it. */
public enum FMLPaths {
  CONFIGDIR("config");

  private static volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();

  private final String relative;

  FMLPaths(String relative) {
    this.relative = relative;
  }

  /** Host: sets the game folder. */
  public static void loadAbsolutePaths(Path rootPath) {
    gameDir = rootPath.toAbsolutePath().normalize();
  }

  public Path get() {
    return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
  }
}
