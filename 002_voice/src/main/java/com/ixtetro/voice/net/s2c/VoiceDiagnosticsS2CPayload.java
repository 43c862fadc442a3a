/*
 * Sends the client counters from the voice relay: accepted frames, frames dropped for several
 * reasons, the recipient count of the last relay and whether encryption is active. The counters go
 * out as VarLongs. The recipient count is shifted by one so that any negative value travels as
 * zero and decodes as -1.
 */
package com.ixtetro.voice.net.s2c;

import com.ixtetro.voice.core.compat.MinecraftCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record VoiceDiagnosticsS2CPayload(
        long framesAccepted,
        long dropsMuted,
        long dropsForcedPtt,
        long dropsRateLimit,
        long dropsDecrypt,
        int lastRelayRecipients,
        boolean encryptionActive
) implements CustomPacketPayload {

    public static final Type<VoiceDiagnosticsS2CPayload> ID = MinecraftCompat.payloadType("voice_diag_s2c");

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceDiagnosticsS2CPayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                // VarLong keeps small counters compact, so a count of 100 takes one byte instead
                // of eight.
                buf.writeVarLong(value.framesAccepted());
                buf.writeVarLong(value.dropsMuted());
                buf.writeVarLong(value.dropsForcedPtt());
                buf.writeVarLong(value.dropsRateLimit());
                buf.writeVarLong(value.dropsDecrypt());
                // A non-negative n is sent as n+1 and any negative value as 0, so 3 goes out as 4
                // and -5 as 0.
                buf.writeVarInt(value.lastRelayRecipients() < 0 ? 0 : value.lastRelayRecipients() + 1);
                buf.writeBoolean(value.encryptionActive());
            },
            buf -> {
                long framesAccepted = buf.readVarLong();
                long dropsMuted = buf.readVarLong();
                long dropsForcedPtt = buf.readVarLong();
                long dropsRateLimit = buf.readVarLong();
                long dropsDecrypt = buf.readVarLong();
                // This undoes the shift, so 4 reads back as 3 and 0 as -1, and every negative
                // input arrives as -1.
                int lastRelayRecipients = buf.readVarInt() - 1;
                boolean encryptionActive = buf.readBoolean();
                return new VoiceDiagnosticsS2CPayload(framesAccepted, dropsMuted, dropsForcedPtt, dropsRateLimit, dropsDecrypt, lastRelayRecipients, encryptionActive);
            }
    );

    @Override
    public Type<VoiceDiagnosticsS2CPayload> type() {
        return ID;
    }
}
