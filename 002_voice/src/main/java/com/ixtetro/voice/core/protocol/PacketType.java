package com.ixtetro.voice.core.protocol;

/**
 * Packet kinds of the UDP relay protocol. On the wire each is one leading byte, its ordinal plus
 * one (1..4), so an encoded packet never starts with the envelope magic "VXUP" (0x56).
 */
public enum PacketType {
    HELLO,
    HELLO_ACK,
    VOICE_FRAME,
    CONTROL
}
