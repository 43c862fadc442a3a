package com.ixtetro.voice.platform;

import net.minecraft.server.level.ServerPlayer;

/**
 * Abstraction for sending packets to players from the server.
 */
public interface ServerPacketSender {
    /**
     * Sends a payload to a player.
     * @param player The target player
     * @param payload The payload to send
     */
    void sendToPlayer(ServerPlayer player, Object payload);
    
    /**
     * Checks if the player can receive payloads of the given type.
     * @param player The player to check
     * @param payloadType The payload type to check
     * @return true if the player can receive the packet
     */
    boolean canSend(ServerPlayer player, Object payloadType);
}
