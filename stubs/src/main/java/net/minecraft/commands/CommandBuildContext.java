// Stand-in for the game's CommandBuildContext (net.minecraft.commands): the registry access handed to command
// registration; nothing here reads it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
