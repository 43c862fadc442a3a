/*
 * Exercises groups through the mod's network payloads: clients send group, invite and admin
 * requests and read the server's replies from what each client received. group sends an action and
 * waits for its result. admin only sends, so each call is followed by reading the owner's next
 * admin sync or by checking that none arrives. Group lists also reach players outside the group,
 * which lets a non-member watch membership change.
 */
package com.ixtetro.voice.fabric;

import com.ixtetro.voice.fabric.FabricTestServer.Client;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload.AdminAction;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteResponseC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static com.ixtetro.voice.fabric.FabricTestServer.area;
import static com.ixtetro.voice.net.c2s.GroupActionC2SPayload.Action.CREATE;
import static com.ixtetro.voice.net.c2s.GroupActionC2SPayload.Action.JOIN;
import static com.ixtetro.voice.net.c2s.GroupActionC2SPayload.Action.LEAVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FS5-FS7, FS17 and the group and invite rules, through IxtetroVoiceFabric in the stand-in Fabric server. */
class FabricServerGroupTest {

    private static GroupActionResultS2CPayload group(Client client, GroupActionC2SPayload.Action action, String code, String name,
                                                     String password, int max) {
        // The last argument is protocol version 2; the protocol test shows version 1 is refused.
        client.act(new GroupActionC2SPayload(action, code, name, password, max, 2));
        return client.next(GroupActionResultS2CPayload.ID);
    }

    private static void admin(Client owner, String code, AdminAction action, UUID target, String role, int perms, String description,
                              int max, int minutes) {
        // The payload carries the target as text, so a null target becomes an empty string.
        owner.act(new GroupAdminActionC2SPayload(code, action, target == null ? "" : target.toString(), role, perms, description, max, minutes, 2));
    }

    /** The group with this code in the client's latest group list, or null. */
    private static GroupSyncS2CPayload.GroupEntry entry(Client client, String code) {
        GroupSyncS2CPayload sync = client.latest(GroupSyncS2CPayload.ID);
        // A null result means the code is absent from the newest list, which is how a deleted
        // group is detected.
        return sync.groups().stream().filter(g -> g.code().equals(code)).findFirst().orElse(null);
    }

    private static GroupAdminSyncS2CPayload.MemberRoleEntry member(Client owner, Client member) {
        // Reads the owner's next admin sync and throws if the member has no row in it.
        return owner.next(GroupAdminSyncS2CPayload.ID).memberRoles().stream().filter(m -> m.memberId().equals(member.uuid)).findFirst().orElseThrow();
    }

    @Test
    void fs5CreateJoinAndLeaveWithResultsAndGroupListsToAll() {
        int x = area();
        try (Client alice = new Client("GrpAlice", x, 0); Client bob = new Client("GrpBob", x, 0); Client carol = new Client("GrpCarol", x, 0)) {
            // Takes one group list from each client first, so later reads see lists sent after
            // this test's actions.
            for (Client c : List.of(alice, bob, carol)) c.next(GroupSyncS2CPayload.ID);
            // The name comes back trimmed; the code is six digits with no leading zero; a password
            // makes the group locked.
            GroupActionResultS2CPayload created = group(alice, CREATE, "", "  Team  ", "secret", 2);
            assertTrue(created.success());
            assertEquals("Team", created.groupName());
            assertTrue(created.groupCode().matches("[1-9]\\d{5}"), created.groupCode());
            assertEquals(2, created.groupMax());
            assertTrue(created.groupLocked());
            String code = created.groupCode();
            assertTrue(group(alice, JOIN, code, "", "secret", 0).success(), "a sole member joins his own group");
            GroupSyncS2CPayload.GroupEntry seen = entry(bob, code);
            assertEquals(1, seen.members());
            assertFalse(seen.isMember());
            assertEquals(alice.uuid, seen.ownerId());
            assertTrue(entry(alice, code).isOwner());
            assertEquals("wrong_password", group(bob, JOIN, code, "", "nope", 0).errorKey());
            // Spaces around the code are trimmed on join.
            GroupActionResultS2CPayload joined = group(bob, JOIN, " " + code + " ", "", "secret", 0);
            assertTrue(joined.success());
            assertEquals(java.util.Set.of(alice.uuid, bob.uuid), java.util.Set.copyOf(entry(carol, code).memberIds()));
            // With max 2 reached, full is returned even for a wrong password.
            assertEquals("full", group(carol, JOIN, code, "", "nope", 0).errorKey(), "capacity is checked before the password");
            assertTrue(group(bob, LEAVE, "", "", "", 0).success());
            assertEquals(1, entry(carol, code).members());
            assertTrue(group(alice, LEAVE, "", "", "", 0).success());
            // After the last member leaves, joining by the old code gives invalid_code.
            assertEquals(null, entry(carol, code), "the last member leaving deletes the group");
            assertEquals("invalid_code", group(carol, JOIN, code, "", "", 0).errorKey());
        }
    }

