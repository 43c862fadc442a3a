/*
 * Tells the server whether the client's microphone is muted, as one boolean followed by a protocol
 * version varint.
 */
package com.ixtetro.voice.net.c2s;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// 客户端 -> 服务端的麦克风状态同步（静音开关）
public record MicStateC2SPayload(boolean muted, int protocolVersion) implements CustomPacketPayload {
    // Payload ID：用于路由到接收处理方法
    public static final Type<MicStateC2SPayload> ID = MinecraftCompat.payloadType("mic_state_c2s");
    // 编解码实现：写顺序必须和读顺序一致，否则会造成错位解析
    public static final StreamCodec<RegistryFriendlyByteBuf, MicStateC2SPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // writeBoolean emits a single byte, so the muted flag is always the first byte of
                // this payload.
                buf.writeBoolean(payload.muted());
                buf.writeVarInt(payload.protocolVersion());
            },
            buf -> {
                boolean muted = buf.readBoolean();
                // The version falls back to 0 when the packet ends after the boolean, so a
                // one-byte payload still decodes.
                int protocolVersion = buf.isReadable() ? buf.readVarInt() : 0;
                return new MicStateC2SPayload(muted, protocolVersion);
            }
    );

    @Override
    public Type<MicStateC2SPayload> type() {
        return ID;
    }
}
