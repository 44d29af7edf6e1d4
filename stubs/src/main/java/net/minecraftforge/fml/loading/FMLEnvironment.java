package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for Forge's FMLEnvironment: the host runs the client game (single player). */
public class FMLEnvironment {
  public static final Dist dist = Dist.CLIENT;
}
