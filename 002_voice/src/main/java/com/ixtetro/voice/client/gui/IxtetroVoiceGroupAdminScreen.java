/*
 * Shows a three-tab admin panel for one voice group, where the client edits the description and
 * member limit, defines roles from four permission bits, and kicks, mutes or assigns roles to
 * members, sending each change as a GroupAdminActionC2SPayload. On the first init it asks the
 * server for the group's admin data with QUERY_ADMIN. The reply arrives through applySync, which
 * replaces the cached roles and members and rebuilds every widget. Each build creates vanilla
 * widgets for the active tab, and the extract methods draw custom pills, labels and lists over
 * their bounds every frame, moving list buttons to follow the scroll offset. The build, render,
 * click and scroll code each recompute the same layout offsets from panelY, so a change to one
 * must be made in all of them.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload.AdminAction;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.platform.IxtetroNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Group admin panel — 3 tabs: Settings / Roles / Members.
 * GROUP_KEY or Done button closes.
 */
public final class IxtetroVoiceGroupAdminScreen extends Screen {

    // ── Layout constants ──────────────────────────────────────────────────────
    private static final int PANEL_W       = 360;
    /**
     * Panel height depends on the tab: currentPanelHeight picks one of these three, and the Done
     * button and each list's lower edge are measured up from it, so the Members list ends at
     * panelY + 224 - 14 - 18 - 6 = panelY + 186.
     */
    private static final int PANEL_H_SETTINGS = 188;
    private static final int PANEL_H_ROLES = 242;
    private static final int PANEL_H_MEMBERS = 224;
    private static final int PADDING       = 14;
    private static final int CONTROL_H     = 18;
    private static final int ROW_H         = 20;
    private static final int SECTION_GAP   = 10;
    /**
     * ROLE_PERM_GRID_ROW_GAP is the vertical step between the two checkbox rows (62 and 76
     * relative to panelY), and ROLE_PERM_GRID_TOTAL_H reserves 34px for the grid before the role
     * name field.
     */
    private static final int ROLE_PERM_GRID_ROW_GAP = 14;
    private static final int ROLE_PERM_GRID_TOTAL_H = 34;
    private static final int ROLE_NAME_SECTION_GAP = 10;
    /**
     * Colors are ARGB ints with alpha in the top byte, so LIST_BG at 0x88 is about half opaque
     * over the panel fill.
     */
    private static final int INNER_DARK    = 0xCC120F18;
    private static final int LIST_BG       = 0x8820152A;
    private static final int BTN_BG        = 0xB015101E;
    private static final int BTN_BG_HOVER  = 0xE0251C34;
    private static final int BTN_TEXT      = 0xFFF3E7FF;
    /**
     * Alpha for each glow ring in drawPanel: index 0 is the ring 1px outside the panel, index 1
     * the ring 2px outside.
     */
    private static final int[] GLOW_ALPHAS = {0x18, 0x0D};

    // ── Permission bits ───────────────────────────────────────────────────────
    private static final int PERM_INVITE = 1;
    /**
     * Each permission is a distinct bit, so a role's mask is their OR: invite plus mute is 1 | 4 =
     * 5, which permStr shows as IM.
     */
    private static final int PERM_KICK   = 2;
    private static final int PERM_MUTE   = 4;
    private static final int PERM_UNMUTE = 8;

    // ── State ─────────────────────────────────────────────────────────────────
    private final Screen parent;
    /**
     * Every payload this screen sends carries groupCode, and applySync drops any sync whose code
     * differs.
     */
    private final String groupCode;
    private final String groupName;
    /**
     * Edited locally by the − and + buttons and sent to the server only when Save is pressed; a
     * sync overwrites it, dropping an unsaved change.
     */
    private int currentMaxMembers;
    private String currentDescription = "";
    /**
     * Both lists are replaced wholesale by applySync and are the source for the per-row button
     * lists, which are rebuilt whenever these change.
     */
    private final List<GroupAdminSyncS2CPayload.RoleEntry> roles       = new ArrayList<>();
    private final List<GroupAdminSyncS2CPayload.MemberRoleEntry> memberRoles = new ArrayList<>();

    /**
     * Recomputed by every init; panelH follows the active tab.
     */
    private int panelX;
    private int panelY;
    private int panelH;

    /**
     * Any value other than 0 or 1 is treated as Members by buildActiveTab and currentPanelHeight.
     */
    private int tab = 0; // 0=Settings, 1=Roles, 2=Members

    // Tab 0 — Settings
    private EditBox descriptionBox;
    private Button maxPlusBtn;
    private Button maxMinusBtn;
    private Button saveInfoBtn;

    // Tab 1 — Roles
    private EditBox roleNameBox;
    /**
     * Indices 0 to 3 line up with PERM_INVITE, PERM_KICK, PERM_MUTE and PERM_UNMUTE and with the
     * labels in renderRolesTab. The array is never reset by init, so toggles survive tab switches and
     * syncs.
     */
    private boolean[] rolePerms = new boolean[4]; // invite, kick, mute, unmute
    private Button addRoleBtn;
    private final List<Button> roleDeleteBtns = new ArrayList<>();
    /**
     * Pixel offset into the role list, kept across rebuilds and clamped each frame in
     * renderRolesTab.
     */
    private int roleScroll = 0;

