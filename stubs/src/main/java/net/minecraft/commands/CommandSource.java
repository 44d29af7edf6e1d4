package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's CommandSource: who receives a command's chat replies. */
public interface CommandSource {
  void sendSystemMessage(Component message);

  boolean acceptsSuccess();

  boolean acceptsFailure();
}
