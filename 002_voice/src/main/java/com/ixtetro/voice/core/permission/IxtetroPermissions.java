package com.ixtetro.voice.core.permission;

import net.minecraft.server.level.ServerPlayer;

/**
 * Permission checks for the voice features. Without a permission source every node is allowed.
 */
public final class IxtetroPermissions {

    private IxtetroPermissions() {}

    /**
     * Allows unless a permission source says no. No permission source is installed, so this
     * always allows.
     */
    public static boolean check(ServerPlayer player, String node) {
        return true;
    }
}
