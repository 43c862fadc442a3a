/*
 * Checks the voice relay end to end: boot-time config, zones and channel registration, and the
 * config, group list and mic states sent on joining. Each encrypted frame is decrypted, encrypted
 * again and forwarded to listeners. Who hears it depends on range, whisper and megaphone, zones,
 * groups and walkie-talkie channels. Players stand at x offsets from area(). hears expects a frame
 * from that speaker with the given bypass reason, and none expects no payload of that type. The
 * diagnostics test counts each reason a frame is dropped.
 */
package com.ixtetro.voice.fabric;

import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.fabric.FabricTestServer.Client;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.MicStateC2SPayload;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.MicStateS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceDiagnosticsS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;

import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static com.ixtetro.voice.fabric.FabricTestServer.area;
import static com.ixtetro.voice.fabric.FabricTestServer.console;
import static com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload.DistanceBypassReason.AMPLIFY_ZONE;
import static com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload.DistanceBypassReason.GROUP;
import static com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload.DistanceBypassReason.NONE;
import static com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload.DistanceBypassReason.WALKIE_TALKIE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FS1-FS4, FS8 and the relay rules, through IxtetroVoiceFabric in the stand-in Fabric server. */
class FabricServerVoiceTest {
    @Test
    void fs1BootReadsTheConfigAndRegistersReceiversAndCommands() throws Exception {
        String properties = Files.readString(FabricTestServer.GAME_DIR.resolve("config/voxasvoice-server.properties"));
        assertTrue(properties.contains("walkieTalkieEnabled=true"), "the existing file is read, not rewritten");
        // The preset zone comes from the existing config, with its corners as written there.
        assertTrue(console("voxasvoice zone list", "preset").getLast().contains("preset [mute] (5,0,5) -> (0,9,0)"));
        assertTrue(console("voxasvoice wt list", "nabled").getLast().contains("true"), "walkie-talkie on from the file");
        try (Client alice = new Client("BootAlice", area(), 0)) {
            Set<String> c2s = Stream.of("voice_frame_c2s", "mic_state_c2s", "group_action_c2s", "group_invite_c2s",
                    "group_invite_resp_c2s", "group_admin_action_c2s").map(p -> "voxasvoice:" + p).collect(Collectors.toSet());
            // Exactly these six client-to-server channels, no more.
            assertEquals(c2s, alice.serverChannels, "the six receivers are announced to the client");
        }
    }

    @Test
    void fs2JoinSendsConfigGroupsAndMicStates() {
        int x = area();
        try (Client alice = new Client("JoinAlice", x, 0)) {
            ServerConfigS2CPayload config = alice.config;
            assertEquals(48, config.voiceRange());
            assertTrue(config.serverLocked());
            assertTrue(config.forcedPtt(), "-Dvoxasvoice.forcedPtt=true");
            assertEquals(64, config.maxBitrateKbps());
            assertEquals(2, config.protocolVersion());
            assertEquals(16, config.encryptionKey().length);
            assertTrue(config.megaphoneAllowed() && config.priorityAllowed());
            alice.next(GroupSyncS2CPayload.ID);
            // Muting before bob joins shows that a joining player is sent the current mic states.
            alice.send(new MicStateC2SPayload(true, 2));
            FabricTestServer.sleep(300);
            try (Client bob = new Client("JoinBob", x, 5)) {
                // Both clients get the same key.
                assertArrayEquals(alice.config.encryptionKey(), bob.config.encryptionKey(), "one key per server start");
                bob.next(GroupSyncS2CPayload.ID);
                MicStateS2CPayload state = bob.next(MicStateS2CPayload.ID);
                assertEquals(alice.uuid, state.player());
                assertTrue(state.muted());
            }
            try (Client vanilla = Client.vanilla("JoinVanilla")) {
                // A client without the mod is sent no config.
                vanilla.none(ServerConfigS2CPayload.ID);
            }
        }
    }

    @Test
    void fs3VoiceFrameIsRelayedReEncryptedToPlayersInRange() {
        int x = area();
        // At 30 blocks, bob is inside the 48-block range; at 60, carol is outside.
        try (Client alice = new Client("RelayAlice", x, 0); Client bob = new Client("RelayBob", x + 30, 0);
             Client carol = new Client("RelayCarol", x + 60, 0)) {
            byte[] sent = VoiceCrypto.encrypt(FabricTestServer.OPUS, alice.config.encryptionKey());
            // The boolean is the flag whose false value counts as a forced push-to-talk drop in
            // the diagnostics test.
            alice.send(new VoiceFrameC2SPayload(alice.uuid, 7, 1L, sent, true, 2));
            VoiceFrameS2CPayload frame = bob.hears(alice, NONE);
            assertEquals(7, frame.seq());
            // Relayed bytes differ from those sent, so the frame is encrypted again and not copied
            // through.
            assertFalse(java.util.Arrays.equals(sent, frame.opusFrame()), "encrypted again, not forwarded");
            carol.none(VoiceFrameS2CPayload.ID);
        }
    }

