/*
 * Lets the user pick a mute length from a small centred panel of six buttons in two columns and
 * three rows. Each button returns to the parent screen and then passes its minute count to the
 * callback, with -1 for the permanent choice. The screen does not pause the game, and the group
 * key or Escape returns to the parent without calling the callback.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.IxtetroKeybinds;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class IxtetroVoiceMuteDurationScreen extends Screen {
    private static final int PANEL_W       = 200;
    private static final int PANEL_H       = 120;
    private static final int BTN_H         = 18;
    private static final int BTN_W         = 82;
    private static final int GAP           = 6;
    private static final int INNER_DARK    = 0xCC120F18;
    private static final int[] GLOW_ALPHAS = {24, 13};

    private final Screen parent;
    private final IntConsumer callback;
    private int panelX, panelY;

    public IxtetroVoiceMuteDurationScreen(Screen parent, IntConsumer callback) {
        super(Component.translatable("voxasvoice.admin.mute_duration"));
        this.parent   = parent;
        this.callback = callback;
    }

    @Override
    protected void init() {
        panelX = (width  - PANEL_W) / 2;
        panelY = (height - PANEL_H) / 2;

        int col1X = panelX + 12;
        // The right column starts at panelX + 104; with BTN_W 82 the columns span 12–94 and
        // 104–186 inside the 200 px panel.
        int col2X = panelX + PANEL_W / 2 + 4;
        int row1Y = panelY + 32;
        int row2Y = row1Y + BTN_H + GAP;
        int row3Y = row2Y + BTN_H + GAP;

        // Minutes for each button in grid order; a negative value picks the permanent label and is
        // passed to the callback as it is.
        int[] durations = {1, 5, 15, 30, 60, -1};

        for (int i = 0; i < durations.length; i++) {
            int d = durations[i];
            Component label = d < 0
                    ? Component.translatable("voxasvoice.admin.mute.permanent")
                    : Component.translatable("voxasvoice.admin.mute.minutes", d);

            // Even indices go left and odd go right; indices 0–1, 2–3 and 4–5 fill rows one to
            // three, so i = 3 (30 minutes) lands at col2X, row2Y.
            int bx = (i % 2 == 0) ? col1X : col2X;
            int by = (i < 2) ? row1Y : (i < 4) ? row2Y : row3Y;

            addRenderableWidget(Button.builder(label, btn -> {
                // The parent is restored before the callback runs, so a screen the callback opens
                // is not replaced by the parent afterwards.
                if (minecraft != null) minecraft.setScreen(parent);
                callback.accept(d);
            }).bounds(bx, by, BTN_W, BTN_H).build());
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel and title are drawn before super so the buttons render on top of them.
        drawPanel(context);
        context.centeredText(font, title, panelX + PANEL_W / 2, panelY + 10, 0xFFFFFFFF);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    private void drawPanel(GuiGraphicsExtractor ctx) {
        int x=panelX, y=panelY, w=PANEL_W, h=PANEL_H;
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            // Same glow rings as the invites screen: ring i grows the rectangle by i+1 px with
            // alpha 24, then 13.
            int gp = (GLOW_ALPHAS[i] << 24) | (IxtetroTheme.NEON_PRIMARY   & 0x00FFFFFF);
            int gs = (GLOW_ALPHAS[i] << 24) | (IxtetroTheme.NEON_SECONDARY & 0x00FFFFFF);
            int inset = i + 1;
            ctx.fillGradient(x-inset, y-inset, x+w+inset, y+h+inset, gp, gs);
        }
        ctx.fill(x, y, x+w, y+h, INNER_DARK);
        // ORing 0x8a000000 into the masked RGB sets alpha 0x8a, the same border alpha the invites
        // screen uses.
        int bp = 0x8a000000 | (IxtetroTheme.NEON_PRIMARY   & 0x00FFFFFF);
        int bs = 0x8a000000 | (IxtetroTheme.NEON_SECONDARY & 0x00FFFFFF);
        ctx.fillGradient(x+1,   y+1,   x+w-1, y+2,   bp, bs);
        ctx.fillGradient(x+1,   y+h-2, x+w-1, y+h-1, bs, bp);
        ctx.fill(x+1,   y+1, x+2,   y+h-1, bp);
        ctx.fill(x+w-2, y+1, x+w-1, y+h-1, bs);
    }

    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    /**
     * Returning false keeps a single-player game running while the picker is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The group key closes the picker the same way Escape does, without calling the callback.
        if (IxtetroKeybinds.GROUP_KEY!=null && IxtetroKeybinds.GROUP_KEY.matches(event)) {
            IxtetroKeybinds.clearClicks(IxtetroKeybinds.GROUP_KEY); onClose(); return true;
        }
        return super.keyPressed(event);
    }
}
