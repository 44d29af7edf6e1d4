package net.minecraft.commands;

/** Stand-in for Minecraft's CommandBuildContext: registry access for argument types (unused here). */
public interface CommandBuildContext {}
