/*
 * Tests the plugin end to end through PaperHost. Each test starts a server in a fresh temporary
 * directory and joins clients that either announce the mod's channels or announce nothing. It then
 * checks what those clients receive, the console replies, and the groups.yml and mutes.yml files
 * on disk. host adds a freshly probed UDP port to every configuration, so the relay never binds a
 * port left taken by another run. Small helpers send group and admin payloads and read the replies
 * through each Client's per-channel cursor. Assertions that something did not arrive, such as
 * noMore or an empty list, follow a sync round trip so that anything in flight has already been
 * delivered.
 */
package com.ixtetro.voice.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload.AdminAction;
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

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs PP1-PP17: the plugin as the Paper host enables it, with stand-in clients speaking the mod's payloads. */
class PaperPluginTest {
    /**
     * Voice payload bytes; tests compare the decrypted relayed frame against them.
     */
    private static final byte[] OPUS = {1, 2, 3, 4, 5};
    private static final String OVERWORLD = "minecraft:overworld";

    @TempDir
    Path dir;

    private PaperHost host(Object... settings) throws Exception {
        // Copies the settings into an array two slots longer and appends udp.port, e.g. host("a",
        // 1) becomes ("a", 1, "udp.port", port).
        Object[] all = Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "udp.port";
        all[settings.length + 1] = PaperHost.freeUdpPort();
        return new PaperHost(dir, all);
    }

    private static GroupActionResultS2CPayload group(PaperHost.Client c, GroupActionC2SPayload.Action action,
                                                     String code, String name, String password, int max, int version) {
        c.send("group_action_c2s", GroupActionC2SPayload.CODEC, new GroupActionC2SPayload(action, code, name, password, max, version));
        // Takes the next unread result, so results must be consumed in order. Results from
        // payloads sent outside this helper, as in the rate-limit test, have to be read off first.
        return c.next("group_action_result_s2c", GroupActionResultS2CPayload.CODEC);
    }

    private static String create(PaperHost.Client c, String name) {
        // Creates an open group (empty password) with capacity 5 at protocol version 2, and
        // returns its code.
        return group(c, GroupActionC2SPayload.Action.CREATE, "", name, "", 5, 2).groupCode();
    }

    private static void admin(PaperHost.Client c, String code, AdminAction action, UUID target, String role, int perms, int minutes) {
        // A null target becomes an empty string; the other fields this helper never varies are
        // fixed, and the version is always 2.
        c.send("group_admin_action_c2s", GroupAdminActionC2SPayload.CODEC, new GroupAdminActionC2SPayload(
                code, action, target == null ? "" : target.toString(), role, perms, "", 0, minutes, 2));
    }

    private static GroupSyncS2CPayload.GroupEntry lastGroup(PaperHost.Client c) {
        // Syncs first so any group_sync_s2c caused by earlier actions has arrived. last ignores
        // the read cursor, and the helper returns null when the newest list holds no group.
        c.sync();
        var groups = c.last("group_sync_s2c", GroupSyncS2CPayload.CODEC).groups();
        return groups.isEmpty() ? null : groups.get(0);
    }

    private static String file(Path path) throws Exception {
        // A missing file reads as empty, so contains checks fail instead of throwing.
        return Files.exists(path) ? Files.readString(path) : "";
    }

