/*
 * Carries a client's group request (create, join or leave) to the server as a custom payload. The
 * codec writes the action ordinal as a varint, then code, name and password as UTF strings, then
 * maxMembers and protocolVersion as varints, and decoding reads them back in the same order.
 * protocolVersion is read only if bytes remain, so a packet that ends after maxMembers decodes
 * with version 0.
 */
package com.ixtetro.voice.net.c2s;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// 客户端 -> 服务端的组队操作包；创建、加入与离开通过 action 区分
public record GroupActionC2SPayload(Action action, String code, String name, String password, int maxMembers,
                                    int protocolVersion) implements CustomPacketPayload {
    // Payload ID：用于路由到接收处理方法
    public static final Type<GroupActionC2SPayload> ID = MinecraftCompat.payloadType("group_action_c2s");
    // 编解码实现：写顺序必须和读顺序一致，否则会造成错位解析
    public static final StreamCodec<RegistryFriendlyByteBuf, GroupActionC2SPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.action().ordinal()); // 枚举用 varint 编码更省字节
                buf.writeUtf(payload.code());
                buf.writeUtf(payload.name());
                buf.writeUtf(payload.password());
                buf.writeVarInt(payload.maxMembers());
                buf.writeVarInt(payload.protocolVersion());
            },
            buf -> {
                Action action = Action.fromOrdinal(buf.readVarInt()); // 读取时要严格映射，异常值直接抛错
                String code = buf.readUtf();
                String name = buf.readUtf();
                String password = buf.readUtf();
                int maxMembers = buf.readVarInt();
                int protocolVersion = 0;
                if (buf.isReadable()) {
                    protocolVersion = buf.readVarInt();
                }
                return new GroupActionC2SPayload(action, code, name, password, maxMembers, protocolVersion);
            }
    );

    /**
     * The ordinal is the wire value, with CREATE as 0, JOIN as 1 and LEAVE as 2, so reordering or
     * inserting constants changes what numbers already in use mean.
     */
    public enum Action {
        CREATE,
        JOIN,
        LEAVE;

        /**
         * Cached once because values() builds a new array on every call, and fromOrdinal runs on
         * every decoded packet.
         */
        private static final Action[] VALUES = values();

        public static Action fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= VALUES.length) {
                throw new IllegalArgumentException("Unknown GroupAction ordinal: " + ordinal);
            }
            return VALUES[ordinal];
        }
    }

    @Override
    public Type<GroupActionC2SPayload> type() {
        return ID;
    }
}
