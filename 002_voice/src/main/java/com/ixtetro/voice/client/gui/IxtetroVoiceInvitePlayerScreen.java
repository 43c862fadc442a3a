/*
 * Shows a centred panel listing online players who can be invited to the voice group named by
 * groupCode, filtered by a search box. init lays out the panel, the search box, the list band and
 * a Done button, then calls refreshRows. refreshRows builds one PlayerRow per eligible player,
 * each holding an invisible vanilla Button that receives clicks. Every frame extractRenderState
 * rebuilds the rows when the search text has changed, clamps the scroll, moves each button onto
 * its row and paints the button by hand. A click sends a GroupInviteC2SPayload and records the id
 * in invitedIds, so that row stays disabled.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.group.IxtetroGroupRegistry;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.platform.IxtetroNetworking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Invite-player picker for IxtetroVoice group chat.
 */
public final class IxtetroVoiceInvitePlayerScreen extends Screen {
    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 200;
    private static final int PANEL_PADDING = 14;

    private static final int ROW_HEIGHT = 22;
    private static final int CONTROL_HEIGHT = 18;

    private static final int LIST_BG = 0x8820152A;
    private static final int BTN_BG = 0xB015101E;
    private static final int BTN_BG_HOVER = 0xE0251C34;
    private static final int BTN_TEXT = 0xFFF3E7FF;
    /**
     * One entry per glow layer. Entry i is drawn i+1 pixels outside the panel, and its alpha is
     * scaled by the current pulse.
     */
    private static final int[] GLOW_ALPHAS = {24, 13};
    private static final int INNER_DARK = 0xCC120F18;

    private final Screen parent;
    private final String groupCode;

    private EditBox searchBox;
    /**
     * Starts as null so the first frame always differs from the box value "" and triggers a
     * rebuild, even though init already built the rows.
     */
    private String lastSearchText = null;
    private int panelX;
    private int panelY;

    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Pixel offset of the list content. refreshRows resets it to 0 and rendering clamps it again.
     */
    private int listScroll;

    private final List<PlayerRow> rows = new ArrayList<>();
    private final List<Button> inviteButtons = new ArrayList<>();
    /**
     * Not cleared by init or refreshRows, so players invited once stay marked as sent for the life
     * of this screen instance, across searches and resizes.
     */
    private final Set<UUID> invitedIds = new HashSet<>();

    public IxtetroVoiceInvitePlayerScreen(Screen parent, String groupCode) {
        super(Component.translatable("voxasvoice.invite.title"));
        this.parent = parent;
        this.groupCode = groupCode;
    }

    @Override
    protected void init() {
        // Centres the panel. For example, a width of 427 gives (427 - 260) / 2 = 83.
        panelX = (this.width - PANEL_WIDTH) / 2;
        panelY = (this.height - PANEL_HEIGHT) / 2;

        int contentX = panelX + PANEL_PADDING;
        int contentW = PANEL_WIDTH - PANEL_PADDING * 2;
        int searchY = panelY + 32;

        searchBox = addRenderableWidget(new EditBox(this.font, contentX, searchY, contentW, CONTROL_HEIGHT, Component.empty()));
        searchBox.setHint(Component.translatable("voxasvoice.invite.search"));
        searchBox.setMaxLength(32);

        listX = contentX;
        listY = searchY + CONTROL_HEIGHT + 6;
        listW = contentW;

        // doneY is panelY + 168 and listY is panelY + 56. So listH = 168 - 56 - 4 = 108 px, room
        // for about four and a half 22 px rows.
        int doneY = panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
        listH = doneY - listY - 4;

        addRenderableWidget(Button.builder(Component.translatable("voxasvoice.button.done"), b -> {
            if (minecraft != null) {
                minecraft.setScreen(parent);
            }
        }).bounds(contentX, doneY, contentW, CONTROL_HEIGHT).build());

        refreshRows();
    }

