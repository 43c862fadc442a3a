/*
 * Sends a group administration command from the client to the server. One record carries every
 * field any admin action might use, and the action decides which fields matter. Fields go out in
 * declaration order as UTF strings and varints, and decoding mirrors that order. protocolVersion
 * is read only when bytes remain and is 0 otherwise. Because encoding turns null strings into
 * empty ones, the decoded targetMemberId, roleName and groupDescription are never null.
 */
package com.ixtetro.voice.net.c2s;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GroupAdminActionC2SPayload(String groupCode, AdminAction action, String targetMemberId,
                                         String roleName, int rolePermissions, String groupDescription,
                                         int newMaxMembers, int muteDurationMinutes, int protocolVersion) implements CustomPacketPayload {
    public static final Type<GroupAdminActionC2SPayload> ID = MinecraftCompat.payloadType("group_admin_action_c2s");
    public static final StreamCodec<RegistryFriendlyByteBuf, GroupAdminActionC2SPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.groupCode());
                buf.writeVarInt(payload.action().ordinal());
                // Null becomes "", so the receiver cannot tell an absent target, role or
                // description from an empty one.
                buf.writeUtf(payload.targetMemberId() != null ? payload.targetMemberId() : "");
                buf.writeUtf(payload.roleName() != null ? payload.roleName() : "");
                // Varints handle negative permission masks, but any negative value always takes
                // five bytes on the wire.
                buf.writeVarInt(payload.rolePermissions());
                buf.writeUtf(payload.groupDescription() != null ? payload.groupDescription() : "");
                buf.writeVarInt(payload.newMaxMembers());
                buf.writeVarInt(payload.muteDurationMinutes());
                buf.writeVarInt(payload.protocolVersion());
            },
            buf -> {
                String groupCode = buf.readUtf();
                AdminAction action = AdminAction.fromOrdinal(buf.readVarInt());
                String targetMemberId = buf.readUtf();
                String roleName = buf.readUtf();
                int rolePermissions = buf.readVarInt();
                String groupDescription = buf.readUtf();
                int newMaxMembers = buf.readVarInt();
                int muteDurationMinutes = buf.readVarInt();
                int protocolVersion = buf.isReadable() ? buf.readVarInt() : 0;
                return new GroupAdminActionC2SPayload(groupCode, action, targetMemberId, roleName, rolePermissions,
                        groupDescription, newMaxMembers, muteDurationMinutes, protocolVersion);
            }
    );

    /**
     * The wire value is the ordinal, so KICK_MEMBER is 4 and QUERY_ADMIN is 7. fromOrdinal rejects
     * anything outside 0 to 7 with IllegalArgumentException. Appending new actions at the end
     * keeps existing numbers stable.
     */
    public enum AdminAction {
        UPDATE_INFO,
        CREATE_ROLE,
        DELETE_ROLE,
        SET_ROLE,
        KICK_MEMBER,
        MUTE_MEMBER,
        UNMUTE_MEMBER,
        QUERY_ADMIN;

        private static final AdminAction[] VALUES = values();

        public static AdminAction fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= VALUES.length) {
                throw new IllegalArgumentException("Unknown AdminAction ordinal: " + ordinal);
            }
            return VALUES[ordinal];
        }
    }

    @Override
    public Type<GroupAdminActionC2SPayload> type() {
        return ID;
    }
}
