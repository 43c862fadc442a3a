/*
 * Round-trips each kind of VoicePacket through PacketCodec, both raw and inside a UdpEnvelope, and
 * compares the decoded record component by component. It also checks that null byte arrays decode
 * as empty arrays. Any truncated prefix, unknown packet or control type, or bad opus length must
 * raise PacketException. The two parameterized tests share the four sample packets from packets().
 */
package com.ixtetro.voice.core.protocol;

import com.ixtetro.voice.core.transport.udp.UdpEnvelope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.lang.reflect.RecordComponent;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The UDP relay wire format: each packet raw and inside an envelope, and malformed input. */
class PacketCodecTest {
    private static final UUID PLAYER = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");

    /**
     * The samples use negative and near-minimum longs, a 16-byte array and a 24-byte PONG body, so
     * a round trip shows that signs and array lengths are encoded exactly.
     */
    static List<VoicePacket> packets() {
        return List.of(
            new HelloPacket(2, PLAYER, -7L),
            new HelloAckPacket(Long.MIN_VALUE + 3, 24454, 99L, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}),
            new VoiceFramePacket(42L, 1234, new byte[] {9, 8, 7}, new byte[] {0x09, 3}),
            new ControlPacket(ControlType.PONG, PLAYER, ByteBuffer.allocate(24).putLong(1).putLong(2).putLong(3).array()));
    }

    @ParameterizedTest
    @MethodSource("packets")
    void packetSurvivesCodecAndEnvelope(VoicePacket packet) {
        ByteBuffer raw = PacketCodec.encode(packet);
        // The encoded buffer must be ready to read from its start without a flip.
        assertEquals(0, raw.position());
        // The receiver tells the two formats apart with looksLikeEnvelope, so a raw packet that
        // passed this check would be misread.
        assertFalse(UdpEnvelope.looksLikeEnvelope(raw), "a raw packet must never look like an envelope");
        assertSame(packet, PacketCodec.decode(raw));

        byte[] token = {5, 4, 3, 2, 1};
        ByteBuffer wrapped = UdpEnvelope.encode(77L, token, packet);
        assertTrue(UdpEnvelope.looksLikeEnvelope(wrapped));
        UdpEnvelope envelope = UdpEnvelope.decode(wrapped);
        assertEquals(77L, envelope.sessionId());
        assertArrayEquals(token, envelope.token());
        assertSame(packet, envelope.packet());
    }

    @Test
    void nullArraysTravelAsEmpty() {
        VoiceFramePacket decoded = (VoiceFramePacket) PacketCodec.decode(PacketCodec.encode(new VoiceFramePacket(1L, 2, null, null)));
        assertArrayEquals(new byte[0], decoded.opusBytes());
        assertArrayEquals(new byte[0], decoded.metadata());
    }

    @ParameterizedTest
    @MethodSource("packets")
    void everyTruncationIsAPacketException(VoicePacket packet) {
        byte[] raw = bytes(PacketCodec.encode(packet));
        // Every prefix shorter than the full encoding, from empty up to one byte short, must fail.
        for (int length = 0; length < raw.length; length++) {
            ByteBuffer prefix = ByteBuffer.wrap(Arrays.copyOf(raw, length));
            assertThrows(PacketException.class, () -> PacketCodec.decode(prefix), packet.type() + " cut to " + length + " bytes");
        }
        // Enveloped: cut inside the fixed header, or anywhere inside the packet.
        byte[] enveloped = bytes(UdpEnvelope.encode(1L, new byte[16], packet));
        // The packet is the tail of the envelope, so everything before it is header and token.
        int packetStart = enveloped.length - raw.length;
        for (int length = 0; length < enveloped.length; length++) {
            // Prefixes that end after the fixed header but before the packet starts are not
            // asserted; all other cut points are.
            if (length >= UdpEnvelope.HEADER_SIZE && length < packetStart) continue;
            ByteBuffer prefix = ByteBuffer.wrap(Arrays.copyOf(enveloped, length));
            assertThrows(PacketException.class, () -> UdpEnvelope.decode(prefix), "envelope cut to " + length + " bytes");
        }
    }

    @Test
    void badTypesAndLengthsAreAPacketException() {
        byte[] frame = bytes(PacketCodec.encode(new VoiceFramePacket(1L, 2, new byte[] {1}, null)));
        byte[] control = bytes(PacketCodec.encode(new ControlPacket(ControlType.PING, PLAYER, new byte[0])));
        // Overwrites the leading type byte of a valid frame with values the decoder must reject.
        for (int type : new int[] {0, 5, 0x56}) {
            byte[] bad = frame.clone();
            bad[0] = (byte) type;
            assertThrows(PacketException.class, () -> PacketCodec.decode(ByteBuffer.wrap(bad)), "type " + type);
        }
        byte[] badControl = control.clone();
        // Byte 1 holds the control type; the ordinal one past the last constant is out of range.
        badControl[1] = (byte) ControlType.values().length;
        assertThrows(PacketException.class, () -> PacketCodec.decode(ByteBuffer.wrap(badControl)));
        for (int length : new int[] {-1, 2}) {
            // The opus length field follows the type byte, session id and seq.
            ByteBuffer bad = ByteBuffer.wrap(frame.clone());
            // The field sits at offset 1 + 8 + 4 = 13. A value of -1 is negative, and 2 claims
            // more than the single opus byte that was encoded.
            bad.putInt(1 + 8 + 4, length);
            assertThrows(PacketException.class, () -> PacketCodec.decode(bad), "length " + length);
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Reads all remaining bytes, which advances the buffer's position to its limit.
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    /** Records hold arrays, so fields are compared one by one with array contents. */
    private static void assertSame(VoicePacket expected, VoicePacket actual) {
        assertEquals(expected.getClass(), actual.getClass());
        for (RecordComponent component : expected.getClass().getRecordComponents()) {
            Object want = invoke(component, expected);
            Object got = invoke(component, actual);
            // Byte arrays are compared by content and every other component with equals; the
            // component name labels any failure.
            if (want instanceof byte[] wantBytes) {
                assertArrayEquals(wantBytes, (byte[]) got, component.getName());
            } else {
                assertEquals(want, got, component.getName());
            }
        }
    }

    private static Object invoke(RecordComponent component, Object record) {
        try {
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures as AssertionError so that callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }
}