    private void refreshRows() {
        // refreshRows runs on every search change, so the old buttons must leave the widget list;
        // otherwise they would stay rendered and clickable.
        for (Button btn : inviteButtons) {
            removeWidget(btn);
        }
        inviteButtons.clear();
        rows.clear();
        // With no connection the list stays empty.
        if (minecraft == null || minecraft.getConnection() == null) {
            return;
        }
        // An empty query matches everyone. A non-empty one is a case-insensitive substring match
        // on the profile name.
        String query = searchBox != null ? searchBox.getValue().trim().toLowerCase() : "";
        UUID localId = minecraft.player != null ? minecraft.player.getUUID() : null;
        // If the code finds no group, no player is filtered out for being a member.
        IxtetroGroupRegistry.GroupInfo currentGroup =
            groupCode != null ? IxtetroGroupRegistry.findByCode(groupCode) : null;
        // Skip ourselves and players that are already in the group
        for (PlayerInfo info : minecraft.getConnection().getListedOnlinePlayers()) {
            UUID pid = MinecraftCompat.gameProfileId(info.getProfile());
            // If the local player is absent, localId is null and nobody is skipped by the self
            // check.
            if (pid == null || pid.equals(localId)) {
                continue;
            }
            if (currentGroup != null && currentGroup.hasMember(pid)) {
                continue;
            }
            String name = MinecraftCompat.gameProfileName(info.getProfile());
            if (!query.isEmpty() && !name.toLowerCase().contains(query)) {
                continue;
            }
            // Bounds are replaced each frame in extractRenderState. The click sends the invite and
            // greys the button at once.
            Button inviteBtn = addRenderableWidget(Button.builder(Component.translatable("voxasvoice.invite.send"), b -> {
                sendInvite(pid, name);
                b.active = false;
            }).bounds(0, 0, 52, 20).build());
            // The button is drawn manually in drawInviteButton
            inviteBtn.setAlpha(0f);
            inviteBtn.active = !invitedIds.contains(pid);
            inviteButtons.add(inviteBtn);
            rows.add(new PlayerRow(
                pid,
                name,
                inviteBtn
            ));
        }
        // Returns to the top so a narrowed result is not scrolled past its end.
        listScroll = 0;
    }

