/*
 * Shows a panel of advanced voice options for the client, edits local copies of the saved
 * settings, and writes them back to the config. The constructor copies the fields from the stored
 * client config. init() first computes the scaled layout, then stacks invisible buttons downward
 * from the content top. Each frame the background pass paints the panel and every button by hand,
 * and the render pass then draws the live voice-meter bar on top. applyChanges() merges the edited
 * fields into whatever config is currently stored, and runs on close, on Apply, when the invite
 * toggle changes and after a confirmed reset; theme changes are saved separately and at once.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.audio.VoiceEngine;
import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.audio.AudioDevices;
import com.ixtetro.voice.client.audio.VoiceCapture;
import com.ixtetro.voice.client.audio.VoiceMeter;
import com.ixtetro.voice.client.config.IxtetroVoiceConfig;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.hud.IxtetroHud;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public final class IxtetroVoiceAdvancedSettingsScreen extends Screen {
    // Layout
    private static final int PANEL_WIDTH = 300;
    /**
     * Full-size panel height. updateLayout scales row height and content offset by panelHeight /
     * 332 when the window is too short, and never shrinks the panel below 220.
     */
    private static final int FULL_PANEL_H = 332;
    /**
     * Offset from the panel top to the first option row at full size. It is scaled with the panel
     * and never goes below 34.
     */
    private static final int FULL_CONTENT_TOP = 50;
    private static final int FULL_ROW_H = 20;
    /**
     * Floor for the scaled row height, so buttons stay clickable on very short windows.
     */
    private static final int MIN_ROW_H = 15;
    /**
     * Used both as the gap between the panel and the screen edge and as the horizontal gap between
     * the Apply and Back buttons.
     */
    private static final int SCREEN_MARGIN = 6;
    private static final int PANEL_PADDING = 16;
    private static final int INNER_DARK = 0xCC120F18;

    // Accent Colors
    private static final int ACCENT_LINE = 0xDDBA33FF;
    private static final int BRAND_COLOR = 0x88B96CFF;
    private static final int DISABLED_ALPHA = 0x88;

    // Button Colors
    private static final int BTN_BG = 0xB015101E;
    private static final int BTN_BG_HOVER = 0xE0251C34;
    private static final int BTN_TEXT = 0xFFF3E7FF;
    private static final int BTN_TEXT_DIM = 0xFFA79FB6;

    // Glow Layers - alpha of each outer glow layer
    private static final int[] GLOW_ALPHAS = { 0x18, 0x0D };

    // Text
    private static final Component TITLE_TEXT = Component.translatable("voxasvoice.advanced.title").withStyle(ChatFormatting.BOLD);
    private static final Component BRAND_TEXT = Component.translatable("voxasvoice.menu.title");
    private static final Component SUBTITLE_TEXT = Component.translatable("voxasvoice.advanced.subtitle").withStyle(ChatFormatting.GRAY);
    private static final Component SAVED_TOAST_TEXT = Component.translatable("voxasvoice.toast.saved");
    private static final Component DEVICES_REFRESHED_TEXT = Component.translatable("voxasvoice.toast.devices_refreshed");
    private static final Component AUDIO_UNAVAILABLE_TEXT = Component.translatable("voxasvoice.toast.audio_unavailable");

    /**
     * Screen restored by onClose, so closing returns to whatever opened this one.
     */
    private final Screen parent;

    // State
    private String inputDevice;
    private String outputDevice;
    private int noiseReductionLevel;
    /**
     * Bass boost and mic monitoring have no button here. They are only changed by resetDefaults
     * and are otherwise passed through applyChanges unchanged.
     */
    private int bassBoostPercent;
    private boolean micMonitoringEnabled;
    private int micMonitoringVolumePercent;
    /**
     * Placeholder lists until refreshDeviceLists in init replaces them with the enumerated
     * devices.
     */
    private List<String> inputDevices = List.of("Default");
    private List<String> outputDevices = List.of("Default");

    // Layout (responsive)
    private int panelX;
    private int panelY;
    private int contentX;
    private int contentW;
    /**
     * Full-size defaults. updateLayout overwrites all of these before any widget is placed.
     */
    private int panelHeight = FULL_PANEL_H;
    private int contentTop = FULL_CONTENT_TOP;
    private int rowH = FULL_ROW_H;
    private int rowGap = FULL_ROW_H;

    /**
     * Timestamp captured at the start of each frame. Every sine pulse reads it, so all animations
     * in one frame share the same phase.
     */
    private long frameNanos = 0L;

    // Widgets
    private Button inputDeviceButton;
    private Button outputDeviceButton;
    private Button refreshButton;
    private Button noiseReductionButton;

    // Voice Meter widgets
    private Button voiceMeterToggle;
    /**
     * Meter bar geometry is recorded in init and read every frame by drawVoiceMeterBar, because
     * the bar is drawn by hand and has no widget.
     */
    private int voiceMeterBarX;
    private int voiceMeterBarY;
    private int voiceMeterBarW;
    private static final int VOICE_METER_BAR_H = 14;

    /**
     * Invite acceptance, bitrate and master volume are edited here and saved alongside the device
     * and noise-reduction fields.
     */
    private boolean acceptInvites;
    private int clientBitrateKbps;
    private int masterVolumePercent;
    private Button acceptInvitesButton;
    private Button bitrateButton;
    private Button masterVolumeButton;
    private Button themeButton;
    private Button applyButton;
    private Button backButton;
    private Button resetTopButton;

    /**
     * Snapshots the stored client config once. Later edits from other screens are not picked up
     * while this screen stays open.
     */
    public IxtetroVoiceAdvancedSettingsScreen(Screen parent) {
        super(Component.translatable("voxasvoice.advanced.title"));
        this.parent = parent;

        IxtetroVoiceConfig.ClientConfig clientConfig = IxtetroVoiceConfigManager.get().client();
        this.inputDevice = clientConfig.inputDevice();
        this.outputDevice = clientConfig.outputDevice();
        this.noiseReductionLevel = clientConfig.noiseReductionLevel();
        this.bassBoostPercent = clientConfig.bassBoostPercent();
        this.micMonitoringEnabled = clientConfig.micMonitoringEnabled();
        this.micMonitoringVolumePercent = clientConfig.micMonitoringVolumePercent();
        this.acceptInvites = clientConfig.acceptInvites();
        this.clientBitrateKbps = clientConfig.clientBitrateKbps();
        this.masterVolumePercent = clientConfig.masterVolumePercent();
    }

    @Override
    protected void init() {
        // Must run before any bounds are computed, because every position below derives from
        // panelX, panelY, rowH and contentTop.
        updateLayout();
        // No forced rescan here, only the current lists. A saved device missing from them falls
        // back to "Default" at this point.
        refreshDeviceLists(false);

        int y = panelY + contentTop;

        // Reset button - top right of panel (corner button)
        int resetWidth = 64;
        // Right-aligned inside the panel padding and placed in the header band, above the accent
        // line at panelY + 28.
        int resetX = panelX + PANEL_WIDTH - PANEL_PADDING - resetWidth;
        int resetY = panelY + 8;
        resetTopButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> openResetConfirm())
                .bounds(resetX, resetY, resetWidth, rowH)
                .build()
        );
        // The vanilla widget is made fully transparent but stays clickable; drawAllButtons paints
        // its visible look in the background pass.
        resetTopButton.setAlpha(0f); // Now drawn manually

        // Input device button
        inputDeviceButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                // Cycles through the enumerated inputs. Capture switches at once so the voice
                // meter follows the new microphone before anything is saved.
                inputDevice = nextDeviceName(inputDevice, inputDevices);
                updateDeviceButtons();
                VoiceCapture.setInputDevice(inputDevice);
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        inputDeviceButton.setAlpha(0f); // Now drawn manually
        inputDeviceButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.advanced.input_device")));
        y += rowGap;

        // Output device button
        outputDeviceButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                // Unlike the input button, the output choice only reaches the audio engine on
                // refresh or when applyChanges runs.
                outputDevice = nextDeviceName(outputDevice, outputDevices);
                updateDeviceButtons();
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        outputDeviceButton.setAlpha(0f); // Now drawn manually
        outputDeviceButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.advanced.output_device")));
        y += rowGap;

        // Refresh button
        refreshButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                // Forces a rescan, which may reset a now-missing selection to "Default". Both the
                // capture side and the engine are then switched to the resulting names without
                // saving to config.
                refreshDeviceLists(true);
                updateDeviceButtons();
                VoiceCapture.setInputDevice(inputDevice);
                // Also apply selections to the audio engine immediately
                VoiceEngine.applyDeviceSelection(inputDevice, outputDevice);
                playClick();
                showDevicesRefreshedToast();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        refreshButton.setAlpha(0f); // Now drawn manually
        y += rowGap;

        // Noise Reduction button (0=off, 1=light, 2=balanced, 3=aggressive)
        noiseReductionButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                // Steps through levels 0 to 3 and wraps, so 3 goes back to 0.
                noiseReductionLevel = (noiseReductionLevel + 1) % 4;
                IxtetroHud.showNoiseReductionToast(noiseReductionLevel);
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        noiseReductionButton.setAlpha(0f); // Now drawn manually
        y += rowGap;

        // Voice Meter toggle button
        voiceMeterToggle = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                // The meter toggle flips shared meter state directly; it is not one of the config
                // fields written by applyChanges.
                VoiceMeter meter = VoiceMeter.get();
                meter.setEnabled(!meter.isEnabled());
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        voiceMeterToggle.setAlpha(0f);
        y += rowGap;

        // Voice Meter bar position (drawn manually, no widget)
        voiceMeterBarX = contentX;
        voiceMeterBarY = y;
        voiceMeterBarW = contentW;
        // Reserves room for the bar, a 4-pixel gap, one line of status text and 6 pixels of
        // padding. With a 9-pixel font line that is 33 pixels.
        y += VOICE_METER_BAR_H + 4 + font.lineHeight + 6; // bar + gap + status text + padding

        // Bitrate button
        bitrateButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                cycleBitrate();
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        bitrateButton.setAlpha(0f);
        y += rowGap;

        // Master Volume button
        masterVolumeButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                cycleMasterVolume();
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        masterVolumeButton.setAlpha(0f);
        y += rowGap;

        // Theme button
        themeButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                cycleTheme();
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        themeButton.setAlpha(0f);
        y += rowGap;

        // Accept invites toggle button
        acceptInvitesButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                // Unlike most options, this toggle is saved as soon as it is clicked.
                acceptInvites = !acceptInvites;
                applyChanges();
                playClick();
            }).bounds(contentX, y, contentW, rowH).build()
        );
        acceptInvitesButton.setAlpha(0f); // Now drawn manually
        y += rowGap;

        // Bottom buttons
        int bottomY = panelY + panelHeight - PANEL_PADDING - rowH;
        // With the fixed 300-pixel panel, contentW is 268, so each half is (268 - 6) / 2 = 131 and
        // Back starts 137 pixels right of Apply.
        int half = (contentW - SCREEN_MARGIN) / 2;

        applyButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                applyChanges();
                showSavedToast();
                playClick();
            }).bounds(contentX, bottomY, half, rowH).build()
        );
        applyButton.setAlpha(0f); // Now drawn manually

        backButton = addRenderableWidget(
            Button.builder(Component.empty(), button -> onClose())
                .bounds(contentX + half + SCREEN_MARGIN, bottomY, half, rowH).build()
        );
        backButton.setAlpha(0f); // Now drawn manually
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Pressing the open-menu key while this screen is open closes it, which also saves through
        // onClose. Returning true keeps the press from reaching the default key handling.
        if (IxtetroKeybinds.OPEN_MENU != null && IxtetroKeybinds.OPEN_MENU.matches(event)) {
            IxtetroKeybinds.clearClicks(IxtetroKeybinds.OPEN_MENU);
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        applyChanges();
        playClick();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);

        // Draw full futuristic neon panel background
        drawNeonPanel(context, panelX, panelY, PANEL_WIDTH, panelHeight);

        // Draw header elements
        drawHeader(context);

        // Draw footer brand
        drawFooterBrand(context);

        // Draw all widgets as neon style rounded elements
        drawAllButtons(context, mouseX, mouseY);
    }

    // Update the animation clock and render the live voice-level meter bar on top
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The time is stored before super so every pulse in this frame sees the same value. The
        // meter bar is drawn after super so it sits above the widgets.
        frameNanos = System.nanoTime();
        super.extractRenderState(context, mouseX, mouseY, delta);
        drawVoiceMeterBar(context);
    }

    private void drawHeader(GuiGraphicsExtractor context) {
        // Title
        int titleY = panelY + 12;
        // Placed 12 pixels below the panel top, above the accent line drawn at panelY + 28.
        context.centeredText(font, TITLE_TEXT, panelX + PANEL_WIDTH / 2, titleY, 0xFFFFFFFF);
    }

    private void drawFooterBrand(GuiGraphicsExtractor context) {
        // Placed 10 pixels above the panel's bottom edge, below the bottom button row.
        int footerY = panelY + panelHeight - 10;
        context.centeredText(font, BRAND_TEXT, panelX + PANEL_WIDTH / 2, footerY, BRAND_COLOR);
    }

    /**
     * Labels are rebuilt from current state every frame, so the buttons always show the live
     * values without setMessage.
     */
    private void drawAllButtons(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Reset button
        drawNeonButton(context, mouseX, mouseY, resetTopButton,
            Component.translatable("voxasvoice.advanced.reset"), BTN_TEXT, false);

        // Device buttons
        drawNeonButton(context, mouseX, mouseY, inputDeviceButton, inputDeviceText(), BTN_TEXT, false);
        drawNeonButton(context, mouseX, mouseY, outputDeviceButton, outputDeviceText(), BTN_TEXT, false);

        // Refresh button
        drawNeonButton(context, mouseX, mouseY, refreshButton,
            Component.translatable("voxasvoice.advanced.refresh_devices"), BTN_TEXT, false);

        // Option buttons (with underline accent)
        drawNeonButton(context, mouseX, mouseY, noiseReductionButton, noiseReductionText(), BTN_TEXT, true);
        drawNeonButton(context, mouseX, mouseY, voiceMeterToggle, voiceMeterToggleText(), BTN_TEXT, true);
        drawNeonButton(context, mouseX, mouseY, bitrateButton, bitrateButtonText(), BTN_TEXT, true);
        drawNeonButton(context, mouseX, mouseY, masterVolumeButton, masterVolumeButtonText(), BTN_TEXT, true);
        drawNeonButton(context, mouseX, mouseY, themeButton, themeButtonText(), BTN_TEXT, true);
        drawNeonButton(context, mouseX, mouseY, acceptInvitesButton,
            optionWithStateText("voxasvoice.advanced.accept_invites", acceptInvites), BTN_TEXT, true);

        // Apply button - highlighted
        drawNeonButton(context, mouseX, mouseY, applyButton, Component.translatable("voxasvoice.advanced.apply"),
            0xFF88FFAA, false);

        // Back button - muted
        drawNeonButton(context, mouseX, mouseY, backButton, Component.translatable("voxasvoice.advanced.back"),
            BTN_TEXT_DIM, false);

        // Microphone warning if unavailable
        if (VoiceCapture.isMicUnavailable()) {
            // Sits one text line plus 4 pixels above the Apply row.
            int warnY = applyButton.getY() - font.lineHeight - 4;
            // pulse swings between 0.2 and 1.0 with a period of about 2.2 seconds, so warnAlpha
            // ranges from 0xAA + 0x11 = 187 up to 255.
            float pulse = (float)(0.6 + 0.4 * Math.sin(frameNanos / 350_000_000.0));
            int warnAlpha = (int)(0xAA + 0x55 * pulse);
            int warnColor = (warnAlpha << 24) | 0xFF4444;
            context.centeredText(font,
                Component.translatable("voxasvoice.advanced.mic_warning"),
                panelX + PANEL_WIDTH / 2, warnY, warnColor);
        }
    }

    /**
     * Saves the new theme at once, paired with the stored client config rather than this screen's
     * pending edits. Those edits stay local and are written later by applyChanges, which keeps the
     * new theme.
     */
    private void cycleTheme() {
        IxtetroVoiceConfig cfg = IxtetroVoiceConfigManager.get();
        int next = (cfg.themePreset() + 1) % IxtetroTheme.PRESET_COUNT;
        IxtetroTheme.apply(next);
        IxtetroVoiceConfigManager.save(new IxtetroVoiceConfig(cfg.client(), cfg.server(), next));
    }

    private Component themeButtonText() {
        // The stored preset is used directly as an index into PRESET_NAMES.
        int preset = IxtetroVoiceConfigManager.get().themePreset();
        return Component.translatable("voxasvoice.advanced.theme")
            .append(": ")
            .append(Component.literal(IxtetroTheme.PRESET_NAMES[preset]));
    }

    /**
     * Cycles 24 → 48 → 64 → 24 kbps. Off-step values snap by range: 32 becomes 64, and anything
     * above 48, such as 96, becomes 24.
     */
    private void cycleBitrate() {
        if (clientBitrateKbps <= 24) clientBitrateKbps = 48;
        else if (clientBitrateKbps <= 48) clientBitrateKbps = 64;
        else clientBitrateKbps = 24;
    }

    private Component bitrateButtonText() {
        // Friendly label based on raw kbps value
        String label;
        // Uses the same thresholds as cycleBitrate, so each step gets its own tier label, such as
        // "Medium (48 kbps)".
        if (clientBitrateKbps <= 24) label = Component.translatable("voxasvoice.bitrate.low").getString();
        else if (clientBitrateKbps <= 48) label = Component.translatable("voxasvoice.bitrate.medium").getString();
        else label = Component.translatable("voxasvoice.bitrate.high").getString();
        return Component.translatable("voxasvoice.advanced.bitrate")
            .append(": ")
            .append(Component.literal(label + " (" + clientBitrateKbps + " kbps)"));
    }

    private void cycleMasterVolume() {
        // Cycles 25 → 50 → 75 → 100 → 125 → 150 → 200 → 25. An off-step value jumps to the next
        // step up, so 110 becomes 125, and 200 or more wraps to 25.
        if (masterVolumePercent < 50) masterVolumePercent = 50;
        else if (masterVolumePercent < 75) masterVolumePercent = 75;
        else if (masterVolumePercent < 100) masterVolumePercent = 100;
        else if (masterVolumePercent < 125) masterVolumePercent = 125;
        else if (masterVolumePercent < 150) masterVolumePercent = 150;
        else if (masterVolumePercent < 200) masterVolumePercent = 200;
        else masterVolumePercent = 25; // wrap around
    }

    private Component masterVolumeButtonText() {
        return Component.translatable("voxasvoice.advanced.master_volume")
            .append(": ")
            .append(Component.literal(masterVolumePercent + "%"));
    }

    /**
     * Draws one button's visible look: a notched pill fill, a theme-tinted glow, an optional
     * pulsing underline and the centered label.
     */
    private void drawNeonButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, Component label, int textColor, boolean showUnderline) {
        // Skips buttons that do not exist yet or are hidden, so drawing before init or for hidden
        // widgets does nothing.
        if (button == null || !button.visible) return;

        final int x = button.getX();
        final int y = button.getY();
        final int w = button.getWidth();
        final int h = button.getHeight();
        // Hover is tested against the button's own rectangle with the mouse position passed in,
        // matching the area that receives clicks.
        final boolean hovered = isHovered(mouseX, mouseY, button);

        // Button fill
        final int baseColor = hovered ? BTN_BG_HOVER : BTN_BG;
        drawPill(context, x, y, w, h, baseColor);

        // Outer glow effect
        final int glowAlpha = hovered ? 0x33 : 0x18;
        drawPill(context, x, y, w, h, withAlpha(IxtetroTheme.NEON_PRIMARY, glowAlpha));

        // Extra outer glow when hovered
        if (hovered) {
            // A translucent rectangle one pixel larger on every side, drawn over the pill, gives a
            // faint halo while hovered.
            context.fill(x - 1, y - 1, x + w + 1, y + h + 1, withAlpha(IxtetroTheme.NEON_PRIMARY, 0x18));
        }

        // Underline accent for option buttons
        if (showUnderline) {
            // pulse ranges from 0.4 to 1.0 over about 3.1 seconds, so the underline alpha runs
            // from 0xAA + 0x22 = 204 to 255.
            final float pulse = (float)(0.7 + 0.3 * Math.sin(frameNanos / 500_000_000.0));
            final int underlineAlpha = (int)(0xAA + 0x55 * pulse);
            context.fillGradient(x + 8, y + h - 2, x + w - 8, y + h - 1,
                withAlpha(IxtetroTheme.NEON_PRIMARY, underlineAlpha), withAlpha(IxtetroTheme.NEON_SECONDARY, underlineAlpha));
        }

        // Subtracting 8 centers an 8-pixel glyph row; with rowH 20 the text starts 6 pixels below
        // the button top.
        context.centeredText(font, label, x + w / 2, y + (h - 8) / 2, textColor);
    }

    private static boolean isHovered(int mouseX, int mouseY, Button button) {
        final int x = button.getX();
        final int y = button.getY();
        // Bounds are half-open: a 20-pixel-wide button at x covers x through x + 19.
        return mouseX >= x && mouseY >= y && mouseX < x + button.getWidth() && mouseY < y + button.getHeight();
    }

    private void drawNeonPanel(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        // Outer glow layers - multiple subtle layers for depth
        final float glowPulse = (float)(0.75 + 0.25 * Math.sin(frameNanos / 900_000_000.0));
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            final int alpha = (int)(GLOW_ALPHAS[i] * glowPulse);
            final int glowPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, alpha);
            final int glowPink = withAlpha(IxtetroTheme.NEON_SECONDARY, alpha);
            final int inset = i + 1;
            // Each ring is one pixel bigger than the previous and is later covered by the panel
            // fill. Only the thin outer band of each ring stays visible.
            context.fillGradient(x - inset, y - inset, x + w + inset, y + h + inset, glowPurple, glowPink);
        }

        // Main panel background
        context.fill(x, y, x + w, y + h, INNER_DARK);

        // Border with gradient (purple to pink)
        int borderPurple = withAlpha(IxtetroTheme.NEON_PRIMARY, 0x8A);
        int borderPink = withAlpha(IxtetroTheme.NEON_SECONDARY, 0x8A);

        // Top border gradient
        context.fillGradient(x + 1, y + 1, x + w - 1, y + 2, borderPurple, borderPink);
        // Bottom border gradient
        context.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, borderPink, borderPurple);
        // Left border
        context.fill(x + 1, y + 1, x + 2, y + h - 1, borderPurple);
        // Right border
        context.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, borderPink);

        // Corner tabs - tech-style corner accents
        int tickLen = 5;

        // Top-left corner
        context.fill(x, y, x + tickLen, y + 1, borderPurple);
        context.fill(x, y, x + 1, y + tickLen, borderPurple);

        // Top-right corner
        context.fill(x + w - tickLen, y, x + w, y + 1, borderPink);
        context.fill(x + w - 1, y, x + w, y + tickLen, borderPink);

        // Bottom-left corner
        context.fill(x, y + h - 1, x + tickLen, y + h, borderPurple);
        context.fill(x, y + h - tickLen, x + 1, y + h, borderPurple);

        // Bottom-right corner
        context.fill(x + w - tickLen, y + h - 1, x + w, y + h, borderPink);
        context.fill(x + w - 1, y + h - tickLen, x + w, y + h, borderPink);

        // Accent line under header
        final float accentPulse = (float)(0.7 + 0.3 * Math.sin(frameNanos / 600_000_000.0));
        final int accentAlpha = (int)(0xDD * accentPulse);
        context.fillGradient(x + 10, y + 28, x + w - 10, y + 29,
            withAlpha(ACCENT_LINE, accentAlpha), withAlpha(borderPink, accentAlpha));
    }

    private void updateLayout() {
        // Worked example with height 240: panelHeight = max(220, min(332, 228)) = 228, vScale ≈
        // 0.687, rowH = max(15, 14) = 15, contentTop = max(34, 34) = 34, panelY = max(6, 6) = 6.
        panelX = (width - PANEL_WIDTH) / 2;
        // Below a window height of 232 the panel stays 220 tall and panelY is pinned at 6, so the
        // panel reaches beyond the bottom edge.
        panelHeight = Math.max(220, Math.min(FULL_PANEL_H, height - SCREEN_MARGIN * 2));
        float vScale = panelHeight / (float)FULL_PANEL_H;
        rowH = Math.max(MIN_ROW_H, Math.round(FULL_ROW_H * vScale));
        // Rows are packed with no spacing; each row starts exactly one row height below the
        // previous one.
        rowGap = rowH;
        contentTop = Math.max(34, Math.round(FULL_CONTENT_TOP * vScale));
        panelY = Math.max(SCREEN_MARGIN, (height - panelHeight) / 2);
        contentX = panelX + PANEL_PADDING;
        // Width never scales; only vertical measures adapt to the window.
        contentW = PANEL_WIDTH - PANEL_PADDING * 2;
    }

    private Component inputDeviceText() {
        return deviceButtonText("voxasvoice.advanced.input_device", inputDevice);
    }

    private Component outputDeviceText() {
        return deviceButtonText("voxasvoice.advanced.output_device", outputDevice);
    }

    /**
     * Indexed by noise-reduction level 0 to 3, matching the wrap in the noise button's handler.
     */
    private static final String[] NR_LEVEL_KEYS = {
        "voxasvoice.nr.off", "voxasvoice.nr.light", "voxasvoice.nr.balanced", "voxasvoice.nr.aggressive"
    };

    private Component noiseReductionText() {
        // Clamped so a stored level outside 0 to 3 still shows the nearest label instead of
        // indexing out of bounds.
        int lvl = Math.max(0, Math.min(3, noiseReductionLevel));
        return Component.translatable("voxasvoice.advanced.noise_reduction")
            .append(": ")
            .append(Component.translatable(NR_LEVEL_KEYS[lvl]));
    }

    /**
     * Reuses the vanilla options.on and options.off translation keys for the state word.
     */
    private Component optionWithStateText(String key, boolean state) {
        // Return text with state word instead of text icons
        return Component.translatable(key)
            .append(": ")
            .append(Component.translatable(state ? "options.on" : "options.off"));
    }

    /**
     * Opens a confirmation screen with this screen as its parent. On confirm, the local fields
     * reset, the result is saved and a toast is shown.
     */
    private void openResetConfirm() {
        if (minecraft == null) {
            return;
        }
        Component title = Component.translatable("voxasvoice.advanced.reset_confirm.title");
        Component body = Component.translatable("voxasvoice.advanced.reset_confirm.body");
        minecraft.setScreen(new IxtetroVoiceConfirmScreen(this, title, body, () -> {
            resetDefaults();
            applyChanges();
            showSavedToast();
        }));
    }

    /**
     * Resets only the client fields this screen edits. The theme and the fields owned by other
     * screens keep their stored values.
     */
    private void resetDefaults() {
        IxtetroVoiceConfig.ClientConfig defaults = IxtetroVoiceConfig.defaults().client();
        inputDevice = defaults.inputDevice();
        outputDevice = defaults.outputDevice();
        noiseReductionLevel = defaults.noiseReductionLevel();
        bassBoostPercent = defaults.bassBoostPercent();
        micMonitoringEnabled = defaults.micMonitoringEnabled();
        micMonitoringVolumePercent = defaults.micMonitoringVolumePercent();
        acceptInvites = defaults.acceptInvites();
        clientBitrateKbps = defaults.clientBitrateKbps();
        masterVolumePercent = defaults.masterVolumePercent();
        // Reset voice meter state
        VoiceMeter.get().reset();
    }

    private void applyChanges() {
        // Re-reads the stored config so fields edited elsewhere, such as group or mute data, are
        // carried over unchanged.
        IxtetroVoiceConfig current = IxtetroVoiceConfigManager.get();
        IxtetroVoiceConfig.ClientConfig client = current.client();

        // Normalizing writes back into the fields, so the buttons then show the device list's
        // exact spelling, or "Default" when there is no match.
        inputDevice = normalizeDeviceName(inputDevice, inputDevices);
        outputDevice = normalizeDeviceName(outputDevice, outputDevices);

        // The arguments are positional and must stay in the record's component order; a swapped
        // pair of same-typed values would compile but save the wrong setting.
        IxtetroVoiceConfig.ClientConfig updatedClient = new IxtetroVoiceConfig.ClientConfig(
                client.showHud(),
                client.inputGainPercent(),
                client.mutedPlayers(),
                client.perPlayerVolumePercent(),
                client.debugSimulateIncoming(),
                inputDevice,
                outputDevice,
                noiseReductionLevel,
                bassBoostPercent,
                micMonitoringEnabled,
                micMonitoringVolumePercent,
                client.currentGroupName(),
                client.currentGroupCode(),
                client.currentGroupMax(),
                client.currentGroupLocked(),
                client.talkingIconThresholdDb(),
                client.maxVisibleSpeakers(),
                client.hrtfEnabled(),
                client.occlusionEnabled(),
                client.reverbEnabled(),
                acceptInvites,
                client.micMode(),
                clientBitrateKbps,
                masterVolumePercent
        );

        // Keeps the stored server section and theme, replacing only the client part.
        IxtetroVoiceConfigManager.save(new IxtetroVoiceConfig(updatedClient, current.server(), current.themePreset()));

        // Pushes the normalized devices to the engine and the capture side after saving, so
        // runtime audio matches what was written.
        VoiceEngine.applyDeviceSelection(inputDevice, outputDevice);
        VoiceCapture.setInputDevice(inputDevice);
    }

    private void showSavedToast() {
        if (minecraft == null) {
            return;
        }
        // The toast manager comes from a compat helper and is cast to the vanilla type expected by
        // SystemToast.add.
        SystemToast.add(
                (ToastManager) MinecraftCompat.toastManager(minecraft),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("voxasvoice.advanced.title"),
                SAVED_TOAST_TEXT
        );
    }

    private void showDevicesRefreshedToast() {
        if (minecraft == null) {
            return;
        }
        SystemToast.add(
                (ToastManager) MinecraftCompat.toastManager(minecraft),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("voxasvoice.advanced.title"),
                DEVICES_REFRESHED_TEXT
        );
    }

    private void showAudioUnavailableToast() {
        if (minecraft == null) {
            return;
        }
        SystemToast.add(
                (ToastManager) MinecraftCompat.toastManager(minecraft),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                Component.translatable("voxasvoice.advanced.title"),
                AUDIO_UNAVAILABLE_TEXT
        );
    }

    private void playClick() {
        if (minecraft == null) {
            return;
        }
        // Plays the standard UI click at pitch 1.0. Every button handler and onClose call this,
        // and it does nothing without a client instance.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte of an ARGB color. For example, withAlpha(0xDDBA33FF, 0x40) gives
        // 0x40BA33FF. Callers keep alpha within 0 to 255 so the shift does not spill.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    // Voice Meter methods
    private Component voiceMeterToggleText() {
        // Reads the meter's current state each frame, so the label follows the toggle immediately.
        boolean on = VoiceMeter.get().isEnabled();
        return Component.translatable("voxasvoice.advanced.voice_meter")
                .append(": ")
                .append(Component.translatable(on ? "options.on" : "options.off"));
    }

    private void drawVoiceMeterBar(GuiGraphicsExtractor context) {
        VoiceMeter meter = VoiceMeter.get();
        // When the meter is off nothing is drawn, but the space reserved in init stays empty.
        if (!meter.isEnabled()) return;

        int x = voiceMeterBarX;
        int y = voiceMeterBarY;
        int w = voiceMeterBarW;
        int h = VOICE_METER_BAR_H;

        // Background
        context.fill(x, y, x + w, y + h, 0xCC1A1A2E);

        // Border
        context.fill(x, y, x + w, y + 1, 0x66888888);
        context.fill(x, y + h - 1, x + w, y + h, 0x66888888);
        context.fill(x, y, x + 1, y + h, 0x66888888);
        context.fill(x + w - 1, y, x + w, y + h, 0x66888888);

        // Inner area
        int innerX = x + 2;
        int innerY = y + 2;
        int innerW = w - 4;
        int innerH = h - 4;

        double rmsNorm = meter.getRmsNorm();
        double peakNorm = meter.getPeakNorm();

        // RMS fill
        int rmsPixels = (int)(rmsNorm * innerW);
        if (rmsPixels > 0) {
            // Gradient from green to yellow to red
            int green = 0xDD44CC44;
            int yellow = 0xDDCCCC22;
            int red = 0xDDDD3333;

            // Solid green portion
            int greenEnd = Math.min(rmsPixels, (int)(innerW * 0.6));
            if (greenEnd > 0) {
                context.fill(innerX, innerY, innerX + greenEnd, innerY + innerH, green);
            }

            // Yellow portion
            int yellowStart = (int)(innerW * 0.6);
            int yellowEnd = Math.min(rmsPixels, (int)(innerW * 0.85));
            if (yellowEnd > yellowStart) {
                context.fill(innerX + yellowStart, innerY, innerX + yellowEnd, innerY + innerH, yellow);
            }

            // Red portion
            int redStart = (int)(innerW * 0.85);
            if (rmsPixels > redStart) {
                context.fill(innerX + redStart, innerY, innerX + rmsPixels, innerY + innerH, red);
            }
        }

        // Peak indicator (white line, red while clipping)
        int peakPixel = (int)(peakNorm * innerW);
        // The 2-pixel peak marker is skipped at the very start and at or past the end of the bar,
        // so it never draws outside the inner area.
        if (peakPixel > 1 && peakPixel < innerW) {
            int peakColor = meter.isClipping() ? 0xFFFF4444 : 0xCCFFFFFF;
            context.fill(innerX + peakPixel - 1, innerY, innerX + peakPixel + 1, innerY + innerH, peakColor);
        }

        // Status text below bar
        int textY = y + h + 3;
        Component statusText;
        int statusColor;
        // Clipping wins over silence, and the level readout shows only when neither applies.
        if (meter.isClipping()) {
            statusText = Component.translatable("voxasvoice.meter.clipping");
            statusColor = 0xFFFF4444;
        } else if (meter.isSilent()) {
            statusText = Component.translatable("voxasvoice.meter.no_signal");
            statusColor = 0xFF888888;
        } else {
            int dbInt = (int)Math.round(meter.getRmsDb());
            statusText = Component.translatable("voxasvoice.meter.level", dbInt);
            statusColor = 0xFF66FF9A;
        }
        context.text(font, statusText, x, textY, statusColor);

        // dB value on the right
        int dbInt = (int)Math.round(meter.getRmsDb());
        Component dbText = Component.literal(dbInt + " dB");
        int dbWidth = font.width(dbText);
        context.text(font, dbText, x + w - dbWidth, textY, 0xFFAAAAAA);
    }

    private static void drawPill(GuiGraphicsExtractor context, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles leave each 2×2 corner unfilled, giving a notched, pill-like
        // outline.
        context.fill(x + 2, y, x + w - 2, y + h, color);
        context.fill(x, y + 2, x + w, y + h - 2, color);
    }

    private void updateDeviceButtons() {
        // Null guards allow calls before init has created the device buttons.
        if (inputDeviceButton != null) {
            inputDeviceButton.setMessage(inputDeviceText());
        }
        if (outputDeviceButton != null) {
            outputDeviceButton.setMessage(outputDeviceText());
        }
    }

    private void refreshDeviceLists(boolean forceRefresh) {
        // Only a forced refresh rescans the system; otherwise the lists come straight from
        // AudioDevices.
        if (forceRefresh) {
            AudioDevices.refreshAll();
        }
        inputDevices = AudioDevices.listInputDevices();
        outputDevices = AudioDevices.listOutputDevices();

        // Matching ignores case, so a saved "mic a" counts as present when the list has "Mic A". A
        // null saved name never matches and becomes "Default".
        if (!containsIgnoreCase(inputDevices, inputDevice)) {
            inputDevice = "Default";
        }
        if (!containsIgnoreCase(outputDevices, outputDevice)) {
            outputDevice = "Default";
        }
    }

    private Component deviceButtonText(String labelKey, String deviceName) {
        Component prefix = Component.translatable(labelKey).append(": ");
        // A null name shows as Default, and any casing of "default" shows the translated default
        // label instead of the raw string.
        String name = deviceName == null ? "Default" : deviceName;
        boolean isDefault = "default".equalsIgnoreCase(name);
        Component nameText = isDefault
                ? Component.translatable("voxasvoice.device.default")
                : Component.literal(name);

        if (font != null) {
            // Space left for the name after the prefix and an 8-pixel margin. For example, with a
            // 268-pixel row and an 80-pixel prefix, a wider name is cut to 177 pixels plus "...".
            int maxWidth = contentW - font.width(prefix) - 8;
            if (maxWidth > 0 && font.width(nameText) > maxWidth) {
                String trimmed = font.plainSubstrByWidth(nameText.getString(), Math.max(0, maxWidth - 3));
                nameText = Component.literal(trimmed + "...");
            }
        }

        return prefix.copy().append(nameText);
    }

    private static String nextDeviceName(String current, List<String> devices) {
        // An empty list still gives a usable name. A current name not in the list leaves index 0,
        // so the first entry is skipped and the second is chosen.
        if (devices.isEmpty()) {
            return "Default";
        }
        int index = 0;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).equalsIgnoreCase(current)) {
                index = i;
                break;
            }
        }
        // Wraps to the start: with ["Default", "Mic A", "Mic B"] and current "mic b", the result
        // is "Default". A one-entry list always returns that same entry.
        int next = (index + 1) % devices.size();
        return devices.get(next);
    }

    private static boolean containsIgnoreCase(List<String> devices, String value) {
        if (value == null) {
            return false;
        }
        for (String device : devices) {
            if (device.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeDeviceName(String value, List<String> devices) {
        // Returns the list's own spelling on a case-insensitive match, so "mic a" becomes "Mic A".
        // Blank, null, "default" in any case and unknown names all become "Default".
        if (value == null || value.isBlank()) {
            return "Default";
        }
        if ("default".equalsIgnoreCase(value)) {
            return "Default";
        }
        for (String device : devices) {
            if (device.equalsIgnoreCase(value)) {
                return device;
            }
        }
        return "Default";
    }
}
