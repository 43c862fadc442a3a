// Stand-in for the game's PermissionCheck (net.minecraft.server.permissions): a test on a PermissionSet.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);
}
