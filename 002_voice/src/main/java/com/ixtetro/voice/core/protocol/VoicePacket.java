package com.ixtetro.voice.core.protocol;

/**
 * One packet of the UDP relay protocol. {@link PacketCodec} turns it into bytes and back.
 */
public interface VoicePacket {
    PacketType type();
}