    // Tab 2 — Members
    private final List<Button> kickBtns       = new ArrayList<>();
    private final List<Button> muteBtns       = new ArrayList<>();
    private final List<Button> roleAssignBtns = new ArrayList<>();
    /**
     * Pixel offset into the member list; scrolling only changes this value, and renderMembersTab
     * moves the row buttons to match.
     */
    private int memberScroll = 0;

    // Tab bar
    private Button tabSettings;
    private Button tabRoles;
    private Button tabMembers;

    /**
     * Keeps the QUERY_ADMIN request to one per screen instance, even though init runs again on
     * every tab switch, sync and window resize.
     */
    private boolean syncRequested = false;

    // ─────────────────────────────────────────────────────────────────────────

    public IxtetroVoiceGroupAdminScreen(Screen parent, String groupCode, String groupName, int maxMembers) {
        // The screen starts with no roles, members or description; they fill in when the server
        // answers the query sent from init.
        super(Component.translatable("voxasvoice.admin.title"));
        this.parent = parent;
        this.groupCode = groupCode;
        this.groupName = groupName;
        this.currentMaxMembers = maxMembers;
    }

    public void applySync(GroupAdminSyncS2CPayload payload) {
        // A sync for another group is ignored, so an open panel shows only its own group's data.
        if (!payload.groupCode().equals(groupCode)) return;
        // A null description becomes empty so the description box can always be set from it.
        currentDescription  = payload.description() != null ? payload.description() : "";
        currentMaxMembers   = payload.maxMembers();
        roles.clear();
        roles.addAll(payload.roles());
        memberRoles.clear();
        memberRoles.addAll(payload.memberRoles());
        // Rebuilding recreates every row button from the new lists; it also resets the description
        // box to the synced text and gives the role name box a fresh, empty field.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // panelH must be set first, since the tab row, the Done button and the tab layouts below
        // read it.
        panelH = currentPanelHeight();
        panelX = (width - PANEL_W) / 2;
        // Centered vertically but never closer than 6px to the top: for a window 200 high the
        // Roles panel (242) would start at -21, so it is pinned to 6.
        panelY = Math.max(6, (height - panelH) / 2);

        // Three equal tabs share the 332px inner width: 110px each, drawn 108 wide to leave a 2px
        // gap.
        int tabW = (PANEL_W - PADDING * 2) / 3;
        // Tabs sit 28px below the panel top, under the title drawn at panelY + 10.
        int tabY = panelY + 14 + 14;

        tabSettings = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.admin.tab.settings"), b -> {
            tab = 0;
            // Switching tabs rebuilds everything so the panel height and the tab's own widgets
            // change; scroll offsets and the permission toggles are kept.
            rebuildWidgets();
        }).bounds(panelX + PADDING, tabY, tabW - 2, CONTROL_H).build());

        tabRoles = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.admin.tab.roles"), b -> {
            tab = 1;
            rebuildWidgets();
        }).bounds(panelX + PADDING + tabW, tabY, tabW - 2, CONTROL_H).build());

        tabMembers = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.admin.tab.members"), b -> {
            tab = 2;
            rebuildWidgets();
        }).bounds(panelX + PADDING + tabW * 2, tabY, tabW - 2, CONTROL_H).build());

        // Done
        addRenderableWidget(Button.builder(Component.translatable("voxasvoice.button.done"), b -> {
            // Returns to the screen this panel was opened from rather than closing to the game.
            if (minecraft != null) minecraft.setScreen(parent);
        }).bounds(panelX + PADDING, panelY + panelH - PADDING - CONTROL_H, PANEL_W - PADDING * 2, CONTROL_H).build());

        // Tab widgets are added after the shared ones, so the tab buttons and Done exist on every
        // tab.
        buildActiveTab();

        if (!syncRequested) {
            syncRequested = true;
            // The arguments after the action are slots the other actions fill: member id, role
            // name, permission mask, description, max members and mute minutes; a query leaves
            // them empty or zero.
            IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                groupCode,
                AdminAction.QUERY_ADMIN,
                "",
                "",
                0,
                "",
                0,
                0,
                2
            ));
        }
    }

    @Override
    protected void rebuildWidgets() {
        // clearWidgets drops every widget, including the list buttons, before init adds fresh
        // ones.
        clearWidgets();
        init();
    }

    private void buildActiveTab() {
        if (tab == 0) {
            buildSettingsTab();
        } else if (tab == 1) {
            buildRolesTab();
        } else {
            buildMembersTab();
        }
    }

    // ── Tab 0: Settings ───────────────────────────────────────────────────────

    private void buildSettingsTab() {
        // startY = panelY + 54: the tab row (panelY + 28, 18 high) plus an 8px gap. renderSettingsTab
        // uses the same value to place its labels.
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        int startY = panelY + 14 + 14 + CONTROL_H + 8;
        int btnSmall = 20;

        maxMinusBtn = addRenderableWidget(Button.builder(Component.literal("−"), b -> {
            // The lower bound 2 and the upper bound 50 below apply only to these buttons; the
            // label reads the field each frame, so no rebuild is needed.
            currentMaxMembers = Math.max(2, currentMaxMembers - 1);
        }).bounds(cx, startY, btnSmall, CONTROL_H).build());

        maxPlusBtn = addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            currentMaxMembers = Math.min(50, currentMaxMembers + 1);
        }).bounds(cx + btnSmall + 2, startY, btnSmall, CONTROL_H).build());

        // Save sits flush with the right edge: x = cx + 332 - 72 = cx + 260.
        int saveBtnW = 72;
        saveInfoBtn = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.admin.save"), b -> {
            // Sends the box text as typed together with the local member limit; currentDescription
            // itself changes only when the next sync arrives.
            String desc = descriptionBox != null ? descriptionBox.getValue() : "";
            IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                groupCode,
                AdminAction.UPDATE_INFO,
                "",
                "",
                0,
                desc,
                currentMaxMembers,
                0,
                2
            ));
        }).bounds(cx + cw - saveBtnW, startY, saveBtnW, CONTROL_H).build());

        // descY is panelY + 82, leaving room for the label drawn 9px above it.
        int descY = startY + CONTROL_H + SECTION_GAP;
        descriptionBox = addRenderableWidget(new EditBox(font, cx, descY, cw, CONTROL_H, Component.translatable("voxasvoice.admin.description")));
        // The 128 character cap applies to typing and to the synced text set below.
        descriptionBox.setMaxLength(128);
        descriptionBox.setHint(Component.translatable("voxasvoice.admin.description_hint"));
        descriptionBox.setValue(currentDescription);
    }

    // ── Tab 1: Roles ─────────────────────────────────────────────────────────

    private void buildRolesTab() {
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;

        // Permission checkboxes: 4 toggles in 2×2 grid
        int permBoxY = panelY + 14 + 14 + CONTROL_H + 16;

        // Role name field
        int nameY = permBoxY + ROLE_PERM_GRID_TOTAL_H + ROLE_NAME_SECTION_GAP;
        // Relative to panelY the checkbox grid starts at 62 and this field at 62 + 34 + 10 = 106,
        // the same positions renderRolesTab computes; role names are capped at 32 characters.
        roleNameBox = addRenderableWidget(new EditBox(font, cx, nameY, cw, CONTROL_H, Component.translatable("voxasvoice.admin.role_name")));
        roleNameBox.setMaxLength(32);
        roleNameBox.setHint(Component.translatable("voxasvoice.admin.role_name_hint"));

        int addBtnY = nameY + CONTROL_H + 4;
        addRoleBtn = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.admin.add_role"), b -> {
            // The name is trimmed before sending, and a blank name sends nothing.
            String roleName = roleNameBox != null ? roleNameBox.getValue().trim() : "";
            if (roleName.isBlank()) return;
            // Folds the four toggles into one mask; invite and kick on gives 1 | 2 = 3.
            int perms = (rolePerms[0] ? PERM_INVITE : 0)
                       | (rolePerms[1] ? PERM_KICK   : 0)
                       | (rolePerms[2] ? PERM_MUTE   : 0)
                       | (rolePerms[3] ? PERM_UNMUTE : 0);
            IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                groupCode,
                AdminAction.CREATE_ROLE,
                "",
                roleName,
                perms,
                "",
                0,
                0,
                2
            ));
            // Only the name is cleared; the toggles stay set for the next role. The new role
            // appears once the server's sync rebuilds the list.
            if (roleNameBox != null) roleNameBox.setValue("");
        }).bounds(cx, addBtnY, cw, CONTROL_H).build());

        // Role list delete buttons
        buildRoleListButtons(addBtnY + CONTROL_H + 6);
    }

    /**
     * One delete button is made for every role, even rows scrolled out of view. Index i in
     * roleDeleteBtns must match index i in roles, because renderRolesTab pairs them by index.
     */
    private void buildRoleListButtons(int listStartY) {
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        // The lower list edge is the Done button's top minus 6px, the same bound renderRolesTab
        // draws to.
        int listEndY = panelY + panelH - PADDING - CONTROL_H - 6;

        // Clear old dynamic buttons
        for (Button b : roleDeleteBtns) removeWidget(b);
        // Any buttons still registered from an earlier call are removed before the list is
        // refilled.
        roleDeleteBtns.clear();

        // The first row starts above listStartY by the scroll offset, so with roleScroll 20 row 0
        // sits at listStartY - 20.
        int rowY = listStartY - roleScroll;
        for (GroupAdminSyncS2CPayload.RoleEntry role : roles) {
            // A row counts as visible when any part of it overlaps the list band; hidden buttons
            // take no clicks.
            boolean visible = rowY + ROW_H > listStartY && rowY < listEndY;
            // The role name is captured per button, and the delete action sends that name rather
            // than a list index.
            final String roleName = role.name();
            Button delBtn = addRenderableWidget(Button.builder(Component.literal("✗"), b ->
                IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                    groupCode,
                    AdminAction.DELETE_ROLE,
                    "",
                    roleName,
                    0,
                    "",
                    0,
                    0,
                    2
                ))
            ).bounds(cx + cw - 20, rowY + 1, 18, 18).build());
            delBtn.visible = visible;
            roleDeleteBtns.add(delBtn);
            rowY += ROW_H;
        }
    }

    // ── Tab 2: Members ───────────────────────────────────────────────────────

    private void buildMembersTab() {
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        // panelY + 54. renderMembersTab and mouseScrolled must use the same list bounds.
        int listStartY = panelY + 14 + 14 + CONTROL_H + 8;
        // On the Members panel (224 high) this is panelY + 186, giving a 132px list that shows 6.6
        // rows.
        int listEndY = panelY + panelH - PADDING - CONTROL_H - 6;

        // Clear old dynamic buttons
        for (Button b : kickBtns)       removeWidget(b);
        for (Button b : muteBtns)       removeWidget(b);
        for (Button b : roleAssignBtns) removeWidget(b);
        kickBtns.clear();
        muteBtns.clear();
        roleAssignBtns.clear();

        // Row y is offset by memberScroll exactly as in renderMembersTab, so buttons start where
        // the rows are drawn.
        int rowY = listStartY - memberScroll;
        // The kick, mute and role lists get exactly one button per member, in member order.
        // renderMembersTab looks them up by that index.
        for (int i = 0; i < memberRoles.size(); i++) {
            GroupAdminSyncS2CPayload.MemberRoleEntry mr = memberRoles.get(i);
            boolean visible = rowY + ROW_H > listStartY && rowY < listEndY;

            // The member id is captured per button and sent in string form in the member slot of
            // each action.
            final UUID memberId = mr.memberId();

            // kick
            Button kickBtn = addRenderableWidget(Button.builder(Component.literal("✖"), b ->
                IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                    groupCode,
                    AdminAction.KICK_MEMBER,
                    memberId.toString(),
                    "",
                    0,
                    "",
                    0,
                    0,
                    2
                ))
            ).bounds(cx + cw - 22 * 2, rowY + 1, 20, 18).build());
            // Owners get no kick, mute or role buttons: these start hidden here, and the owner
            // branch in renderMembersTab never shows them.
            kickBtn.visible = visible && !mr.isOwner();
            kickBtn.setTooltip(Tooltip.create(Component.translatable("voxasvoice.admin.perm.kick")));
            kickBtns.add(kickBtn);

            // mute / unmute — single button acting on the current state
            final boolean alreadyMuted = mr.isMuted();
            // The mute state is fixed when the button is built; it flips only after a sync
            // rebuilds the rows.
            Button muteBtn = addRenderableWidget(Button.builder(Component.empty(), b -> {
                if (alreadyMuted) {
                    // Unmuting is sent at once, while muting first opens the duration screen with
                    // this panel as its parent, and only its callback sends MUTE_MEMBER with the
                    // chosen minutes.
                    IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                        groupCode,
                        AdminAction.UNMUTE_MEMBER,
                        memberId.toString(),
                        "",
                        0,
                        "",
                        0,
                        0,
                        2
                    ));
                } else if (minecraft != null) {
                    minecraft.setScreen(new IxtetroVoiceMuteDurationScreen(this, durationMinutes -> {
                        IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                            groupCode,
                            AdminAction.MUTE_MEMBER,
                            memberId.toString(),
                            "",
                            0,
                            "",
                            0,
                            durationMinutes,
                            2
                        ));
                    }));
                }
            }).bounds(cx + cw - 22, rowY + 1, 20, 18).build());
            muteBtn.visible = visible && !mr.isOwner();
            muteBtn.setTooltip(Tooltip.create(Component.translatable(alreadyMuted ? "voxasvoice.admin.perm.unmute" : "voxasvoice.admin.perm.mute")));
            muteBtns.add(muteBtn);

            // role assignment — cycle through roles
            final String curRole = mr.roleName();
            // An empty role name means no role and is shown as a dash.
            String roleLabel = curRole.isEmpty() ? "—" : curRole;
            Button roleBtn = addRenderableWidget(Button.builder(Component.literal(roleLabel), b -> {
                // Cycle to next role, or clear after the last one
                String current = mr.roleName();
                String next;
                if (roles.isEmpty()) {
                    next = "";
                } else if (current.isEmpty()) {
                    next = roles.get(0).name();
                } else {
                    int curIdx = -1;
                    for (int r = 0; r < roles.size(); r++) {
                        if (roles.get(r).name().equals(current)) {
                            curIdx = r;
                            break;
                        }
                    }
                    // curIdx -1 (not found) and the last index both fall through to clearing.
                    if (curIdx >= 0 && curIdx < roles.size() - 1) {
                        next = roles.get(curIdx + 1).name();
                    } else {
                        next = "";
                    }
                }
                // The label is not changed locally; the new role shows after the server syncs.
                IxtetroNetworking.sendToServer(new GroupAdminActionC2SPayload(
                    groupCode,
                    AdminAction.SET_ROLE,
                    memberId.toString(),
                    next,
                    0,
                    "",
                    0,
                    0,
                    2
                ));
            }).bounds(cx + 90, rowY + 1, 72, 18).build());
            // The label set here is not what shows; renderMembersTab draws the role name over this
            // button every frame.
            roleBtn.visible = visible && !mr.isOwner();
            roleAssignBtns.add(roleBtn);

            rowY += ROW_H;
        }
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel is painted in the background pass, so widgets and text drawn later land on top
        // of it.
        super.extractBackground(context, mouseX, mouseY, delta);
        drawPanel(context, panelX, panelY, PANEL_W, panelH);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);

        context.centeredText(font, title, panelX + PANEL_W / 2, panelY + 10, 0xFFFFFFFF);

        // Tab bar rendering
        drawTabBar(context, mouseX, mouseY);

        // Done button rendering
        int bx = panelX + PADDING;
        // This pill is drawn over the Done button built in init, using the same bounds, which are
        // recomputed here rather than read from the widget.
        int by = panelY + panelH - PADDING - CONTROL_H;
        int bw = PANEL_W - PADDING * 2;
        drawPill(context, bx, by, bw, CONTROL_H, isHoveredRect(mouseX, mouseY, bx, by, bw, CONTROL_H) ? BTN_BG_HOVER : BTN_BG);
        context.centeredText(font, Component.translatable("voxasvoice.button.done"), bx + bw / 2, by + (CONTROL_H - 8) / 2, BTN_TEXT);

        // Per-tab rendering
        if (tab == 0) {
            renderSettingsTab(context, mouseX, mouseY);
        } else if (tab == 1) {
            renderRolesTab(context, mouseX, mouseY);
        } else {
            renderMembersTab(context, mouseX, mouseY);
        }
    }

    private void drawTabBar(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // The button fields give each tab's position; labels are resolved again each frame so they
        // follow the current language.
        Button[] btns = {tabSettings, tabRoles, tabMembers};
        String[] labels = {
            Component.translatable("voxasvoice.admin.tab.settings").getString(),
            Component.translatable("voxasvoice.admin.tab.roles").getString(),
            Component.translatable("voxasvoice.admin.tab.members").getString(),
        };
        for (int i = 0; i < 3; i++) {
            Button btn = btns[i];
            // A tab button is null only before the first init has run.
            if (btn == null) continue;
            boolean active = tab == i;
            boolean hovered = isHoveredBtn(mouseX, mouseY, btn);
            // The active tab uses the primary neon color at alpha 85 instead of the hover colors,
            // with a 1px gradient underline below it.
            int bg = active ? withAlpha(IxtetroTheme.NEON_PRIMARY, 85) : (hovered ? BTN_BG_HOVER : BTN_BG);
            drawPill(context, btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight(), bg);
            if (active) {
                context.fillGradient(btn.getX() + 4, btn.getY() + btn.getHeight() - 2,
                    btn.getX() + btn.getWidth() - 4, btn.getY() + btn.getHeight() - 1,
                    IxtetroTheme.NEON_PRIMARY, IxtetroTheme.NEON_SECONDARY);
            }
            context.centeredText(font, Component.literal(labels[i]),
                btn.getX() + btn.getWidth() / 2,
                btn.getY() + (btn.getHeight() - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFB0A8C0);
        }
    }

    // ── Tab 0 render ─────────────────────────────────────────────────────────

    private void renderSettingsTab(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        // Same startY as buildSettingsTab: panelY + 54.
        int startY = panelY + 14 + 14 + CONTROL_H + 8;

        // Max members label + buttons
        if (maxMinusBtn != null) drawSmallIconBtn(context, mouseX, mouseY, maxMinusBtn, IxtetroGuiIcons.Icon.MINUS);
        if (maxPlusBtn  != null) drawSmallIconBtn(context, mouseX, mouseY, maxPlusBtn, IxtetroGuiIcons.Icon.PLUS);

        // Starts 6px to the right of the two 20px buttons and their 2px gap placed in buildSettingsTab.
        int labelX = cx + 20 + 2 + 20 + 6;
        // Text y is startY + 5, which centers 8px-high text in the 18px control row.
        context.text(font,
            Component.translatable("voxasvoice.admin.max_members", currentMaxMembers),
            labelX, startY + 5, 0xFFE0E6F0);

        // Save button
        if (saveInfoBtn != null) {
            drawNeonButton(context, mouseX, mouseY, saveInfoBtn,
                Component.translatable("voxasvoice.admin.save"), BTN_TEXT);
        }

        // Description label
        int descY = startY + CONTROL_H + SECTION_GAP;
        // The label sits 9px above the description box, inside the 10px SECTION_GAP.
        context.text(font, Component.translatable("voxasvoice.admin.description_label"),
            cx, descY - 9, 0xFF9090B0);
    }

    // ── Tab 1 render ─────────────────────────────────────────────────────────

    private void renderRolesTab(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Must stay in step with buildRolesTab. With panelY as 0: boxes at 62, name field at 106, Add
        // button at 128, list from 152 to 204, so 52px shows about 2.6 rows.
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        int startY = panelY + 14 + 14 + CONTROL_H + 8;

        // Permission checkboxes
        context.text(font, Component.translatable("voxasvoice.admin.permissions_label"),
            cx, startY - 2, 0xFF9090B0);

        String[] permLabels = {
            Component.translatable("voxasvoice.admin.perm.invite").getString(),
            Component.translatable("voxasvoice.admin.perm.kick").getString(),
            Component.translatable("voxasvoice.admin.perm.mute").getString(),
            Component.translatable("voxasvoice.admin.perm.unmute").getString(),
        };
        // startY + 8 is panelY + 62, the same row buildRolesTab reaches with its + 16 form.
        int permBoxY = startY + 8;
        // Two columns of 161px with a 10px gap: index i goes to column i % 2 and row i / 2, so
        // unmute (3) is bottom right at cx + 171.
        int colW = (cw - 10) / 2;
        for (int i = 0; i < 4; i++) {
            int col = i % 2;
            int row = i / 2;
            int px = cx + col * (colW + 10);
            int py = permBoxY + row * ROLE_PERM_GRID_ROW_GAP;
            boolean on = rolePerms[i];

            // Toggle box
            int boxColor = on ? IxtetroTheme.NEON_PRIMARY : 0xFF444455;
            int innerColor = on ? IxtetroTheme.NEON_SECONDARY : 0xFF222233;
            // Draws a 10x10 box with a 1px border; mouseClicked uses the same 10px square as the
            // hit area.
            context.fill(px, py, px + 10, py + 10, boxColor);
            context.fill(px + 1, py + 1, px + 9, py + 9, innerColor);
            if (on) {
                context.text(font, Component.literal("✓"), px + 1, py, 0xFFFFFFFF);
            }
            context.text(font, permLabels[i], px + 12, py + 1, on ? 0xFFE0E6F0 : 0xFF777788);
        }

        // Add role row
        int nameY = permBoxY + ROLE_PERM_GRID_TOTAL_H + ROLE_NAME_SECTION_GAP;
        context.text(font, Component.translatable("voxasvoice.admin.role_name_label"),
            cx, nameY - 9, 0xFF9090B0);

        if (addRoleBtn != null) {
            drawNeonButton(context, mouseX, mouseY, addRoleBtn,
                Component.translatable("voxasvoice.admin.add_role"), BTN_TEXT);
        }

        // Role list
        int listStartY = (addRoleBtn != null) ? addRoleBtn.getY() + CONTROL_H + 6 : nameY + CONTROL_H * 2 + SECTION_GAP;
        // The band starts 6px under the Add button, where buildRoleListButtons placed the first
        // row, and ends 6px above Done.
        int listEndY   = panelY + panelH - PADDING - CONTROL_H - 6;
        int listH      = listEndY - listStartY;

        context.fill(cx, listStartY, cx + cw, listEndY, LIST_BG);
        if (roles.isEmpty()) {
            context.centeredText(font, Component.translatable("voxasvoice.admin.no_roles"),
                cx + cw / 2, listStartY + listH / 2 - 4, 0xFF666677);
        }
        // Clamping here pulls roleScroll back into range when a sync shrinks the list: 5 roles
        // need 100px and 52 show, so the offset stays between 0 and 48.
        int maxScroll = Math.max(0, roles.size() * ROW_H - listH);
        roleScroll = Mth.clamp(roleScroll, 0, maxScroll);
        // The scissor clips rows that are only partly inside the list band.
        context.enableScissor(cx, listStartY, cx + cw, listEndY);
        int rowY = listStartY - roleScroll;
        for (int i = 0; i < roles.size(); i++) {
            GroupAdminSyncS2CPayload.RoleEntry role = roles.get(i);
            boolean visible = rowY + ROW_H > listStartY && rowY < listEndY;
            if (visible) {
                // Even and odd rows alternate two translucent fills for striping.
                int bg = (i % 2 == 0) ? 0x3520192E : 0x2A1B1626;
                context.fill(cx + 2, rowY, cx + cw - 2, rowY + ROW_H - 2, bg);
                context.text(font, role.name(), cx + 4, rowY + 6, 0xFFE0E6F0);
                // permStr lists the granted bits as letters, for example (IK) for invite and kick.
                String permDesc = "(" + permStr(role.permissions()) + ")";
                context.text(font, permDesc, cx + 4 + font.width(role.name()) + 4, rowY + 6, 0xFF888899);
            }
            if (i < roleDeleteBtns.size()) {
                Button delBtn = roleDeleteBtns.get(i);
                // Delete buttons are moved to the current scroll position every frame and hidden
                // outside the band, so scrolling needs no rebuild.
                delBtn.setY(rowY + 1);
                delBtn.visible = visible;
                if (visible) drawSmallBtn(context, mouseX, mouseY, delBtn, "✗");
            }
            rowY += ROW_H;
        }
        context.disableScissor();
    }

    // ── Tab 2 render ─────────────────────────────────────────────────────────

    private void renderMembersTab(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        int listStartY = panelY + 14 + 14 + CONTROL_H + 8;
        int listEndY = panelY + panelH - PADDING - CONTROL_H - 6;
        int listH = listEndY - listStartY;

        context.fill(cx, listStartY, cx + cw, listEndY, LIST_BG);
        // With no members the placeholder is drawn and the method returns before enabling the
        // scissor.
        if (memberRoles.isEmpty()) {
            context.centeredText(font, Component.translatable("voxasvoice.admin.no_members"),
                cx + cw / 2, listStartY + listH / 2 - 4, 0xFF666677);
            return;
        }

        // For 10 members, 200px of rows minus the 132px list gives a maximum offset of 68.
        int maxScroll = Math.max(0, memberRoles.size() * ROW_H - listH);
        memberScroll = Mth.clamp(memberScroll, 0, maxScroll);
        context.enableScissor(cx, listStartY, cx + cw, listEndY);
        int rowY = listStartY - memberScroll;
        for (int i = 0; i < memberRoles.size(); i++) {
            GroupAdminSyncS2CPayload.MemberRoleEntry mr = memberRoles.get(i);
            boolean visible = rowY + ROW_H > listStartY && rowY < listEndY;

            // Reposition dynamic buttons for scroll
            if (i < roleAssignBtns.size()) roleAssignBtns.get(i).setY(rowY + 1);
            // All three buttons are moved every frame, visible or not, so they line up with their
            // row after any scroll.
            if (i < kickBtns.size())       kickBtns.get(i).setY(rowY + 1);
            if (i < muteBtns.size())      muteBtns.get(i).setY(rowY + 1);

            if (visible) {
                int bg = (i % 2 == 0) ? 0x3520192E : 0x2A1B1626;
                context.fill(cx + 2, rowY, cx + cw - 2, rowY + ROW_H - 2, bg);

                // Owner rows show a star and an owner label in place of the role button, with the
                // name cut to 70px to leave room for the star.
                if (mr.isOwner()) {
                    context.text(font, Component.literal("★"), cx + 4, rowY + 6, withAlpha(IxtetroTheme.NEON_SECONDARY, 255));
                    context.text(font, trimName(mr.memberName(), 70), cx + 16, rowY + 6, 0xFFFFEEAA);
                    context.text(font, Component.translatable("voxasvoice.admin.owner_label").getString(), cx + 90, rowY + 6, 0xFF888899);
                } else {
                    // Names are cut to 82px so they end before the role button at cx + 90.
                    context.text(font, trimName(mr.memberName(), 82), cx + 4, rowY + 6, 0xFFE0E6F0);
                    // role button (drawn as small button)
                    if (i < roleAssignBtns.size()) {
                        Button roleBtn = roleAssignBtns.get(i);
                        // Visibility is switched back on here for rows that scroll into view after
                        // being hidden in the else branch.
                        roleBtn.visible = true;
                        drawSmallBtn(context, mouseX, mouseY, roleBtn, mr.roleName().isEmpty() ? "—" : mr.roleName());
                    }
                    // kick btn
                    if (i < kickBtns.size()) {
                        Button kickBtn = kickBtns.get(i);
                        kickBtn.visible = true;
                        drawSmallBtn(context, mouseX, mouseY, kickBtn, "✖");
                    }
                    // mute / unmute icon
                    if (i < muteBtns.size()) {
                        Button muteBtn = muteBtns.get(i);
                        muteBtn.visible = true;
                        boolean memberMuted = mr.isMuted();
                        drawSmallIconBtn(context, mouseX, mouseY, muteBtn,
                            memberMuted ? IxtetroGuiIcons.Icon.MIC_OFF : IxtetroGuiIcons.Icon.MIC);
                    }
                }
            } else {
                // Rows outside the band hide their buttons so they take no clicks outside the
                // scissored area.
                if (i < roleAssignBtns.size()) roleAssignBtns.get(i).visible = false;
                if (i < kickBtns.size())       kickBtns.get(i).visible = false;
                if (i < muteBtns.size())      muteBtns.get(i).visible = false;
            }
            rowY += ROW_H;
        }
        context.disableScissor();
    }

    // ── Scroll ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling moves the list 20px per unit of wheel movement; a positive amount (wheel up)
        // lowers the offset. The cast truncates, so 0.5 moves 10px.
        if (tab == 1) {
            // This is listEndY minus listStartY, 52px on the Roles panel, worked out without the
            // render pass.
            int listH = panelY + panelH - PADDING - CONTROL_H - 6 - (addRoleBtn != null ? addRoleBtn.getY() + CONTROL_H + 6 : 0);
            // listH is floored at one row height before the maximum offset is taken.
            int maxScroll = Math.max(0, roles.size() * ROW_H - Math.max(listH, ROW_H));
            roleScroll = Mth.clamp(roleScroll - (int)(verticalAmount * ROW_H), 0, maxScroll);
            return true;
        }
        if (tab == 2) {
            // The same 132px band as buildMembersTab and renderMembersTab, recomputed inline.
            int listH = panelY + panelH - PADDING - CONTROL_H - 6 - (panelY + 14 + 14 + CONTROL_H + 8);
            int maxScroll = Math.max(0, memberRoles.size() * ROW_H - listH);
            memberScroll = Mth.clamp(memberScroll - (int)(verticalAmount * ROW_H), 0, maxScroll);
            return true;
        }
        // On the Settings tab the wheel goes to the default handling.
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a checkbox toggle runs only when no widget used it.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only the left button toggles; the boxes are drawn shapes, not widgets, so their hit test
        // is done here.
        if (tab == 1 && event.button() == 0) {
            double mouseX = event.x();
            double mouseY = event.y();
            int cx = panelX + PADDING;
            int cw = PANEL_W - PADDING * 2;
            // Must match buildRolesTab and renderRolesTab. Both rows, columns and box size repeat the
            // drawing code.
            int permBoxY = panelY + 14 + 14 + CONTROL_H + 16;
            int colW = (cw - 10) / 2;
            for (int i = 0; i < 4; i++) {
                int col = i % 2;
                int row = i / 2;
                int px = cx + col * (colW + 10);
                int py = permBoxY + row * ROLE_PERM_GRID_ROW_GAP;
                if (mouseX >= px && mouseX < px + 10 && mouseY >= py && mouseY < py + 10) {
                    // The toggle shows at once in the drawn boxes, since renderRolesTab reads
                    // rolePerms every frame.
                    rolePerms[i] = !rolePerms[i];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Escape and the group key both end here, returning to the parent screen.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GROUP_KEY is checked for null before it is matched.
        if (IxtetroKeybinds.GROUP_KEY != null && IxtetroKeybinds.GROUP_KEY.matches(event)) {
            // While a text box has focus the key is passed on, so it types into the box instead of
            // closing the panel.
            if (isTextInputFocused()) {
                IxtetroKeybinds.clearClicks(IxtetroKeybinds.GROUP_KEY);
                return super.keyPressed(event);
            }
            IxtetroKeybinds.clearClicks(IxtetroKeybinds.GROUP_KEY);
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returning false keeps the game running behind the panel in single player.
     */
    @Override public boolean isPauseScreen() { return false; }

    // ── Drawing helpers ──────────────────────────────────────────────────────

    private void drawNeonButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, Component label, int textColor) {
        // The draw helpers skip null and hidden buttons, so a row scrolled out of view draws
        // nothing.
        if (button == null || !button.visible) return;
        boolean hovered = isHoveredBtn(mouseX, mouseY, button);
        drawPill(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), hovered ? BTN_BG_HOVER : BTN_BG);
        context.centeredText(font, label,
            button.getX() + button.getWidth() / 2,
            button.getY() + (button.getHeight() - 8) / 2,
            textColor);
    }

    private void drawSmallBtn(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, String label) {
        if (button == null || !button.visible) return;
        boolean hovered = isHoveredBtn(mouseX, mouseY, button);
        drawPill(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), hovered ? BTN_BG_HOVER : BTN_BG);
        context.centeredText(font, Component.literal(label),
            button.getX() + button.getWidth() / 2,
            button.getY() + (button.getHeight() - 8) / 2,
            BTN_TEXT);
    }

    private void drawSmallIconBtn(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, IxtetroGuiIcons.Icon icon) {
        if (button == null || !button.visible) return;
        boolean hovered = isHoveredBtn(mouseX, mouseY, button);
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();

        // Hover swaps the tint from primary to secondary neon.
        int tint = hovered ? IxtetroTheme.NEON_SECONDARY : IxtetroTheme.NEON_PRIMARY;
        drawPill(context, bx, by, bw, bh, hovered ? BTN_BG_HOVER : BTN_BG);

        // When drawCentered returns false the icon is replaced by a text glyph in the same tint;
        // PLUS and any other icon fall back to +.
        if (!IxtetroGuiIcons.drawCentered(context, icon, bx, by, bw, bh, tint)) {
            String fallback = switch (icon) {
                case MINUS -> "-";
                case MIC -> "●";
                case MIC_OFF -> "Ø";
                default -> "+";
            };
            context.centeredText(font, Component.literal(fallback), bx + bw / 2, by + (bh - 8) / 2, tint);
        }
    }

    private String trimName(String name, int maxWidth) {
        if (name == null) return "";
        // A name that fits is returned as is; otherwise it is cut to maxWidth - 6 px and given an
        // ellipsis, so 82 becomes a 76px prefix.
        if (font.width(name) <= maxWidth) return name;
        return font.plainSubstrByWidth(name, maxWidth - 6) + "...";
    }

    private void drawPanel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // Two glow rects are stacked outside the panel, 1px and 2px larger on each side, each a
        // gradient from primary to secondary at the alpha in GLOW_ALPHAS.
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            int gp = withAlpha(IxtetroTheme.NEON_PRIMARY, GLOW_ALPHAS[i]);
            int gs = withAlpha(IxtetroTheme.NEON_SECONDARY, GLOW_ALPHAS[i]);
            int inset = i + 1;
            ctx.fillGradient(x - inset, y - inset, x + w + inset, y + h + inset, gp, gs);
        }
        // The dark fill covers the glow inside the panel, leaving only the outer rings.
        ctx.fill(x, y, x + w, y + h, INNER_DARK);
        int bp = withAlpha(IxtetroTheme.NEON_PRIMARY, 0x8A);
        int bs = withAlpha(IxtetroTheme.NEON_SECONDARY, 0x8A);
        // 1px border: the top runs primary to secondary, the bottom the reverse, the left is
        // primary and the right secondary.
        ctx.fillGradient(x + 1, y + 1, x + w - 1, y + 2, bp, bs);
        ctx.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, bs, bp);
        ctx.fill(x + 1, y + 1, x + 2, y + h - 1, bp);
        ctx.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, bs);
    }

    private void drawPill(GuiGraphicsExtractor context, int x, int y, int width, int height, int color) {
        // Two overlapping fills leave each 2x2 corner unpainted, giving a notched outline; a 20x18
        // button gets a 16px-wide full-height band and a full-width 14px-high band.
        context.fill(x + 2, y, x + width - 2, y + height, color);
        context.fill(x, y + 2, x + width, y + height - 2, color);
    }

    /**
     * Half-open bounds: x runs from getX up to but not including getX + width.
     */
    private static boolean isHoveredBtn(int mouseX, int mouseY, Button button) {
        return mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
            && mouseY >= button.getY() && mouseY < button.getY() + button.getHeight();
    }

    private static boolean isHoveredRect(int mouseX, int mouseY, int rx, int ry, int rw, int rh) {
        return mouseX >= rx && mouseX < rx + rw && mouseY >= ry && mouseY < ry + rh;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte: withAlpha(0xFF112233, 0x18) gives 0x18112233.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private int currentPanelHeight() {
        // Kept in step with buildActiveTab: 0 and 1 are named, and anything else is Members.
        return switch (tab) {
            case 0 -> PANEL_H_SETTINGS;
            case 1 -> PANEL_H_ROLES;
            default -> PANEL_H_MEMBERS;
        };
    }

    private String permStr(int perms) {
        StringBuilder sb = new StringBuilder();
        if ((perms & PERM_INVITE) != 0) sb.append("I");
        if ((perms & PERM_KICK)   != 0) sb.append("K");
        if ((perms & PERM_MUTE)   != 0) sb.append("M");
        if ((perms & PERM_UNMUTE) != 0) sb.append("U");
        // A mask with none of the four bits shows as a dash, as does a mask with only other bits
        // set.
        return sb.length() == 0 ? "−" : sb.toString();
    }

    private boolean isTextInputFocused() {
        // Used by keyPressed to let the group key type into either text box.
        return (descriptionBox != null && descriptionBox.isFocused())
            || (roleNameBox != null && roleNameBox.isFocused());
    }
}
