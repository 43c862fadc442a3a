package com.ixtetro.voice.core.protocol;

import java.util.UUID;

/**
 * Session control: mappings, mutes, ping and pong. The payload layout depends on the type.
 */
public record ControlPacket(ControlType controlType, UUID targetPlayer, byte[] payload) implements VoicePacket {
    @Override
    public PacketType type() {
        return PacketType.CONTROL;
    }
}
