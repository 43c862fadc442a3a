/*
 * Shows a centred invite inbox panel with two tabs, pending and history, whose rows are read from
 * IxtetroInviteManager on every frame and every click. The tab and Done buttons are real widgets,
 * but their look, the rows and the Accept/Reject pills are painted by hand. The pills are not
 * widgets, so mouseClicked rebuilds their rectangles from the same layout numbers that
 * renderPending uses. A pill click marks the invite in the manager, sends a
 * GroupInviteResponseC2SPayload to the server and clears the invite notification. Each tab keeps
 * its own scroll offset, clamped both when scrolling and when drawing.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.group.IxtetroInviteManager;
import com.ixtetro.voice.net.c2s.GroupInviteResponseC2SPayload;
import com.ixtetro.voice.platform.IxtetroNetworking;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Invite inbox with Pending and History tabs.
 * Pending: incoming invites with Accept/Reject and countdown.
 * History: resolved invites with status badges.
 */
public final class IxtetroVoiceInvitesScreen extends Screen {
    /**
     * Panel size and spacing in GUI pixels; the list band, rows and pills are all placed from
     * these, so changing one also moves the hit areas in mouseClicked and mouseScrolled.
     */
    private static final int PANEL_W = 300, PANEL_H = 220;
    private static final int PADDING = 12, ROW_H = 28, CONTROL_H = 16;
    private static final int INNER_DARK = 0xCC120F18;
    private static final int LIST_BG = 0x8820152A;
    private static final int BTN_BG = 0xB015101E;
    private static final int BTN_BG_HOV = 0xE0251C34;
    /**
     * Alpha of each glow ring in drawPanel, innermost first; ring i reaches i+1 pixels beyond the
     * panel edge.
     */
    private static final int[] GLOW_ALPHAS = {24, 13};

    private final Screen parent;
    private int panelX, panelY;
    /**
     * Scroll offsets in pixels, one per tab, so each tab keeps its position when the user
     * switches; rebuildWidgets clears only widgets and leaves these alone.
     */
    private int pendingScroll;
    private int historyScroll;
    private int tab = 0;   // 0 = pending, 1 = history

    private Button tabPending, tabHistory, doneBtn;

