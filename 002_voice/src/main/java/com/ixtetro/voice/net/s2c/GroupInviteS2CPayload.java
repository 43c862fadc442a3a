/*
 * Delivers a group invitation to a client: the group's code and name, the inviter's id and name,
 * and an expiry time. The codec writes the strings with writeUtf, the inviter UUID as two longs
 * and the expiry as a fixed eight-byte long, then reads them back in the same order.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GroupInviteS2CPayload(
        String groupCode,
        String groupName,
        UUID inviterPlayerId,
        String inviterName,
        long expiresAtEpochMs
) implements CustomPacketPayload {

    public static final Type<GroupInviteS2CPayload> ID = MinecraftCompat.payloadType("group_invite_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, GroupInviteS2CPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeUtf(value.groupCode());
                buf.writeUtf(value.groupName());
                buf.writeLong(value.inviterPlayerId().getMostSignificantBits());
                buf.writeLong(value.inviterPlayerId().getLeastSignificantBits());
                buf.writeUtf(value.inviterName());
                // Written as a full long rather than a VarInt; the name marks it as epoch
                // milliseconds, and the codec does no conversion or expiry check.
                buf.writeLong(value.expiresAtEpochMs());
            }, buf -> {
                String groupCode = buf.readUtf();
                String groupName = buf.readUtf();
                // The first long read is the high half, matching the write order, because
                // arguments evaluate left to right.
                UUID inviterPlayerId = new UUID(buf.readLong(), buf.readLong());
                String inviterName = buf.readUtf();
                long expiresAtEpochMs = buf.readLong();
                return new GroupInviteS2CPayload(groupCode, groupName, inviterPlayerId, inviterName, expiresAtEpochMs);
            }
    );

    @Override
    public Type<GroupInviteS2CPayload> type() {
        return ID;
    }
}
