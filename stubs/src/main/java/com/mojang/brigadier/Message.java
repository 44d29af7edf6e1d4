package com.mojang.brigadier;

/** Stand-in for Brigadier's Message: text carried by a command error. */
public interface Message {
  String getString();
}
