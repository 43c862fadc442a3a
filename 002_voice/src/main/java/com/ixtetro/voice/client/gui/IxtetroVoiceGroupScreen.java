/*
 * Shows the voice-chat group panel, where the player creates, joins, leaves and browses groups and
 * sets mute and volume for each fellow member. Group actions go through IxtetroGroupRegistry with
 * callbacks. On success the current-group fields are written into the config by
 * applyRuntimeConfig, saved, and rebuildWidgets runs so that init re-reads that group and redoes
 * the layout. The layout is one wide column while in a group, and two columns with an
 * available-groups list otherwise or when the other-groups toggle is on. Member rows and their
 * mute buttons and volume sliders are rebuilt lazily during rendering when marked dirty, and a 200
 * ms scale-and-fade animation runs on open and close before the parent screen returns.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.config.IxtetroVoiceConfig;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.client.group.IxtetroGroupRegistry;
import com.ixtetro.voice.client.group.IxtetroInviteManager;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.hud.VoiceHudState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3x2fStack;

public final class IxtetroVoiceGroupScreen extends Screen {
    /**
     * The panel is a fixed 440 by 236 box centred on the screen; every other position is derived
     * from it in updateLayout and init.
     */
    private static final int PANEL_WIDTH = 440;
    private static final int PANEL_HEIGHT = 236;
    private static final int PANEL_PADDING = 16;
    private static final int LEFT_COL_W = 162;
    private static final int DIVIDER_W = 1;
    private static final int COL_GAP = 10;
    private static final int CONTROL_HEIGHT = 20;
    private static final int CONTROL_SPACING = 22;
    private static final int ROW_HEIGHT = 20;
    private static final int HEAD_SIZE = 16;
    /**
     * Durations are compared with System.nanoTime differences, so 200_000_000 means 200 ms for
     * each of the open and close animations.
     */
    private static final long OPEN_ANIM_NANOS = 200_000_000L;
    private static final long CLOSE_ANIM_NANOS = 200_000_000L;
    /**
     * Scale at the start of opening and the end of closing; the panel grows from 96% to full size
     * about its centre.
     */
    private static final float SCALE_MIN = 0.96f;
    private static final int INNER_DARK = 0xCC120F18;
    private static final int ACCENT_LINE = 0xDDBA33FF;
    private static final int BRAND_COLOR = 0x88B96CFF;
    private static final int LIST_BG = 0x8820152A;
    private static final int BTN_BG = 0xB015101E;
    private static final int BTN_BG_HOVER = 0xE0251C34;
    private static final int BTN_TEXT = 0xFFF3E7FF;
    private static final int BTN_TEXT_DIM = 0xFFA79FB6;
    /**
     * Alphas of the two glow rings drawn outside the panel, ring i lying i+1 pixels beyond the
     * edge; each is further scaled by the pulse and uiAlphaMul.
     */
    private static final int[] GLOW_ALPHAS = new int[] {24, 13};

    private static final Component GROUP_CREATED_TEXT = Component.translatable("voxasvoice.menu.group.created");
    private static final Component GROUP_JOINED_TEXT = Component.translatable("voxasvoice.menu.group.joined");
    private static final Component GROUP_LEFT_TEXT = Component.translatable("voxasvoice.menu.group.left");
    private static final Component GROUP_INVALID_TEXT = Component.translatable("voxasvoice.menu.group.invalid_code");
    private static final Component GROUP_INVALID_NAME_TEXT = Component.translatable("voxasvoice.menu.group.invalid_name");
    private static final Component GROUP_WRONG_PASS_TEXT = Component.translatable("voxasvoice.menu.group.wrong_password");
    private static final Component GROUP_FULL_TEXT = Component.translatable("voxasvoice.menu.group.full");
    private static final Component GROUP_MAX_GROUPS_TEXT = Component.translatable("voxasvoice.menu.group.max_groups_reached");
    private static final Component GROUP_RATE_LIMITED_TEXT = Component.translatable("voxasvoice.menu.group.rate_limited");
    private static final Component GROUP_PROTOCOL_MISMATCH_TEXT = Component.translatable("voxasvoice.menu.group.protocol_mismatch");
    private static final Component GROUP_INVITE_EXPIRED_TEXT = Component.translatable("voxasvoice.menu.group.invite_expired");
    private static final Component GROUP_NO_PERMISSION_TEXT = Component.translatable("voxasvoice.menu.group.no_permission");
    private static final Component GROUP_EMPTY_TEXT = Component.translatable("voxasvoice.menu.group.empty");
    private static final Component TEXT_MUTE = Component.translatable("voxasvoice.player.mute");
    private static final Component TEXT_UNMUTE = Component.translatable("voxasvoice.player.unmute");

    private final Screen parent;
    private final Component titleText;

    private boolean enabled;
    private String currentGroupName;
    private String currentGroupCode;
    private int currentGroupMax;
    private boolean currentGroupLocked;
    /**
     * Working copies of the config maps, loaded in the constructor and changed by toggleMuted and
     * the volume sliders; applyRuntimeConfig copies them back into the config.
     */
    private final Map<UUID, Boolean> mutedPlayers = new HashMap<>();
    private final Map<UUID, Integer> perPlayerVolume = new HashMap<>();

    /**
     * Geometry fields are filled by updateLayout during init and read by both drawing and hit
     * testing, so both always agree on where rows lie.
     */
    private int panelX;
    private int panelY;
    private int contentX;
    private int contentW;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Total pixel height of the member rows (entries times 20), set by updatePlayerRowPositions;
     * it stays 0 until the first refresh.
     */
    private int listContentHeight;
    /**
     * Pixel offset of the member list from its top, kept between 0 and the content height minus
     * the list height.
     */
    private int playerScroll;

    private int rightColX;
    private int rightColW;
    private int rightListY;
    private int rightListH;
    /**
     * Scroll offset of the available-groups list; init does not reset it, and it is clamped again
     * every time the list is drawn.
     */
    private int groupListScroll;

    private long openStartedAtNanos;
    private boolean closing;
    private long closeStartedAtNanos;
    /**
     * Fade multiplier from 0 to 255 applied to nearly every colour drawn; starting at 0 keeps the
     * first frame invisible until the animation advances.
     */
    private int uiAlphaMul = 0x00;
    private float uiScale = SCALE_MIN;
    /**
     * Timestamp of the current frame, set by updateAnimationState and fed to the sine pulses of
     * the glow, accents and speaking bars.
     */
    private long frameNanos = 0L;

    private static final int ICON_BTN_SIZE = 24;
    private static final int ICON_BTN_GAP = 6;
    private static final int MUTE_BTN_W = 20;

    /**
     * Toggled by the other-groups icon; only matters while in a group, since outside a group the
     * right column is shown anyway.
     */
    private boolean showOtherGroupsPanel = false;

    private Button createGroupButton;
    private Button joinGroupButton;
    private Button doneButton;

    private Button iconInviteButton;
    private Button iconLeaveButton;
    private Button iconAdminButton;
    private Button iconOtherGroupsButton;
    private Button iconInvitesButton;

    private EditBox groupCodeField;
    private EditBox groupPasswordField;

    /**
     * Each entry owns the mute button and slider it registered on the screen, so entries leave the
     * list only through hideEntry, which also removes those widgets.
     */
    private final List<PlayerEntry> playerEntries = new ArrayList<>();
    /**
     * When true, the next render of the member list rebuilds the entries from the world's players
     * before drawing.
     */
    private boolean playerEntriesDirty = true;

    public IxtetroVoiceGroupScreen(Screen parent) {
        super(Component.translatable("voxasvoice.menu.tab.group"));
        this.parent = parent;
        this.titleText = Component.translatable("voxasvoice.menu.tab.group").withStyle(ChatFormatting.BOLD);

        // The muted and volume maps are copied, so later edits here reach the config only through
        // applyRuntimeConfig.
        IxtetroVoiceConfig config = IxtetroVoiceConfigManager.get();
        this.enabled = config.server().enabled();
        this.mutedPlayers.putAll(config.client().mutedPlayers());
        this.perPlayerVolume.putAll(config.client().perPlayerVolumePercent());
    }

    @Override
    protected void init() {
        // Init also runs on each rebuildWidgets, after which the old entries' buttons are no
        // longer the screen's widgets; emptying the list and setting playerEntriesDirty below
        // makes the next render recreate them.
        playerEntries.clear();
        playerScroll = 0;
        // Restarting the open animation here means every rebuild, such as after joining or
        // leaving, replays the fade-in.
        openStartedAtNanos = System.nanoTime();
        closing = false;
        closeStartedAtNanos = 0L;
        uiScale = SCALE_MIN;
        uiAlphaMul = 0x00;
        // A child screen (invites inbox, wizard, admin screen) may have changed the group while
        // this screen was hidden, so the group the player is in now is read from the config.
        IxtetroVoiceConfig.ClientConfig client = IxtetroVoiceConfigManager.get().client();
        currentGroupName = client.currentGroupName();
        currentGroupCode = client.currentGroupCode();
        currentGroupMax = client.currentGroupMax();
        currentGroupLocked = client.currentGroupLocked();

        // Layout must be computed first because every widget below takes its bounds from panelX,
        // contentX and contentW.
        updateLayout();

        // Controls stack 22 pixels apart: create at panelY+46, code at +68, password at +90 and
        // join at +112. The code field shares its row with the top of the member list, which works
        // because these controls are hidden while in a group.
        int y = panelY + 46;
        createGroupButton = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.menu.group.create"),
                button -> openGroupWizard()).bounds(contentX, y, contentW, CONTROL_HEIGHT).build());
        // With alpha 0 the button still takes clicks, but its usual look is not drawn;
        // drawNeonButton in extractBackground paints it instead.
        createGroupButton.setAlpha(0.0f);
        y += CONTROL_SPACING;
        groupCodeField = addRenderableWidget(new EditBox(font, contentX, y, contentW, CONTROL_HEIGHT,
                Component.translatable("voxasvoice.menu.group.code")));
        // Six characters matches sanitizeCode, which accepts only exactly six digits.
        groupCodeField.setMaxLength(6);
        groupCodeField.setHint(Component.translatable("voxasvoice.menu.group.code"));
        y += CONTROL_SPACING;
        groupPasswordField = addRenderableWidget(new EditBox(font, contentX, y, contentW, CONTROL_HEIGHT,
                Component.translatable("voxasvoice.menu.group.password")));
        groupPasswordField.setMaxLength(32);
        groupPasswordField.setHint(Component.translatable("voxasvoice.menu.group.password"));
        y += CONTROL_SPACING;
        joinGroupButton = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.menu.group.join_code"),
                button -> joinGroupByCode()).bounds(contentX, y, contentW, CONTROL_HEIGHT).build());
        joinGroupButton.setAlpha(0.0f);

        // With the current constants this is panelY+200, the same bottom line updateLayout uses to
        // size the member list.
        int bottomY = panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
        // Done only starts the close animation; updateAnimationState switches to the parent screen
        // once it finishes, and the flag check stops a second press restarting the timer.
        doneButton = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.button.done"),
                button -> {
                    if (!closing) {
                        closing = true;
                        closeStartedAtNanos = System.nanoTime();
                    }
                }).bounds(contentX, bottomY, contentW, CONTROL_HEIGHT).build());
        doneButton.setAlpha(0.0f);

        // The icon column sits 6 pixels right of the panel (panelX+446), each icon 30 pixels below
        // the previous one.
        int iconOuterX = panelX + PANEL_WIDTH + ICON_BTN_GAP;
        int iconStartY = panelY + 10;
        iconInviteButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            openInviteScreen();
        }).bounds(iconOuterX, iconStartY, ICON_BTN_SIZE, ICON_BTN_SIZE).build());
        iconInviteButton.setAlpha(0.0f);
        iconInviteButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.menu.group.action.invite")));

        int leaveY = iconStartY + ICON_BTN_SIZE + ICON_BTN_GAP;
        iconLeaveButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            leaveCurrentGroup();
        }).bounds(iconOuterX, leaveY, ICON_BTN_SIZE, ICON_BTN_SIZE).build());
        iconLeaveButton.setAlpha(0.0f);
        iconLeaveButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.menu.group.leave")));

        int adminY = leaveY + ICON_BTN_SIZE + ICON_BTN_GAP;
        iconAdminButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            openAdminScreen();
        }).bounds(iconOuterX, adminY, ICON_BTN_SIZE, ICON_BTN_SIZE).build());
        iconAdminButton.setAlpha(0.0f);
        iconAdminButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.menu.group.action.admin")));

        int otherGroupsY = adminY + ICON_BTN_SIZE + ICON_BTN_GAP;
        // Toggling needs a full rebuild because updateLayout switches contentW between 408 and 162
        // and every widget is placed from it.
        iconOtherGroupsButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            showOtherGroupsPanel = !showOtherGroupsPanel;
            rebuildWidgets();
        }).bounds(iconOuterX, otherGroupsY, ICON_BTN_SIZE, ICON_BTN_SIZE).build());
        iconOtherGroupsButton.setAlpha(0.0f);
        iconOtherGroupsButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.group.other_groups")));

        // The invites inbox button is the only icon on the left side, at panelX-30, and stays
        // visible in every state.
        int iconLeftX = panelX - ICON_BTN_SIZE - ICON_BTN_GAP;
        iconInvitesButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            if (minecraft != null) {
                minecraft.setScreen(new IxtetroVoiceInvitesScreen(this));
            }
        }).bounds(iconLeftX, iconStartY, ICON_BTN_SIZE, ICON_BTN_SIZE).build());
        iconInvitesButton.setAlpha(0.0f);
        iconInvitesButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.menu.group.action.invites")));

        playerEntriesDirty = true;
        // Runs after all widgets exist so that every null check passes and each control gets its
        // in-group or out-of-group state.
        updateVisibility();
    }

    @Override
    public void onClose() {
        // Escape and the group key both end here; the guard keeps a second call from replaying the
        // click sound or restarting the close timer.
        if (!closing) {
            playClick();
            closing = true;
            closeStartedAtNanos = System.nanoTime();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The group key closes this screen, but while the code or password field has focus it is
        // passed on as normal key input so it can be typed.
        if (IxtetroKeybinds.GROUP_KEY != null && IxtetroKeybinds.GROUP_KEY.matches(event)) {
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

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button reaches the group-row hit test; other buttons go straight to the
        // widgets.
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        // Widgets are asked first, so a click on a button or field never also selects a group row.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        int mx = (int) event.x();
        int my = (int) event.y();
        boolean inGrp = isInGroup();
        // Rows are walked in the same order and with the same offsets as
        // renderAvailableGroupsList. For example, with a scroll of 16 a click 10 pixels below
        // rightListY misses row one (-16 to 4) and hits row two (4 to 24).
        if (!inGrp || showOtherGroupsPanel) {
            List<IxtetroGroupRegistry.GroupInfo> groups = IxtetroGroupRegistry.listGroups();
            int rowY = rightListY - groupListScroll;
            for (IxtetroGroupRegistry.GroupInfo g : groups) {
                // Rows scrolled outside the visible list area are not clickable
                boolean inBounds = isPointInRect(mx, my, rightColX, rowY, rightColW, ROW_HEIGHT)
                        && isPointInRect(mx, my, rightColX, rightListY, rightColW, rightListH);
                if (inBounds) {
                    handleGroupRowClick(g);
                    return true;
                }
                rowY += ROW_HEIGHT;
            }
        }
        return false;
    }

    private void handleGroupRowClick(IxtetroGroupRegistry.GroupInfo g) {
        // Clicking the group the player is already in does nothing.
        if (g.code() != null && g.code().equals(currentGroupCode)) {
            return;
        }
        // The full check uses the registry's last counts; if the server still refuses, the FULL
        // error shows the same message through resolveJoinErrorMessage.
        if (g.members() >= g.maxMembers()) {
            showGroupToast(Component.translatable("voxasvoice.menu.group.full"));
            return;
        }

        // Switching groups asks for confirmation first, naming the current group by its code when
        // its name is blank; the join runs only from the confirm callback.
        if (isInGroup()) {
            String leaveName = currentGroupName.isBlank() ? currentGroupCode : currentGroupName;
            Component msg = Component.translatable("voxasvoice.menu.group.confirm_leave_join", leaveName, g.name());
            if (minecraft != null) {
                minecraft.setScreen(new IxtetroVoiceConfirmScreen(this,
                        Component.translatable("voxasvoice.menu.group.confirm_leave_join_title"),
                        msg, () -> doJoinFromList(g)));
            }
        } else {
            doJoinFromList(g);
        }
    }

    private void doJoinFromList(IxtetroGroupRegistry.GroupInfo g) {
        // Locked groups are not joined from the list. The code is copied into the field, the
        // password is cleared and focused, and the player finishes through the join button.
        if (g.locked()) {
            if (groupCodeField != null) {
                groupCodeField.setValue(g.code());
            }
            if (groupPasswordField != null) {
                groupPasswordField.setValue("");
                setFocused(groupPasswordField);
            }
            showGroupToast(Component.translatable("voxasvoice.menu.group.enter_password", g.name()));
            return;
        }
        // Unlocked groups are joined with an empty password; state changes only if the result
        // succeeds and carries a group.
        IxtetroGroupRegistry.requestJoin(g.code(), "", result -> {
            if (!result.success()) {
                showGroupToast(resolveJoinErrorMessage(result.error()));
                return;
            }
            IxtetroGroupRegistry.GroupInfo joined = result.group();
            if (joined != null) {
                setCurrentGroup(joined.name(), joined.code(), joined.maxMembers(), joined.locked());
                showGroupToast(GROUP_JOINED_TEXT);
            }
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The member list gets the wheel before the groups list. One notch up (verticalAmount 1)
        // moves the offset 20 pixels toward the top, clamped to 0..max.
        if (isInGroup() && isPointInRect((int) mouseX, (int) mouseY, listX, listY, listW, listH)) {
            // Before the first refresh listContentHeight is 0, so the height is estimated from the
            // entry count instead.
            int contentHeight = listContentHeight > 0 ? listContentHeight : playerEntries.size() * ROW_HEIGHT;
            int maxScroll = Math.max(0, contentHeight - listH);
            playerScroll = Mth.clamp(playerScroll - (int) (verticalAmount * ROW_HEIGHT), 0, maxScroll);
            return true;
        }
        if (!isInGroup() || showOtherGroupsPanel) {
            if (isPointInRect((int) mouseX, (int) mouseY, rightColX, rightListY, rightColW, rightListH)) {
                List<IxtetroGroupRegistry.GroupInfo> groups = IxtetroGroupRegistry.listGroups();
                // With 10 groups the content is 200 pixels against a 184-pixel list, so at most 16
                // pixels of scroll.
                int maxScroll = Math.max(0, groups.size() * ROW_HEIGHT - rightListH);
                groupListScroll = Mth.clamp(groupListScroll - (int) (verticalAmount * ROW_HEIGHT), 0, maxScroll);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Everything below is drawn under the widgets, including the custom look of the zero-alpha
        // buttons, with colours scaled by uiAlphaMul so the panel fades with them.
        super.extractBackground(context, mouseX, mouseY, delta);

        boolean inGrp = isInGroup();
        boolean showRight = !inGrp || showOtherGroupsPanel;

        // Draw panel containing both columns
        drawNeonPanel(context, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, uiAlphaMul);

        int titleY = panelY + 12;
        if (!showRight) {
            // Single-column mode: center title over the whole panel
            context.centeredText(font, titleText, panelX + PANEL_WIDTH / 2, titleY, multiplyAlpha(0xFFFFFFFF, uiAlphaMul));
        } else {
            // Two-column mode: center title over left column, draw divider
            context.centeredText(font, titleText, panelX + PANEL_PADDING + LEFT_COL_W / 2, titleY, multiplyAlpha(0xFFFFFFFF, uiAlphaMul));

            // The divider sits in the middle of the 21-pixel gap between the columns, at
            // panelX+188.
            int divX = panelX + PANEL_PADDING + LEFT_COL_W + COL_GAP;
            // At full fade 0x44 stays 0x44; halfway (uiAlphaMul 127) it becomes 68*127/255 = 33.
            int divAlpha = 0x44 * uiAlphaMul / 0xFF;
            context.fill(divX, panelY + 8, divX + DIVIDER_W, panelY + PANEL_HEIGHT - 8,
                    withAlpha(IxtetroTheme.NEON_PRIMARY, divAlpha));

            // Right column header
            int headerY = rightListY - PANEL_PADDING;
            Component availableLabel = Component.translatable("voxasvoice.menu.group.available");
            String availableStr = availableLabel.getString();
            // The header is cut to the 225-pixel column, keeping 6 pixels for the added ellipsis.
            if (font.width(availableStr) > rightColW) {
                availableStr = font.plainSubstrByWidth(availableStr, rightColW - 6) + "...";
            }
            context.centeredText(font, availableStr, rightColX + rightColW / 2, headerY, multiplyAlpha(0xFFB496FF, uiAlphaMul));

            // Right list background
            context.fill(rightColX, rightListY, rightColX + rightColW, rightListY + rightListH,
                    multiplyAlpha(LIST_BG, uiAlphaMul));
        }

        if (inGrp) {
            // Left list background
            context.fill(listX, listY, listX + listW, listY + listH, multiplyAlpha(LIST_BG, uiAlphaMul));
        }

        // Draw neon-themed buttons
        drawNeonButton(context, mouseX, mouseY, createGroupButton, Component.translatable("voxasvoice.menu.group.create"), BTN_TEXT, false, uiAlphaMul);
        drawNeonButton(context, mouseX, mouseY, joinGroupButton, Component.translatable("voxasvoice.menu.group.join_code"), BTN_TEXT, false, uiAlphaMul);
        drawNeonButton(context, mouseX, mouseY, doneButton, Component.translatable("voxasvoice.button.done"), BTN_TEXT, false, uiAlphaMul);

        // Draw neon icon buttons
        drawIconButton(context, mouseX, mouseY, iconInviteButton, IxtetroGuiIcons.Icon.INVITE_PLAYER);
        drawIconButton(context, mouseX, mouseY, iconLeaveButton, IxtetroGuiIcons.Icon.LEAVE);
        drawIconButton(context, mouseX, mouseY, iconAdminButton, IxtetroGuiIcons.Icon.ADMIN);
        drawIconButton(context, mouseX, mouseY, iconOtherGroupsButton, IxtetroGuiIcons.Icon.OTHER_GROUPS);

        // Draw invites icon with pulsing color based on pending invites
        boolean hasPending = IxtetroInviteManager.hasPending();
        int invitesColor;
        if (hasPending) {
            // The pulse swings 0..1 over about 2.5 s (2π × 0.4 s), giving an alpha from 0x88 up to
            // exactly 0xFF.
            float pulse = (float) (0.5 + 0.5 * Math.sin(frameNanos / 400_000_000.0));
            int alpha = (int) (0x88 + 0x77 * pulse);
            invitesColor = withAlpha(IxtetroTheme.NEON_PRIMARY, alpha);
        } else {
            // Without pending invites the icon keeps a fixed tint.
            invitesColor = 0xFF8899BB;
        }
        drawIconButton(context, mouseX, mouseY, iconInvitesButton, IxtetroGuiIcons.Icon.INVITES,
                multiplyAlpha(invitesColor, uiAlphaMul));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Animation state is advanced before drawing so this frame uses the new scale and alpha.
        // At alpha 0 nothing is drawn, widgets included, which covers the first frame and the end
        // of closing.
        updateAnimationState();
        if (uiAlphaMul <= 0x00) {
            return;
        }

        Matrix3x2fStack matrices = context.pose();
        MinecraftCompat.posePush(matrices);
        // Scaling about the panel centre means translating there, scaling, and translating back;
        // at 0.96 the 440-pixel panel draws 422.4 wide, 8.8 pixels in from each side.
        float cx = panelX + (PANEL_WIDTH / 2.0f);
        float cy = panelY + (PANEL_HEIGHT / 2.0f);
        MinecraftCompat.poseTranslate(matrices, cx, cy);
        MinecraftCompat.poseScale(matrices, uiScale, uiScale, 1.0f);
        MinecraftCompat.poseTranslate(matrices, -cx, -cy);

        super.extractRenderState(context, mouseX, mouseY, delta);
        // Without a world only the empty message is drawn; the pose is still popped so the earlier
        // push stays balanced.
        if (minecraft == null || minecraft.level == null) {
            int textY = listY + (listH / 2) - 4;
            context.centeredText(font, GROUP_EMPTY_TEXT, panelX + PANEL_WIDTH / 2,
                    textY, multiplyAlpha(0xFFA9B0C5, uiAlphaMul));
            MinecraftCompat.posePop(matrices);
            return;
        }

        boolean inGrp = isInGroup();
        if (inGrp) {
            int infoY = panelY + PANEL_PADDING + 20;
            context.text(font, Component.translatable("voxasvoice.menu.group.current", currentGroupName),
                    contentX, infoY, multiplyAlpha(0xFFC2C6D4, uiAlphaMul));
            String code = currentGroupCode == null ? "" : currentGroupCode;
            // Member count defaults to 0 and the maximum to the stored value; the registry's live
            // counts replace both when it lists the group.
            int members = 0;
            int max = currentGroupMax > 0 ? currentGroupMax : 0;
            IxtetroGroupRegistry.GroupInfo groupInfo = IxtetroGroupRegistry.findByCode(currentGroupCode);
            if (groupInfo != null) {
                members = groupInfo.members();
                max = groupInfo.maxMembers();
            }
            context.text(font,
                    Component.translatable("voxasvoice.menu.group.info", code, Integer.toString(members), Integer.toString(max)),
                    contentX, infoY + 12, multiplyAlpha(0xFF8F95A8, uiAlphaMul));

            renderPlayerList(context, mouseX, mouseY);
        } else {
            // Outside a group the member rows' widgets are hidden and removed so no mute button or
            // slider stays clickable.
            hideAllPlayerEntries();
        }

        // isInGroup is called again here and may have cleared a group that has just vanished from
        // the registry.
        if (!isInGroup() || showOtherGroupsPanel) {
            renderAvailableGroupsList(context, mouseX, mouseY);
        }

        MinecraftCompat.posePop(matrices);
    }

    private void renderAvailableGroupsList(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // The registry list is read fresh every frame, so new or removed groups appear without a
        // rebuild.
        List<IxtetroGroupRegistry.GroupInfo> groups = IxtetroGroupRegistry.listGroups();
        if (groups.isEmpty()) {
            context.centeredText(font,
                    Component.translatable("voxasvoice.menu.group.no_groups"),
                    rightColX + rightColW / 2, rightListY + rightListH / 2 - 4,
                    multiplyAlpha(0xFF7A7A8C, uiAlphaMul));
            return;
        }

        // Clamping on each draw keeps the offset valid after the list shrinks between scroll
        // events.
        int maxScroll = Math.max(0, groups.size() * ROW_HEIGHT - rightListH);
        groupListScroll = Mth.clamp(groupListScroll, 0, maxScroll);

        // The scissor clips rows that are only partly inside the list to its rectangle.
        context.enableScissor(rightColX, rightListY, rightColX + rightColW, rightListY + rightListH);

        int rowY = rightListY - groupListScroll;
        for (int i = 0; i < groups.size(); i++) {
            IxtetroGroupRegistry.GroupInfo g = groups.get(i);
            // A row is drawn if any of its 20 pixels overlap the visible list.
            boolean visible = rowY + ROW_HEIGHT > rightListY && rowY < rightListY + rightListH;
            if (visible) {
                boolean hovered = isPointInRect(mouseX, mouseY, rightColX, rowY, rightColW, ROW_HEIGHT);
                boolean isCurrent = g.code() != null && g.code().equals(currentGroupCode);

                // Hover overrides the stripes; stripe parity follows the group's index, so a row
                // keeps its shade while scrolling.
                int rowBg = hovered ? 0x5520243A : (i % 2 == 0 ? 0x3520192E : 0x2A1B1626);
                context.fill(rightColX + 2, rowY, rightColX + rightColW - 2, rowY + ROW_HEIGHT - 2,
                        multiplyAlpha(rowBg, uiAlphaMul));

                // Current group highlight
                if (isCurrent) {
                    int accentAlpha = 0xCC * uiAlphaMul / 0xFF;
                    context.fillGradient(rightColX + 2, rowY, rightColX + 4, rowY + ROW_HEIGHT - 2,
                            withAlpha(IxtetroTheme.NEON_PRIMARY, accentAlpha),
                            withAlpha(IxtetroTheme.NEON_SECONDARY, accentAlpha));
                } else if (hovered) {
                    int accentAlpha = 0x55 * uiAlphaMul / 0xFF;
                    context.fill(rightColX + 2, rowY, rightColX + 3, rowY + ROW_HEIGHT - 2,
                            withAlpha(IxtetroTheme.NEON_PRIMARY, accentAlpha));
                }

                // Group name + locked indicator
                String lockStr = g.locked() ? "\uD83D\uDD12 " : "";
                String groupText = lockStr + g.name();
                // The name may use the column minus 12 pixels of padding and 40 reserved for the
                // member count at the right.
                int maxW = rightColW - 12 - 40;
                if (font.width(groupText) > maxW) {
                    groupText = font.plainSubstrByWidth(groupText, maxW - 6) + "...";
                }
                context.text(font, groupText, rightColX + 8, rowY + 6,
                        multiplyAlpha(isCurrent ? 0xFFB496FF : 0xFFD0D0E0, uiAlphaMul));

                // Member count
                String countStr = g.members() + "/" + g.maxMembers();
                // A group at or over capacity shows its count in a warning colour, matching the
                // full check in handleGroupRowClick.
                int countColor = g.members() >= g.maxMembers() ? 0xFFFF8888 : 0xFF8FAA8F;
                context.text(font, countStr, rightColX + rightColW - font.width(countStr) - 6, rowY + 6,
                        multiplyAlpha(countColor, uiAlphaMul));

                // A description tooltip appears only for the hovered row and only when the text is
                // not blank.
                if (hovered && g.description() != null && !g.description().isBlank()) {
                    MinecraftCompat.showTooltip(context, font,
                            Component.literal(g.description()), mouseX, mouseY);
                }
            }
            rowY += ROW_HEIGHT;
        }

        context.disableScissor();

        // Scrollbar
        int totalGroupH = groups.size() * ROW_HEIGHT;
        if (totalGroupH > rightListH) {
            int sbW = 2;
            int sbX = rightColX + rightColW - sbW - 1;
            // With 10 groups (200 pixels) the thumb is max(12, 184*184/200) = 169 pixels tall.
            int thumbH = Math.max(12, (rightListH * rightListH) / totalGroupH);
            // The thumb moves from the top at scroll 0 to the bottom at the largest scroll; at 16
            // of 16 it sits (184-169) = 15 pixels down.
            int thumbY = rightListY + (int) ((long) groupListScroll * (rightListH - thumbH) / (totalGroupH - rightListH));
            context.fill(sbX, rightListY, sbX + sbW, rightListY + rightListH, multiplyAlpha(0x33AAAAAA, uiAlphaMul));
            context.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, withAlpha(IxtetroTheme.NEON_PRIMARY, (0xAA * uiAlphaMul) / 0xFF));
        }
    }

    /**
     * Sets only the flag; the entries are rebuilt on the next frame that draws the member list.
     */
    public void markPlayerEntriesDirty() {
        playerEntriesDirty = true;
    }

    /**
     * Called when we receive a group sync from the server.
     * Determines whether the group's code or identity changed and reacts accordingly:
     * - Group identity changed (or joined/left): full widget rebuild
     * - Same group, members may have changed: just mark entries dirty for lazy refresh
     */
    public void onGroupSyncUpdated() {
        IxtetroVoiceConfig config = IxtetroVoiceConfigManager.get();
        String cfgCode = config.client().currentGroupCode();
        // A null and an empty code both mean no group, so they count as equal below.
        String ownCode = currentGroupCode == null ? "" : currentGroupCode;

        // Check if group identity changed (joined, left, or switched groups)
        if (!ownCode.equals(cfgCode == null ? "" : cfgCode)) {
            // A code change alters which column layout and which buttons apply, so all widgets are
            // rebuilt rather than just refreshed; init reads the new group from the config.
            rebuildWidgets();
            return;
        }

        // Same group — member list may have changed, mark dirty for lazy refresh
        playerEntriesDirty = true;
    }

    private void renderPlayerList(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Lazy refresh: rebuild player entries only when dirty
        if (playerEntriesDirty) {
            // The flag is cleared before refreshing, so one refresh serves every frame until the
            // next mark.
            playerEntriesDirty = false;
            refreshPlayerEntries();
        }

        if (playerEntries.isEmpty()) {
            return;
        }
        // Row positions are recomputed every frame so a scroll change moves the rows and their
        // widgets at once.
        updatePlayerRowPositions();

        // Determine owner info once for the render pass
        boolean localIsOwner = isGroupOwner();
        IxtetroGroupRegistry.GroupInfo currentGroup = IxtetroGroupRegistry.findByCode(currentGroupCode);
        UUID groupOwnerId = currentGroup != null ? currentGroup.ownerId() : null;

        int visibleCount = 0;
        for (PlayerEntry entry : playerEntries) {
            if (!entry.visible) {
                continue;
            }
            visibleCount++;

            // Determine speaking state from VoiceHudState
            VoiceHudState.SpeakerState speakerState = VoiceHudState.INSTANCE.playerSpeakerStates.get(entry.uuid);
            boolean isSpeaking = speakerState == VoiceHudState.SpeakerState.SPEAKING;

            boolean rowHovered = isPointInRect(mouseX, mouseY, listX + 2, entry.rowY, listW - 4, ROW_HEIGHT - 2);

            // Row background with alternating stripes
            int rowBg = visibleCount % 2 == 0 ? 0x3520192E : 0x2A1B1626;
            // Speaking takes precedence over hover, which takes precedence over the stripe.
            if (isSpeaking) {
                rowBg = 0x2A0A2212;
            } else if (rowHovered) {
                rowBg = 0x4425203A;
            }
            context.fill(listX + 2, entry.rowY, listX + listW - 2, entry.rowY + ROW_HEIGHT - 2,
                    multiplyAlpha(rowBg, uiAlphaMul));

            // Left accent bar
            if (isSpeaking) {
                // The bar pulse runs 0.1..1.0 over about 1.13 s, so its alpha goes from about 0x66
                // to 0xFF at full fade.
                float pulse = (float) (0.55 + 0.45 * Math.sin(frameNanos / 180_000_000.0));
                int barAlpha = (int) ((float) uiAlphaMul / 0xFF * (0x55 + 0xAA * pulse));
                int barColor = (barAlpha << 24) | 0x0044FF77;
                context.fill(listX + 2, entry.rowY, listX + 5, entry.rowY + ROW_HEIGHT - 2, barColor);
            } else if (rowHovered) {
                int accentAlpha = 0x44 * uiAlphaMul / 0xFF;
                context.fill(listX + 2, entry.rowY, listX + 4, entry.rowY + ROW_HEIGHT - 2,
                        withAlpha(IxtetroTheme.NEON_PRIMARY, accentAlpha));
            }

            // Player head
            drawPlayerHead(context, entry.uuid, listX + 6, entry.rowY + 2);

            // Player name
            int nameColor = isSpeaking ? 0xFF88FFBB : (entry.isLocal ? 0xFFB496FF : (entry.isMuted() ? 0x8092A0B0 : 0xFFE0E6F0));
            // Names end at the mute button when there is one, else at the slider, else at the list
            // edge; the local row has neither and gets the full width.
            int rightEdge = entry.muteButton != null ? entry.muteButton.getX() :
                            entry.volumeSlider != null ? entry.volumeSlider.getX() : listX + listW;
            int maxNameWidth = rightEdge - entry.nameX - 6;

            // Check if this entry's player is the group owner
            boolean entryIsOwner = groupOwnerId != null ? groupOwnerId.equals(entry.uuid) : (entry.isLocal && localIsOwner);
            if (entryIsOwner) {
                // Draw a star indicator
                int starColor = withAlpha(IxtetroTheme.NEON_SECONDARY, uiAlphaMul);
                context.text(font, Component.literal("\u2605"), entry.nameX, entry.rowY + 6, starColor);
                int starW = font.width("\u2605") + 2;
                // The star's width plus 2 pixels is taken from the space left for the name.
                Component name = trimToWidth(entry.nameText, maxNameWidth - starW);
                context.text(font, name, entry.nameX + starW, entry.rowY + 6, multiplyAlpha(nameColor, uiAlphaMul));
            } else {
                Component name = trimToWidth(entry.nameText, maxNameWidth);
                context.text(font, name, entry.nameX, entry.rowY + 6, multiplyAlpha(nameColor, uiAlphaMul));
            }

            // Per-player mute button
            drawMuteButton(context, entry, mouseX, mouseY);
        }

        // Scrollbar on left list
        if (listContentHeight > listH) {
            int sbW = 2;
            int sbX = listX + listW - sbW - 1;
            // With 8 members (160 pixels) in a 126-pixel list the thumb is 126*126/160 = 99 tall
            // and at the maximum scroll of 34 sits 27 pixels down.
            int thumbH = Math.max(12, (listH * listH) / listContentHeight);
            int thumbY = listY + (int) ((long) playerScroll * (listH - thumbH) / (listContentHeight - listH));
            context.fill(sbX, listY, sbX + sbW, listY + listH, multiplyAlpha(0x33AAAAAA, uiAlphaMul));
            context.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, withAlpha(IxtetroTheme.NEON_PRIMARY, (0xAA * uiAlphaMul) / 0xFF));
        }

    }

    private void updateLayout() {
        // The panel centres itself, so the screen size fixes every coordinate computed here.
        panelX = (width - PANEL_WIDTH) / 2;
        panelY = (height - PANEL_HEIGHT) / 2;
        contentX = panelX + PANEL_PADDING;

        boolean inGroup = isInGroup();
        boolean showRight = !inGroup || showOtherGroupsPanel;

        // In a group with the right column closed the content spans 440-32 = 408 pixels; otherwise
        // it keeps to the 162-pixel left column.
        contentW = inGroup && !showOtherGroupsPanel ? PANEL_WIDTH - PANEL_PADDING * 2 : LEFT_COL_W;

        listX = contentX;
        listY = panelY + 68;
        listW = contentW;
        int bottomY = panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
        // With the current constants the member list starts at panelY+68 and is 200-68-6 = 126
        // pixels tall.
        listH = bottomY - listY - 6;

        // The right column starts after padding, left column, gap, divider and gap (panelX+199)
        // and is 440-162-10-1-10-32 = 225 pixels wide.
        rightColX = panelX + PANEL_PADDING + LEFT_COL_W + COL_GAP + DIVIDER_W + COL_GAP;
        rightColW = PANEL_WIDTH - LEFT_COL_W - COL_GAP - DIVIDER_W - COL_GAP - PANEL_PADDING * 2;
        rightListY = panelY + 36;
        // The group list's height is fixed, ending at panelY+220, 16 pixels above the panel's
        // bottom.
        rightListH = 184;
    }

    private void updateVisibility() {
        boolean inGroup = isInGroup();
        // The invite and admin icons need both group membership and registry ownership.
        boolean isOwner = inGroup && isGroupOwner();
        if (createGroupButton != null) {
            createGroupButton.visible = !inGroup;
            createGroupButton.active = !inGroup;
        }
        if (groupCodeField != null) {
            groupCodeField.visible = !inGroup;
            groupCodeField.setEditable(!inGroup);
        }
        if (groupPasswordField != null) {
            groupPasswordField.visible = !inGroup;
            groupPasswordField.setEditable(!inGroup);
        }
        if (joinGroupButton != null) {
            joinGroupButton.visible = !inGroup;
            joinGroupButton.active = !inGroup;
        }

        // Icon buttons
        if (iconInviteButton != null) {
            iconInviteButton.visible = isOwner;
            iconInviteButton.active = isOwner;
        }
        if (iconLeaveButton != null) {
            iconLeaveButton.visible = inGroup;
            iconLeaveButton.active = inGroup;
        }
        if (iconAdminButton != null) {
            iconAdminButton.visible = isOwner;
            iconAdminButton.active = isOwner;
        }
        if (iconOtherGroupsButton != null) {
            iconOtherGroupsButton.visible = inGroup;
            iconOtherGroupsButton.active = inGroup;
        }
        if (iconInvitesButton != null) {
            iconInvitesButton.visible = true;
            iconInvitesButton.active = true;
        }

        // Leaving a group hides the member rows straight away instead of waiting for the next
        // render.
        if (!inGroup) {
            hideAllPlayerEntries();
        }
    }

    private boolean isGroupOwner() {
        // A group missing from the registry gives false, so owner-only controls stay hidden until
        // the registry lists it.
        IxtetroGroupRegistry.GroupInfo info = IxtetroGroupRegistry.findByCode(currentGroupCode);
        return info != null && info.isOwner();
    }

    private void openGroupWizard() {
        if (minecraft == null) {
            return;
        }
        // The wizard reports name, size and password; a successful create is handled like a join,
        // and any failure is turned into a toast.
        minecraft.setScreen(new IxtetroVoiceGroupCreateWizardScreen(this,
                (name, maxPlayers, password) -> IxtetroGroupRegistry.requestCreate(name, maxPlayers, password,
                        result -> {
                            if (result.success() && result.group() != null) {
                                IxtetroGroupRegistry.GroupInfo group = result.group();
                                setCurrentGroup(group.name(), group.code(), group.maxMembers(), group.locked());
                                showGroupToast(GROUP_CREATED_TEXT);
                            } else {
                                showGroupToast(resolveJoinErrorMessage(result.error()));
                            }
                        })));
    }

    private void joinGroupByCode() {
        if (groupCodeField == null) {
            return;
        }
        // Joining by code is refused while in a group; the fields are hidden then, but the guard
        // also covers a call through a stale button.
        if (isInGroup()) {
            return;
        }
        // The code must be exactly six digits after trimming; the password is trimmed and may be
        // empty.
        String code = sanitizeCode(groupCodeField.getValue());
        String password = groupPasswordField != null ? groupPasswordField.getValue().trim() : "";
        if (code.isEmpty()) {
            showGroupToast(GROUP_INVALID_TEXT);
            return;
        }
        IxtetroGroupRegistry.requestJoin(code, password, result -> {
            if (!result.success()) {
                showGroupToast(resolveJoinErrorMessage(result.error()));
                return;
            }
            IxtetroGroupRegistry.GroupInfo group = result.group();
            if (group != null) {
                setCurrentGroup(group.name(), group.code(), group.maxMembers(), group.locked());
                showGroupToast(GROUP_JOINED_TEXT);
            }
        });
    }

    private void leaveCurrentGroup() {
        if (!isInGroup()) {
            return;
        }
        // The code is captured before the request so the callback does not depend on fields that
        // may have changed.
        String code = currentGroupCode;
        IxtetroGroupRegistry.requestLeave(code, result -> {
            if (!result.success()) {
                showGroupToast(resolveJoinErrorMessage(result.error()));
                return;
            }
            // Order matters: the fields are cleared and written to the config before
            // rebuildWidgets, because init reads the current group from the config and would
            // otherwise restore the group just left.
            clearGroupState();
            applyRuntimeConfig();
            IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
            rebuildWidgets();
            showGroupToast(GROUP_LEFT_TEXT);
        });
    }

    private void openInviteScreen() {
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new IxtetroVoiceInvitePlayerScreen(this, currentGroupCode));
    }

    private void openAdminScreen() {
        if (minecraft == null) {
            return;
        }
        minecraft.setScreen(new IxtetroVoiceGroupAdminScreen(this, currentGroupCode, currentGroupName, currentGroupMax));
    }

    private void setCurrentGroup(String name, String code, int max, boolean locked) {
        // Nulls become empty strings and the size is clamped to 2..50, so 0 is stored as 2 and 64
        // as 50.
        currentGroupName = name == null ? "" : name;
        currentGroupCode = code == null ? "" : code;
        currentGroupMax = Mth.clamp(max, 2, 50);
        currentGroupLocked = locked;
        // The new group is written into the config and saved before the rebuild, since init reads
        // it back from there.
        applyRuntimeConfig();
        IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
        rebuildWidgets();
    }

    private void applyRuntimeConfig() {
        IxtetroVoiceConfig current = IxtetroVoiceConfigManager.get();
        IxtetroVoiceConfig.ServerConfig server = current.server();
        // Arguments are positional and must follow the config's constructor order. Only the muted
        // map, the volume map and the four group fields come from this screen; each other value is
        // copied from the current config.
        IxtetroVoiceConfig.ClientConfig newClient = new IxtetroVoiceConfig.ClientConfig(
                current.client().showHud(),
                current.client().inputGainPercent(),
                Map.copyOf(mutedPlayers),
                Map.copyOf(perPlayerVolume),
                current.client().debugSimulateIncoming(),
                current.client().inputDevice(),
                current.client().outputDevice(),
                current.client().noiseReductionLevel(),
                current.client().bassBoostPercent(),
                current.client().micMonitoringEnabled(),
                current.client().micMonitoringVolumePercent(),
                currentGroupName == null ? "" : currentGroupName,
                currentGroupCode == null ? "" : currentGroupCode,
                currentGroupMax,
                currentGroupLocked,
                current.client().talkingIconThresholdDb(),
                current.client().maxVisibleSpeakers(),
                current.client().hrtfEnabled(),
                current.client().occlusionEnabled(),
                current.client().reverbEnabled(),
                current.client().acceptInvites(),
                current.client().micMode(),
                current.client().clientBitrateKbps(),
                current.client().masterVolumePercent()
        );
        // The server part and the theme preset are passed through untouched; only the client part
        // is replaced.
        IxtetroVoiceConfigManager.set(new IxtetroVoiceConfig(newClient, server, IxtetroVoiceConfigManager.get().themePreset()));
    }

    private void refreshPlayerEntries() {
        Minecraft client = minecraft;
        // Without a client every entry's widgets are removed and the list is emptied.
        if (client == null) {
            for (PlayerEntry entry : playerEntries) {
                hideEntry(entry);
            }
            playerEntries.clear();
            listContentHeight = 0;
            return;
        }

        List<PlayerEntry> nextEntries = new ArrayList<>();
        UUID localId = client.player != null ? client.player.getUUID() : null;
        if (localId != null) {
            // The local player is removed from the muted map and always takes the first row,
            // without a mute button.
            mutedPlayers.remove(localId);
            nextEntries.add(resolveEntry(localId, getLocalPlayerNameText(client), true));
        }

        if (client.level != null) {
            IxtetroGroupRegistry.GroupInfo myGroup = IxtetroGroupRegistry.findByCode(currentGroupCode);
            for (Player player : client.level.players()) {
                UUID id = player.getUUID();
                if (localId != null && localId.equals(id)) {
                    continue;
                }
                // If we're in a group, only show players who are actually in our group
                if (myGroup != null && !myGroup.memberIds().isEmpty() && !myGroup.hasMember(id)) {
                    continue;
                }
                nextEntries.add(resolveEntry(id, player.getName(), false));
            }
        }

        // Entries for players who left are hidden so their widgets are removed from the screen.
        for (PlayerEntry entry : playerEntries) {
            if (!containsEntry(nextEntries, entry.uuid)) {
                hideEntry(entry);
            }
        }

        playerEntries.clear();
        playerEntries.addAll(nextEntries);
        // Positions are set now so new widgets do not sit at their initial 0,0 until the next
        // frame.
        updatePlayerRowPositions();
    }

    private PlayerEntry createEntry(UUID uuid, Component name, boolean isLocal) {
        PlayerEntry entry = new PlayerEntry(uuid, name, isLocal);

        // Only other players get a mute button and a volume slider.
        if (!isLocal) {
            entry.muteButton = addRenderableWidget(Button.builder(Component.empty(), button -> toggleMuted(uuid))
                    .bounds(0, 0, MUTE_BTN_W, CONTROL_HEIGHT).build());
            entry.muteButton.setAlpha(0.0f);
            entry.muteButton.setTooltip(Tooltip.create(entry.isMuted() ? TEXT_UNMUTE : TEXT_MUTE));

            int volume = perPlayerVolume.getOrDefault(uuid, 100);
            // Slider width follows the list: 96 pixels in the 408-wide single column, 52 in the
            // 162-wide left column.
            int sliderW = listW >= 300 ? 96 : 52;
            entry.volumeSlider = addRenderableWidget(new PlayerVolumeSlider(uuid, 0, 0, sliderW, CONTROL_HEIGHT, volume));
        }

        return entry;
    }

    private PlayerEntry resolveEntry(UUID uuid, Component name, boolean isLocal) {
        PlayerEntry existing = findEntry(uuid);
        // An entry is reused only when both the uuid and the displayed name match; otherwise fresh
        // widgets are made and the old entry's widgets are removed.
        if (existing != null && existing.nameText.getString().equals(name.getString())) {
            return existing;
        }

        PlayerEntry created = createEntry(uuid, name, isLocal);
        if (existing != null) {
            hideEntry(existing);
        }
        return created;
    }

    private PlayerEntry findEntry(UUID uuid) {
        for (PlayerEntry entry : playerEntries) {
            if (entry.uuid.equals(uuid)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean containsEntry(List<PlayerEntry> entries, UUID uuid) {
        for (PlayerEntry entry : entries) {
            if (entry.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removing the widgets takes them out of both drawing and input; clearing the flags also
     * covers any code still holding the entry.
     */
    private void hideEntry(PlayerEntry entry) {
        entry.visible = false;
        if (entry.muteButton != null) {
            entry.muteButton.visible = false;
            entry.muteButton.active = false;
            removeWidget(entry.muteButton);
        }
        if (entry.volumeSlider != null) {
            entry.volumeSlider.visible = false;
            entry.volumeSlider.active = false;
            removeWidget(entry.volumeSlider);
        }
    }

    private void hideAllPlayerEntries() {
        for (PlayerEntry entry : playerEntries) {
            hideEntry(entry);
        }
    }

    private void updatePlayerRowPositions() {
        // Eight rows give 160 pixels of content; against a 126-pixel list the offset is clamped to
        // 0..34.
        listContentHeight = playerEntries.size() * ROW_HEIGHT;
        int maxScroll = Math.max(0, listContentHeight - listH);
        playerScroll = Mth.clamp(playerScroll, 0, maxScroll);

        int startY = listY - playerScroll;
        int row = 0;
        for (PlayerEntry entry : playerEntries) {
            int rowY = startY + row * ROW_HEIGHT;
            row++;
            entry.rowY = rowY;
            // A row counts as visible if any part of it overlaps the list; its widgets follow this
            // flag.
            entry.visible = rowY + ROW_HEIGHT > listY && rowY < listY + listH;

            int sliderW = entry.volumeSlider != null ? entry.volumeSlider.getWidth() : 0;
            int muteW = entry.muteButton != null ? entry.muteButton.getWidth() : 0;
            // In the 408-wide list the slider starts at listX+312 and the mute button at 312-6-20
            // = listX+286, while names start at listX+26.
            int sliderX = listX + listW - sliderW;
            int muteX = sliderX - 6 - muteW;
            entry.nameX = listX + 6 + HEAD_SIZE + 4;

            if (entry.volumeSlider != null) {
                entry.volumeSlider.setX(sliderX);
                entry.volumeSlider.setY(rowY);
                entry.volumeSlider.visible = entry.visible;
                entry.volumeSlider.active = entry.visible;
            }
            if (entry.muteButton != null) {
                entry.muteButton.setX(muteX);
                entry.muteButton.setY(rowY);
                entry.muteButton.visible = entry.visible;
                entry.muteButton.active = entry.visible;
            }
        }
    }

    private void toggleMuted(UUID uuid) {
        // A missing key or a false value both count as unmuted; this method only ever stores TRUE
        // or removes the key.
        boolean muted = Boolean.TRUE.equals(mutedPlayers.get(uuid));
        if (muted) {
            mutedPlayers.remove(uuid);
        } else {
            mutedPlayers.put(uuid, Boolean.TRUE);
        }

        PlayerEntry entry = findEntry(uuid);
        // The tooltip is rebuilt so it offers the opposite action to the new state.
        if (entry != null && entry.muteButton != null) {
            entry.muteButton.setTooltip(Tooltip.create(entry.isMuted() ? TEXT_UNMUTE : TEXT_MUTE));
        }
        applyRuntimeConfig();
        IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
    }

    private void drawMuteButton(GuiGraphicsExtractor context, PlayerEntry entry, int mouseX, int mouseY) {
        if (entry.muteButton == null) {
            return;
        }
        Button button = entry.muteButton;
        boolean muted = entry.isMuted();
        // Hovering raises the background's alpha to 0xE0 whatever the muted state.
        int bg = muted ? 0xAA5A2020 : 0x8820152A;
        if (isHovered(mouseX, mouseY, button)) {
            bg = withAlpha(bg, 0xE0);
        }
        drawPill(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                multiplyAlpha(bg, uiAlphaMul));
        // Draw speaker icon
        IxtetroGuiIcons.Icon icon = muted ? IxtetroGuiIcons.Icon.SPEAKER_OFF : IxtetroGuiIcons.Icon.SPEAKER;
        int iconColor = muted ? 0xFFFF8888 : 0xFFE0C7FF;
        // When the icon cannot be drawn, drawCentered returns false and a text label is drawn
        // instead.
        if (!IxtetroGuiIcons.drawCentered(context, icon, button.getX(), button.getY(),
                button.getWidth(), button.getHeight(), multiplyAlpha(iconColor, uiAlphaMul))) {
            Component label = muted ? TEXT_UNMUTE : TEXT_MUTE;
            context.centeredText(font, label, button.getX() + button.getWidth() / 2,
                    button.getY() + ((button.getHeight() - 8) / 2), multiplyAlpha(iconColor, uiAlphaMul));
        }
    }

    private void drawPlayerHead(GuiGraphicsExtractor context, UUID uuid, int x, int y) {
        if (minecraft == null || minecraft.getConnection() == null) {
            return;
        }
        // The head comes from the connection's player info; players without it leave the slot
        // blank.
        PlayerInfo listEntry = minecraft.getConnection().getPlayerInfo(uuid);
        if (listEntry != null) {
            PlayerFaceExtractor.extractRenderState(context, listEntry.getSkin(), x, y, HEAD_SIZE);
        }
    }

    private boolean isInGroup() {
        // A blank name counts as no group even if a code is stored.
        if (currentGroupName == null || currentGroupName.isBlank()) {
            return false;
        }
        // Drop the cached group when a non-empty registry snapshot no longer lists it.
        if (currentGroupCode != null && !currentGroupCode.isBlank()
                && !IxtetroGroupRegistry.listGroups().isEmpty()
                && IxtetroGroupRegistry.findByCode(currentGroupCode) == null) {
            clearGroupState();
            return false;
        }
        return true;
    }

    private void clearGroupState() {
        currentGroupName = "";
        currentGroupCode = "";
        currentGroupMax = 0;
        currentGroupLocked = false;
    }

    private static String sanitizeCode(String code) {
        // Examples: " 012345 " gives "012345", while "12345" and "12a456" both give "".
        if (code == null) {
            return "";
        }
        String trimmed = code.trim();
        if (trimmed.length() != 6) {
            return "";
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') {
                return "";
            }
        }
        return trimmed;
    }

    private void showGroupToast(Component message) {
        if (minecraft == null) {
            return;
        }
        // Every message is shown as a toast titled with the group tab's name.
        SystemToast.add((ToastManager) MinecraftCompat.toastManager(minecraft), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("voxasvoice.menu.tab.group"), message);
    }

    private static Component resolveJoinErrorMessage(IxtetroGroupRegistry.JoinError error) {
        // A missing error shows the invalid-code message.
        if (error == null) {
            return GROUP_INVALID_TEXT;
        }
        // The switch has no default, so any new JoinError constant needs a case here before this
        // compiles.
        return switch (error) {
            case INVALID_CODE -> GROUP_INVALID_TEXT;
            case INVALID_NAME -> GROUP_INVALID_NAME_TEXT;
            case WRONG_PASSWORD -> GROUP_WRONG_PASS_TEXT;
            case FULL -> GROUP_FULL_TEXT;
            case MAX_GROUPS_REACHED -> GROUP_MAX_GROUPS_TEXT;
            case RATE_LIMITED -> GROUP_RATE_LIMITED_TEXT;
            case PROTOCOL_MISMATCH -> GROUP_PROTOCOL_MISMATCH_TEXT;
            case INVITE_EXPIRED -> GROUP_INVITE_EXPIRED_TEXT;
            case NO_PERMISSION -> GROUP_NO_PERMISSION_TEXT;
            case SERVER_ERROR -> GROUP_INVALID_TEXT;
        };
    }

    private static Component getLocalPlayerNameText(Minecraft client) {
        if (client != null && client.player != null) {
            String name = client.player.getName().getString();
            // A blank name falls back to the translated placeholder.
            if (!name.isBlank()) {
                return Component.literal(name);
            }
        }
        return Component.translatable("voxasvoice.player.fallback");
    }

    private Component trimToWidth(Component text, int maxWidth) {
        // A width of zero or less gives an empty name instead of a bad substring request.
        if (maxWidth <= 0) {
            return Component.empty();
        }
        String value = text.getString();
        if (font.width(value) <= maxWidth) {
            return text;
        }
        // Six pixels are reserved for the ellipsis, so at a 52-pixel limit the kept text fits
        // within 46 pixels.
        String trimmed = font.plainSubstrByWidth(value, maxWidth - 6);
        return Component.literal(trimmed + "...");
    }

    private void drawNeonButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, Component label, int textColor, boolean showUnderline, int alphaMul) {
        // Hidden buttons are skipped, so this follows the visibility set in updateVisibility.
        if (button == null || !button.visible) {
            return;
        }
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        boolean hovered = isHovered(mouseX, mouseY, button);

        // Neon button fill
        int bg = multiplyAlpha(hovered ? BTN_BG_HOVER : BTN_BG, alphaMul);
        // The fill matches the button's bounds, which keep receiving clicks even though the button
        // itself draws nothing.
        drawPill(context, bx, by, bw, bh, bg);

        // Underline accent (pulsing gradient for primary)
        if (showUnderline) {
            float pulse = (float) (0.7 + 0.3 * Math.sin(frameNanos / 500_000_000.0));
            int uAlpha = (int) ((170 + 85 * pulse) * alphaMul / 0xFF);
            context.fillGradient(bx + 8, by + bh - 2, bx + bw - 8, by + bh - 1,
                    withAlpha(IxtetroTheme.NEON_PRIMARY, uAlpha),
                    withAlpha(IxtetroTheme.NEON_SECONDARY, uAlpha));
        }

        // Label
        context.centeredText(font, label, bx + bw / 2, by + ((bh - 8) / 2), multiplyAlpha(textColor, alphaMul));
    }

    private void drawIconButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, IxtetroGuiIcons.Icon icon) {
        // The default tint is the theme colour scaled by the fade.
        drawIconButton(context, mouseX, mouseY, button, icon, multiplyAlpha(IxtetroTheme.NEON_PRIMARY, uiAlphaMul));
    }

    private void drawIconButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, IxtetroGuiIcons.Icon icon, int tintColor) {
        if (button == null || !button.visible) {
            return;
        }
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        boolean hovered = isHovered(mouseX, mouseY, button);
        int bg = multiplyAlpha(getIconButtonBackground(button, hovered), uiAlphaMul);
        drawPill(context, bx, by, bw, bh, bg);

        // Border lines stop 2 pixels short of each corner, matching the cut corners drawPill
        // makes.
        int borderAlpha = hovered ? (0xD8 * uiAlphaMul / 0xFF) : (0x58 * uiAlphaMul / 0xFF);
        int borderColor = withAlpha(getIconButtonAccent(button), borderAlpha);
        context.fill(bx + 2, by, bx + bw - 2, by + 1, borderColor);
        context.fill(bx + 2, by + bh - 1, bx + bw - 2, by + bh, borderColor);
        context.fill(bx, by + 2, bx + 1, by + bh - 2, borderColor);
        context.fill(bx + bw - 1, by + 2, bx + bw, by + bh - 2, borderColor);

        int accentAlpha = hovered ? (0xC8 * uiAlphaMul / 0xFF) : (0x88 * uiAlphaMul / 0xFF);
        context.fillGradient(bx + 3, by + bh - 3, bx + bw - 3, by + bh - 2,
                withAlpha(getIconButtonAccent(button), accentAlpha),
                withAlpha(getIconButtonAccent(button), accentAlpha / 2));

        if (hovered) {
            int glowAlpha = 0x28 * uiAlphaMul / 0xFF;
            int glowColor = withAlpha(getIconButtonAccent(button), glowAlpha);
            // The hover glow reaches 1 pixel beyond the button on every side.
            context.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, glowColor);
        }

        if (!IxtetroGuiIcons.drawCentered(context, icon, bx, by, bw, bh, tintColor)) {
            String label = getIconButtonLabel(icon);
            context.centeredText(font, label, bx + bw / 2, by + ((bh - 8) / 2), tintColor);
        }
    }

    private String getIconButtonLabel(IxtetroGuiIcons.Icon icon) {
        // One-letter fallback labels for when drawCentered cannot draw an icon; like the error
        // switch, this needs a case for each Icon constant.
        return switch (icon) {
            case INVITE_PLAYER, PLUS -> "+";
            case LEAVE -> "X";
            case ADMIN -> "A";
            case OTHER_GROUPS -> "G";
            case INVITES -> "I";
            case SETTINGS -> "S";
            case MINUS -> "-";
            case MIC, SPEAKER -> "\u25CF";
            case MIC_OFF, SPEAKER_OFF -> "\u00D8";
        };
    }

    private int getIconButtonBackground(Button button, boolean hovered) {
        int base = BTN_BG;
        // Buttons are told apart by reference to the fields, so a rebuild that replaces the fields
        // still maps each new button to its colours.
        if (button == iconInviteButton) {
            base = hovered ? 0xE0223020 : 0xB0162216;
        } else if (button == iconLeaveButton) {
            base = hovered ? 0xE03A1E26 : 0xB026151B;
        } else if (button == iconAdminButton) {
            base = hovered ? 0xE0372B16 : 0xB0251D12;
        } else if (button == iconOtherGroupsButton) {
            // The other-groups button looks pressed while its panel is open in a group.
            base = showOtherGroupsPanel && isInGroup()
                    ? (hovered ? 0xE0212540 : 0xC0192036)
                    : (hovered ? 0xE01C2236 : 0xB0131128);
        } else if (button == iconInvitesButton) {
            base = hovered ? 0xE0241E38 : 0xB0161328;
        }
        return base;
    }

    private int getIconButtonAccent(Button button) {
        if (button == iconInviteButton) {
            return 0xFF79F0A0;
        }
        if (button == iconLeaveButton) {
            return 0xFFFF7D8D;
        }
        if (button == iconAdminButton) {
            return 0xFFFFD36F;
        }
        if (button == iconOtherGroupsButton) {
            return showOtherGroupsPanel && isInGroup() ? IxtetroTheme.NEON_PRIMARY : 0xFF8EA7FF;
        }
        if (button == iconInvitesButton) {
            return IxtetroTheme.NEON_SECONDARY;
        }
        return IxtetroTheme.NEON_PRIMARY;
    }

    // === Themed panel ===

    private void drawNeonPanel(GuiGraphicsExtractor context, int x, int y, int w, int h, int alphaMul) {
        // Multi-layer glow with pulsing intensity
        float glowPulse = (float) (0.75 + 0.25 * Math.sin(frameNanos / 900_000_000.0));
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            int alpha = (int) (GLOW_ALPHAS[i] * alphaMul * glowPulse / 0xFF);
            int glowPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, alpha);
            int glowPink = withAlpha(IxtetroTheme.NEON_SECONDARY, alpha);
            int inset = i + 1;
            context.fillGradient(x - inset, y - inset, x + w + inset, y + h + inset, glowPurple, glowPink);
        }

        // Panel fill
        context.fill(x, y, x + w, y + h, multiplyAlpha(INNER_DARK, alphaMul));

        // Multi-layer borders
        int borderPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, (0x8A * alphaMul) / 0xFF);
        int borderPink = withAlpha(IxtetroTheme.NEON_SECONDARY, (0x8A * alphaMul) / 0xFF);
        // Top and bottom borders run in opposite gradient directions, matching the left-purple and
        // right-pink sides.
        context.fillGradient(x + 1, y + 1, x + w - 1, y + 2, borderPurple, borderPink);
        context.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, borderPink, borderPurple);
        context.fill(x + 1, y + 1, x + 2, y + h - 1, borderPurple);
        context.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, borderPink);

        // Cyber-corner ticks
        int tickLen = 5;
        context.fill(x, y, x + tickLen, y + 1, borderPurple);
        context.fill(x, y, x + 1, y + tickLen, borderPurple);
        context.fill(x, y + h - 1, x + tickLen, y + h, borderPurple);
        context.fill(x, y + h - tickLen, x + 1, y + h, borderPurple);
        context.fill(x + w - tickLen, y, x + w, y + 1, borderPink);
        context.fill(x + w - 1, y, x + w, y + tickLen, borderPink);
        context.fill(x + w - tickLen, y + h - 1, x + w, y + h, borderPink);
        context.fill(x + w - 1, y + h - tickLen, x + w, y + h, borderPink);

        // Top gradient accent line (pulsing)
        float accentPulse = (float) (0.7 + 0.3 * Math.sin(frameNanos / 600_000_000.0));
        // The accent line under the title pulses between 70% and 100% of 0xDD.
        int accentAlpha = (int) (0xDD * alphaMul * accentPulse / 0xFF);
        context.fillGradient(x + 10, y + 28, x + w - 10, y + 29,
                withAlpha(ACCENT_LINE, accentAlpha), borderPink);
    }

    private void drawPill(GuiGraphicsExtractor context, int x, int y, int width, int height, int color) {
        // Two overlapping rectangles, each inset 2 pixels on one axis, leave the four corners cut
        // by 2 pixels.
        context.fill(x + 2, y, x + width - 2, y + height, color);
        context.fill(x, y + 2, x + width, y + height - 2, color);
    }

    private void updateAnimationState() {
        long now = System.nanoTime();
        frameNanos = now;
        if (!closing) {
            // A zero start time counts as fully open. Otherwise, 100 ms after opening t is 0.5,
            // which gives a scale of 0.98 and an alpha of 127.
            float t = openStartedAtNanos == 0L ? 1.0f
                    : Math.min(1.0f, (now - openStartedAtNanos) / (float) OPEN_ANIM_NANOS);
            float eased = smoothStep(t);
            uiScale = SCALE_MIN + ((1.0f - SCALE_MIN) * eased);
            uiAlphaMul = (int) (255.0f * eased);
        } else {
            float t = closeStartedAtNanos == 0L ? 1.0f
                    : Math.min(1.0f, (now - closeStartedAtNanos) / (float) CLOSE_ANIM_NANOS);
            float eased = smoothStep(t);
            // Closing mirrors opening, shrinking back to 0.96 while the alpha drops to 0.
            uiScale = 1.0f - ((1.0f - SCALE_MIN) * eased);
            uiAlphaMul = (int) (255.0f * (1.0f - eased));
            // The parent screen is restored on the first frame at or past 200 ms, and only from
            // here, so the screen stays until the animation ends.
            if (t >= 1.0f && minecraft != null) {
                minecraft.setScreen(parent);
            }
        }
    }

    private static float smoothStep(float t) {
        // Smoothstep eases both ends and keeps 0, 0.5 and 1 fixed; for example, 0.25 becomes
        // 0.15625.
        return t * t * (3.0f - 2.0f * t);
    }

    private static int multiplyAlpha(int color, int alphaMul) {
        int a = (color >>> 24) & 0xFF;
        // Scales the existing alpha: 0xCC at a fade of 127 gives 204*127/255 = 101.
        a = (a * alphaMul) / 0xFF;
        return (a << 24) | (color & 0x00FFFFFF);
    }

    private void playClick() {
        if (minecraft == null) {
            return;
        }
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha instead of scaling it; callers keep alpha in 0..255, since the shift
        // keeps only its low 8 bits.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Used by keyPressed so the group key can be typed into either field.
     */
    private boolean isTextInputFocused() {
        return (groupCodeField != null && groupCodeField.isFocused())
                || (groupPasswordField != null && groupPasswordField.isFocused());
    }

    private static boolean isHovered(int mouseX, int mouseY, Button button) {
        // Bounds are half-open, so a point on the right or bottom edge is outside.
        return mouseX >= button.getX()
                && mouseX < button.getX() + button.getWidth()
                && mouseY >= button.getY()
                && mouseY < button.getY() + button.getHeight();
    }

    private static boolean isPointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    /**
     * Row state for one listed player. rowY, nameX and visible are reset every frame by
     * updatePlayerRowPositions, and the widgets are registered on the screen.
     */
    private final class PlayerEntry {
        private final UUID uuid;
        private final Component nameText;
        private final boolean isLocal;
        private int rowY;
        private int nameX;
        private boolean visible;
        private Button muteButton;
        private PlayerVolumeSlider volumeSlider;

        private PlayerEntry(UUID uuid, Component nameText, boolean isLocal) {
            this.uuid = uuid;
            this.nameText = nameText;
            this.isLocal = isLocal;
        }

        private boolean isMuted() {
            // Reads the screen's live map, so a toggle shows at once without updating the entry.
            return Boolean.TRUE.equals(mutedPlayers.get(uuid));
        }
    }

    /**
     * Slider position 0..1 maps to 0..200 percent, written into perPlayerVolume and saved on each
     * change.
     */
    private final class PlayerVolumeSlider extends AbstractSliderButton {
        private final UUID uuid;

        private PlayerVolumeSlider(UUID uuid, int x, int y, int width, int height, int initialValue) {
            super(x, y, width, height, Component.empty(), volumeToValue(initialValue));
            this.uuid = uuid;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label always shows the stored volume, with 100 when no value is stored.
            int value = getVolumePercent();
            setMessage(UiFormat.labeledPercent(
                    Component.translatable("voxasvoice.player.volume"),
                    value,
                    0,
                    200
            ));
        }

        @Override
        protected void applyValue() {
            // The slider calls this whenever its value changes, so every drag step writes and
            // saves the config.
            int newValue = valueToVolume(this.value);
            setVolume(newValue);
            applyRuntimeConfig();
            IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
        }

        private void setVolume(int value) {
            int clamped = Mth.clamp(value, 0, 200);
            // 100% is the default, so it is removed from the map instead of stored.
            if (clamped == 100) {
                perPlayerVolume.remove(uuid);
            } else {
                perPlayerVolume.put(uuid, clamped);
            }
            // The position is reset from the rounded percent so the handle lands on a
            // whole-percent step.
            this.value = volumeToValue(clamped);
            updateMessage();
        }

        private int getVolumePercent() {
            return perPlayerVolume.getOrDefault(uuid, 100);
        }
    }

    private static double volumeToValue(int volume) {
        // 150% becomes position 0.75.
        return volume / 200.0;
    }

    private static int valueToVolume(double value) {
        // Position 0.503 rounds to 101; the result is clamped to 0..200.
        int gain = (int) Math.round(value * 200.0);
        return Math.max(0, Math.min(200, gain));
    }
}
