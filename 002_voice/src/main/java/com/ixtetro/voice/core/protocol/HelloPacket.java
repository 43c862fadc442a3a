package com.ixtetro.voice.core.protocol;

import java.util.UUID;

/**
 * Client to relay, sent raw: asks for a UDP session for {@code playerId}.
 */
public record HelloPacket(int clientVersion, UUID playerId, long randomNonce) implements VoicePacket {
    @Override
    public PacketType type() {
        return PacketType.HELLO;
    }
}
