/*
 * Turns relay packets into bytes and back in a fixed big-endian layout. encode sizes the buffer
 * exactly, from one type byte plus the body sizes, with each byte array counted as a 4-byte length
 * plus its data; it then writes the fields in record order. decode reads the type byte and the
 * fields in that same order, and turns every underflow into a PacketException. The type and
 * control bytes come from enum ordinals, so reordering PacketType or ControlType changes the wire
 * format on both sides.
 */
package com.ixtetro.voice.core.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Big-endian wire format of the relay packets: a type byte (ordinal + 1), then the fields in
 * record order. UUIDs are two longs, byte arrays go through {@link BufferUtils}.
 */
public final class PacketCodec {
    /**
     * Cached once so that decode does not clone the values() array on every packet.
     */
    private static final PacketType[] PACKET_TYPES = PacketType.values();
    private static final ControlType[] CONTROL_TYPES = ControlType.values();

    private PacketCodec() {
    }

    /** Encodes {@code packet} into a new buffer positioned at 0 and limited to its length. */
    public static ByteBuffer encode(VoicePacket packet) {
        ByteBuffer out;
        switch (packet) {
            case HelloPacket hello -> {
                // Body is int version 4, UUID 16 and nonce 8, which is 28 bytes, 29 with the type
                // byte.
                out = allocate(packet, 4 + 16 + 8);
                out.putInt(hello.clientVersion());
                putUuid(out, hello.playerId());
                out.putLong(hello.randomNonce());
            }
            case HelloAckPacket ack -> {
                // For example, a 16-byte token gives 8 + 4 + 8 + 20 = 40 body bytes, 41 in all.
                out = allocate(packet, 8 + 4 + 8 + sizeOf(ack.token()));
                out.putLong(ack.sessionId());
                out.putInt(ack.udpPort());
                out.putLong(ack.serverNonce());
                BufferUtils.putBytes(out, ack.token());
            }
            case VoiceFramePacket frame -> {
                // For example, 3 opus bytes and 2 metadata bytes give 8 + 4 + 7 + 6 = 25 body
                // bytes, 26 in all.
                out = allocate(packet, 8 + 4 + sizeOf(frame.opusBytes()) + sizeOf(frame.metadata()));
                out.putLong(frame.sessionId());
                out.putInt(frame.seq());
                BufferUtils.putBytes(out, frame.opusBytes());
                BufferUtils.putBytes(out, frame.metadata());
            }
            case ControlPacket control -> {
                out = allocate(packet, 1 + 16 + sizeOf(control.payload()));
                out.put((byte) control.controlType().ordinal());
                putUuid(out, control.targetPlayer());
                BufferUtils.putBytes(out, control.payload());
            }
            // Reached only by VoicePacket implementations that none of the cases above handle.
            default -> throw new PacketException("Unknown packet class: " + packet.getClass().getName());
        }
        // The allocation is exact, so after flip the buffer runs from 0 to its full capacity.
        out.flip();
        return out;
    }

    /**
     * Decodes one packet from the buffer's position. Every malformed input, truncated or with an
     * unknown type or a bad length, gives a {@link PacketException}.
     */
    public static VoicePacket decode(ByteBuffer buffer) {
        // Sets the caller's buffer to big-endian and advances its position past the packet; any
        // trailing bytes stay unread.
        ByteBuffer in = buffer.order(ByteOrder.BIG_ENDIAN);
        try {
            // Read unsigned and shifted down, so a type byte of 0 gives -1 and is rejected.
            int typeId = Byte.toUnsignedInt(in.get()) - 1;
            if (typeId < 0 || typeId >= PACKET_TYPES.length) {
                throw new PacketException("Unknown packet type: " + (typeId + 1));
            }
            return switch (PACKET_TYPES[typeId]) {
                // Arguments are evaluated left to right, so the reads follow the order that encode
                // wrote them in.
                case HELLO -> new HelloPacket(in.getInt(), getUuid(in), in.getLong());
                case HELLO_ACK -> new HelloAckPacket(in.getLong(), in.getInt(), in.getLong(), BufferUtils.getBytes(in));
                case VOICE_FRAME -> new VoiceFramePacket(in.getLong(), in.getInt(), BufferUtils.getBytes(in), BufferUtils.getBytes(in));
                case CONTROL -> {
                    // Unsigned, so only the upper bound needs checking.
                    int controlId = Byte.toUnsignedInt(in.get());
                    if (controlId >= CONTROL_TYPES.length) {
                        throw new PacketException("Unknown control type: " + controlId);
                    }
                    yield new ControlPacket(CONTROL_TYPES[controlId], getUuid(in), BufferUtils.getBytes(in));
                }
            };
        } catch (BufferUnderflowException e) {
            // Thrown by get, getInt or getLong past the limit; BufferUtils already throws
            // PacketException for bad lengths.
            throw new PacketException("Truncated packet");
        }
    }

    private static ByteBuffer allocate(VoicePacket packet, int bodySize) {
        ByteBuffer out = ByteBuffer.allocate(1 + bodySize).order(ByteOrder.BIG_ENDIAN);
        out.put((byte) (packet.type().ordinal() + 1));
        return out;
    }

    private static int sizeOf(byte[] bytes) {
        // A null array counts as an empty one, matching BufferUtils.putBytes, so it decodes as an
        // empty array, not null.
        return Integer.BYTES + (bytes == null ? 0 : bytes.length);
    }

    private static void putUuid(ByteBuffer out, UUID id) {
        // Most significant half first; getUuid reads the halves in the same order.
        out.putLong(id.getMostSignificantBits());
        out.putLong(id.getLeastSignificantBits());
    }

    private static UUID getUuid(ByteBuffer in) {
        return new UUID(in.getLong(), in.getLong());
    }
}
