// Stand-in for the game's PermissionSet (net.minecraft.server.permissions): what a command source may do,
// here its operator level (0 = player, 2 = gamemaster, 4 = owner/console).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
}