    @Test
    void groupRequestsAreCheckedForProtocolNameSizeAndRate() {
        try (Client dave = new Client("GrpDave", area(), 0)) {
            // Sent with version 1 directly, since the helper always uses 2.
            dave.act(new GroupActionC2SPayload(CREATE, "", "Old", "", 5, 1));
            assertEquals("protocol_mismatch", dave.next(GroupActionResultS2CPayload.ID).errorKey());
            assertEquals("invalid_name", group(dave, CREATE, "", "   ", "", 5).errorKey());
            // An all-space name and a 33-character name are both rejected.
            assertEquals("invalid_name", group(dave, CREATE, "", "x".repeat(33), "", 5).errorKey());
            GroupActionResultS2CPayload small = group(dave, CREATE, "", "Small", "", 0);
            // max 0 is raised to 2 and 80 is capped to 50; no password leaves the group unlocked.
            assertEquals(2, small.groupMax());
            assertFalse(small.groupLocked());
            assertEquals(50, group(dave, CREATE, "", "Big", "", 80).groupMax());
            FabricTestServer.sleep(2000);
            for (int i = 0; i < 5; i++) dave.send(new GroupActionC2SPayload(LEAVE, "", "", "", 0, 2));
            List<String> keys = new java.util.ArrayList<>();
            for (int i = 0; i < 5; i++) keys.add(dave.next(GroupActionResultS2CPayload.ID).errorKey());
            // An empty error key means the request passed; of the five sent after the pause, the
            // fifth is rate_limited, a burst of four.
            assertEquals(List.of("", "", "", "", "rate_limited"), keys, "burst of 4");
        }
    }

    @Test
    void fs6InvitesAreDeliveredAnsweredAndTheInviterTold() {
        int x = area();
        try (Client alice = new Client("InvAlice", x, 0); Client bob = new Client("InvBob", x, 0); Client carol = new Client("InvCarol", x, 0)) {
            String code = group(alice, CREATE, "", "Club", "pw", 5).groupCode();
            alice.act(new GroupInviteC2SPayload(code, bob.uuid, 2));
            GroupInviteS2CPayload invite = bob.next(GroupInviteS2CPayload.ID);
            assertEquals(code, invite.groupCode());
            assertEquals("Club", invite.groupName());
            assertEquals(alice.uuid, invite.inviterPlayerId());
            assertEquals("InvAlice", invite.inviterName());
            long left = invite.expiresAtEpochMs() - System.currentTimeMillis();
            // The 55–60 s window allows for delay between sending and this check.
            assertTrue(left > 55_000 && left <= 60_000, "expires in 60 s: " + left);
            bob.act(new GroupInviteResponseC2SPayload(code, true, 2));
            // The inviter is told the code, the answer and who answered.
            assertEquals(new GroupInviteResponseS2CPayload(code, true, bob.uuid), alice.next(GroupInviteResponseS2CPayload.ID));
            // Accepting an invite joins without the group's password.
            assertTrue(bob.next(GroupActionResultS2CPayload.ID).success(), "joined without the password");
            assertEquals(code, bob.next(GroupAdminSyncS2CPayload.ID).groupCode());
            assertEquals(2, alice.next(GroupAdminSyncS2CPayload.ID).memberRoles().size());
            // A plain member without a role may not invite, so nothing reaches the invitee.
            bob.act(new GroupInviteC2SPayload(code, carol.uuid, 2));
            carol.none(GroupInviteS2CPayload.ID);
            alice.act(new GroupInviteC2SPayload(code, carol.uuid, 2));
            carol.next(GroupInviteS2CPayload.ID);
            carol.act(new GroupInviteResponseC2SPayload(code, false, 2));
            // A decline is reported to the inviter and joins nothing.
            assertFalse(alice.next(GroupInviteResponseS2CPayload.ID).accepted());
            carol.none(GroupActionResultS2CPayload.ID);
            // The invite is used up by the decline; a later accept does nothing and tells no one.
            carol.act(new GroupInviteResponseC2SPayload(code, true, 2));
            carol.none(GroupActionResultS2CPayload.ID);
            alice.none(GroupInviteResponseS2CPayload.ID);
        }
    }

