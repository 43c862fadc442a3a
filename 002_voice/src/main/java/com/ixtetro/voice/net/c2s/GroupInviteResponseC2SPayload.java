/*
 * Carries an invited player's accept or reject answer for a group code to the server. Encoding
 * writes the code, then a boolean, then the protocol version varint. Decoding mirrors that order
 * and treats a missing version as 0.
 */
package com.ixtetro.voice.net.c2s;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// 客户端 -> 服务端数据包：被邀请者响应（接受/拒绝）
public record GroupInviteResponseC2SPayload(String groupCode, boolean accepted, int protocolVersion) implements CustomPacketPayload {
    // 负载 ID：用于把数据路由到服务端 handler
    public static final Type<GroupInviteResponseC2SPayload> ID = MinecraftCompat.payloadType("group_invite_resp_c2s");
    // 编解码实现：将字段序列化到网络缓冲区，顺序由 encode/decode 共同保证一致
    public static final StreamCodec<RegistryFriendlyByteBuf, GroupInviteResponseC2SPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.groupCode());
                buf.writeBoolean(payload.accepted());
                buf.writeVarInt(payload.protocolVersion());
            },
            buf -> {
                String groupCode = buf.readUtf();
                boolean accepted = buf.readBoolean();
                // isReadable checks for leftover bytes, so a packet that ends after the boolean
                // still decodes instead of throwing.
                int protocolVersion = buf.isReadable() ? buf.readVarInt() : 0;
                return new GroupInviteResponseC2SPayload(groupCode, accepted, protocolVersion);
            }
    );

    @Override
    public Type<GroupInviteResponseC2SPayload> type() {
        return ID;
    }
}