    @Test
    void rangeIsShortenedByWhisperAndWidenedByMegaphoneWithinOneDimension() {
        int x = area();
        // Listeners at 4, 40 and 140 blocks, plus one at the same x in the nether.
        try (Client alice = new Client("RangeAlice", x, 0); Client near = new Client("RangeNear", x + 4, 0);
             Client mid = new Client("RangeMid", x + 40, 0); Client far = new Client("RangeFar", x + 140, 0);
             Client nether = new Client("RangeNether", x, 0)) {
            nether.moveTo(x, 64, 0, "minecraft:the_nether");
            alice.speak();
            near.hears(alice, NONE);
            mid.hears(alice, NONE);
            // Whisper alone reaches 4 but not 40; megaphone alone reaches 140. Both together reach
            // only the near listener, so whisper wins, and no mode crosses dimensions.
            alice.speak(true, false, false);
            near.hears(alice, NONE);
            mid.none(VoiceFrameS2CPayload.ID);
            alice.speak(false, true, false);
            near.hears(alice, NONE);
            mid.hears(alice, NONE);
            assertTrue(far.hears(alice, NONE).megaphone());
            alice.speak(true, true, false);
            near.hears(alice, NONE);
            far.none(VoiceFrameS2CPayload.ID);
            mid.none(VoiceFrameS2CPayload.ID);
            nether.none(VoiceFrameS2CPayload.ID);
        }
    }

    @Test
    void zonesMuteIsolateAndAmplify() {
        int x = area();
        // The amplify zone spans x..x+300, so bob at 200 blocks, well past the 48-block range,
        // still hears.
        console("voxasvoice zone create zAmp " + x + " 0 -10 " + (x + 300) + " 100 10 amplify", "created");
        console("voxasvoice zone create zMute " + (x + 500) + " 0 -10 " + (x + 510) + " 100 10 mute", "created");
        console("voxasvoice zone create zIso " + (x + 700) + " 0 -10 " + (x + 710) + " 100 10 isolate", "created");
        try (Client alice = new Client("ZoneAlice", x, 0); Client bob = new Client("ZoneBob", x + 200, 0)) {
            alice.speak();
            bob.hears(alice, AMPLIFY_ZONE);
            alice.moveTo(x + 505, 64, 0, "minecraft:overworld");
            bob.moveTo(x + 515, 64, 0, "minecraft:overworld");
            alice.speak();
            // Speaker inside the mute zone and listener just outside it: voice passes in neither
            // direction.
            bob.none(VoiceFrameS2CPayload.ID);
            bob.speak();
            alice.none(VoiceFrameS2CPayload.ID);
            alice.moveTo(x + 705, 64, 0, "minecraft:overworld");
            bob.moveTo(x + 715, 64, 0, "minecraft:overworld");
            alice.speak();
            bob.none(VoiceFrameS2CPayload.ID);
            // Across the isolate boundary nothing passes; with both inside it, the normal range
            // applies again.
            bob.moveTo(x + 709, 64, 0, "minecraft:overworld");
            alice.speak();
            bob.hears(alice, NONE);
        } finally {
            // The zones are removed even on failure, so other tests' areas stay unaffected.
            for (String zone : new String[] {"zAmp", "zMute", "zIso"}) console("voxasvoice zone remove " + zone, "removed");
        }
    }

    @Test
    void groupsAndWalkieTalkieChannelsBypassDistanceAndDimension() {
        int x = area();
        console("voxasvoice wt create relaych", "created");
        try (Client alice = new Client("BypassAlice", x, 0); Client bob = new Client("BypassBob", x + 500, 0);
             Client carol = new Client("BypassCarol", x, 0)) {
            carol.moveTo(x, 64, 0, "minecraft:the_nether");
            alice.act(new GroupActionC2SPayload(GroupActionC2SPayload.Action.CREATE, "", "Far", "", 5, 2));
            String code = alice.next(GroupActionResultS2CPayload.ID).groupCode();
            bob.act(new GroupActionC2SPayload(GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2));
            assertTrue(bob.next(GroupActionResultS2CPayload.ID).success());
            alice.speak();
            // A group member 500 blocks away hears with the GROUP reason.
            bob.hears(alice, GROUP);
            alice.command("voxaswt tune relaych");
            carol.command("voxaswt tune relaych");
            carol.chat("Tuned to channel");
            // The third flag sends over walkie-talkie: the channel member in the nether hears it
            // and the group member still does. Without the flag, the channel member hears nothing.
            alice.speak(false, false, true);
            assertTrue(carol.hears(alice, WALKIE_TALKIE).walkieTalkie());
            bob.hears(alice, GROUP);
            alice.speak();
            carol.none(VoiceFrameS2CPayload.ID);
        } finally {
            console("voxasvoice wt remove relaych", "removed");
        }
    }

