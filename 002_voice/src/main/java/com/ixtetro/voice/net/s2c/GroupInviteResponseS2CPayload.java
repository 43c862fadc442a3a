/*
 * Tells the client how an invite to a group was answered: the group code, whether it was accepted
 * and the target player's id. Fields are written and read in the same fixed order, with the UUID
 * split into two longs.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GroupInviteResponseS2CPayload(
        String groupCode,
        boolean accepted,
        UUID targetPlayerId
) implements CustomPacketPayload {

    public static final Type<GroupInviteResponseS2CPayload> ID = MinecraftCompat.payloadType("group_invite_resp_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, GroupInviteResponseS2CPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeUtf(value.groupCode());
                buf.writeBoolean(value.accepted());
                // targetPlayerId must be non-null, since its bit accessors are called directly,
                // and its high half is written first.
                buf.writeLong(value.targetPlayerId().getMostSignificantBits());
                buf.writeLong(value.targetPlayerId().getLeastSignificantBits());
            }, buf -> {
                String groupCode = buf.readUtf();
                boolean accepted = buf.readBoolean();
                // The first readLong becomes the high half, since constructor arguments evaluate
                // left to right.
                UUID targetPlayerId = new UUID(buf.readLong(), buf.readLong());
                return new GroupInviteResponseS2CPayload(groupCode, accepted, targetPlayerId);
            }
    );

    @Override
    public Type<GroupInviteResponseS2CPayload> type() {
        return ID;
    }
}
