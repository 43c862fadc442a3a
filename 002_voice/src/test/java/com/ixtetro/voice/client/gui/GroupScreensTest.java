/*
 * End-to-end tests that drive the client's group screens with GuiGame's scripted input lines. They
 * read back screen text, toasts, the saved config and the client's group state. Extra Player
 * connections act as other members by sending raw group payloads and reading the replies with next
 * or groups. All tests share one client, so the after-each hook returns it to no open screen and
 * no group. Checks of state that follows a server answer go through until, which takes a condition
 * and a label.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.gui.GuiGame.Player;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.ixtetro.voice.client.gui.GuiGame.MC;
import static com.ixtetro.voice.client.gui.GuiGame.config;
import static com.ixtetro.voice.client.gui.GuiGame.lines;
import static com.ixtetro.voice.client.gui.GuiGame.saved;
import static com.ixtetro.voice.client.gui.GuiGame.screen;
import static com.ixtetro.voice.client.gui.GuiGame.shows;
import static com.ixtetro.voice.client.gui.GuiGame.toast;
import static com.ixtetro.voice.client.gui.GuiGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** GS3-GS7: the group screen (G) and the screens reached from it, against the stand-in Fabric server. */
class GroupScreensTest {
    /** Leaves any group through the group screen's leave icon and closes the screens. */
    @AfterEach
    void leaveGroup() {
        while (MC.screen != null) lines("esc");
        // Leaves only while the client is still in a group. The leave icon is on the group screen,
        // hence key G first, and esc closes that screen once the code has cleared.
        if (!config().client().currentGroupCode().isEmpty()) {
            lines("key G", "click X");
            until(() -> config().client().currentGroupCode().isEmpty(), "the leave");
            lines("esc");
        }
    }

    /** A group made by another player; returns its code. */
    private static String create(Player owner, String name, String password) {
        // The other player creates the group with a limit of 5, so member counts in these tests
        // read as n/5.
        owner.send(new GroupActionC2SPayload(GroupActionC2SPayload.Action.CREATE, "", name, password, 5, 2));
        GroupActionResultS2CPayload result = owner.next(GroupActionResultS2CPayload.ID);
        assertTrue(result.success());
        return result.groupCode();
    }

    /** Creates a group through the wizard (no password, 10 members) and waits until the client is in it. */
    private static void wizard(String name) {
        // Steps through the wizard, typing the name into the field at 427 209 and keeping the
        // default size and the empty password.
        lines("key G", "click Create group", "click Next", "click 427 209", "type " + name, "click Next", "click Next", "click Create");
        // Returns only once the client's config names the new group, so callers can read its code
        // straight away.
        until(() -> config().client().currentGroupName().equals(name), "the group " + name);
    }

    @Test
    void gs3GroupScreenJoinsByCodeAndPasswordShowsMembersAndLeaves() {
        try (Player olga = new Player("Olga")) {
            String code = create(olga, "Olgas", "secret");
            lines("key G");
            assertInstanceOf(IxtetroVoiceGroupScreen.class, screen());
            // The locked group's row shows 1/5: the owner is alone.
            until(() -> shows("\uD83D\uDD12 Olgas") && shows("1/5"), "the locked group in the list");
            // A two-character code is refused with the six-digit hint.
            lines("click 304 200", "type 12", "click Join");
            toast("Enter the 6-digit group code");
            // Two backspaces erase the 12 before the real code is typed, and the second field then
            // gets a wrong password.
            lines("click 304 200", "key BACKSPACE", "key BACKSPACE", "type " + code, "click 304 222", "type wrong", "click Join");
            toast("Wrong password");
            // A click on the locked row clears the password field and gives it the focus, so the password is typed into it.
            lines("click \uD83D\uDD12 Olgas", "type secret", "click Join");
            until(() -> code.equals(config().client().currentGroupCode()), "the join");
            toast("Joined the group");
            // 2/5 now counts this client beside the owner.
            assertTrue(shows("Group: Olgas") && shows("Code " + code + " - 2/5 members"));
            until(() -> shows("Olga") && shows("Gui"), "the member rows");
            lines("click Mute");
            // The member mute is stored in the saved config, keyed by the member's UUID.
            assertTrue(saved().contains("\"" + olga.uuid + "\": true"), "a member mute is saved");
            lines("click G");
            assertTrue(shows("\uD83D\uDD12 Olgas"), "other groups shows the list beside the members");
            lines("click X");
            until(() -> config().client().currentGroupCode().isEmpty(), "the leave");
            toast("Left the group");
            // After the leave, the owner's list entry drops back to one member.
            olga.groups(s -> s.groups().stream().anyMatch(g -> g.code().equals(code) && g.members() == 1));
        }
    }

