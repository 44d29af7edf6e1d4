package net.minecraft.util;

/** Stand-in for Minecraft's ProgressListener: told about the progress of a level save (unused here). */
public interface ProgressListener {}
