package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Stand-in for NeoForge's FMLEnvironment: the host runs the client game (single player). */
public class FMLEnvironment {
  public static final Dist dist = Dist.CLIENT;
  public static final boolean production = true;
}