    @Test
    void fs7OwnerManagesInfoRolesKicksAndMutes() {
        int x = area();
        try (Client alice = new Client("AdmAlice", x, 0); Client bob = new Client("AdmBob", x, 0); Client carol = new Client("AdmCarol", x, 0)) {
            String code = group(alice, CREATE, "", "Crew", "", 5).groupCode();
            group(bob, JOIN, code, "", "", 0);
            admin(alice, code, AdminAction.UPDATE_INFO, null, "", 0, " Our crew ", 1, 0);
            GroupAdminSyncS2CPayload sync = alice.next(GroupAdminSyncS2CPayload.ID);
            assertEquals("Our crew", sync.description());
            // max 1 is raised to the current two members, and the description is trimmed.
            assertEquals(2, sync.maxMembers(), "never below the members");
            admin(alice, code, AdminAction.UPDATE_INFO, null, "", 0, "d".repeat(129), 9, 0);
            sync = alice.next(GroupAdminSyncS2CPayload.ID);
            assertEquals("Our crew", sync.description(), "too long: kept");
            // The description and the max are checked separately: the too-long text is dropped but
            // max 9 still applies.
            assertEquals(9, sync.maxMembers());
            admin(alice, code, AdminAction.CREATE_ROLE, null, "Mod", 1, "", 0, 0);
            assertEquals(List.of(new GroupAdminSyncS2CPayload.RoleEntry("Mod", 1)), alice.next(GroupAdminSyncS2CPayload.ID).roles());
            bob.act(new GroupInviteC2SPayload(code, carol.uuid, 2));
            carol.none(GroupInviteS2CPayload.ID);
            // The role is found in any case, and its perms value 1 lets the member invite.
            admin(alice, code, AdminAction.SET_ROLE, bob.uuid, "MOD", 0, "", 0, 0);
            assertEquals("Mod", member(alice, bob).roleName());
            bob.act(new GroupInviteC2SPayload(code, carol.uuid, 2));
            assertEquals(bob.uuid, carol.next(GroupInviteS2CPayload.ID).inviterPlayerId(), "the role's invite bit");
            admin(alice, code, AdminAction.DELETE_ROLE, null, "mod", 0, "", 0, 0);
            // Several syncs may have queued after the delete, so the newest is read.
            sync = alice.latest(GroupAdminSyncS2CPayload.ID);
            assertTrue(sync.roles().isEmpty());
            assertTrue(sync.memberRoles().stream().allMatch(m -> m.roleName().isEmpty()), "members lose the deleted role");
            admin(alice, code, AdminAction.MUTE_MEMBER, bob.uuid, "", 0, "", 0, 0);
            assertTrue(member(alice, bob).isMuted(), "0 minutes counts as 1");
            admin(alice, code, AdminAction.UNMUTE_MEMBER, bob.uuid, "", 0, "", 0, 0);
            assertFalse(member(alice, bob).isMuted());
            // A plain member cannot kick the owner and the owner cannot kick himself; neither
            // sends the owner a sync.
            admin(bob, code, AdminAction.KICK_MEMBER, alice.uuid, "", 0, "", 0, 0);
            admin(alice, code, AdminAction.KICK_MEMBER, alice.uuid, "", 0, "", 0, 0);
            alice.none(GroupAdminSyncS2CPayload.ID);
            admin(alice, code, AdminAction.KICK_MEMBER, bob.uuid, "", 0, "", 0, 0);
            assertEquals(1, alice.next(GroupAdminSyncS2CPayload.ID).memberRoles().size());
            // The kicked player's group list shows him outside the group.
            assertFalse(entry(bob, code).isMember());
            admin(alice, code, AdminAction.QUERY_ADMIN, null, "", 0, "", 0, 0);
            // QUERY_ADMIN resends the sync, and the earlier max of 9 is still kept.
            assertEquals(9, alice.next(GroupAdminSyncS2CPayload.ID).maxMembers());
        }
    }

    @Test
    void fs17LeavingHandsTheGroupOverAndDropsInvites() {
        int x = area();
        try (Client bob = new Client("LeaveBob", x, 0); Client carol = new Client("LeaveCarol", x, 0)) {
            String code;
            // The inner try closes this client early, so the owner leaves while the others stay
            // connected.
            try (Client alice = new Client("LeaveAlice", x, 0)) {
                code = group(alice, CREATE, "", "Handed", "", 5).groupCode();
                group(bob, JOIN, code, "", "", 0);
                alice.act(new GroupInviteC2SPayload(code, carol.uuid, 2));
                carol.next(GroupInviteS2CPayload.ID);
            }
            // The owner's pending invite went with him, so accepting it does nothing.
            carol.act(new GroupInviteResponseC2SPayload(code, true, 2));
            carol.none(GroupActionResultS2CPayload.ID);
            // Clearing bob's queued lists and then having another player create a group means the
            // next list bob reads was sent after the owner left.
            bob.clear(GroupSyncS2CPayload.ID);
            group(carol, CREATE, "", "Other", "", 5);
            GroupSyncS2CPayload.GroupEntry handed = entry(bob, code);
            // The only remaining member becomes the owner.
            assertEquals(bob.uuid, handed.ownerId());
            assertEquals(List.of(bob.uuid), handed.memberIds());
            admin(bob, code, AdminAction.QUERY_ADMIN, null, "", 0, "", 0, 0);
            assertTrue(bob.next(GroupAdminSyncS2CPayload.ID).memberRoles().getFirst().isOwner(), "the new owner may manage");
        }
    }
}
