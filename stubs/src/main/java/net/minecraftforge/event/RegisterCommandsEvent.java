package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's RegisterCommandsEvent: posted when the server's commands are built. */
public class RegisterCommandsEvent extends Event {
  private final CommandDispatcher<CommandSourceStack> dispatcher;

  /**
   * Drops environment and context, which Forge's event keeps and returns.
   */
  public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher,
      Commands.CommandSelection environment, CommandBuildContext context) {
    this.dispatcher = dispatcher;
  }

  public CommandDispatcher<CommandSourceStack> getDispatcher() {
    return dispatcher;
  }
}
