/*
 * Checks that the plugin's codec and the client mod's StreamCodecs agree. For each
 * client-to-server channel, it encodes a value with the mod's codec and checks that the plugin
 * decodes the same fields. For each server-to-client channel, it checks that the plugin's bytes
 * equal the mod's bytes for the same values and that the mod decodes them back. The last test
 * feeds the plugin malformed client bytes and expects exceptions.
 */
package com.ixtetro.voice.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteResponseC2SPayload;
import com.ixtetro.voice.net.c2s.MicStateC2SPayload;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.MicStateS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceDiagnosticsS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

/**
 * The plugin's channel bytes against the client mod's payload codecs: what the mod writes the plugin reads
 * field for field, and what the plugin writes is byte for byte what the mod writes for the same values
 * (so the mod reads it back), for every channel. Values reach the multi-byte VarInt/VarLong and UTF-8 cases.
 */
class BridgePayloadCodecTest {
    /**
     * Negative longs set the top bit, which checks that both sides write UUID halves as signed
     * big-endian longs.
     */
    private static final UUID A = new UUID(0x0123456789abcdefL, -2L);
    private static final UUID B = new UUID(-1L, 42L);
    /**
     * A 300-byte frame needs a two-byte VarInt length prefix, 0xAC 0x02.
     */
    private static final byte[] OPUS = new byte[300];

    static {
        Arrays.fill(OPUS, (byte) 0xA5);
    }

