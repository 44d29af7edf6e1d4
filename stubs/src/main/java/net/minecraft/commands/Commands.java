package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Commands: the server's command dispatcher (no vanilla commands). */
public class Commands {
  public enum CommandSelection {
    INTEGRATED
  }

  private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

  public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
    return LiteralArgumentBuilder.literal(name);
  }

  public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
    return RequiredArgumentBuilder.argument(name, type);
  }

  public CommandDispatcher<CommandSourceStack> getDispatcher() {
    return dispatcher;
  }

  /** Runs a typed command line (a leading '/' is dropped); errors go to the source in red, as in the game. */
  public void performPrefixedCommand(CommandSourceStack source, String command) {
    String line = command.startsWith("/") ? command.substring(1) : command;
    try {
      dispatcher.execute(line, source);
    } catch (CommandSyntaxException e) {
      source.sendFailure(Component.literal(e.getMessage()));
    } catch (RuntimeException e) {
      e.printStackTrace();
      source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command")
          .withStyle(ChatFormatting.RED));
    }
  }
}
