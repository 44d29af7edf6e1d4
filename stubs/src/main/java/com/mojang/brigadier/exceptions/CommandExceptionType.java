package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's CommandExceptionType: the kind of a command error. */
public interface CommandExceptionType {}