    public IxtetroVoiceInvitesScreen(Screen parent) {
        super(Component.translatable("voxasvoice.invites.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Integer division centres the panel; an odd leftover pixel goes to the right or bottom.
        panelX = (width  - PANEL_W) / 2;
        panelY = (height - PANEL_H) / 2;

        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        // With cw = 276 each tab slot is 138 wide; the buttons are 136 wide, leaving a 2 px gap,
        // and the second starts at cx + 138.
        int tabW = cw / 2;
        int tabY = panelY + 28;

        // Picking a tab sets the tab field and rebuilds all widgets, which runs init again.
        tabPending = addRenderableWidget(
                Button.builder(Component.translatable("voxasvoice.invites.tab.pending"),
                        b -> { tab = 0; rebuildWidgets(); })
                        .bounds(cx, tabY, tabW - 2, CONTROL_H).build());
        tabHistory = addRenderableWidget(
                Button.builder(Component.translatable("voxasvoice.invites.tab.history"),
                        b -> { tab = 1; rebuildWidgets(); })
                        .bounds(cx + tabW, tabY, tabW - 2, CONTROL_H).build());

        // Done spans the full content width and sits PADDING above the panel's bottom edge.
        doneBtn = addRenderableWidget(
                Button.builder(Component.translatable("voxasvoice.button.done"),
                        b -> { if (minecraft != null) minecraft.setScreen(parent); })
                        .bounds(cx, panelY + PANEL_H - PADDING - CONTROL_H, cw, CONTROL_H).build());
    }

    @Override
    protected void rebuildWidgets() {
        // Widgets must be cleared before init runs again, or every rebuild would add another set
        // of tab and Done buttons.
        clearWidgets();
        init();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractBackground(ctx, mouseX, mouseY, delta);
        // The panel is drawn in the background pass so the widgets and text drawn later in
        // extractRenderState land on top of it.
        drawPanel(ctx, panelX, panelY, PANEL_W, PANEL_H);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        ctx.centeredText(font, title, panelX + PANEL_W / 2, panelY + 10, 0xFFFFFFFF);

        drawTabBar(ctx, mouseX, mouseY);
        // Done is repainted in the neon style over the vanilla button that super has already
        // drawn.
        if (doneBtn != null) drawNeonBtn(ctx, mouseX, mouseY, doneBtn, Component.translatable("voxasvoice.button.done").getString());

        // The list band runs from panelY + 50 to panelY + 186, so it is 136 px tall; mouseClicked
        // and mouseScrolled repeat these numbers and must change with them.
        int listStartY = panelY + 50;
        int listEndY   = panelY + PANEL_H - PADDING - CONTROL_H - 6;
        int listH      = listEndY - listStartY;
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;

        ctx.fill(cx, listStartY, cx + cw, listEndY, LIST_BG);

        if (tab == 0) {
            renderPending(ctx, mouseX, mouseY, cx, cw, listStartY, listEndY, listH);
        } else {
            renderHistory(ctx, mouseX, mouseY, cx, cw, listStartY, listEndY, listH);
        }
    }

    private void renderPending(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                               int cx, int cw, int listStartY, int listEndY, int listH) {
        List<IxtetroInviteManager.InviteEntry> pending = IxtetroInviteManager.pendingInvites();
        if (pending.isEmpty()) {
            ctx.centeredText(font, Component.translatable("voxasvoice.invites.none_pending"),
                    cx + cw / 2, listStartY + listH / 2 - 4, 0xFF666677);
            return;
        }
        // With 5 invites the content is 140 px, so maxScroll is 140 - 136 = 4; with 4 or fewer it
        // is 0.
        int maxScroll = Math.max(0, pending.size() * ROW_H - listH);
        // Clamping here as well as in mouseScrolled keeps the offset valid when the list has
        // shrunk since the last scroll.
        pendingScroll = Mth.clamp(pendingScroll, 0, maxScroll);
        // The scissor clips rows that are only partly inside the band; the empty case returns
        // before this, so enable and disable always pair up.
        ctx.enableScissor(cx, listStartY, cx + cw, listEndY);
        int rowY = listStartY - pendingScroll;
        for (int i = 0; i < pending.size(); i++) {
            IxtetroInviteManager.InviteEntry e = pending.get(i);
            // Rows wholly above or below the band are skipped, but rowY still advances for them.
            boolean vis = rowY + ROW_H > listStartY && rowY < listEndY;
            if (vis) {
                int bg = (i % 2 == 0) ? 0x3520192E : 0x2A1B1626;
                ctx.fill(cx + 2, rowY, cx + cw - 2, rowY + ROW_H - 2, bg);
                String label = e.inviterName + " → " + e.groupName;
                ctx.text(font, label, cx + 4, rowY + 3, 0xFFE0E6F0);
                // Adding 1 after truncating shows 2500 ms as 3s and 999 ms as 1s; an exact 2000 ms
                // also shows 3s.
                int remSec = (int)(e.remainingMs() / 1000) + 1;
                String timeStr = remSec + "s";
                ctx.text(font, timeStr, cx + 4, rowY + 3 + 10, 0xFFaaaaaa);
                // Accept/Reject pills
                int accX = cx + cw - 90;
                // Accept covers cx+cw-90 to cx+cw-46 and Reject covers cx+cw-44 to cx+cw-4, with a
                // 2 px gap between them; mouseClicked uses the same offsets and sizes.
                int rejX = cx + cw - 44;
                int btnY = rowY + 8;
                boolean accHov = isIn(mouseX, mouseY, accX, btnY, 44, 12);
                boolean rejHov = isIn(mouseX, mouseY, rejX, btnY, 40, 12);
                drawPill(ctx, accX, btnY, 44, 12, accHov ? BTN_BG_HOV : BTN_BG);
                ctx.centeredText(font, Component.translatable("voxasvoice.invite.accept"), accX + 22, btnY + 2, 0xFF88FFAA);
                drawPill(ctx, rejX, btnY, 40, 12, rejHov ? BTN_BG_HOV : BTN_BG);
                ctx.centeredText(font, Component.translatable("voxasvoice.invite.reject"), rejX + 20, btnY + 2, 0xFFFF8888);
            }
            rowY += ROW_H;
        }
        ctx.disableScissor();
    }

    private void renderHistory(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                               int cx, int cw, int listStartY, int listEndY, int listH) {
        List<IxtetroInviteManager.InviteEntry> history = IxtetroInviteManager.historyInvites();
        if (history.isEmpty()) {
            ctx.centeredText(font, Component.translatable("voxasvoice.invites.none_history"),
                    cx + cw / 2, listStartY + listH / 2 - 4, 0xFF666677);
            return;
        }
        int maxScroll = Math.max(0, history.size() * ROW_H - listH);
        historyScroll = Mth.clamp(historyScroll, 0, maxScroll);
        ctx.enableScissor(cx, listStartY, cx + cw, listEndY);
        int rowY = listStartY - historyScroll;
        for (int i = 0; i < history.size(); i++) {
            IxtetroInviteManager.InviteEntry e = history.get(i);
            boolean vis = rowY + ROW_H > listStartY && rowY < listEndY;
            if (vis) {
                int bg = (i % 2 == 0) ? 0x3520192E : 0x2A1B1626;
                ctx.fill(cx + 2, rowY, cx + cw - 2, rowY + ROW_H - 2, bg);
                String label = e.inviterName + " → " + e.groupName;
                ctx.text(font, label, cx + 4, rowY + 3, 0xFFB0A8C0);
                // Each resolved status gets a symbol and a translated word; any other status gets
                // an empty label and, below, a grey colour.
                String status = switch (e.status()) {
                    case ACCEPTED -> "✓ " + Component.translatable("voxasvoice.invites.status.accepted").getString();
                    case REJECTED -> "✕ " + Component.translatable("voxasvoice.invites.status.rejected").getString();
                    case EXPIRED  -> "⌛ " + Component.translatable("voxasvoice.invites.status.expired").getString();
                    default -> "";
                };
                int statusColor = switch (e.status()) {
                    case ACCEPTED -> 0xFF88FFAA;
                    case REJECTED -> 0xFFFF8888;
                    case EXPIRED  -> 0xFF888899;
                    default -> 0xFFaaaaaa;
                };
                ctx.text(font, status, cx + 4, rowY + 3 + 10, statusColor);
            }
            rowY += ROW_H;
        }
        ctx.disableScissor();
    }

    private void drawTabBar(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // The array index matches the tab value, so index 0 is Pending and index 1 is History.
        Button[] btns = {tabPending, tabHistory};
        String[] labels = {
            Component.translatable("voxasvoice.invites.tab.pending").getString(),
            Component.translatable("voxasvoice.invites.tab.history").getString()
        };
        for (int i = 0; i < 2; i++) {
            Button btn = btns[i];
            if (btn == null) continue;
            boolean active = (tab == i);
            boolean hov = isIn(mouseX, mouseY, btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
            // The active tab is tinted with the primary neon at alpha 0x55 and ignores hover;
            // inactive tabs use the normal or hover fill.
            int bg = active ? withAlpha(IxtetroTheme.NEON_PRIMARY, 0x55) : (hov ? BTN_BG_HOV : BTN_BG);
            drawPill(ctx, btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight(), bg);
            // The active tab also gets a 1 px gradient underline just above its bottom edge, inset
            // 3 px on each side.
            if (active) ctx.fillGradient(btn.getX() + 3, btn.getY() + btn.getHeight() - 2,
                    btn.getX() + btn.getWidth() - 3, btn.getY() + btn.getHeight() - 1,
                    IxtetroTheme.NEON_PRIMARY, IxtetroTheme.NEON_SECONDARY);
            // (16 - 8) / 2 = 4 centres 8 px high text in the 16 px button.
            ctx.centeredText(font, Component.literal(labels[i]),
                    btn.getX() + btn.getWidth() / 2, btn.getY() + (btn.getHeight() - 8) / 2,
                    active ? 0xFFFFFFFF : 0xFFB0A8C0);
        }
    }

    private void drawNeonBtn(GuiGraphicsExtractor ctx, int mx, int my, Button btn, String label) {
        if (btn == null) return;
        boolean hov = isIn(mx, my, btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight());
        drawPill(ctx, btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight(), hov ? BTN_BG_HOV : BTN_BG);
        ctx.centeredText(font, Component.literal(label),
                btn.getX() + btn.getWidth() / 2, btn.getY() + (btn.getHeight() - 8) / 2, 0xFFF3E7FF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent ev, boolean dbl) {
        // Only left clicks can hit a pill; other buttons go straight to the widgets.
        if (ev.button() != 0) return super.mouseClicked(ev, dbl);
        // Widgets such as the tabs and Done get the click first, and a handled click stops here.
        if (super.mouseClicked(ev, dbl)) return true;
        int mx = (int) ev.x(), my = (int) ev.y();

        if (tab == 0) {
            int listStartY = panelY + 50;
            int listEndY   = panelY + PANEL_H - PADDING - CONTROL_H - 6;
            int listH      = listEndY - listStartY;
            int cx = panelX + PADDING;
            int cw = PANEL_W - PADDING * 2;
            List<IxtetroInviteManager.InviteEntry> pending = IxtetroInviteManager.pendingInvites();
            int rowY = listStartY - pendingScroll;
            // Rows are walked in the same order and with the same step as renderPending, so the
            // nth entry lines up with the nth drawn row as long as the list has not changed since
            // the frame.
            for (IxtetroInviteManager.InviteEntry e : pending) {
                // A pill clipped off by the list's edges cannot be clicked.
                boolean vis = rowY + ROW_H > listStartY && rowY < listEndY && my >= listStartY && my < listEndY;
                if (vis) {
                    int accX = cx + cw - 90, rejX = cx + cw - 44, btnY = rowY + 8;
                    if (isIn(mx, my, accX, btnY, 44, 12)) {
                        // The invite is marked locally before the response goes out, and the
                        // method returns on the first hit, so one click answers at most one
                        // invite.
                        IxtetroInviteManager.markAccepted(e.groupCode);
                        IxtetroNetworking.sendToServer(new GroupInviteResponseC2SPayload(e.groupCode, true, 2));
                        IxtetroVoiceInviteNotification.clear();
                        return true;
                    }
                    if (isIn(mx, my, rejX, btnY, 40, 12)) {
                        IxtetroInviteManager.markRejected(e.groupCode);
                        IxtetroNetworking.sendToServer(new GroupInviteResponseC2SPayload(e.groupCode, false, 2));
                        IxtetroVoiceInviteNotification.clear();
                        return true;
                    }
                }
                rowY += ROW_H;
            }
        }
        // Clicks on the history tab and clicks that miss every pill are reported as unhandled.
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hAmt, double vAmt) {
        int listStartY = panelY + 50;
        int listEndY   = panelY + PANEL_H - PADDING - CONTROL_H - 6;
        int listH      = listEndY - listStartY;
        int cx = panelX + PADDING;
        int cw = PANEL_W - PADDING * 2;
        // Both edges are inclusive here, unlike the half-open isIn used for clicks.
        if (mx >= cx && mx <= cx + cw && my >= listStartY && my <= listEndY) {
            if (tab == 0) {
                int max = Math.max(0, IxtetroInviteManager.pendingInvites().size() * ROW_H - listH);
                // A positive vAmt lowers the offset and moves the view up: 1.0 moves 28 px, one
                // row, and 0.5 moves 14 px; the result is clamped like in rendering.
                pendingScroll = Mth.clamp(pendingScroll - (int)(vAmt * ROW_H), 0, max);
            } else {
                int max = Math.max(0, IxtetroInviteManager.historyInvites().size() * ROW_H - listH);
                historyScroll = Mth.clamp(historyScroll - (int)(vAmt * ROW_H), 0, max);
            }
            // The scroll is consumed only over the list; elsewhere it goes to super.
            return true;
        }
        return super.mouseScrolled(mx, my, hAmt, vAmt);
    }

    @Override
    public void onClose() {
        // Closing, whether with Escape or another route that calls onClose, returns to the parent
        // screen instead of leaving it.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        // The same group key toggles this screen shut; clearClicks is called on it before closing,
        // and returning true consumes the press.
        if (IxtetroKeybinds.GROUP_KEY != null && IxtetroKeybinds.GROUP_KEY.matches(ev)) {
            IxtetroKeybinds.clearClicks(IxtetroKeybinds.GROUP_KEY);
            onClose(); return true;
        }
        return super.keyPressed(ev);
    }

    private void drawPanel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // Ring i fills a rectangle grown by i+1 px with a primary-to-secondary gradient; ring 1 is
        // drawn over ring 0, so the inner pixel blends both alphas and the outer pixel has only
        // alpha 13.
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            int gp = withAlpha(IxtetroTheme.NEON_PRIMARY,   GLOW_ALPHAS[i]);
            int gs = withAlpha(IxtetroTheme.NEON_SECONDARY, GLOW_ALPHAS[i]);
            ctx.fillGradient(x - (i+1), y - (i+1), x + w + (i+1), y + h + (i+1), gp, gs);
        }
        // The dark fill covers the inside of the glow rectangles, so the glow shows only in the 2
        // px outside the panel.
        ctx.fill(x, y, x + w, y + h, INNER_DARK);
        int bp = withAlpha(IxtetroTheme.NEON_PRIMARY,   0x8a);
        int bs = withAlpha(IxtetroTheme.NEON_SECONDARY, 0x8a);
        // A 1 px border sits one pixel inside the edge; the bottom and right run the gradient the
        // other way from the top and left.
        ctx.fillGradient(x + 1, y + 1, x + w - 1, y + 2, bp, bs);
        ctx.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, bs, bp);
        ctx.fill(x + 1, y + 1, x + 2, y + h - 1, bp);
        ctx.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, bs);
    }

    private void drawPill(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one narrowed by 2 px and one shortened by 2 px, leave 2x2
        // notches at the corners and give a rounded look.
        ctx.fill(x+2, y,   x+w-2, y+h,   color);
        ctx.fill(x,   y+2, x+w,   y+h-2, color);
    }

    private static boolean isIn(int mx, int my, int x, int y, int w, int h) {
        // Half-open: x + w and y + h are outside, so a 44-wide pill at x = 100 covers 100 to 143.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int withAlpha(int color, int alpha) {
        // The top byte is replaced and the RGB is kept, e.g. withAlpha(0xFF123456, 0x55) gives
        // 0x55123456.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
