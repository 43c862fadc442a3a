/*
 * Sends one Opus-encoded voice frame from the client to the server, with its sender, sequence
 * number, client timestamp and mode flags. The frame travels as a varint length prefix followed by
 * raw bytes, capped at MAX_OPUS_FRAME_SIZE on both encode and decode. Decoding accepts short
 * packets: pttHeld, protocolVersion and the flag byte are each read only while bytes remain,
 * defaulting to false, 0 and all-false. A packet that ends right after the frame bytes therefore
 * still decodes. The six-argument constructor sets all four mode flags to false.
 */
package com.ixtetro.voice.net.c2s;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// 客户端 -> 服务端的语音帧上行包
public record VoiceFrameC2SPayload(UUID sender, int seq, long clientTimeNanos, byte[] opusFrame, boolean pttHeld,
                                   int protocolVersion, boolean whisper, boolean priority,
                                   boolean megaphone, boolean walkieTalkie) implements CustomPacketPayload {
    /**
     * 最大 Opus 帧大小（字节），读写时都会校验
     */
    public static final int MAX_OPUS_FRAME_SIZE = 4096;

    // Payload ID：用于路由到接收处理方法
    public static final Type<VoiceFrameC2SPayload> ID = MinecraftCompat.payloadType("voice_frame_c2s");
    // 编解码实现：写顺序必须和读顺序一致，否则会造成错位解析
    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceFrameC2SPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUUID(payload.sender());
                buf.writeVarInt(payload.seq());
                buf.writeLong(payload.clientTimeNanos());
                byte[] frame = payload.opusFrame();
                if (frame.length > MAX_OPUS_FRAME_SIZE) { // 写出前也限制长度，防止本地构造过大包
                    throw new IllegalArgumentException("Opus frame too large: " + frame.length);
                }
                buf.writeVarInt(frame.length);
                buf.writeBytes(frame);
                buf.writeBoolean(payload.pttHeld());
                buf.writeVarInt(payload.protocolVersion());
                // 位掩码编码扩展语音标志；将四个布尔值打包到单个字节
                byte flags = 0;
                if (payload.whisper()) flags |= 1; // 低语模式
                if (payload.priority()) flags |= 2; // 优先说话（PrioritySpeaker）
                if (payload.megaphone()) flags |= 4; // 传声筒模式
                if (payload.walkieTalkie()) flags |= 8; // 对讲机模式
                buf.writeByte(flags);
            },
            buf -> {
                UUID sender = buf.readUUID();
                int seq = buf.readVarInt(); // 序列号，不允许为负
                if (seq < 0) {
                    throw new IllegalArgumentException("Invalid seq (negative): " + seq);
                }
                long time = buf.readLong(); // 客户端时间戳（纳秒）

                int len = buf.readVarInt(); // 读取长度前缀，后面紧跟 Opus 帧字节数组
                // The length is checked before allocating, so a prefix of 5000 is rejected without
                // creating a 5000-byte array. The negative check catches a varint that decodes to
                // a negative int.
                if (len < 0 || len > MAX_OPUS_FRAME_SIZE) {
                    throw new IllegalArgumentException("Opus frame too large: " + len);
                }
                byte[] frame = new byte[len];
                // readBytes must fill the whole array, so a prefix larger than the remaining bytes
                // throws rather than yielding a short frame.
                buf.readBytes(frame);

                boolean pttHeld = false;
                int protocolVersion = 0;
                if (buf.isReadable()) {
                    // Each optional trailing field is read only if bytes remain, so these checks
                    // must follow the write order of pttHeld, version, then flags.
                    pttHeld = buf.readBoolean();
                }
                if (buf.isReadable()) {
                    protocolVersion = buf.readVarInt();
                }
                // 解码位掩码标志
                boolean whisper = false;
                boolean priority = false;
                boolean megaphone = false;
                boolean walkieTalkie = false;
                if (buf.isReadable()) {
                    // Bits 0 to 3 map to whisper, priority, megaphone and walkieTalkie. For
                    // example, flags 5 (binary 0101) means whisper and megaphone. Higher bits are
                    // ignored.
                    byte flags = buf.readByte();
                    whisper = (flags & 1) != 0;
                    priority = (flags & 2) != 0;
                    megaphone = (flags & 4) != 0;
                    walkieTalkie = (flags & 8) != 0;
                }
                return new VoiceFrameC2SPayload(sender, seq, time, frame, pttHeld, protocolVersion,
                        whisper, priority, megaphone, walkieTalkie);
            }
    );

    /**
     * 便捷构造函数（无扩展语音标志）。
     */
    public VoiceFrameC2SPayload(UUID sender, int seq, long clientTimeNanos, byte[] opusFrame,
                                boolean pttHeld, int protocolVersion) {
        this(sender, seq, clientTimeNanos, opusFrame, pttHeld, protocolVersion,
                false, false, false, false);
    }

    @Override
    public Type<VoiceFrameC2SPayload> type() {
        return ID;
    }
}
