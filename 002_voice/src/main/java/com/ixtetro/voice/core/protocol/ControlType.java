package com.ixtetro.voice.core.protocol;

/**
 * Kinds of {@link ControlPacket}. On the wire each is one byte, its ordinal.
 */
public enum ControlType {
    SESSION_MAPPING,
    MUTE,
    UNMUTE,
    PING,
    PONG
}