    private void sendInvite(UUID targetId, String targetName) {
        // Without a group code nothing is sent or recorded. The click handler still deactivates
        // the button, but the next frame re-enables it because the id is not in invitedIds.
        if (groupCode == null || groupCode.isBlank()) {
            return;
        }
        IxtetroNetworking.sendToServer(new GroupInviteC2SPayload(groupCode, targetId, 2));
        invitedIds.add(targetId);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);
        drawNeonPanel(context, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.centeredText(this.font, this.title, panelX + PANEL_WIDTH / 2, panelY + 10, 0xFFFFFFFF);
        String current = searchBox == null ? "" : searchBox.getValue();
        // Compares the raw text, so adding a trailing space triggers a rebuild even though the
        // trimmed query is unchanged.
        if (!current.equals(lastSearchText)) {
            lastSearchText = current;
            refreshRows();
        }

        context.fill(listX, listY, listX + listW, listY + listH, LIST_BG);
        // For example, 8 rows take 176 px, so maxScroll = 176 - 108 = 68. With 4 rows it is 0.
        int maxScroll = Math.max(0, rows.size() * ROW_HEIGHT - listH);
        listScroll = Mth.clamp(listScroll, 0, maxScroll);

        int rowY = listY - listScroll;
        for (int i = 0; i < rows.size(); i++) {
            PlayerRow row = rows.get(i);
            // A row counts as visible when any part of it overlaps the list band vertically.
            boolean visible = rowY + ROW_HEIGHT > listY && rowY < listY + listH;
            // The 52 px button sits at listW - 58, leaving a 6 px right margin.
            row.button.setX(listX + listW - 58);
            row.button.setY(rowY + 1);
            row.button.visible = visible;
            // Recomputed every frame, so hidden rows cannot be clicked and the sent state
            // overrides anything the click handler set.
            row.button.active = visible && !invitedIds.contains(row.uuid);
            if (visible) {
                int bg = (i % 2 == 0) ? 0x3520192E : 0x2A1B1626;
                context.fill(listX + 2, rowY, listX + listW - 2, rowY + ROW_HEIGHT - 2, bg);
                context.text(this.font, row.name, listX + 6, rowY + 7, 0xFFE0E6F0);
                drawInviteButton(context, mouseX, mouseY, row.button, invitedIds.contains(row.uuid));
            }

            rowY += ROW_HEIGHT;
        }

        // Widgets are drawn last. The invite buttons have alpha 0, so only the hand-painted pill
        // shows while the Button still handles input.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    private void drawInviteButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button btn, boolean sent) {
        if (!btn.visible) {
            return;
        }
        // Hover highlighting is suppressed once the invite was sent.
        boolean hovered = !sent && mouseX >= btn.getX() && mouseX < btn.getX() + btn.getWidth()
            && mouseY >= btn.getY() && mouseY < btn.getY() + btn.getHeight();
        int bg = hovered ? BTN_BG_HOVER : BTN_BG;
        drawPill(context, btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight(), bg);
        Component label = sent
                ? Component.translatable("voxasvoice.invite.sent_short")
                : Component.translatable("voxasvoice.invite.send");
        int color = sent ? 0xFF9AA5B8 : 0xFF88FFAA;
        // (height - 8) / 2 centres 8 px text vertically. A 20 px button gives an offset of 6.
        context.centeredText(this.font,
            label,
            btn.getX() + btn.getWidth() / 2,
            btn.getY() + (btn.getHeight() - 8) / 2,
            color);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only scrolls while the pointer is over the list. One wheel notch moves one row, and a
        // positive amount scrolls up.
        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            int maxScroll = Math.max(0, rows.size() * ROW_HEIGHT - listH);
            listScroll = Mth.clamp(listScroll - (int)(verticalAmount * ROW_HEIGHT), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Outside the search box the group key closes the screen. While typing, the key falls
        // through to the widgets so it can be entered as text.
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

    private void drawNeonPanel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // The pulse swings between 0.5 and 1.0 with a period of about 5.65 s. Layer alpha 24
        // therefore varies from 12 to 24.
        float glowPulse = (float)(0.75 + 0.25 * Math.sin(System.nanoTime() / 900_000_000.0));
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            int alpha = (int)(GLOW_ALPHAS[i] * glowPulse);
            // Keeps the theme colour's RGB and replaces its alpha with the pulsed value.
            int glowPurple = (alpha << 24) | (IxtetroTheme.NEON_PRIMARY & 0x00FFFFFF);
            int glowPink = (alpha << 24) | (IxtetroTheme.NEON_SECONDARY & 0x00FFFFFF);
            int inset = i + 1;
            ctx.fillGradient(x - inset, y - inset, x + w + inset, y + h + inset, glowPurple, glowPink);
        }

        ctx.fill(x, y, x + w, y + h, INNER_DARK);

        // The border uses a fixed 0x8A alpha. The top and bottom gradients run in opposite
        // directions, so each side meets its matching left or right edge colour at the corners.
        int bp = (0x8A << 24) | (IxtetroTheme.NEON_PRIMARY & 0x00FFFFFF);
        int bs = (0x8A << 24) | (IxtetroTheme.NEON_SECONDARY & 0x00FFFFFF);
        ctx.fillGradient(x + 1, y + 1, x + w - 1, y + 2, bp, bs);
        ctx.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, bs, bp);
        ctx.fill(x + 1, y + 1, x + 2, y + h - 1, bp);
        ctx.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, bs);

        // Draws 5 px L-shaped ticks on the outer edge at each corner, in the colour of the
        // adjoining side.
        int tickLen = 5;
        ctx.fill(x, y, x + tickLen, y + 1, bp);
        ctx.fill(x, y, x + 1, y + tickLen, bp);
        ctx.fill(x + w - tickLen, y, x + w, y + 1, bs);
        ctx.fill(x + w - 1, y, x + w, y + tickLen, bs);
        ctx.fill(x, y + h - 1, x + tickLen, y + h, bp);
        ctx.fill(x, y + h - tickLen, x + 1, y + h, bp);
        ctx.fill(x + w - tickLen, y + h - 1, x + w, y + h, bs);
        ctx.fill(x + w - 1, y + h - tickLen, x + w, y + h, bs);
    }

    private void drawPill(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one inset horizontally and one vertically, leave 2 px
        // notches at the corners for a rounded look.
        ctx.fill(x + 2, y, x + w - 2, y + h, color);
        ctx.fill(x, y + 2, x + w, y + h - 2, color);
    }

    /**
     * Ties a listed player's id and display name to the Button created for that row.
     */
    private static final class PlayerRow {
        final UUID uuid;
        final String name;
        final Button button;

        PlayerRow(UUID uuid, String name, Button button) {
            this.uuid = uuid;
            this.name = name;
            this.button = button;
        }
    }

    private boolean isTextInputFocused() {
        return searchBox != null && searchBox.isFocused();
    }
}
