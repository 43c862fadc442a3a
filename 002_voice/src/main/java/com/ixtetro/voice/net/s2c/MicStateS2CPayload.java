/*
 * Reports one player's microphone mute state to the client as a UUID plus a muted flag. The
 * encoder writes the UUID's high and low longs and then a boolean, 17 bytes in all, and the
 * decoder reads them in that order.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MicStateS2CPayload(UUID player, boolean muted) implements CustomPacketPayload {

    public static final Type<MicStateS2CPayload> ID = MinecraftCompat.payloadType("mic_state_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, MicStateS2CPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeLong(value.player().getMostSignificantBits());
                buf.writeLong(value.player().getLeastSignificantBits());
                buf.writeBoolean(value.muted());
            }, buf -> {
                // Left-to-right argument evaluation makes the first long the high half, matching
                // the encoder.
                UUID player = new UUID(buf.readLong(), buf.readLong());
                boolean muted = buf.readBoolean();
                return new MicStateS2CPayload(player, muted);
            }
    );

    @Override
    public Type<MicStateS2CPayload> type() {
        return ID;
    }
}
