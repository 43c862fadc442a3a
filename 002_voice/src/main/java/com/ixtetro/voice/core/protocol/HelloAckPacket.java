package com.ixtetro.voice.core.protocol;

/**
 * Relay to client: the granted session and the signed token the client puts in each envelope.
 */
public record HelloAckPacket(long sessionId, int udpPort, long serverNonce, byte[] token) implements VoicePacket {
    @Override
    public PacketType type() {
        return PacketType.HELLO_ACK;
    }
}
