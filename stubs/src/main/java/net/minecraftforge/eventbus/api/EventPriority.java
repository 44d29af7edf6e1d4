package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's EventPriority: listeners with a higher priority are called first. */
public enum EventPriority {
  NORMAL
}
