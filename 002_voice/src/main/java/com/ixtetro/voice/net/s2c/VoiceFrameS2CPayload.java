/*
 * Carries one server-to-client voice frame: the speaker, a sequence number, a server time in
 * nanoseconds, an Opus frame, four boolean flags and a reason for bypassing distance. CODEC writes
 * these fields in a fixed order and reads them back in that same order. The flags byte and the
 * bypass-reason byte come last and are each read only if bytes remain, so a shorter buffer decodes
 * with all flags false and reason NONE. The two shorter constructors fill the missing fields the
 * same way.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record VoiceFrameS2CPayload(
    UUID speaker,
    int seq,
    long serverTimeNanos,
    byte[] opusFrame,
    boolean whisper,
    boolean priority,
    boolean megaphone,
    boolean walkieTalkie,
    DistanceBypassReason distanceBypassReason
) implements CustomPacketPayload {
    /**
     * Upper bound in bytes for opusFrame, checked by both encoder and decoder; on decode it also
     * caps the array size taken from the wire length.
     */
    public static final int MAX_OPUS_FRAME_SIZE = 4096;

    public enum DistanceBypassReason {
        NONE(0),
        GROUP(1),
        AMPLIFY_ZONE(2),
        WALKIE_TALKIE(3),
        ADMIN_LISTEN(4);

        private final int id;

        DistanceBypassReason(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /**
         * Linear scan over the constants; an unknown id such as 7 maps to NONE instead of failing,
         * so it decodes as no bypass.
         */
        public static DistanceBypassReason fromId(int id) {
            for (DistanceBypassReason value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return NONE;
        }
    }

    public VoiceFrameS2CPayload(
        UUID speaker,
        int seq,
        long serverTimeNanos,
        byte[] opusFrame
    ) {
        this(speaker, seq, serverTimeNanos, opusFrame, false, false, false, false, DistanceBypassReason.NONE);
    }

    public VoiceFrameS2CPayload(
        UUID speaker,
        int seq,
        long serverTimeNanos,
        byte[] opusFrame,
        boolean whisper,
        boolean priority,
        boolean megaphone,
        boolean walkieTalkie
    ) {
        this(speaker, seq, serverTimeNanos, opusFrame, whisper, priority, megaphone, walkieTalkie, DistanceBypassReason.NONE);
    }

    public static final Type<VoiceFrameS2CPayload> ID = MinecraftCompat.payloadType("voice_frame_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceFrameS2CPayload> CODEC = StreamCodec.of(
        (buf, value) -> {
            buf.writeUUID(value.speaker());
            buf.writeVarInt(value.seq());
            buf.writeLong(value.serverTimeNanos());
            byte[] frame = value.opusFrame();
            // Speaker, seq and time are already written when this throws, but the length and frame
            // bytes are not.
            if (frame.length > MAX_OPUS_FRAME_SIZE) {
                throw new IllegalArgumentException("Opus frame too large: " + frame.length);
            }
            buf.writeVarInt(frame.length);
            buf.writeBytes(frame);
            // Packs the booleans into bits 0 to 3, e.g. whisper plus megaphone gives 0x01 | 0x04 =
            // 0x05.
            byte flags = 0;
            if (value.whisper()) {
                flags |= 0x01;
            }
            if (value.priority()) {
                flags |= 0x02;
            }
            if (value.megaphone()) {
                flags |= 0x04;
            }
            if (value.walkieTalkie()) {
                flags |= 0x08;
            }
            buf.writeByte(flags);
            // A null reason is written as NONE's id so the encoder never dereferences null.
            DistanceBypassReason bypassReason = value.distanceBypassReason() == null
                ? DistanceBypassReason.NONE
                : value.distanceBypassReason();
            buf.writeByte(bypassReason.id());
        },
        buf -> {
            UUID speaker = buf.readUUID();
            int seq = buf.readVarInt();
            long time = buf.readLong();
            int len = buf.readVarInt();
            // Rejects negative or oversized lengths before allocating, so a bad varint cannot
            // request an invalid or huge array.
            if (len < 0 || len > MAX_OPUS_FRAME_SIZE) {
                throw new IllegalArgumentException("Opus frame too large: " + len);
            }
            byte[] frame = new byte[len];
            buf.readBytes(frame);
            boolean whisper = false;
            boolean priority = false;
            boolean megaphone = false;
            boolean walkieTalkie = false;
            DistanceBypassReason distanceBypassReason = DistanceBypassReason.NONE;
            // Flags byte and bypass reason are optional trailing fields
            if (buf.isReadable()) {
                byte flags = buf.readByte();
                whisper = (flags & 0x01) != 0;
                priority = (flags & 0x02) != 0;
                megaphone = (flags & 0x04) != 0;
                walkieTalkie = (flags & 0x08) != 0;
            }
            if (buf.isReadable()) {
                // Read unsigned so ids from 128 to 255 stay non-negative before lookup.
                distanceBypassReason = DistanceBypassReason.fromId(buf.readUnsignedByte());
            }
            return new VoiceFrameS2CPayload(speaker, seq, time, frame, whisper, priority, megaphone, walkieTalkie, distanceBypassReason);
        }
    );

    @Override
    public Type<VoiceFrameS2CPayload> type() {
        return ID;
    }
}