    @Test
    void gs4WizardCreatesTheGroupOthersSeeAndGs5InvitesAPlayer() {
        try (Player ivan = new Player("Ivan")) {
            lines("key G", "click Create group");
            assertInstanceOf(IxtetroVoiceGroupCreateWizardScreen.class, screen());
            // One + raises the default 10 to 11, and the password pw locks the group, as the
            // asserts below check.
            lines("click +", "click Next", "click 427 209", "type Crew", "click Next", "click 427 209", "type pw", "click Next", "click Create");
            until(() -> config().client().currentGroupName().equals("Crew"), "the created group");
            toast("Group created");
            assertEquals(11, config().client().currentGroupMax());
            assertTrue(config().client().currentGroupLocked());
            GroupSyncS2CPayload list = ivan.groups(s -> s.groups().stream().anyMatch(g -> g.name().equals("Crew")));
            GroupSyncS2CPayload.GroupEntry crew = list.groups().stream().filter(g -> g.name().equals("Crew")).findFirst().orElseThrow();
            assertTrue(crew.locked() && crew.maxMembers() == 11 && crew.members() == 1, "the other player's group list");

            lines("click +");
            assertInstanceOf(IxtetroVoiceInvitePlayerScreen.class, screen());
            until(() -> shows("Ivan"), "the player row");
            lines("click Invite");
            // The invite reaches Ivan naming this client's player, Gui, as the inviter.
            GroupInviteS2CPayload invite = ivan.next(GroupInviteS2CPayload.ID);
            assertEquals("Crew", invite.groupName());
            assertEquals("Gui", invite.inviterName());
            assertTrue(shows("Sent"));
        }
    }

    @Test
    void gs6InvitesInboxRejectsAndAccepts() {
        try (Player rhea = new Player("Rhea"); Player sol = new Player("Sol")) {
            String rejected = create(rhea, "Rheas", "");
            String accepted = create(sol, "Sols", "");
            // Rhea invites this client by its UUID into Rheas.
            rhea.send(new GroupInviteC2SPayload(rejected, MC.player.getUUID(), 2));
            lines("key G", "click I");
            assertInstanceOf(IxtetroVoiceInvitesScreen.class, screen());
            until(() -> shows("Rhea \u2192 Rheas"), "the invite");
            lines("click Reject");
            // Reject sends a refusal to the inviter and empties the inbox.
            assertFalse(rhea.next(GroupInviteResponseS2CPayload.ID).accepted());
            assertTrue(shows("No pending invites"));
            sol.send(new GroupInviteC2SPayload(accepted, MC.player.getUUID(), 2));
            until(() -> shows("Sol \u2192 Sols"), "the second invite");
            lines("click Accept");
            // Accept answers the inviter and moves this client into Sols.
            assertTrue(sol.next(GroupInviteResponseS2CPayload.ID).accepted());
            until(() -> accepted.equals(config().client().currentGroupCode()), "the accepted group");
            lines("click History");
            // History still lists both decisions after the inbox is empty.
            assertTrue(shows("\u2713 Accepted") && shows("\u2715 Rejected"));
            lines("click Done");
            assertTrue(shows("Group: Sols") && shows("Code " + accepted + " - 2/5 members"),
                    "back on the group screen, the accepted group");
        }
    }

    @Test
    void gs7AdminScreenEditsTheGroupItsRolesAndItsMembers() {
        try (Player kai = new Player("Kai")) {
            wizard("Team");
            String code = config().client().currentGroupCode();
            // Kai joins by code with no password, which gives the admin screen a second member to
            // act on.
            kai.send(new GroupActionC2SPayload(GroupActionC2SPayload.Action.JOIN, code, "", "", 0, 2));
            assertTrue(kai.next(GroupActionResultS2CPayload.ID).success());
            lines("click A");
            assertInstanceOf(IxtetroVoiceGroupAdminScreen.class, screen());
            until(() -> shows("Max members: 10"), "the admin sync");
            lines("click +", "click 427 236", "type Talk", "click Save");
            // After Save, the other player's list must show the new limit of 11 and the
            // description Talk.
            kai.groups(s -> s.groups().stream().anyMatch(g -> g.code().equals(code) && g.maxMembers() == 11 && g.description().equals("Talk")));

            // The two clicks on row 186 tick invite and kick, as the (IK) check below confirms,
            // before the role is named Mod.
            lines("click Roles", "click 266 186", "click 437 186", "click 427 234", "type Mod", "click Add role");
            until(() -> shows("Mod") && shows("(IK)"), "the new role");
            lines("click Members");
            until(() -> shows("Kai") && shows("\u2014"), "the member row");
            lines("click \u2014");
            until(() -> shows("Mod"), "the assigned role");
            // Mute goes through the duration picker, and choosing 5 min returns to the admin
            // screen. The row's button then switches to unmute, and a click on it switches it
            // back.
            lines("click \u25CF");
            assertInstanceOf(IxtetroVoiceMuteDurationScreen.class, screen());
            lines("click 5 min");
            assertInstanceOf(IxtetroVoiceGroupAdminScreen.class, screen());
            until(() -> shows("\u00D8"), "the mute");
            lines("click \u00D8");
            until(() -> shows("\u25CF"), "the unmute");
            // Kicking Kai leaves Kai's view of the group at one member.
            lines("click \u2716");
            kai.groups(s -> s.groups().stream().anyMatch(g -> g.code().equals(code) && g.members() == 1));
            until(() -> !shows("Kai"), "the kicked member gone");
            lines("click Roles", "click \u2717");
            until(() -> shows("No roles yet"), "the deleted role");
        }
    }

