package net.minecraft.client.sounds;

/** Stand-in for Minecraft's SoundManager: the host plays no sound, so it has no members the mod calls. */
public class SoundManager {
}
