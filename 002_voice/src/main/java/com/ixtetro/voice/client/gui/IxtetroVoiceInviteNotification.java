/*
 * Holds at most one invite popup at a time, in a static AtomicReference: show replaces any current
 * popup and clear removes it. Callers fetch the popup with get and call render every frame. render
 * draws a panel in the top-right corner with the inviter and group, a hint and a countdown, and
 * removes itself once the expiry time has passed. handleClick recomputes the same panel rectangle
 * through bounds and, on a hit, opens the invites screen.
 */
package com.ixtetro.voice.client.gui;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Top-right expiring notification for group invites.
 * Click anywhere inside to open the invites screen.
 */
public final class IxtetroVoiceInviteNotification {
    /**
     * The single active popup; render's compareAndSet clears only this instance, so a newer popup
     * set through show in the meantime survives.
     */
    private static final AtomicReference<IxtetroVoiceInviteNotification> ACTIVE = new AtomicReference<>();

    private final String groupCode;
    private final String groupName;
    private final String inviterName;
    /**
     * Wall-clock milliseconds, compared against System.currentTimeMillis.
     */
    private final long expiresAtEpochMs;

    private static final int PADDING = 8;

    private IxtetroVoiceInviteNotification(String groupCode, String groupName, String inviterName, long expiresAtEpochMs) {
        this.groupCode = groupCode;
        this.groupName = groupName;
        this.inviterName = inviterName;
        this.expiresAtEpochMs = expiresAtEpochMs;
    }

    public static void show(String groupCode, String groupName, String inviterName, long expiresAtEpochMs) {
        ACTIVE.set(new IxtetroVoiceInviteNotification(groupCode, groupName, inviterName, expiresAtEpochMs));
    }

    public static void clear() {
        ACTIVE.set(null);
    }

    public static IxtetroVoiceInviteNotification get() {
        return ACTIVE.get();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtEpochMs;
    }

    public void render(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH, int mouseX, int mouseY) {
        if (isExpired()) {
            // An expired popup removes itself on its next render and draws nothing.
            ACTIVE.compareAndSet(this, null);
            return;
        }

        long remainingMs = Math.max(0L, expiresAtEpochMs - System.currentTimeMillis());
        // Floors the remaining time and adds 1, so the countdown never shows 0 while visible: 999
        // ms shows 1s, 1500 ms shows 2s, and exactly 2000 ms shows 3s.
        int remainingSec = (int) (remainingMs / 1000L) + 1;

        String titleStr = inviterName + " \u00bb " + groupName;
        Component hintText = Component.translatable("voxasvoice.invite.hint");
        Component timeText = Component.translatable("voxasvoice.invite.expires", remainingSec + "s");

        int titleW = font.width(titleStr);
        int hintW = font.width(hintText);
        int timeW = font.width(timeText);
        // The panel width follows the widest of the three lines, plus 8 px of padding on each
        // side.
        int innerW = Math.max(titleW, Math.max(hintW, timeW));
        int panelW = innerW + PADDING * 2;
        // 16 px of padding + two 13-px line advances + one final 9-px line = 51 px.
        int panelH = PADDING * 2 + 13 * 2 + 9; // three lines + padding

        // The panel is anchored 12 px from the right and top edges of the screen.
        int x = screenW - panelW - 12;
        int y = 12;

        // Background
        graphics.fill(x, y, x + panelW, y + panelH, 0xDD120F18);
        // Border
        int bp = 0x88000000 | (IxtetroTheme.NEON_PRIMARY & 0x00FFFFFF);
        int bs = 0x88000000 | (IxtetroTheme.NEON_SECONDARY & 0x00FFFFFF);
        graphics.fillGradient(x + 1, y + 1, x + panelW - 1, y + 2, bp, bs);
        graphics.fillGradient(x + 1, y + panelH - 2, x + panelW - 1, y + panelH - 1, bs, bp);
        graphics.fill(x + 1, y + 1, x + 2, y + panelH - 1, bp);
        graphics.fill(x + panelW - 2, y + 1, x + panelW - 1, y + panelH - 1, bs);

        int cx = x + panelW / 2;
        int textY = y + PADDING;
        graphics.centeredText(font, titleStr, cx, textY, 0xFFFFFFFF);
        textY += 13;
        graphics.centeredText(font, hintText, cx, textY, 0xFFCCAAFF);
        textY += 13;
        graphics.centeredText(font, timeText, cx, textY, 0xFF888888);
    }

    public boolean handleClick(int mouseX, int mouseY) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return false;
        // The bounds use the GUI-scaled width, so mouseX and mouseY must be in GUI-scaled
        // coordinates. Expiry is not checked here, and the popup is not cleared when the invites
        // screen opens.
        int[] bounds = bounds(client.font, client.getWindow().getGuiScaledWidth());
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
            client.setScreen(new IxtetroVoiceInvitesScreen(null));
            return true;
        }
        return false;
    }

    /**
     * Repeats render's size calculation; both must change together or clicks will no longer match
     * the drawn panel.
     */
    private int[] bounds(Font font, int screenW) {
        long remainingMs = Math.max(0L, expiresAtEpochMs - System.currentTimeMillis());
        int remainingSec = (int) (remainingMs / 1000L) + 1;
        String titleStr = inviterName + " \u00bb " + groupName;
        Component hintText = Component.translatable("voxasvoice.invite.hint");
        Component timeText = Component.translatable("voxasvoice.invite.expires", remainingSec + "s");
        int titleW = font.width(titleStr);
        int hintW = font.width(hintText);
        int timeW = font.width(timeText);
        int innerW = Math.max(titleW, Math.max(hintW, timeW));
        int panelW = innerW + PADDING * 2;
        int panelH = PADDING * 2 + 13 * 2 + 9;
        int x = screenW - panelW - 12;
        int y = 12;
        return new int[]{x, y, panelW, panelH};
    }
}
