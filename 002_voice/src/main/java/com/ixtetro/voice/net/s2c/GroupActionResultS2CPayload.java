/*
 * Carries the outcome of a group action from server to client: a success flag, an error key, and
 * the affected group's name, code, member cap and locked state. The codec writes these six fields
 * in a fixed order and reads them back in that same order, with no optional or defaulted fields.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GroupActionResultS2CPayload(
        boolean success,
        String errorKey,
        String groupName,
        String groupCode,
        int groupMax,
        boolean groupLocked
) implements CustomPacketPayload {

    public static final Type<GroupActionResultS2CPayload> ID = MinecraftCompat.payloadType("group_action_result_s2c");

    /**
     * The encoder and decoder must stay in lockstep, because adding or reordering a field on one
     * side without the other shifts every later read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GroupActionResultS2CPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBoolean(value.success());
                buf.writeUtf(value.errorKey());
                buf.writeUtf(value.groupName());
                buf.writeUtf(value.groupCode());
                // groupMax goes out as a VarInt, so a small cap such as 8 takes a single byte
                // instead of four.
                buf.writeVarInt(value.groupMax());
                buf.writeBoolean(value.groupLocked());
            }, buf -> {
                boolean success = buf.readBoolean();
                String errorKey = buf.readUtf();
                String groupName = buf.readUtf();
                String groupCode = buf.readUtf();
                int groupMax = buf.readVarInt();
                boolean groupLocked = buf.readBoolean();
                return new GroupActionResultS2CPayload(success, errorKey, groupName, groupCode, groupMax, groupLocked);
            }
    );

    @Override
    public Type<GroupActionResultS2CPayload> type() {
        return ID;
    }
}