    /**
     * Runs the mod's encoder on a fresh buffer and returns exactly the bytes it wrote.
     */
    private static <T> byte[] mod(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, value);
        return buf.toByteArray();
    }

    /**
     * Runs the mod's decoder over bytes written by the plugin.
     */
    private static <T> T modReads(StreamCodec<RegistryFriendlyByteBuf, T> codec, byte[] bytes) {
        return codec.decode(new RegistryFriendlyByteBuf(bytes));
    }

    @Test
    void pluginReadsEveryClientChannelAsTheModWritesIt() {
        // seq 300000 lies between 2^14 and 2^21, so it takes a three-byte VarInt. The time -5
        // checks a negative big-endian long.
        byte[] voice = mod(VoiceFrameC2SPayload.CODEC, new VoiceFrameC2SPayload(A, 300_000, -5L, OPUS, true, 2, true, false, true, true));
        BridgePayloadCodec.VoiceFrameC2S v = BridgePayloadCodec.decodeVoiceFrameC2S(voice);
        assertEquals(List.of(A, 300_000, -5L, true, 2, true, false, true, true),
                List.of(v.sender(), v.seq(), v.clientTimeNanos(), v.pttHeld(), v.protocolVersion(), v.whisper(), v.priority(), v.megaphone(), v.walkieTalkie()));
        assertArrayEquals(OPUS, v.opusFrame());
        // An older client stops after the frame: the trailing fields take their defaults.
        BridgePayloadCodec.VoiceFrameC2S old = BridgePayloadCodec.decodeVoiceFrameC2S(Arrays.copyOf(voice, voice.length - 3));
        assertEquals(List.of(false, 0, false), List.of(old.pttHeld(), old.protocolVersion(), old.walkieTalkie()));

        assertEquals(new BridgePayloadCodec.MicStateC2S(true, 2),
                BridgePayloadCodec.decodeMicStateC2S(mod(MicStateC2SPayload.CODEC, new MicStateC2SPayload(true, 2))));
        // "Grüße" is five chars but seven UTF-8 bytes, because ü and ß take two bytes each. The
        // length prefix must count bytes, not chars.
        assertEquals(new BridgePayloadCodec.GroupActionC2S(BridgePayloadCodec.GroupAction.LEAVE, "000042", "Grüße", "pässwort", 200, 2),
                BridgePayloadCodec.decodeGroupActionC2S(mod(GroupActionC2SPayload.CODEC,
                        new GroupActionC2SPayload(GroupActionC2SPayload.Action.LEAVE, "000042", "Grüße", "pässwort", 200, 2))));
        assertEquals(new BridgePayloadCodec.GroupInviteC2S("123456", B, 2),
                BridgePayloadCodec.decodeGroupInviteC2S(mod(GroupInviteC2SPayload.CODEC, new GroupInviteC2SPayload("123456", B, 2))));
        assertEquals(new BridgePayloadCodec.GroupInviteResponseC2S("123456", true, 2),
                BridgePayloadCodec.decodeGroupInviteResponseC2S(mod(GroupInviteResponseC2SPayload.CODEC, new GroupInviteResponseC2SPayload("123456", true, 2))));
        // Maps each mod action to the plugin's action by name, so this fails if the two enums list
        // their constants in different orders.
        for (GroupAdminActionC2SPayload.AdminAction action : GroupAdminActionC2SPayload.AdminAction.values()) {
            // A mute duration of -1 goes out as a five-byte VarInt, which exercises the decoder's
            // fifth group.
            assertEquals(new BridgePayloadCodec.GroupAdminActionC2S("123456", BridgePayloadCodec.AdminAction.valueOf(action.name()),
                            B.toString(), "mod", 15, "desc", 40, -1, 2),
                    BridgePayloadCodec.decodeGroupAdminActionC2S(mod(GroupAdminActionC2SPayload.CODEC,
                            new GroupAdminActionC2SPayload("123456", action, B.toString(), "mod", 15, "desc", 40, -1, 2))));
        }
    }

    @Test
    void pluginWritesEveryServerChannelAsTheModDoes() {
        VoiceFrameS2CPayload frame = new VoiceFrameS2CPayload(A, 200, 123_456_789L, OPUS, false, true, true, false,
                VoiceFrameS2CPayload.DistanceBypassReason.ADMIN_LISTEN);
        // The plugin passes the reason as a plain int. The assertions check that 4 produces the
        // same byte the mod writes for ADMIN_LISTEN and that the mod reads it back as
        // ADMIN_LISTEN.
        byte[] plugin = BridgePayloadCodec.encodeVoiceFrameS2C(A, 200, 123_456_789L, OPUS, false, true, true, false, 4);
        assertArrayEquals(mod(VoiceFrameS2CPayload.CODEC, frame), plugin);
        assertEquals(VoiceFrameS2CPayload.DistanceBypassReason.ADMIN_LISTEN, modReads(VoiceFrameS2CPayload.CODEC, plugin).distanceBypassReason());
        // The eight-argument overload must match the mod's constructor that takes no bypass
        // reason.
        assertArrayEquals(mod(VoiceFrameS2CPayload.CODEC, new VoiceFrameS2CPayload(A, 1, 2L, OPUS, true, false, false, true)),
                BridgePayloadCodec.encodeVoiceFrameS2C(A, 1, 2L, OPUS, true, false, false, true));

        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        // 256 needs two VarInt bytes and 24454 needs three, so both multi-byte cases appear in the
        // config payload.
        byte[] config = BridgePayloadCodec.encodeServerConfigS2C(256, true, false, 128, true, 24454, 2, key, false, true);
        assertArrayEquals(mod(ServerConfigS2CPayload.CODEC, new ServerConfigS2CPayload(256, true, false, 128, true, 24454, 2, key, false, true)), config);
        assertArrayEquals(key, modReads(ServerConfigS2CPayload.CODEC, config).encryptionKey());

        byte[] mic = BridgePayloadCodec.encodeMicStateS2C(B, true);
        assertArrayEquals(mod(MicStateS2CPayload.CODEC, new MicStateS2CPayload(B, true)), mic);
        assertEquals(new MicStateS2CPayload(B, true), modReads(MicStateS2CPayload.CODEC, mic));

        // An empty error key is a single zero length byte.
        byte[] result = BridgePayloadCodec.encodeGroupActionResultS2C(true, "", "Grüße", "000042", 50, true);
        GroupActionResultS2CPayload resultPayload = new GroupActionResultS2CPayload(true, "", "Grüße", "000042", 50, true);
        assertArrayEquals(mod(GroupActionResultS2CPayload.CODEC, resultPayload), result);
        assertEquals(resultPayload, modReads(GroupActionResultS2CPayload.CODEC, result));

        // The plugin entries pass a null description and a null owner. The mod payload uses "" and
        // null instead, so the substitutes must produce the mod's bytes. The read-back must then
        // equal the payload with its null owner.
        byte[] sync = BridgePayloadCodec.encodeGroupSyncS2C(List.of(
                new BridgePayloadCodec.GroupSyncEntry("Squad", "000001", 2, 10, true, true, null, true, List.of(A, B), A),
                new BridgePayloadCodec.GroupSyncEntry("Lobby", "000002", 0, 50, false, false, "open", false, List.of(), null)));
        GroupSyncS2CPayload syncPayload = new GroupSyncS2CPayload(List.of(
                new GroupSyncS2CPayload.GroupEntry("Squad", "000001", 2, 10, true, true, "", true, List.of(A, B), A),
                new GroupSyncS2CPayload.GroupEntry("Lobby", "000002", 0, 50, false, false, "open", false, List.of(), null)));
        assertArrayEquals(mod(GroupSyncS2CPayload.CODEC, syncPayload), sync);
        assertEquals(syncPayload, modReads(GroupSyncS2CPayload.CODEC, sync));

        byte[] invite = BridgePayloadCodec.encodeGroupInviteS2C("000001", "Squad", A, "Alice", 1_700_000_000_000L);
        GroupInviteS2CPayload invitePayload = new GroupInviteS2CPayload("000001", "Squad", A, "Alice", 1_700_000_000_000L);
        assertArrayEquals(mod(GroupInviteS2CPayload.CODEC, invitePayload), invite);
        assertEquals(invitePayload, modReads(GroupInviteS2CPayload.CODEC, invite));

        byte[] answer = BridgePayloadCodec.encodeGroupInviteResponseS2C("000001", false, B);
        assertArrayEquals(mod(GroupInviteResponseS2CPayload.CODEC, new GroupInviteResponseS2CPayload("000001", false, B)), answer);
        assertEquals(new GroupInviteResponseS2CPayload("000001", false, B), modReads(GroupInviteResponseS2CPayload.CODEC, answer));

        // A null description on the plugin side must produce the same bytes as an empty one on the
        // mod side.
        byte[] admin = BridgePayloadCodec.encodeGroupAdminSyncS2C("000001", null, 12,
                List.of(new BridgePayloadCodec.RoleEntry("mod", 15)),
                List.of(new BridgePayloadCodec.MemberRoleEntry(A, "Alice", "", true, false),
                        new BridgePayloadCodec.MemberRoleEntry(B, "Bob", "mod", false, true)));
        GroupAdminSyncS2CPayload adminPayload = new GroupAdminSyncS2CPayload("000001", "", 12,
                List.of(new GroupAdminSyncS2CPayload.RoleEntry("mod", 15)),
                List.of(new GroupAdminSyncS2CPayload.MemberRoleEntry(A, "Alice", "", true, false),
                        new GroupAdminSyncS2CPayload.MemberRoleEntry(B, "Bob", "mod", false, true)));
        assertArrayEquals(mod(GroupAdminSyncS2CPayload.CODEC, adminPayload), admin);
        assertEquals(adminPayload, modReads(GroupAdminSyncS2CPayload.CODEC, admin));

        // -1, 0 and 500 cover the shifted encoding (sent as 0, 1 and 501). The counters include
        // 127 (one byte), 128 (two bytes) and 1 << 40 (six VarLong bytes).
        for (int recipients : new int[] {-1, 0, 500}) {
            byte[] diag = BridgePayloadCodec.encodeVoiceDiagnosticsS2C(1L << 40, 0, 127, 128, 5, recipients, true);
            VoiceDiagnosticsS2CPayload diagPayload = new VoiceDiagnosticsS2CPayload(1L << 40, 0, 127, 128, 5, recipients, true);
            assertArrayEquals(mod(VoiceDiagnosticsS2CPayload.CODEC, diagPayload), diag);
            assertEquals(recipients, modReads(VoiceDiagnosticsS2CPayload.CODEC, diag).lastRelayRecipients());
        }
    }

    @Test
    void malformedClientBytesAreRejected() {
        byte[] unknownAction = mod(GroupActionC2SPayload.CODEC, new GroupActionC2SPayload(GroupActionC2SPayload.Action.JOIN, "1", "", "", 0, 2));
        // Byte 0 is the action ordinal as a one-byte VarInt. GroupAction has three constants, so 3
        // is the first unknown ordinal.
        unknownAction[0] = 3;
        assertThrows(IllegalArgumentException.class, () -> BridgePayloadCodec.decodeGroupActionC2S(unknownAction));
        // The mod writes -1 as a five-byte VarInt. It decodes to -1, which the negative-seq check
        // rejects.
        byte[] negativeSeq = mod(VoiceFrameC2SPayload.CODEC, new VoiceFrameC2SPayload(A, -1, 0L, OPUS, false, 2));
        assertThrows(IllegalArgumentException.class, () -> BridgePayloadCodec.decodeVoiceFrameC2S(negativeSeq));
        byte[] truncated = mod(GroupInviteC2SPayload.CODEC, new GroupInviteC2SPayload("123456", B, 2));
        // Ten bytes hold the group code (one length byte plus six chars) and only three of the
        // UUID's sixteen, so getLong underflows. That is why the assertion expects
        // RuntimeException, not IllegalArgumentException.
        assertThrows(RuntimeException.class, () -> BridgePayloadCodec.decodeGroupInviteC2S(Arrays.copyOf(truncated, 10)));
    }
}