    // PP1
    @Test
    void enableWritesDefaultConfigWithSecretStartsRelayAndLoadsGroupsAndMutes() throws Exception {
        Path data = dir.resolve("plugins/VoxasVoice");
        Files.createDirectories(data);
        // The data folder is seeded before start, so the plugin should load exactly one group and
        // one mute on enable.
        Files.writeString(data.resolve("groups.yml"), "groups:\n  '000042':\n    name: Lobby\n    pinned: true\n");
        // The muted player is a random UUID; the status check only counts it as muted=1.
        Files.writeString(data.resolve("mutes.yml"), "mutes:\n  " + UUID.randomUUID() + ": 4102444800000\n");
        // Built without host(), so no config.yml exists beforehand; the file checked next is the
        // one the plugin writes itself.
        try (PaperHost h = new PaperHost(dir)) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
            assertEquals(48, config.getInt("voice.rangeBlocks", 0));
            // The secret must be 64 lowercase hex digits, and tokenSecret must hold the same
            // value.
            assertTrue(config.getString("hmac.secret", "").matches("[0-9a-f]{64}"));
            assertEquals(config.getString("hmac.secret", ""), config.getString("tokenSecret", ""));
            String status = h.run("voxasvoice status");
            // Without host() no udp.port override is set, so status shows the default port from
            // the bundled config.
            assertTrue(status.contains(" groups=1 ") && status.contains(" muted=1 ")
                    && status.contains("udpEnabled=true udpPort=24454"), status);
            // members=0/10: the loaded group has no members, and the capacity comes out as 10
            // although the seeded yml sets none.
            assertEquals("[IxtetroVoice] code=000042 name=Lobby members=0/10 locked=false pinned=true", h.run("voxasvoice group list"));
        }
    }

    // PP2
    @Test
    void modClientGetsServerConfigGroupListAndMicStates() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            ServerConfigS2CPayload config = alice.last("server_config_s2c", ServerConfigS2CPayload.CODEC);
            assertEquals(48, config.voiceRange());
            assertEquals(2, config.protocolVersion());
            assertEquals(16, config.encryptionKey().length);
            // The advertised UDP port must be the port the relay actually bound, as reported by
            // the plugin.
            assertTrue(config.udpRelayEnabled() && config.udpPort() == h.plugin().getUdpRelayPort());
            assertTrue(config.megaphoneAllowed() && config.priorityAllowed());
            // Alice mutes herself and syncs, so the server holds her state before Bob joins; Bob's
            // first mic_state_s2c must then be a backfill about Alice.
            alice.send("mic_state_c2s", MicStateC2SPayload.CODEC, new MicStateC2SPayload(true, 2));
            alice.sync();
            PaperHost.Client bob = h.join("Bob", true);
            MicStateS2CPayload backfill = bob.next("mic_state_s2c", MicStateS2CPayload.CODEC);
            assertEquals(alice.uuid, backfill.player());
            assertTrue(backfill.muted());
            assertTrue(bob.last("group_sync_s2c", GroupSyncS2CPayload.CODEC).groups().isEmpty());
            // Waits until Alice has received four server_config_s2c payloads in total.
            h.tickUntil(() -> alice.all("server_config_s2c").size() == 4);
        }
    }

    // PP3
    @Test
    void voiceReachesInstalledPlayersInRangeAndAdminListenersAnywhere() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            PaperHost.Client carol = h.join("Carol", true);
            PaperHost.Client dave = h.join("Dave", false);
            PaperHost.Client erin = h.join("Erin", true);
            // Distances run along x: Bob at 30 should hear, Carol at 49 lies past the 48-block
            // range, and Erin is in another dimension far away, so only admin listening can reach
            // her.
            bob.moveTo(30, 0, OVERWORLD);
            carol.moveTo(49, 0, OVERWORLD);
            erin.moveTo(5000, 0, "minecraft:the_end");
            h.run("perm Erin voxasvoice.admin.listen");
            // Waits until the permission counts Erin as an admin listener before Alice talks;
            // otherwise Erin would miss the frame.
            h.tickUntil(() -> h.run("voxasvoice status").contains(" adminListeners=1 "));
            alice.talk(OPUS, false, 2);
            assertEquals(VoiceFrameS2CPayload.DistanceBypassReason.ADMIN_LISTEN,
                    erin.next("voice_frame_s2c", VoiceFrameS2CPayload.CODEC).distanceBypassReason());
            VoiceFrameS2CPayload frame = bob.next("voice_frame_s2c", VoiceFrameS2CPayload.CODEC);
            assertEquals(alice.uuid, frame.speaker());
            assertEquals(VoiceFrameS2CPayload.DistanceBypassReason.NONE, frame.distanceBypassReason());
            assertArrayEquals(OPUS, VoiceCrypto.decrypt(frame.opusFrame(), bob.key()));
            // Syncing Alice, Carol and Dave ensures any frame meant for Carol or Dave has been
            // delivered before the test asserts none came. Dave, without the mod, must get nothing
            // at all.
            alice.sync();
            carol.sync();
            dave.sync();
            assertTrue(carol.noMore("voice_frame_s2c") && dave.all("voice_frame_s2c").isEmpty());
        }
    }

    // PP3 rules: the range follows the speaker's dimension; other worlds never hear.
    @Test
    void rangeIsScaledByTheDimensionAndBoundToTheWorld() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            // Each row holds the speaker's dimension, the listener's dimension, the listener's x,
            // and whether the listener should hear. 30 blocks apart in the nether is out of range
            // while 20 is in, 70 in the end is in, and the same coordinates in different
            // dimensions are never heard.
            String[][] cases = {
                {"minecraft:the_nether", "minecraft:the_nether", "30", "false"},
                {"minecraft:the_nether", "minecraft:the_nether", "20", "true"},
                {"minecraft:the_end", "minecraft:the_end", "70", "true"},
                {OVERWORLD, "minecraft:the_nether", "0", "false"},
            };
            for (String[] c : cases) {
                alice.moveTo(0, 0, c[0]);
                bob.moveTo(Double.parseDouble(c[2]), 0, c[1]);
                alice.talk(OPUS, false, 2);
                alice.sync();
                bob.sync();
                // Heard means a frame beyond the cursor; drain then skips it so the next row
                // starts clean.
                assertEquals(Boolean.parseBoolean(c[3]), !bob.noMore("voice_frame_s2c"), String.join(" ", c));
                bob.drain("voice_frame_s2c");
            }
        }
    }

    // PP3 rules: each check drops the frame before relay and counts it; dropped frames spend no tokens.
    @Test
    void framesFailingForcedPttVersionSenderOrRateLimitAreDropped() throws Exception {
        // A burst of 1 with a refill of 1 per second lets exactly one frame through the rate
        // limiter within the test.
        try (PaperHost h = host("voice.forcedPtt", true, "voice.voiceFrameRateLimitBurst", 1.0, "voice.voiceFrameRateLimitPps", 1.0)) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            // Five frames in order: non-PTT while PTT is forced, an outdated version 1, a frame
            // claiming Bob as its sender, then two valid PTT frames. The three refused frames
            // spend no tokens, so the first valid frame gets the single token and the second is
            // rate-limited, for four drops in total.
            alice.talk(OPUS, false, 2);
            alice.talk(OPUS, true, 1);
            alice.send("voice_frame_c2s", VoiceFrameC2SPayload.CODEC,
                    new VoiceFrameC2SPayload(bob.uuid, 9, 0L, VoiceCrypto.encrypt(OPUS, alice.key()), true, 2));
            alice.talk(OPUS, true, 2);
            alice.talk(OPUS, true, 2);
            bob.next("voice_frame_s2c", VoiceFrameS2CPayload.CODEC);
            alice.sync();
            bob.sync();
            assertTrue(bob.noMore("voice_frame_s2c"));
            String status = h.run("voxasvoice status");
            assertTrue(status.contains(" framesIn=1 framesOut=1 drops=4 ") && status.contains("dropRateLimit=1 "), status);
            // Per-player counters: the forced-PTT drop and the rate drop each count once for
            // Alice.
            assertTrue(h.run("voxasvoice check Alice").contains("drops[muted=0,ptt=1,rate=1,decrypt=0]"));
        }
    }

    // PP4
    @Test
    void micStateChangesReachOtherPlayersOnceAndAreReleasedOnQuit() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            // The same muted state is sent twice; Bob must get exactly one update and Alice none
            // about herself.
            alice.send("mic_state_c2s", MicStateC2SPayload.CODEC, new MicStateC2SPayload(true, 2));
            alice.send("mic_state_c2s", MicStateC2SPayload.CODEC, new MicStateC2SPayload(true, 2));
            assertTrue(bob.next("mic_state_s2c", MicStateS2CPayload.CODEC).muted());
            alice.sync();
            bob.sync();
            assertTrue(bob.noMore("mic_state_s2c") && alice.all("mic_state_s2c").isEmpty());
            // Alice's quit releases her state, so Bob receives an unmuted update for her.
            alice.net.leave();
            MicStateS2CPayload released = bob.next("mic_state_s2c", MicStateS2CPayload.CODEC);
            assertEquals(alice.uuid, released.player());
            assertFalse(released.muted());
        }
    }

    // PP5
    @Test
    void groupsAreCreatedJoinedAndLeftAndKeptInGroupsYml() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            // The surrounding spaces are trimmed from the name, and the password makes the group
            // locked.
            GroupActionResultS2CPayload created = group(alice, GroupActionC2SPayload.Action.CREATE, "", " Squad ", "pw", 5, 2);
            assertTrue(created.success() && created.groupLocked());
            assertEquals("Squad", created.groupName());
            String code = created.groupCode();
            assertTrue(code.matches("\\d{6}"));
            GroupSyncS2CPayload.GroupEntry seen = lastGroup(bob);
            assertEquals(code, seen.code());
            assertFalse(seen.isMember());
            assertEquals(alice.uuid, seen.ownerId());
            assertEquals("wrong_password", group(bob, GroupActionC2SPayload.Action.JOIN, code, "", "nope", 0, 2).errorKey());
            assertTrue(group(bob, GroupActionC2SPayload.Action.JOIN, code, "", "pw", 0, 2).success());
            assertEquals(2, lastGroup(bob).members());
            // The ticks give the plugin time to write groups.yml, which the test reads straight
            // from disk.
            h.ticks(20);
            String yml = file(h.data().resolve("groups.yml"));
            assertTrue(yml.contains(code) && yml.contains(alice.uuid.toString()) && yml.contains(bob.uuid.toString()), yml);
            assertTrue(group(bob, GroupActionC2SPayload.Action.LEAVE, "", "", "", 0, 2).success());
            assertEquals(1, lastGroup(alice).members());
            h.ticks(20);
            assertFalse(file(h.data().resolve("groups.yml")).contains(bob.uuid.toString()));
        }
    }

    // PP5 rules: every refusal has its error key.
    @Test
    void groupActionsAreRefusedWithTheirErrorKeys() throws Exception {
        // Group actions are limited to 1 per second. Carol's five LEAVE actions are expected to
        // give four successes and then rate_limited.
        try (PaperHost h = host("voice.groupActionRateLimitPps", 1.0)) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            PaperHost.Client carol = h.join("Carol", true);
            // Sent directly rather than through group, so all five go out before any result is
            // read.
            for (int i = 0; i < 5; i++) {
                carol.send("group_action_c2s", GroupActionC2SPayload.CODEC, new GroupActionC2SPayload(GroupActionC2SPayload.Action.LEAVE, "", "", "", 0, 2));
            }
            for (int i = 0; i < 4; i++) {
                assertTrue(carol.next("group_action_result_s2c", GroupActionResultS2CPayload.CODEC).success());
            }
            assertEquals("rate_limited", carol.next("group_action_result_s2c", GroupActionResultS2CPayload.CODEC).errorKey());
            // Each refusal comes from one bad input: protocol version 1, a name of two characters,
            // and a code of three digits. Alice and Bob then fill the capacity-2 group, so Dave's
            // join is refused as full.
            assertEquals("protocol_mismatch", group(alice, GroupActionC2SPayload.Action.CREATE, "", "Squad", "", 2, 1).errorKey());
            assertEquals("invalid_name", group(alice, GroupActionC2SPayload.Action.CREATE, "", "ab", "", 2, 2).errorKey());
            String code = group(alice, GroupActionC2SPayload.Action.CREATE, "", "Pair", "", 2, 2).groupCode();
            assertEquals("invalid_code", group(bob, GroupActionC2SPayload.Action.JOIN, "123", "", "", 0, 2).errorKey());
            assertTrue(group(bob, GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2).success());
            assertEquals("full", group(h.join("Dave", true), GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2).errorKey());
        }
    }

    // PP6
    @Test
    void invitedPlayerAcceptsAndJoinsAndTheInviterHearsOfIt() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            String code = create(alice, "Squad");
            alice.send("group_invite_c2s", GroupInviteC2SPayload.CODEC, new GroupInviteC2SPayload(code, bob.uuid, 2));
            GroupInviteS2CPayload invite = bob.next("group_invite_s2c", GroupInviteS2CPayload.CODEC);
            assertEquals(code, invite.groupCode());
            assertEquals("Alice", invite.inviterName());
            alice.sync();
            assertTrue(alice.chat.contains("[IxtetroVoice] Invite sent to Bob."), alice.chat.toString());
            bob.send("group_invite_resp_c2s", GroupInviteResponseC2SPayload.CODEC, new GroupInviteResponseC2SPayload(code, true, 2));
            GroupInviteResponseS2CPayload answer = alice.next("group_invite_resp_s2c", GroupInviteResponseS2CPayload.CODEC);
            assertTrue(answer.accepted() && answer.targetPlayerId().equals(bob.uuid));
            assertTrue(bob.next("group_action_result_s2c", GroupActionResultS2CPayload.CODEC).success());
            assertTrue(lastGroup(bob).isMember());
            // The result goes first: the group list after it replaces the client's provisional entry for the group.
            assertTrue(bob.order.lastIndexOf("group_action_result_s2c") < bob.order.lastIndexOf("group_sync_s2c"),
                    bob.order.toString());
            // The owner's admin view lists both members once Bob has joined.
            assertEquals(2, alice.next("group_admin_sync_s2c", GroupAdminSyncS2CPayload.CODEC).memberRoles().size());
        }
    }

    // PP6 rules: only members may invite; a repeat invite replaces the first one and its 60 s expiry.
    @Test
    void invitesNeedMembershipAndARepeatInviteOutlivesTheFirstTimer() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            PaperHost.Client carol = h.join("Carol", true);
            String code = create(alice, "Squad");
            // Carol is not a member, so her invite is refused in chat and Bob gets nothing.
            carol.send("group_invite_c2s", GroupInviteC2SPayload.CODEC, new GroupInviteC2SPayload(code, bob.uuid, 2));
            carol.sync();
            assertTrue(carol.chat.contains("[IxtetroVoice] Invite failed: you are not in that group."));
            alice.send("group_invite_c2s", GroupInviteC2SPayload.CODEC, new GroupInviteC2SPayload(code, bob.uuid, 2));
            bob.next("group_invite_s2c", GroupInviteS2CPayload.CODEC);
            // 600 ticks pass after the first invite and 700 after the second. At 20 ticks per
            // second, the first invite's 60 s timer would have fired before Bob answers, so the
            // successful accept shows that the repeat invite replaced it.
            h.ticks(600);
            alice.send("group_invite_c2s", GroupInviteC2SPayload.CODEC, new GroupInviteC2SPayload(code, bob.uuid, 2));
            bob.next("group_invite_s2c", GroupInviteS2CPayload.CODEC);
            h.ticks(700);
            bob.send("group_invite_resp_c2s", GroupInviteResponseC2SPayload.CODEC, new GroupInviteResponseC2SPayload(code, true, 2));
            assertTrue(bob.next("group_action_result_s2c", GroupActionResultS2CPayload.CODEC).success());
        }
    }

    // PP7
    @Test
    void ownerManagesRolesMutesAndKicksAndRoleHoldersActWithinTheirRights() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            PaperHost.Client carol = h.join("Carol", true);
            String code = create(alice, "Squad");
            group(bob, GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2);
            group(carol, GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2);
            // Creates the role kicker with permission bits 2; the test expects it to allow kicking
            // but not UPDATE_INFO.
            admin(alice, code, AdminAction.CREATE_ROLE, null, "kicker", 2, 0);
            assertEquals(new GroupAdminSyncS2CPayload.RoleEntry("kicker", 2),
                    alice.next("group_admin_sync_s2c", GroupAdminSyncS2CPayload.CODEC).roles().get(0));
            admin(alice, code, AdminAction.SET_ROLE, bob.uuid, "kicker", 0, 0);
            assertTrue(alice.next("group_admin_sync_s2c", GroupAdminSyncS2CPayload.CODEC).memberRoles().stream()
                    .anyMatch(m -> m.memberId().equals(bob.uuid) && m.roleName().equals("kicker")));
            admin(alice, code, AdminAction.MUTE_MEMBER, carol.uuid, "", 0, 5);
            assertTrue(alice.next("group_admin_sync_s2c", GroupAdminSyncS2CPayload.CODEC).memberRoles().stream()
                    .anyMatch(m -> m.memberId().equals(carol.uuid) && m.isMuted()));
            // Carol is muted inside the group, so Alice must receive no frame from her.
            carol.talk(OPUS, false, 2);
            carol.sync();
            alice.sync();
            assertTrue(alice.all("voice_frame_s2c").isEmpty());
            // Bob lacks the right for UPDATE_INFO, so no admin sync reaches him and a line about
            // the unauthorized action is logged.
            admin(bob, code, AdminAction.UPDATE_INFO, null, "", 0, 0);
            bob.sync();
            assertTrue(bob.all("group_admin_sync_s2c").isEmpty() && h.log.stream().anyMatch(l -> l.startsWith("Unauthorized admin action by Bob")));
            admin(bob, code, AdminAction.KICK_MEMBER, carol.uuid, "", 0, 0);
            // After the kick two members remain, and Carol's own list no longer marks her as a
            // member.
            assertEquals(2, bob.next("group_admin_sync_s2c", GroupAdminSyncS2CPayload.CODEC).memberRoles().size());
            assertFalse(lastGroup(carol).isMember());
        }
    }

    // PP8
    @Test
    void diagnosticsArePushedWhenTheCountersChange() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            h.join("Bob", true);
            alice.talk(OPUS, false, 2);
            alice.sync();
            // The ticks let the diagnostics push run after the counters changed.
            h.ticks(100);
            VoiceDiagnosticsS2CPayload diag = alice.next("voice_diag_s2c", VoiceDiagnosticsS2CPayload.CODEC);
            assertEquals(1, diag.framesAccepted());
            assertEquals(1, diag.lastRelayRecipients());
            assertTrue(diag.encryptionActive());
            // Nothing changed since the last push, so another 100 ticks must bring no further
            // diagnostics.
            h.ticks(100);
            alice.sync();
            assertTrue(alice.noMore("voice_diag_s2c"));
        }
    }

    // PP9
    @Test
    void reloadAppliesTheEditedConfigAndResendsItToModClients() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            // The four initial configs are awaited and skipped, so next returns only the resend
            // that reload causes.
            h.tickUntil(() -> alice.all("server_config_s2c").size() == 4);
            alice.drain("server_config_s2c");
            Path configFile = h.data().resolve("config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile.toFile());
            // A fresh port shows that reload rebinds the relay and advertises the new port.
            int port = PaperHost.freeUdpPort();
            config.set("voice.rangeBlocks", 10);
            config.set("udp.port", port);
            config.save(configFile.toFile());
            assertEquals("IxtetroVoice config reloaded.", h.run("voxasvoice reload"));
            ServerConfigS2CPayload sent = alice.next("server_config_s2c", ServerConfigS2CPayload.CODEC);
            assertEquals(10, sent.voiceRange());
            assertEquals(port, sent.udpPort());
            assertTrue(h.run("voxasvoice status").contains("udpPort=" + port + " "));
        }
    }

    // PP10, with the permission rules of plugin.yml: admin commands are for operators.
    @Test
    void statusCountsTheLiveStateForOperatorsOnly() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", false);
            create(alice, "Squad");
            // Bob is muted from the console, which makes status report muted=1.
            h.run("voxasvoice mute Bob");
            bob.command("voxasvoice status");
            assertEquals("You do not have permission.", bob.lastChat());
            // Bob is refused until op makes him an operator; the same command then returns the
            // counters.
            assertEquals("Made Bob a server operator", h.run("op Bob"));
            bob.command("voxasvoice status");
            assertTrue(bob.lastChat().startsWith("[IxtetroVoice] sessions=0 installed=1 groups=1 pendingInvites=0 "
                    + "pendingTransferGrace=0 muted=1 adminListeners=0 udpEnabled=true"), bob.lastChat());
        }
    }

    // PP11
    @Test
    void checkDiagnosesAPlayerFoundByAnyNameOrUuid() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", false);
            assertTrue(h.run("voxasvoice check Bob").contains("diagnosis: PROBLEM: client mod not detected"));
            // A lowercase name still finds Alice.
            String check = h.run("voxasvoice check alice");
            assertTrue(check.startsWith("[IxtetroVoice] player=Alice") && check.contains("online=true installed=true")
                    && check.contains("mod connected but no voice frames received yet"), check);
            alice.talk(OPUS, false, 2);
            alice.sync();
            // Bob has no mod, so Alice's frame has no recipient and the diagnosis reports that.
            assertTrue(h.run("voxasvoice check Alice").contains("voice flowing but the last frame reached nobody"));
            bob.net.leave();
            h.tickUntil(() -> h.server.getPlayerExact("Bob") == null);
            // An offline player is looked up by UUID once the server no longer lists him.
            assertTrue(h.run("voxasvoice check " + bob.uuid).contains("diagnosis: player is offline"));
            assertTrue(h.run("voxasvoice check Nobody").contains("Player not found: Nobody"));
        }
    }

    // PP12
    @Test
    void muteSilencesAPlayerAndIsKeptInTheMutesFileUntilUnmute() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            assertEquals("[IxtetroVoice] Muted Alice for 5 minute(s).", h.run("voxasvoice mute Alice 5"));
            // The mute is written to mutes.yml right away, with no ticks in between.
            assertTrue(file(h.data().resolve("mutes.yml")).contains(alice.uuid.toString()));
            alice.talk(OPUS, false, 2);
            alice.sync();
            bob.sync();
            assertTrue(bob.all("voice_frame_s2c").isEmpty());
            assertTrue(h.run("voxasvoice check Alice").contains("PROBLEM: server-muted for another "));
            assertEquals("[IxtetroVoice] Unmuted Alice.", h.run("voxasvoice unmute Alice"));
            assertFalse(file(h.data().resolve("mutes.yml")).contains(alice.uuid.toString()));
            // After unmute Alice's next frame reaches Bob again.
            alice.talk(OPUS, false, 2);
            bob.next("voice_frame_s2c", VoiceFrameS2CPayload.CODEC);
            assertEquals("Invalid minutes: soon", h.run("voxasvoice mute Alice soon"));
            assertEquals("[IxtetroVoice] Player not found: Nobody", h.run("voxasvoice mute Nobody"));
        }
    }

    // PP13
    @Test
    void consoleListsRenamesPinsAndClosesGroups() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            String code = create(alice, "Squad");
            // The filter after list matches the name regardless of case.
            assertEquals("[IxtetroVoice] code=" + code + " name=Squad members=1/5 locked=false pinned=false", h.run("voxasvoice group list squad"));
            assertEquals("[IxtetroVoice] No groups found.", h.run("voxasvoice group list other"));
            assertEquals("[IxtetroVoice] Group " + code + " renamed to Night Watch.", h.run("voxasvoice group rename " + code + " Night Watch"));
            assertEquals("Night Watch", lastGroup(alice).name());
            h.run("voxasvoice group pin " + code + " on");
            // The pin keeps the group after its last member leaves, showing members=0/5.
            group(alice, GroupActionC2SPayload.Action.LEAVE, "", "", "", 0, 2);
            assertTrue(h.run("voxasvoice group list").contains("members=0/5 locked=false pinned=true"));
            assertEquals("[IxtetroVoice] Closed group " + code + ".", h.run("voxasvoice group close " + code));
            assertNull(lastGroup(alice));
            // The ticks give the plugin time to rewrite groups.yml without the closed group.
            h.ticks(20);
            assertFalse(file(h.data().resolve("groups.yml")).contains(code));
        }
    }

    // PP14 (its effect on UDP paging is in UdpRelayTest), with the rules of the command.
    @Test
    void radioSetWritesTheChannelOntoTheHeldWalkieTalkie() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            // Each refusal must come before the next precondition is met: an empty hand, then an
            // item that is not a COMPASS, then a frequency outside 0-999.
            alice.command("voxasvoice radio set 7");
            assertEquals("[IxtetroVoice] You must hold an item in your main hand.", alice.lastChat());
            h.run("give Alice STICK");
            alice.command("voxasvoice radio set 7");
            assertEquals("[IxtetroVoice] You must hold a COMPASS.", alice.lastChat());
            assertEquals("Gave COMPASS to Alice", h.run("give Alice COMPASS"));
            alice.command("voxasvoice radio set 1000");
            assertEquals("Invalid frequency (0-999).", alice.lastChat());
            alice.command("voxasvoice radio set 7");
            assertEquals("[IxtetroVoice] Radio set to frequency 7.", alice.lastChat());
            ItemMeta meta = h.server.getPlayerExact("Alice").getInventory().getItemInMainHand().getItemMeta();
            assertEquals("\u00A7aCh: 7", meta.getDisplayName());
            assertEquals(24454, meta.getCustomModelData());
            // From the console there is no player holding an item, so the command is refused.
            assertEquals("Only players can use this command.", h.run("voxasvoice radio set 7"));
        }
    }

    // PP15
    @Test
    void aQuittingPlayerLeavesHisGroupAfterTheGraceOrAtOnceOnProxyTransfer() throws Exception {
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            PaperHost.Client bob = h.join("Bob", true);
            PaperHost.Client carol = h.join("Carol", true);
            String code = create(alice, "Squad");
            group(bob, GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2);
            group(carol, GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2);
            // Bob's quit starts a grace period rather than removing him from the group at once.
            bob.net.leave();
            h.tickUntil(() -> h.server.getPlayerExact("Bob") == null);
            assertTrue(h.run("voxasvoice status").contains(" pendingTransferGrace=1 "));
            // The payload is Bob's UUID as 16 bytes, most significant half first. It comes from
            // Alice, so it names another player and is ignored.
            alice.net.sendPayload("voxasvoice:proxy_transfer",
                    ByteBuffer.allocate(16).putLong(bob.uuid.getMostSignificantBits()).putLong(bob.uuid.getLeastSignificantBits()).array());
            assertEquals(3, lastGroup(alice).members(), "a transfer naming another player is ignored");
            // Bob is removed once his grace period ends.
            h.tickUntil(() -> lastGroup(alice).members() == 2);
            // Carol announces her own transfer before leaving, so she leaves the group at once
            // with no grace and no extra ticks.
            carol.net.sendPayload("voxasvoice:proxy_transfer",
                    ByteBuffer.allocate(16).putLong(carol.uuid.getMostSignificantBits()).putLong(carol.uuid.getLeastSignificantBits()).array());
            carol.net.leave();
            h.tickUntil(() -> h.server.getPlayerExact("Carol") == null);
            assertEquals(1, lastGroup(alice).members());
        }
    }

    // PP16
    @Test
    void healthSummaryIsLoggedEveryInterval() throws Exception {
        // With an interval of 1 s, 40 ticks at 20 ticks per second produce two summaries.
        try (PaperHost h = host("logging.healthSummaryIntervalSec", 1)) {
            h.ticks(40);
            assertEquals(2, h.log.stream().filter(l -> l.startsWith("[health] sessions=0 installed=0 groups=0 ")).count());
        }
    }

    // PP17
    @Test
    void disableKeepsGroupsAndMutesAndReleasesTheUdpPort() throws Exception {
        String code;
        int port;
        UUID aliceId;
        try (PaperHost h = host()) {
            PaperHost.Client alice = h.join("Alice", true);
            aliceId = alice.uuid;
            code = create(alice, "Squad");
            h.run("voxasvoice mute Alice 30");
            port = h.plugin().getUdpRelayPort();
        }
        // Binding the same port after close proves the relay released it.
        try (DatagramSocket rebind = new DatagramSocket(port)) {
            assertEquals(port, rebind.getLocalPort());
        }
        assertTrue(file(dir.resolve("plugins/VoxasVoice/groups.yml")).contains(aliceId.toString()));
        assertTrue(file(dir.resolve("plugins/VoxasVoice/mutes.yml")).contains(aliceId.toString()));
        // A second server in the same directory must reload the group and the mute from disk;
        // members=1/5 shows that Alice stays a member while offline.
        try (PaperHost h = new PaperHost(dir)) {
            assertTrue(h.run("voxasvoice group list").contains("code=" + code + " name=Squad members=1/5"));
            assertTrue(h.run("voxasvoice status").contains(" muted=1 "));
        }
    }
}
