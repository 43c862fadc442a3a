/*
 * Asks the server to invite another player, identified by UUID, into the group with the given
 * code. The UUID goes out as two longs, most significant half first, and decoding rebuilds it from
 * them in that order. The trailing protocolVersion varint is optional on read and defaults to 0.
 */
package com.ixtetro.voice.net.c2s;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * 客户端 -> 服务端数据包：发起队伍邀请
 */
public record GroupInviteC2SPayload(String groupCode, UUID targetPlayerId, int protocolVersion) implements CustomPacketPayload {
    // 负载 ID：用于把数据路由到服务端 handler
    public static final Type<GroupInviteC2SPayload> ID = MinecraftCompat.payloadType("group_invite_c2s");
    // 编解码实现：将字段序列化到网络缓冲区，顺序由 encode/decode 共同保证一致
    public static final StreamCodec<RegistryFriendlyByteBuf, GroupInviteC2SPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.groupCode());
                buf.writeLong(payload.targetPlayerId().getMostSignificantBits());
                buf.writeLong(payload.targetPlayerId().getLeastSignificantBits());
                buf.writeVarInt(payload.protocolVersion());
            },
            buf -> {
                String groupCode = buf.readUtf();
                // Java evaluates constructor arguments left to right, so the first readLong gets
                // the most significant half, as written.
                UUID targetPlayerId = new UUID(buf.readLong(), buf.readLong());
                int protocolVersion = buf.isReadable() ? buf.readVarInt() : 0;
                return new GroupInviteC2SPayload(groupCode, targetPlayerId, protocolVersion);
            }
    );

    @Override
    public Type<GroupInviteC2SPayload> type() {
        return ID;
    }
}