    @Test
    void fs4MicStateReachesTheOtherPlayers() {
        int x = area();
        try (Client alice = new Client("MicAlice", x, 0); Client bob = new Client("MicBob", x + 1, 0)) {
            alice.send(new MicStateC2SPayload(true, 2));
            assertEquals(new MicStateS2CPayload(alice.uuid, true), bob.next(MicStateS2CPayload.ID));
            alice.send(new MicStateC2SPayload(false, 2));
            assertEquals(new MicStateS2CPayload(alice.uuid, false), bob.next(MicStateS2CPayload.ID));
            alice.none(MicStateS2CPayload.ID);
        }
    }

    @Test
    void fs8DiagnosticsCountEachCheckOfTheVoiceFrames() {
        int x = area();
        try (Client alice = new Client("DiagAlice", x, 0); Client bob = new Client("DiagBob", x + 1, 0)) {
            byte[] frame = VoiceCrypto.encrypt(FabricTestServer.OPUS, alice.config.encryptionKey());
            // Four bad frames: another player's id, protocol 1, the flag false, and 40 zero bytes
            // that fail decryption.
            alice.send(new VoiceFrameC2SPayload(bob.uuid, 0, 0, frame, true, 2));
            alice.send(new VoiceFrameC2SPayload(alice.uuid, 0, 0, frame, true, 1));
            alice.send(new VoiceFrameC2SPayload(alice.uuid, 0, 0, frame, false, 2));
            alice.send(new VoiceFrameC2SPayload(alice.uuid, 0, 0, new byte[40], true, 2));
            bob.none(VoiceFrameS2CPayload.ID);
            console("voxasvoice mute DiagAlice 1", "Muted");
            alice.speak();
            bob.none(VoiceFrameS2CPayload.ID);
            console("voxasvoice unmute DiagAlice", "Unmuted");
            for (int i = 0; i < 60; i++) alice.speak();
            int heard = bob.drain(VoiceFrameS2CPayload.ID);
            // 50 frames pass in a burst, plus any that refill during the loop.
            assertTrue(heard >= 50 && heard < 60, "burst of 50, then rate limited: " + heard);
            VoiceDiagnosticsS2CPayload diag = alice.next(VoiceDiagnosticsS2CPayload.ID);
            // Diagnostics arrive more than once, so up to two more reports are read until the
            // counts catch up.
            for (int i = 0; i < 2 && diag.framesAccepted() < heard + 1; i++) diag = alice.next(VoiceDiagnosticsS2CPayload.ID);
            assertEquals(heard + 1, diag.framesAccepted(), "frames past the rate limit, the bad one included");
            assertEquals(1, diag.dropsForcedPtt());
            assertEquals(1, diag.dropsMuted());
            // 60 - heard frames were rate limited.
            assertEquals(60 - heard, diag.dropsRateLimit());
            assertEquals(1, diag.dropsDecrypt());
            // The last relayed frame had one recipient.
            assertEquals(1, diag.lastRelayRecipients());
            assertTrue(diag.encryptionActive());
        }
    }

    @Test
    void groupMuteSilencesAMemberUntilUnmuted() {
        int x = area();
        try (Client owner = new Client("GmOwner", x, 0); Client member = new Client("GmMember", x + 1, 0)) {
            owner.act(new GroupActionC2SPayload(GroupActionC2SPayload.Action.CREATE, "", "Quiet", "", 5, 2));
            String code = owner.next(GroupActionResultS2CPayload.ID).groupCode();
            member.act(new GroupActionC2SPayload(GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2));
            member.next(GroupActionResultS2CPayload.ID);
            // A mute with -1 minutes lasts until unmuted. The admin result is not read, so the
            // short wait comes before speaking.
            owner.act(new GroupAdminActionC2SPayload(code, GroupAdminActionC2SPayload.AdminAction.MUTE_MEMBER,
                    member.uuid.toString(), "", 0, "", 0, -1, 2));
            FabricTestServer.sleep(300);
            member.speak();
            owner.none(VoiceFrameS2CPayload.ID);
            owner.act(new GroupAdminActionC2SPayload(code, GroupAdminActionC2SPayload.AdminAction.UNMUTE_MEMBER,
                    member.uuid.toString(), "", 0, "", 0, 0, 2));
            FabricTestServer.sleep(300);
            member.speak();
            // Even at one block, a group member's frame carries the GROUP reason rather than NONE.
            owner.hears(member, GROUP);
        }
    }
}