    @Test
    void adminRolePermissionsAreTheFourBoxesBits() {
        wizard("Perms");
        // Ticks all four permission boxes before naming the role All.
        lines("click A", "click Roles", "click 266 186", "click 437 186", "click 266 200", "click 437 200", "click 427 234", "type All",
                "click Add role");
        until(() -> shows("All") && shows("(IKMU)"), "invite, kick, mute and unmute");
        // Clicking three of the boxes again unticks them and leaves only kick, at 437 186. Three
        // backspaces erase All, which shows the name field keeps its text after Add role.
        lines("click 266 186", "click 266 200", "click 437 200", "click 427 234", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "type Kick", "click Add role");
        until(() -> shows("Kick") && shows("(K)"), "the boxes stay set after adding; kick alone");
        // Unticking kick leaves no box set, and four backspaces erase Kick.
        lines("click 437 186", "click 427 234", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type None",
                "click Add role");
        until(() -> shows("None") && shows("(\u2212)"), "no permission");
    }

    @Test
    void muteDurationsAreMinutesAndPermanentAfterTheParentIsBack() {
        // Each callback appends ? when a screen other than the parent is open, so a clean list
        // proves the parent is back before the choice is delivered.
        List<String> picked = new ArrayList<>();
        IxtetroVoiceInvitesScreen parent = new IxtetroVoiceInvitesScreen(null);
        MC.setScreen(parent);
        for (String label : List.of("1 min", "5 min", "15 min", "30 min", "60 min", "Until unmuted")) {
            MC.setScreen(new IxtetroVoiceMuteDurationScreen(parent, d -> picked.add(d + (MC.screen == parent ? "" : "?"))));
            lines("click " + label);
        }
        // Each timed choice arrives as its minutes, and the permanent one arrives as -1.
        assertEquals(List.of("1", "5", "15", "30", "60", "-1"), picked);
        lines("key G");
        assertTrue(screen() == null);
    }

    @Test
    void wizardStepsKeepTheSizeInTwoToFiftyAndTheNameInThreeToTwentyFourCharacters() {
        List<String> created = new ArrayList<>();
        // The callback joins name, max and password into one string, so a single equality checks
        // all three.
        MC.setScreen(new IxtetroVoiceGroupCreateWizardScreen(null, (name, max, password) -> created.add(name + "/" + max + "/" + password)));
        // Ten minus clicks from the default of 10 stop at 2.
        for (int i = 0; i < 10; i++) GuiGame.line("click -");
        assertTrue(shows("2") && shows("How many members at most?"));
        // Fifty plus clicks from 2 stop at 50.
        for (int i = 0; i < 50; i++) GuiGame.line("click +");
        assertTrue(shows("50"));
        // ab is one character short, so Next stays on the name step and shows the error.
        lines("click Next", "click 427 209", "type ab", "click Next");
        assertTrue(shows("The name must be 3 to 24 characters") && shows("What is the group called?"));
        lines("click 427 209", "type g");
        assertTrue(screen() instanceof IxtetroVoiceGroupCreateWizardScreen, "G typed into the name does not close the wizard");
        // abg plus 22 more letters makes 25, one over the limit.
        lines("type cdefghijklmnopqrstuvwx", "click Next");
        assertTrue(shows("What is the group called?"), "25 characters are too many");
        // One backspace trims the name to 24 characters, and Next moves on to the password step.
        lines("click 427 209", "key BACKSPACE", "click Next");
        assertTrue(shows("Password (leave empty for none)"));
        lines("click Back");
        assertTrue(shows("abgcdefghijklmnopqrstuvw"), "back shows the name again");
        // The password is typed with a space on each side, and the callback receives plain pw.
        lines("click Next", "click 427 209", "type  pw ", "click Next", "click Create");
        assertEquals(List.of("abgcdefghijklmnopqrstuvw/50/pw"), created);
        assertTrue(screen() == null);
        MC.setScreen(new IxtetroVoiceGroupCreateWizardScreen(null, (name, max, password) -> created.add(name)));
        // Back on a fresh wizard's first step closes it without ever calling the callback.
        lines("click Back");
        assertTrue(screen() == null && created.size() == 1, "back on the first step closes without creating");
    }
}
