package com.ixtetro.voice.core.protocol;

/**
 * One encoded voice frame. {@code metadata} holds the flag byte and the distance-bypass id; it
 * may be null or short.
 */
public record VoiceFramePacket(long sessionId, int seq, byte[] opusBytes, byte[] metadata) implements VoicePacket {
    @Override
    public PacketType type() {
        return PacketType.VOICE_FRAME;
    }
}
