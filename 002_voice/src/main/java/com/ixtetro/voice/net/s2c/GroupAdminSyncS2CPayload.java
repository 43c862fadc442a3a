/*
 * Sends a group's admin view to the client: its code, description and member cap, the named roles
 * with their permission values, and each member's id, name, role, owner flag and mute flag. Both
 * lists are written as a VarInt count followed by that many entries, and the decoder uses the
 * count to size and fill its lists. A null description or role name is sent as an empty string, so
 * the client receives "" rather than null. The nested records only carry list entries.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GroupAdminSyncS2CPayload(
        String groupCode,
        String description,
        int maxMembers,
        List<RoleEntry> roles,
        List<MemberRoleEntry> memberRoles
) implements CustomPacketPayload {

    public static final Type<GroupAdminSyncS2CPayload> ID = MinecraftCompat.payloadType("group_admin_sync_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, GroupAdminSyncS2CPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeUtf(value.groupCode());
                buf.writeUtf(value.description() != null ? value.description() : "");
                buf.writeVarInt(value.maxMembers());

                // The count comes first so the reader knows how many name and permission pairs
                // follow, and an empty list is a single zero VarInt.
                buf.writeVarInt(value.roles().size());
                for (RoleEntry role : value.roles()) {
                    buf.writeUtf(role.name());
                    buf.writeVarInt(role.permissions());
                }

                buf.writeVarInt(value.memberRoles().size());
                for (MemberRoleEntry mr : value.memberRoles()) {
                    // The member UUID is split into two longs, high half first, so each member
                    // costs 16 bytes before its strings and flags.
                    buf.writeLong(mr.memberId().getMostSignificantBits());
                    buf.writeLong(mr.memberId().getLeastSignificantBits());
                    buf.writeUtf(mr.memberName());
                    buf.writeUtf(mr.roleName() != null ? mr.roleName() : "");
                    buf.writeBoolean(mr.isOwner());
                    buf.writeBoolean(mr.isMuted());
                }
            }, buf -> {
                String groupCode = buf.readUtf();
                String description = buf.readUtf();
                int maxMembers = buf.readVarInt();

                int roleCount = buf.readVarInt();
                List<RoleEntry> roles = new ArrayList<>(roleCount);
                for (int i = 0; i < roleCount; i++) {
                    String name = buf.readUtf();
                    int perms = buf.readVarInt();
                    roles.add(new RoleEntry(name, perms));
                }

                int memberCount = buf.readVarInt();
                List<MemberRoleEntry> memberRoles = new ArrayList<>(memberCount);
                for (int i = 0; i < memberCount; i++) {
                    // Constructor arguments evaluate left to right, so the first long read becomes
                    // the high half, matching the write order.
                    UUID memberId = new UUID(buf.readLong(), buf.readLong());
                    String memberName = buf.readUtf();
                    String roleName = buf.readUtf();
                    boolean isOwner = buf.readBoolean();
                    // If the buffer is exhausted before the mute flag, the && short-circuit skips
                    // readBoolean and isMuted falls back to false.
                    boolean isMuted = buf.isReadable() && buf.readBoolean();
                    memberRoles.add(new MemberRoleEntry(memberId, memberName, roleName, isOwner, isMuted));
                }
                return new GroupAdminSyncS2CPayload(groupCode, description, maxMembers, roles, memberRoles);
            }
    );

    @Override
    public Type<GroupAdminSyncS2CPayload> type() {
        return ID;
    }

    /**
     * Permissions travel as a VarInt, and their bit meanings are not defined in this codec.
     */
    public record RoleEntry(String name, int permissions) {}
    public record MemberRoleEntry(UUID memberId, String memberName, String roleName, boolean isOwner, boolean isMuted) {}
}
