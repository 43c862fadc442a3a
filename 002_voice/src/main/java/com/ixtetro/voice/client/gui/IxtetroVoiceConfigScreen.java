/*
 * Builds the voice chat menu as a centred panel with two tabs. HOME holds the voice on/off toggle,
 * mic-mode cycling and recording controls; PLAYERS holds a searchable list of online players, each
 * with a mute button and a volume slider. A gear button opens the advanced settings and a Done
 * button closes the menu. The constructor copies config values into fields: toggles push them into
 * memory through applyRuntimeConfig, Done saves them through applyAndClose, and mic-mode, mute and
 * volume changes are saved at once. Most buttons are transparent click targets whose look is
 * painted by the draw helpers. Each frame extractRenderState recomputes layout and animation and
 * scales the panel about its centre, and tick refreshes the player list and returns to the parent
 * once the close fade ends.
 */
package com.ixtetro.voice.client.gui;

import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.audio.VoiceRecorder;
import com.ixtetro.voice.client.config.IxtetroVoiceConfig;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.net.VoiceNetClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Owns every widget it registers. Player-row widgets are added and removed while the screen is
 * open as players join, leave or drop out of the search filter, so the widget list is not fixed
 * after init.
 */
public final class IxtetroVoiceConfigScreen extends Screen {
    /**
     * Panel geometry in GUI pixels. With width 292 and padding 16 the content column is 292 - 2 *
     * 16 = 260 wide. With height 236 the Done button's top edge sits at panelY + 236 - 16 - 20 =
     * panelY + 200.
     */
    private static final int PANEL_WIDTH = 292;
    private static final int PANEL_HEIGHT = 236;
    private static final int PANEL_PADDING = 16;
    private static final int CONTROL_HEIGHT = 20;
    /**
     * Vertical step between HOME controls: rows start at panelY + 60, + 82 and + 104, leaving 2 px
     * between the 20 px controls.
     */
    private static final int CONTROL_SPACING = 22;
    private static final int TAB_HEIGHT = 18;
    /**
     * Two 120 px tabs plus the 8 px gap span 248 px, so the first tab starts (292 - 248) / 2 = 22
     * px into the panel.
     */
    private static final int TAB_WIDTH = 120;
    private static final int TAB_GAP = 8;
    /**
     * Height of one player row. It also sets the scroll step, so one wheel notch moves the list by
     * 20 px.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int HEAD_SIZE = 16;
    private static final int GEAR_SIZE = 20;
    private static final int VALUE_BOX_WIDTH = 64;
    private static final int VALUE_BOX_GAP = 6;
    /**
     * Durations in nanoseconds, compared with System.nanoTime differences: 200 ms for the open and
     * close fades and 160 ms for the tab fade and slide.
     */
    private static final long OPEN_ANIM_NANOS = 200_000_000L;
    private static final long CLOSE_ANIM_NANOS = 200_000_000L;
    private static final long TAB_ANIM_NANOS = 160_000_000L;
    /**
     * A newly selected tab's content starts this many pixels off its resting place and slides back
     * as the tab fade eases in.
     */
    private static final int TAB_SLIDE_PX = 8;
    /**
     * The panel is drawn at 96% of its size when opening starts, grows to 100%, and shrinks back
     * to 96% while closing, always scaled about the panel centre.
     */
    private static final float SCALE_MIN = 0.96f;

    /**
     * ARGB colours with alpha in the top byte. Every draw call passes them through multiplyAlpha,
     * so the fades scale this alpha rather than replace it.
     */
    private static final int INNER_DARK = 0xCC120F18;
    private static final int ACCENT_LINE = 0xDDBA33FF;
    private static final int TAB_ACTIVE_BG = 0xFF2A1636;
    private static final int TAB_INACTIVE_BG = 0xB015101E;
    private static final int TAB_TEXT_ACTIVE = 0xFFF3E7FF;
    private static final int TAB_TEXT_INACTIVE = 0xFFA79FB6;
    private static final int GEAR_BG = 0xB01A1424;
    private static final int GEAR_BG_HOVER = 0xD0251C34;
    private static final int LIST_BG = 0x8820152A;
    private static final int BTN_BG = 0xB015101E;
    private static final int BTN_BG_HOVER = 0xE0251C34;
    private static final int BTN_TEXT = 0xFFF3E7FF;
    /**
     * Base alphas for the two glow rings drawn 1 px and 2 px outside the panel edge, before the
     * pulse and fade are applied.
     */
    private static final int[] GLOW_ALPHAS = { 24, 13 };

    /**
     * Shared components used both as the mute button label and as its tooltip, chosen by the
     * player's current mute state.
     */
    private static final Component TEXT_MUTE = Component.translatable("voxasvoice.player.mute");
    private static final Component TEXT_UNMUTE = Component.translatable("voxasvoice.player.unmute");
    private static final Component VOICE_DISABLED_HINT_TEXT =
            Component.translatable("voxasvoice.group.voice_disabled_hint");

    /**
     * Screen restored by tick once the close animation has run its full length.
     */
    private final Screen parent;
    private final Component titleText;
    private final Component homeTabText;
    private final Component playersTabText;
    private final Component playersEmptyText;
    private final Component playersEmptyDetailText;

    /**
     * Working copy of config values read once in the constructor. applyAndClose and
     * applyRuntimeConfig build the new server and client records from these fields.
     */
    private boolean enabled;
    private boolean showHud;
    private int voiceRange;
    private boolean serverLocked;
    private OptionalInt serverVoiceRange;
    private boolean debugSimulateIncoming;
    /**
     * Loaded from config, but both apply methods take the device, noise reduction, bass boost and
     * monitoring values from the live config rather than from these fields.
     */
    private String inputDevice;
    private String outputDevice;
    private int noiseReductionLevel;
    private int bassBoostPercent;
    private boolean micMonitoringEnabled;
    private int micMonitoringVolumePercent;
    /**
     * A player counts as muted only when the map holds Boolean.TRUE for the UUID. Unmuting removes
     * the key, and the local player's key is removed on every refresh.
     */
    private final Map<UUID, Boolean> mutedPlayers = new HashMap<>();
    /**
     * Per-player volume overrides in percent, 0 to 200. A missing key means the default of 100.
     */
    private final Map<UUID, Integer> perPlayerVolume = new HashMap<>();
    /**
     * Group state carried through unchanged. On write-back a null name or code becomes an empty
     * string.
     */
    private String currentGroupName;
    private String currentGroupCode;
    private int currentGroupMax;
    private boolean currentGroupLocked;

    /**
     * Derived layout recomputed by updateLayout on every frame, so the panel stays centred after a
     * resize. contentX, valueBoxX and listX also absorb the tab slide offset for the current
     * frame.
     */
    private int panelX;
    private int panelY;
    private int contentX;
    private int contentW;
    private int sliderWidth;
    private int valueBoxX;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Total height of all player rows (entry count times 20), used to bound scrolling. It is reset
     * to 0 whenever the list is emptied.
     */
    private int listContentHeight;
    /**
     * Scroll offset in pixels from the top of the list. Every reposition clamps it to 0..max(0,
     * listContentHeight - listH).
     */
    private int playerScroll;

    private EditBox playerSearchBox;
    /**
     * Search filter already lower-cased with Locale.ROOT. An empty string matches every player.
     */
    private String playerSearchText = "";
    /**
     * Animation timestamps from System.nanoTime. A tabAnimStartedAtNanos of 0 means no tab
     * animation is running.
     */
    private long openStartedAtNanos;
    private boolean closing;
    private long closeStartedAtNanos;
    private long tabAnimStartedAtNanos;
    /**
     * Slide direction of the running tab animation: +1, -1, or 0 when idle.
     */
    private int tabAnimDir;
    /**
     * Timestamp of the current frame, used as the time input for the sine pulses in the draw
     * helpers.
     */
    private long frameNanos = 0L;
    /**
     * Opacity multipliers from 0 to 255. uiAlphaMul follows the open/close fade; contentAlphaMul
     * is that value further scaled by the tab fade and applies to tab content.
     */
    private int uiAlphaMul = 255;
    private int contentAlphaMul = 255;
    private float uiScale = 1.0f;
    private int contentOffsetX = 0;

    private Button voiceToggleButton;
    private Button selfMuteButton;
    private Button recordButton;
    private Button settingsTabButton;
    private Button playersTabButton;
    private Button gearButton;
    private Button doneButton;
    /**
     * Current rows in display order: the local player first, then other players in the order the
     * connection lists them.
     */
    private final List<PlayerEntry> playerEntries = new ArrayList<>();

    private enum Tab {
        HOME,
        PLAYERS
    }

    private Tab activeTab = Tab.HOME;

    /**
     * Snapshots the configuration once. The plain title goes to the Screen superclass and a bold
     * copy of it is drawn as the footer.
     */
    public IxtetroVoiceConfigScreen(Screen parent) {
        super(Component.translatable("voxasvoice.menu.title"));
        this.parent = parent;
        this.titleText = Component.translatable("voxasvoice.menu.title").withStyle(ChatFormatting.BOLD);
        this.homeTabText = Component.translatable("voxasvoice.menu.tab.home");
        this.playersTabText = Component.translatable("voxasvoice.menu.tab.players");
        this.playersEmptyText = Component.translatable("voxasvoice.menu.players.empty");
        this.playersEmptyDetailText = Component.translatable("voxasvoice.menu.players.empty_detail");
        IxtetroVoiceConfig config = IxtetroVoiceConfigManager.get();
        this.enabled = config.server().enabled();
        this.showHud = config.client().showHud();
        this.voiceRange = config.server().voiceRangeBlocks();
        this.serverLocked = config.server().serverLocked();
        this.serverVoiceRange = config.server().serverVoiceRange();
        this.debugSimulateIncoming = config.client().debugSimulateIncoming();
        this.inputDevice = config.client().inputDevice();
        this.outputDevice = config.client().outputDevice();
        this.noiseReductionLevel = config.client().noiseReductionLevel();
        this.bassBoostPercent = config.client().bassBoostPercent();
        this.micMonitoringEnabled = config.client().micMonitoringEnabled();
        this.micMonitoringVolumePercent = config.client().micMonitoringVolumePercent();
        this.mutedPlayers.putAll(config.client().mutedPlayers());
        this.perPlayerVolume.putAll(config.client().perPlayerVolumePercent());
        this.currentGroupName = config.client().currentGroupName();
        this.currentGroupCode = config.client().currentGroupCode();
        this.currentGroupMax = config.client().currentGroupMax();
        this.currentGroupLocked = config.client().currentGroupLocked();
    }

    /**
     * Runs each time the screen's widgets are built. It resets animation and list state so the
     * open fade restarts from zero opacity and 96% scale.
     */
    @Override
    protected void init() {
        this.openStartedAtNanos = System.nanoTime();
        this.closing = false;
        this.closeStartedAtNanos = 0L;
        this.tabAnimStartedAtNanos = 0L;
        this.tabAnimDir = 0;
        this.uiScale = SCALE_MIN;
        this.uiAlphaMul = 0;
        this.contentAlphaMul = 0;
        this.contentOffsetX = 0;
        // The list starts empty and unscrolled; refreshPlayerEntries repopulates it at the end of
        // this method.
        this.playerEntries.clear();
        this.playerScroll = 0;
        this.playerSearchText = "";
        // Must run before any widget is built, because every bounds call below reads panelX,
        // panelY, contentX and contentW.
        updateLayout();
        int tabRowY = this.panelY + 34;
        int totalTabs = TAB_WIDTH * 2 + TAB_GAP;
        int startX = this.panelX + (PANEL_WIDTH - totalTabs) / 2;
        // setAlpha(0) makes this vanilla button invisible while it still takes clicks. drawTab
        // paints it from the button's current bounds, so moving the widget also moves its painted
        // look.
        this.settingsTabButton = addRenderableWidget(
                Button.builder(Component.empty(), b -> selectTab(Tab.HOME))
                        .bounds(startX, tabRowY, TAB_WIDTH, TAB_HEIGHT)
                        .build()
        );
        this.settingsTabButton.setAlpha(0f);
        this.playersTabButton = addRenderableWidget(
                Button.builder(Component.empty(), b -> selectTab(Tab.PLAYERS))
                        .bounds(startX + TAB_WIDTH + TAB_GAP, tabRowY, TAB_WIDTH, TAB_HEIGHT)
                        .build()
        );
        this.playersTabButton.setAlpha(0f);
        // The gear sits in the top-right corner: 292 - 16 - 20 = 256 px from the panel's left edge
        // and 8 px down.
        int gearX = this.panelX + PANEL_WIDTH - PANEL_PADDING - GEAR_SIZE;
        int gearY = this.panelY + 8;
        this.gearButton = addRenderableWidget(
                Button.builder(Component.empty(), b -> openAdvanced())
                        .bounds(gearX, gearY, GEAR_SIZE, GEAR_SIZE)
                        .build()
        );
        this.gearButton.setAlpha(0f);
        this.gearButton.setTooltip(Tooltip.create(Component.translatable("voxasvoice.advanced.title")));
        // First HOME control row. The player search box is placed at the same y, and tab
        // visibility decides which of the two is shown.
        int y = this.panelY + 60;
        this.voiceToggleButton = addRenderableWidget(
                Button.builder(Component.empty(), b -> toggleVoiceEnabled())
                        .bounds(this.contentX, y, this.contentW, CONTROL_HEIGHT)
                        .build()
        );
        this.voiceToggleButton.setAlpha(0f);
        this.selfMuteButton = addRenderableWidget(
                Button.builder(Component.empty(), b -> {
                    // Cycle through the three mic modes and keep the self-mute state in step with mode 1
                    IxtetroVoiceConfig config = IxtetroVoiceConfigManager.get();
                    // Advances the mode through 0, 1 and 2, so mode 2 wraps to 0. The whole
                    // ClientConfig record is rebuilt with only the mic mode replaced.
                    int nextMode = (config.client().micMode() + 1) % 3;
                    IxtetroVoiceConfig.ClientConfig updatedClient = new IxtetroVoiceConfig.ClientConfig(
                            config.client().showHud(), config.client().inputGainPercent(),
                            config.client().mutedPlayers(), config.client().perPlayerVolumePercent(),
                            config.client().debugSimulateIncoming(),
                            config.client().inputDevice(), config.client().outputDevice(),
                            config.client().noiseReductionLevel(), config.client().bassBoostPercent(),
                            config.client().micMonitoringEnabled(), config.client().micMonitoringVolumePercent(),
                            config.client().currentGroupName(), config.client().currentGroupCode(),
                            config.client().currentGroupMax(), config.client().currentGroupLocked(),
                            config.client().talkingIconThresholdDb(), config.client().maxVisibleSpeakers(),
                            config.client().hrtfEnabled(), config.client().occlusionEnabled(),
                            config.client().reverbEnabled(), config.client().acceptInvites(),
                            nextMode, config.client().clientBitrateKbps(), config.client().masterVolumePercent()
                    );
                    // set and then save(get()) store the new mode in memory and then on disk. The
                    // screen's own fields are not touched, so applyAndClose and applyRuntimeConfig
                    // later copy the mode back from the live config.
                    IxtetroVoiceConfigManager.set(new IxtetroVoiceConfig(updatedClient, config.server(), config.themePreset()));
                    IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
                    // VoiceNetClient only offers a toggle, so its current state is read first and
                    // toggleSelfMute is called only when it differs from the state the new mode
                    // requires.
                    if (nextMode == 1 && !VoiceNetClient.isSelfMuted()) {
                        VoiceNetClient.toggleSelfMute();
                    } else if (nextMode != 1 && VoiceNetClient.isSelfMuted()) {
                        VoiceNetClient.toggleSelfMute();
                    }
                })
                        .bounds(this.contentX, y + CONTROL_SPACING, this.contentW, CONTROL_HEIGHT)
                        .build()
        );
        this.selfMuteButton.setAlpha(0f);
        this.recordButton = addRenderableWidget(
                Button.builder(Component.empty(), b -> {
                            // If a recording is running, stop returns the saved file path, and the
                            // chat message naming the file is sent only when that path and a local
                            // player both exist. Otherwise a new recording starts under the game
                            // directory.
                            VoiceRecorder vr = VoiceRecorder.get();
                            if (vr.isRecording()) {
                                Path saved = vr.stop();
                                if (saved != null && this.minecraft != null
                                        && this.minecraft.player != null) {
                                    this.minecraft.player.sendSystemMessage(
                                            Component.translatable("voxasvoice.recording.saved",
                                                    saved.getFileName().toString()));
                                }
                            } else if (this.minecraft != null) {
                                vr.start(this.minecraft.gameDirectory.toPath());
                            }
                        })
                        .bounds(this.contentX, y + 2 * CONTROL_SPACING, this.contentW, CONTROL_HEIGHT)
                        .build()
        );
        this.recordButton.setAlpha(0f);
        // Top edge of the Done button: panelY + 236 - 16 - 20 = panelY + 200.
        int bottomY = this.panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
        this.doneButton = addRenderableWidget(
                Button.builder(Component.translatable("voxasvoice.button.done"), b -> applyAndClose())
                        .bounds(this.contentX, bottomY, this.contentW, CONTROL_HEIGHT)
                        .build()
        );
        this.doneButton.setAlpha(0f);
        this.playerSearchBox = addRenderableWidget(
                new EditBox(this.font, this.contentX, this.panelY + 60, this.contentW, CONTROL_HEIGHT,
                        Component.translatable("voxasvoice.menu.players.search")));
        // Limits search input to 32 characters.
        this.playerSearchBox.setMaxLength(32);
        this.playerSearchBox.setValue("");
        // Each edit stores a lower-cased copy of the text for case-insensitive matching and jumps
        // the list back to the top so the filtered rows start visible.
        this.playerSearchBox.setResponder(text -> {
            this.playerSearchText = text.toLowerCase(Locale.ROOT);
            this.playerScroll = 0;
        });
        // Hidden until the PLAYERS tab is selected; updateTabVisibility switches it on and off
        // with the tab.
        this.playerSearchBox.visible = false;
        // updateTabVisibility runs last, so its rule for the players tab's active flag, which also
        // checks LAN availability, overrides the simpler one set by updateWidgetStates.
        refreshPlayerEntries();
        updateWidgetStates();
        updateTabVisibility();
    }

    /**
     * Starts the close fade instead of leaving at once; tick switches to the parent screen after
     * 200 ms. A second close request during the fade is ignored, so the click sounds only once.
     */
    @Override
    public void onClose() {
        if (this.closing) {
            return;
        }
        playClick();
        this.closing = true;
        this.closeStartedAtNanos = System.nanoTime();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The open-menu key also closes the menu, except while the search box has focus, so that
        // key can be typed into a search.
        if (IxtetroKeybinds.OPEN_MENU != null && IxtetroKeybinds.OPEN_MENU.matches(event)
                && !(this.playerSearchBox != null && this.playerSearchBox.isFocused())) {
            IxtetroKeybinds.clearClicks(IxtetroKeybinds.OPEN_MENU);
            this.onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling is captured only on the PLAYERS tab with the pointer inside the list
        // rectangle; anywhere else it goes to the default handling.
        if (this.activeTab == Tab.PLAYERS && isPointInRect((int) mouseX, (int) mouseY, this.listX, this.listY, this.listW, this.listH)) {
            // Falls back to counting rows when no height has been computed yet. For example, 8
            // players give 160 px, and with a 110 px list the scroll can reach 50 px.
            int contentHeight = this.listContentHeight > 0 ? this.listContentHeight : this.playerEntries.size() * ROW_HEIGHT;
            int maxScroll = Math.max(0, contentHeight - this.listH);
            // A positive wheel amount scrolls up. One notch up from a 30 px scroll gives 30 - 20 =
            // 10, and any result is clamped to 0..maxScroll.
            this.playerScroll = Mth.clamp(this.playerScroll - (int) (verticalAmount * ROW_HEIGHT), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Paints the custom look beneath the transparent vanilla buttons: panel frame, header, tabs
     * and gear, then the controls of the active tab, then the Done button.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);
        drawNeonPanel(context, this.panelX, this.panelY, PANEL_WIDTH, PANEL_HEIGHT);
        drawHeader(context);
        drawTabs(context, mouseX, mouseY);
        drawGearButton(context, mouseX, mouseY);
        if (this.activeTab == Tab.HOME) {
            drawVoiceToggleButton(context, mouseX, mouseY);
            // The mic-mode and record buttons are drawn only while voice is enabled, matching the
            // visibility that updateTabVisibility gives them.
            if (this.enabled) {
                drawSelfMuteButton(context, mouseX, mouseY);
                drawRecordButton(context, mouseX, mouseY);
            }
        }
        if (this.activeTab == Tab.PLAYERS) {
            drawPlayersListBackground(context);
            // The search box is drawn by vanilla rendering, so its opacity is synced here with the
            // content fade.
            if (this.playerSearchBox != null) {
                this.playerSearchBox.setAlpha(this.contentAlphaMul / 255.0f);
            }
        }
        drawNeonButton(context, mouseX, mouseY, this.doneButton,
                Component.translatable("voxasvoice.button.done"), TAB_TEXT_ACTIVE, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        this.frameNanos = now;
        // updateLayout resets contentX from panelX each frame, so adding the slide offset on the
        // next line never builds up across frames.
        updateLayout();
        updateAnimationState(now);
        this.contentX += this.contentOffsetX;
        // Values derived from contentX are recomputed after the shift so the list and value box
        // move with the sliding content.
        this.valueBoxX = this.contentX + this.sliderWidth + VALUE_BOX_GAP;
        this.listX = this.contentX;
        // Widgets are moved to this frame's layout before their active state and alpha are set,
        // and both happen before anything is drawn.
        layoutWidgetsForFrame();
        applyWidgetPresentationForFrame();
        int mx = mouseX;
        int my = mouseY;
        float centerX = this.panelX + (PANEL_WIDTH / 2.0f);
        float centerY = this.panelY + (PANEL_HEIGHT / 2.0f);
        // Map the mouse into the scaled panel space so hover and clicks line up during the open/close animation
        if (this.uiScale != 1.0f) {
            // Inverse of the draw scale about the centre. At scale 0.98, a pointer 49 px right of
            // centre maps to 49 / 0.98 = 50 px, the panel point actually drawn under it.
            float inv = 1.0f / this.uiScale;
            mx = Math.round((mouseX - centerX) * inv + centerX);
            my = Math.round((mouseY - centerY) * inv + centerY);
        }
        // Translate to the centre, scale, then translate back: this scales everything drawn below
        // about the panel centre. The pop at the end keeps the transform from leaking into later
        // drawing.
        Matrix3x2fStack matrices = context.pose();
        MinecraftCompat.posePush(matrices);
        MinecraftCompat.poseTranslate(matrices, centerX, centerY);
        MinecraftCompat.poseScale(matrices, this.uiScale, this.uiScale, 1.0f);
        MinecraftCompat.poseTranslate(matrices, -centerX, -centerY);
        // The base class draws the registered widgets with the mapped pointer, so hover highlights
        // line up with the scaled panel.
        super.extractRenderState(context, mx, my, delta);
        // Player rows are painted after the widgets but still inside the scaled transform.
        if (this.activeTab == Tab.PLAYERS) {
            renderPlayersTab(context, mx, my);
        }
        drawFooterBrand(context);
        MinecraftCompat.posePop(matrices);
    }

    private void drawHeader(GuiGraphicsExtractor context) {
        // The header shows the active tab's name; the menu title is drawn only as the footer.
        int titleY = this.panelY + 12;
        Component headerText = this.activeTab == Tab.HOME ? this.homeTabText : this.playersTabText;
        context.centeredText(this.font, headerText, this.panelX + PANEL_WIDTH / 2, titleY,
                multiplyAlpha(0xFFFFFFFF, this.uiAlphaMul));
    }

    private void drawFooterBrand(GuiGraphicsExtractor context) {
        // Footer sits 10 px above the panel bottom and uses a translucent colour, further faded
        // with the panel.
        int footerY = this.panelY + PANEL_HEIGHT - 10;
        context.centeredText(this.font, this.titleText, this.panelX + PANEL_WIDTH / 2, footerY,
                multiplyAlpha(0x8FA6B7C8, this.uiAlphaMul));
    }

    private void drawTabs(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Does nothing until init has created both tab buttons.
        if (this.settingsTabButton == null || this.playersTabButton == null) {
            return;
        }
        drawTab(context, this.settingsTabButton, this.activeTab == Tab.HOME, mouseX, mouseY, this.homeTabText);
        drawTab(context, this.playersTabButton, this.activeTab == Tab.PLAYERS, mouseX, mouseY, this.playersTabText);
    }

    private void drawTab(GuiGraphicsExtractor context, Button button, boolean selected, int mouseX, int mouseY, Component label) {
        boolean hovered = isHovered(mouseX, mouseY, button);
        int bg = selected ? TAB_ACTIVE_BG : TAB_INACTIVE_BG;
        if (hovered) {
            // Hovering keeps the tab colour and only replaces its alpha with 0xE0.
            bg = withAlpha(bg, 0xE0);
        }
        int alphaMul = this.uiAlphaMul;
        drawPill(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), multiplyAlpha(bg, alphaMul));
        // Only the selected tab gets the 1 px gradient underline, inset 8 px on each side.
        if (selected) {
            context.fillGradient(
                    button.getX() + 8,
                    button.getY() + button.getHeight() - 2,
                    button.getX() + button.getWidth() - 8,
                    button.getY() + button.getHeight() - 1,
                    multiplyAlpha(IxtetroTheme.NEON_PRIMARY, alphaMul),
                    multiplyAlpha(IxtetroTheme.NEON_SECONDARY, alphaMul)
            );
        }
        int textColor = selected ? TAB_TEXT_ACTIVE : TAB_TEXT_INACTIVE;
        // Centres the label vertically by offsetting (height - 8) / 2; for an 18 px tab that is 5
        // px.
        context.centeredText(this.font, label,
                button.getX() + button.getWidth() / 2,
                button.getY() + (button.getHeight() - 8) / 2,
                multiplyAlpha(textColor, alphaMul));
    }

    private void drawPlayersListBackground(GuiGraphicsExtractor context) {
        // Fills the list viewport computed in updateLayout, faded with the tab content.
        context.fill(this.listX, this.listY, this.listX + this.listW,
                this.listY + this.listH, multiplyAlpha(LIST_BG, this.contentAlphaMul));
    }

    private void renderPlayersTab(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Refreshes on every frame as well as every tick, so joins, leaves and search edits show
        // up at once.
        refreshPlayerEntries();
        int alphaMul = this.contentAlphaMul;
        if (this.playerEntries.isEmpty()) {
            int textY = this.listY + this.listH / 2 - 10;
            context.centeredText(this.font, this.playersEmptyText, this.panelX + PANEL_WIDTH / 2, textY,
                    multiplyAlpha(0xFFA9B0C5, alphaMul));
            // The detail line is drawn only when its translation yields non-blank text.
            if (!this.playersEmptyDetailText.getString().isBlank()) {
                context.centeredText(this.font, this.playersEmptyDetailText, this.panelX + PANEL_WIDTH / 2, textY + 12,
                        multiplyAlpha(0xFF8F95A8, alphaMul));
            }
            return;
        }
        // Rows are repositioned before drawing because the refresh or a scroll may have changed
        // them.
        updatePlayerRowPositions();
        int visibleCount = 0;
        for (PlayerEntry entry : this.playerEntries) {
            if (!entry.visible) {
                continue;
            }
            visibleCount++;
            // Row shading alternates by the count of visible rows, so the stripes stay in step as
            // rows scroll out of view.
            int rowBg = (visibleCount % 2 == 0) ? 0x3520192E : 0x2A1B1626;
            context.fill(this.listX + 2, entry.rowY,
                    this.listX + this.listW - 2, entry.rowY + ROW_HEIGHT - 2, multiplyAlpha(rowBg, alphaMul));
            drawPlayerHead(context, entry.uuid, this.listX + 6, entry.rowY + 2);
            // The local player's name has its own colour; other names are dimmed while muted.
            int nameColor = entry.isLocal ? 0xFFB496FF : (entry.isMuted() ? 0x8092A0B0 : 0xFFE0E6F0);
            // Names end 6 px before the first widget in the row. With a 44 px mute button and a 96
            // px slider, a remote name gets 114 - 26 - 6 = 82 px; the local row has no widgets and
            // gets 228 px.
            int rightEdge = entry.muteButton != null ? entry.muteButton.getX()
                    : (entry.volumeSlider != null ? entry.volumeSlider.getX() : this.listX + this.listW);
            int maxNameWidth = rightEdge - entry.nameX - 6;
            Component name = trimToWidth(entry.nameText, maxNameWidth);
            context.text(this.font, name, entry.nameX, entry.rowY + 6, multiplyAlpha(nameColor, alphaMul));
            drawMuteButton(context, entry, mouseX, mouseY);
        }
        // Reached when rows exist but none overlaps the viewport; the empty message is then shown
        // without the detail line.
        if (visibleCount == 0) {
            int textY = this.listY + this.listH / 2 - 10;
            context.centeredText(this.font, this.playersEmptyText, this.panelX + PANEL_WIDTH / 2, textY, multiplyAlpha(0xFFA9B0C5, alphaMul));
        }
    }

    private void drawMuteButton(GuiGraphicsExtractor context, PlayerEntry entry, int mouseX, int mouseY) {
        // The local row has no mute button, so nothing is drawn for it.
        if (entry.muteButton == null) {
            return;
        }
        Button button = entry.muteButton;
        boolean muted = entry.isMuted();
        // A muted player's button gets a red background and the unmute label.
        int bg = muted ? 0xAA5A2020 : 0x8820152A;
        if (isHovered(mouseX, mouseY, button)) {
            bg = withAlpha(bg, 0xE0);
        }
        int alphaMul = this.contentAlphaMul;
        drawPill(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), multiplyAlpha(bg, alphaMul));
        Component label = muted ? TEXT_UNMUTE : TEXT_MUTE;
        int textColor = muted ? 0xFFFF8888 : 0xFFE0C7FF;
        context.centeredText(this.font, label, button.getX() + button.getWidth() / 2,
                button.getY() + (button.getHeight() - 8) / 2, multiplyAlpha(textColor, alphaMul));
    }

    private void drawPlayerHead(GuiGraphicsExtractor context, UUID uuid, int x, int y) {
        // Heads are drawn only with a live connection that still lists the UUID; otherwise the
        // head slot stays empty.
        if (this.minecraft == null || this.minecraft.getConnection() == null) {
            return;
        }
        PlayerInfo listEntry = this.minecraft.getConnection().getPlayerInfo(uuid);
        if (listEntry != null) {
            PlayerFaceExtractor.extractRenderState(context, listEntry.getSkin(), x, y, HEAD_SIZE);
        }
    }

    private void drawGearButton(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        if (this.gearButton == null) {
            return;
        }
        int bg = isHovered(mouseX, mouseY, this.gearButton) ? GEAR_BG_HOVER : GEAR_BG;
        int alphaMul = this.uiAlphaMul;
        int gx = this.gearButton.getX();
        int gy = this.gearButton.getY();
        int gw = this.gearButton.getWidth();
        int gh = this.gearButton.getHeight();
        int gTint = multiplyAlpha(IxtetroTheme.NEON_PRIMARY, alphaMul);
        drawPill(context, gx, gy, gw, gh, multiplyAlpha(bg, alphaMul));
        // Uses the settings icon when drawCentered reports success, and draws the letter S in the
        // same tint when it does not.
        if (!IxtetroGuiIcons.drawCentered(context, IxtetroGuiIcons.Icon.SETTINGS, gx, gy, gw, gh, gTint)) {
            context.centeredText(this.font, "S",
                    gx + gw / 2,
                    gy + (gh - 8) / 2,
                    gTint);
        }
    }

    private void drawVoiceToggleButton(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        if (this.voiceToggleButton == null || !this.voiceToggleButton.visible) {
            return;
        }
        int bx = this.voiceToggleButton.getX();
        int by = this.voiceToggleButton.getY();
        int bw = this.voiceToggleButton.getWidth();
        int bh = this.voiceToggleButton.getHeight();
        boolean hovered = isHovered(mouseX, mouseY, this.voiceToggleButton);
        int alphaMul = this.contentAlphaMul;
        int bg, textColor;
        Component label;
        // The label names the action the click will perform: disable while voice is on, enable
        // while it is off.
        if (this.enabled) {
            bg = hovered ? 0xD01A3828 : 0xB0163020;
            textColor = 0xFF88FFAA;
            label = Component.translatable("voxasvoice.menu.mic.disable");
        } else {
            bg = hovered ? 0xD04A2020 : 0xB03A1818;
            textColor = 0xFFFF8888;
            label = Component.translatable("voxasvoice.menu.mic.enable");
        }
        drawPill(context, bx, by, bw, bh, multiplyAlpha(bg, alphaMul));
        int gradLeft = this.enabled ? 0xFF22CC66 : 0xFFCC3333;
        int gradRight = this.enabled ? 0xFF66FFAA : 0xFFFF6666;
        context.fillGradient(bx + 8, by + bh - 2, bx + bw - 8, by + bh - 1,
                multiplyAlpha(gradLeft, alphaMul), multiplyAlpha(gradRight, alphaMul));
        context.centeredText(this.font, label,
                bx + bw / 2, by + (bh - 8) / 2, multiplyAlpha(textColor, alphaMul));
    }

    private void drawSelfMuteButton(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        if (this.selfMuteButton == null || !this.selfMuteButton.visible) {
            return;
        }
        int bx = this.selfMuteButton.getX();
        int by = this.selfMuteButton.getY();
        int bw = this.selfMuteButton.getWidth();
        int bh = this.selfMuteButton.getHeight();
        boolean hovered = isHovered(mouseX, mouseY, this.selfMuteButton);
        int alphaMul = this.contentAlphaMul;
        // Reads the mic mode from the live config each frame, because the button's click handler
        // writes the mode there and not to a field of this screen.
        int micMode = IxtetroVoiceConfigManager.get().client().micMode();
        int bg, textColor;
        Component label;
        int gradLeft, gradRight;
        if (micMode == IxtetroVoiceConfig.MIC_MODE_MUTED) {
            bg = hovered ? 0xD04A2020 : 0xB03A1818;
            textColor = 0xFFFF8888;
            label = Component.translatable("voxasvoice.mic_mode.muted");
            gradLeft = 0xFFCC3333;
            gradRight = 0xFFFF6666;
        } else if (micMode == IxtetroVoiceConfig.MIC_MODE_PTT) {
            bg = hovered ? 0xD03A3020 : 0xB02E2818;
            textColor = 0xFFFFDD88;
            label = Component.translatable("voxasvoice.mic_mode.ptt");
            gradLeft = 0xFFCC8833;
            gradRight = 0xFFFFBB66;
        } else {
            bg = hovered ? 0xD02A2040 : 0xB01E1830;
            textColor = 0xFFCCAAFF;
            label = Component.translatable("voxasvoice.mic_mode.open");
            gradLeft = 0xFF9955EE;
            gradRight = 0xFFCC88FF;
        }
        drawPill(context, bx, by, bw, bh, multiplyAlpha(bg, alphaMul));
        context.fillGradient(bx + 8, by + bh - 2, bx + bw - 8, by + bh - 1,
                multiplyAlpha(gradLeft, alphaMul), multiplyAlpha(gradRight, alphaMul));
        context.centeredText(this.font, label,
                bx + bw / 2, by + (bh - 8) / 2, multiplyAlpha(textColor, alphaMul));
    }

    private void drawRecordButton(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        if (this.recordButton == null || !this.recordButton.visible) {
            return;
        }
        int bx = this.recordButton.getX();
        int by = this.recordButton.getY();
        int bw = this.recordButton.getWidth();
        int bh = this.recordButton.getHeight();
        boolean hovered = isHovered(mouseX, mouseY, this.recordButton);
        int alphaMul = this.contentAlphaMul;
        boolean isRecording = VoiceRecorder.get().isRecording();
        int bg, textColor;
        Component recLabel;
        int gradLeft, gradRight;
        if (isRecording) {
            // The pulse swings between 0.4 and 1.0 with a period of about 2π × 0.3 s ≈ 1.9 s. It
            // raises the alpha to 0xB0 + 0x20 × pulse, so between about 188 and 208.
            float pulse = (float)(0.7 + 0.3 * Math.sin(this.frameNanos / 300_000_000.0));
            int redAlpha = (int)(0xB0 + 0x20 * pulse);
            // The computed alpha goes into the top byte over a fixed red RGB. The non-hovered
            // state uses an alpha 0x10 lower.
            bg = hovered ? ((redAlpha << 24) | 0x4A2020) : ((redAlpha - 0x10 << 24) | 0x3A1818);
            textColor = 0xFFFF8888;
            recLabel = Component.translatable("voxasvoice.recording.stop");
            gradLeft = 0xFFCC3333;
            gradRight = 0xFFFF6666;
        } else {
            bg = hovered ? BTN_BG_HOVER : BTN_BG;
            textColor = BTN_TEXT;
            recLabel = Component.translatable("voxasvoice.recording.start");
            gradLeft = IxtetroTheme.NEON_PRIMARY;
            gradRight = IxtetroTheme.NEON_SECONDARY;
        }
        drawPill(context, bx, by, bw, bh, multiplyAlpha(bg, alphaMul));
        context.fillGradient(bx + 8, by + bh - 2, bx + bw - 8, by + bh - 1,
                multiplyAlpha(gradLeft, alphaMul), multiplyAlpha(gradRight, alphaMul));
        context.centeredText(this.font, recLabel,
                bx + bw / 2, by + (bh - 8) / 2, multiplyAlpha(textColor, alphaMul));
    }

    private void drawNeonButton(GuiGraphicsExtractor context, int mouseX, int mouseY, Button button, Component label, int textColor, boolean showUnderline) {
        // Generic styled button, used for Done. It does nothing for a missing or hidden button,
        // and when showUnderline is set it adds a pulsing gradient line.
        if (button == null || !button.visible) {
            return;
        }
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        boolean hovered = isHovered(mouseX, mouseY, button);
        int alphaMul = this.contentAlphaMul;
        int bg = hovered ? BTN_BG_HOVER : BTN_BG;
        drawPill(context, bx, by, bw, bh, multiplyAlpha(bg, alphaMul));
        // A second pill in the accent colour is laid over the background as a faint tint: alpha
        // 0x33 when hovered and 0x18 otherwise.
        int borderColor = withAlpha(IxtetroTheme.NEON_PRIMARY, hovered ? 0x33 : 0x18);
        drawPill(context, bx, by, bw, bh, multiplyAlpha(borderColor, alphaMul));
        if (hovered) {
            // Hovering adds a 1 px halo just outside the button bounds.
            context.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, multiplyAlpha(withAlpha(IxtetroTheme.NEON_PRIMARY, 0x18), alphaMul));
        }
        if (showUnderline) {
            float pulse = (float)(0.7 + 0.3 * Math.sin(this.frameNanos / 500_000_000.0));
            // With the pulse between 0.4 and 1.0, the underline alpha runs from 0xAA + 0x22 = 0xCC
            // up to 0xAA + 0x55 = 0xFF.
            int uAlpha = (int)(0xAA + 0x55 * pulse);
            context.fillGradient(bx + 8, by + bh - 2, bx + bw - 8, by + bh - 1,
                    multiplyAlpha(withAlpha(IxtetroTheme.NEON_PRIMARY, uAlpha), alphaMul),
                    multiplyAlpha(withAlpha(IxtetroTheme.NEON_SECONDARY, uAlpha), alphaMul));
        }
        context.centeredText(this.font, label,
                bx + bw / 2,
                by + (bh - 8) / 2,
                multiplyAlpha(textColor, alphaMul));
    }

    private void drawNeonPanel(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        int alphaMul = this.uiAlphaMul;
        // The glow pulse runs between 0.5 and 1.0, so the rings' alphas of 24 and 13 breathe down
        // to 12 and 6.
        float glowPulse = (float)(0.75 + 0.25 * Math.sin(this.frameNanos / 900_000_000.0));
        for (int i = 0; i < GLOW_ALPHAS.length; i++) {
            int alpha = (int)(GLOW_ALPHAS[i] * glowPulse);
            int glowPurple = multiplyAlpha(withAlpha(IxtetroTheme.NEON_PRIMARY, alpha), alphaMul);
            int glowPink = multiplyAlpha(withAlpha(IxtetroTheme.NEON_SECONDARY, alpha), alphaMul);
            // Ring i covers the panel plus i + 1 px on every side. The inner dark fill drawn next
            // covers the middle, leaving a 1-2 px glowing fringe.
            int inset = i + 1;
            context.fillGradient(x - inset, y - inset, x + w + inset, y + h + inset, glowPurple, glowPink);
        }
        context.fill(x, y, x + w, y + h, multiplyAlpha(INNER_DARK, alphaMul));
        int borderPurple = multiplyAlpha(withAlpha(IxtetroTheme.NEON_PRIMARY, 0x8A), alphaMul);
        int borderPink = multiplyAlpha(withAlpha(IxtetroTheme.NEON_SECONDARY, 0x8A), alphaMul);
        // Gradient lines just inside the top and bottom edges run in opposite directions, so the
        // purple and pink ends meet the matching left and right side lines.
        context.fillGradient(x + 1, y + 1, x + w - 1, y + 2, borderPurple, borderPink);
        context.fillGradient(x + 1, y + h - 2, x + w - 1, y + h - 1, borderPink, borderPurple);
        context.fill(x + 1, y + 1, x + 2, y + h - 1, borderPurple);
        context.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, borderPink);
        // Five-pixel ticks on the outer edge mark each corner, purple on the left and pink on the
        // right.
        int tickLen = 5;
        context.fill(x,         y,         x + tickLen,     y + 1,         borderPurple);
        context.fill(x,         y,         x + 1,           y + tickLen,   borderPurple);
        context.fill(x + w - tickLen, y,   x + w,           y + 1,         borderPink);
        context.fill(x + w - 1, y,         x + w,           y + tickLen,   borderPink);
        context.fill(x,         y + h - 1, x + tickLen,     y + h,         borderPurple);
        context.fill(x,         y + h - tickLen, x + 1,     y + h,         borderPurple);
        context.fill(x + w - tickLen, y + h - 1, x + w,     y + h,         borderPink);
        context.fill(x + w - 1, y + h - tickLen, x + w,     y + h,         borderPink);
        float accentPulse = (float)(0.7 + 0.3 * Math.sin(this.frameNanos / 600_000_000.0));
        // The accent line under the header at y + 28 pulses between 0.4 and 1.0 of 0xDD alpha, but
        // its right end always uses the fixed border pink.
        int accentAlpha = (int)(0xDD * accentPulse);
        context.fillGradient(x + 10, y + 28, x + w - 10, y + 29, multiplyAlpha(withAlpha(ACCENT_LINE, accentAlpha), alphaMul), borderPink);
    }

    private void updateLayout() {
        // Centres the panel in the current screen size. A 427 × 240 screen gives panelX = 67 and
        // panelY = 2, so layouts follow resizes without a new init.
        this.panelX = (this.width - PANEL_WIDTH) / 2;
        this.panelY = (this.height - PANEL_HEIGHT) / 2;
        this.contentX = this.panelX + PANEL_PADDING;
        this.contentW = PANEL_WIDTH - PANEL_PADDING * 2;
        this.sliderWidth = this.contentW;
        this.valueBoxX = this.contentX + this.sliderWidth + VALUE_BOX_GAP;
        int bottomY = this.panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
        this.listX = this.contentX;
        int searchH = CONTROL_HEIGHT;
        // The list starts below the search box: panelY + 60 + 20 + 4 = panelY + 84.
        this.listY = this.panelY + 60 + searchH + 4;
        this.listW = this.contentW;
        // The list ends 6 px above the Done button: panelY + 200 - (panelY + 84) - 6 = 110 px,
        // room for five full 20 px rows and a half row.
        this.listH = bottomY - this.listY - 6;
    }

    /**
     * Derives scale and opacities for this frame from elapsed time. For example, halfway through
     * opening, t = 0.5 eases to 0.5, giving alpha round(127.5) = 128 and scale 0.96 + 0.04 × 0.5 =
     * 0.98.
     */
    private void updateAnimationState(long nowNanos) {
        float alpha, scale;
        if (this.closing) {
            // While closing, the open state is ignored and both values run backwards from 1 and
            // 100%. The clamp keeps them fixed at the end until tick swaps the screen.
            float t = (nowNanos - this.closeStartedAtNanos) / (float) CLOSE_ANIM_NANOS;
            float e = smoothStep(clamp01(t));
            alpha = 1.0f - e;
            scale = 1.0f - ((1.0f - SCALE_MIN) * e);
        } else {
            float t = (nowNanos - this.openStartedAtNanos) / (float) OPEN_ANIM_NANOS;
            float e = smoothStep(clamp01(t));
            alpha = e;
            scale = SCALE_MIN + ((1.0f - SCALE_MIN) * e);
        }
        this.uiScale = scale;
        this.uiAlphaMul = clampInt(Math.round(alpha * 255.0f), 0, 255);
        float tabEase = 1.0f;
        if (this.tabAnimStartedAtNanos != 0L) {
            float t = (nowNanos - this.tabAnimStartedAtNanos) / (float) TAB_ANIM_NANOS;
            // Once the tab animation has run its full length, the timestamp and direction are
            // cleared so later frames skip this branch.
            if (t >= 1.0f) {
                this.tabAnimStartedAtNanos = 0L;
                this.tabAnimDir = 0;
                tabEase = 1.0f;
            } else {
                tabEase = smoothStep(clamp01(t));
            }
        }
        int tabAlphaMul = clampInt(Math.round(tabEase * 255.0f), 0, 255);
        // The two fades multiply. Content at 128 opacity halfway through a tab switch that itself
        // is at 255 gives 255 × 128 / 255 = 128.
        this.contentAlphaMul = (this.uiAlphaMul * tabAlphaMul) / 255;
        // The offset shrinks to zero as the tab fade eases in. Halfway through a HOME-to-PLAYERS
        // switch it is round(0.5 × 8 × 1) = 4 px to the right.
        this.contentOffsetX = (this.tabAnimStartedAtNanos == 0L) ? 0 : Math.round((1.0f - tabEase) * TAB_SLIDE_PX * this.tabAnimDir);
    }

    /**
     * Moves every fixed widget to this frame's layout. The tabs and gear follow panelX only, while
     * the HOME controls and Done follow contentX, which already includes the tab slide offset.
     */
    private void layoutWidgetsForFrame() {
        int tabRowY = this.panelY + 34;
        int totalTabs = TAB_WIDTH * 2 + TAB_GAP;
        int startX = this.panelX + (PANEL_WIDTH - totalTabs) / 2;
        if (this.settingsTabButton != null) {
            this.settingsTabButton.setX(startX);
            this.settingsTabButton.setY(tabRowY);
        }
        if (this.playersTabButton != null) {
            this.playersTabButton.setX(startX + TAB_WIDTH + TAB_GAP);
            this.playersTabButton.setY(tabRowY);
        }
        int gearX = this.panelX + PANEL_WIDTH - PANEL_PADDING - GEAR_SIZE;
        int gearY = this.panelY + 8;
        if (this.gearButton != null) {
            this.gearButton.setX(gearX);
            this.gearButton.setY(gearY);
        }
        int y = this.panelY + 60;
        if (this.voiceToggleButton != null) {
            this.voiceToggleButton.setX(this.contentX);
            this.voiceToggleButton.setY(y);
        }
        if (this.selfMuteButton != null) {
            this.selfMuteButton.setX(this.contentX);
            this.selfMuteButton.setY(y + CONTROL_SPACING);
        }
        if (this.recordButton != null) {
            this.recordButton.setX(this.contentX);
            this.recordButton.setY(y + 2 * CONTROL_SPACING);
        }
        int bottomY = this.panelY + PANEL_HEIGHT - PANEL_PADDING - CONTROL_HEIGHT;
        if (this.doneButton != null) {
            this.doneButton.setX(this.contentX);
            this.doneButton.setY(bottomY);
        }
    }

    /**
     * Sets this frame's interactivity. During the close fade every content button is inactive so
     * clicks cannot fire, and buttons hidden by their tab can never be active.
     */
    private void applyWidgetPresentationForFrame() {
        float alpha = this.contentAlphaMul / 255.0f;
        boolean interactive = !this.closing;
        if (this.voiceToggleButton != null) {
            this.voiceToggleButton.active = interactive && this.voiceToggleButton.visible;
        }
        if (this.selfMuteButton != null) {
            this.selfMuteButton.active = interactive && this.selfMuteButton.visible;
        }
        if (this.recordButton != null) {
            this.recordButton.active = interactive && this.recordButton.visible;
        }
        if (this.doneButton != null) {
            this.doneButton.active = interactive;
        }
        // Sliders are drawn by vanilla rendering, so their opacity is synced here with the content
        // fade.
        for (PlayerEntry entry : this.playerEntries) {
            if (entry.volumeSlider != null) {
                entry.volumeSlider.setAlpha(alpha);
            }
        }
    }

    /**
     * Clamps an animation fraction into 0..1, so negative or overshooting elapsed times hold at
     * the start or end state.
     */
    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : Math.min(v, 1.0f);
    }

    private static int clampInt(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    private static float smoothStep(float t) {
        // Ease-in-out curve with a flat start and end. For example, t = 0.25 gives 0.0625 × 2.5 =
        // 0.15625, and t = 0.5 gives exactly 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Rebuilds the row list from the current connection and search text, reusing each existing
     * entry whose name is unchanged. Entries that are dropped have their widgets removed from the
     * screen.
     */
    private void refreshPlayerEntries() {
        Minecraft client = this.minecraft;
        // Without a client, every row's widgets are taken down and the list is emptied.
        if (client == null) {
            for (PlayerEntry e : this.playerEntries) {
                hideEntry(e);
            }
            this.playerEntries.clear();
            this.listContentHeight = 0;
            return;
        }
        List<PlayerEntry> nextEntries = new ArrayList<>();
        UUID localId = client.player != null ? client.player.getUUID() : null;
        if (localId != null) {
            // The local player can never be muted here: any stored flag for them is removed, and
            // their row has no mute button.
            this.mutedPlayers.remove(localId);
            nextEntries.add(resolveEntry(localId, getLocalPlayerNameText(client), true));
        }
        if (client.getConnection() != null) {
            for (PlayerInfo info : client.getConnection().getOnlinePlayers()) {
                UUID id = MinecraftCompat.gameProfileId(info.getProfile());
                // Skips profiles without an id and the local player, who is already first in the
                // list.
                if (id == null || (localId != null && localId.equals(id))) {
                    continue;
                }
                String playerName = MinecraftCompat.gameProfileName(info.getProfile());
                // The search filter applies only to other players; the local row is always kept.
                if (!this.playerSearchText.isEmpty()
                        && !playerName.toLowerCase(Locale.ROOT).contains(this.playerSearchText)) {
                    continue;
                }
                Component name = Component.literal(playerName);
                nextEntries.add(resolveEntry(id, name, false));
            }
        }
        // Entries missing from the new list lose their widgets before the list is replaced, so no
        // orphaned buttons stay clickable.
        for (PlayerEntry existing : this.playerEntries) {
            if (!containsEntry(nextEntries, existing.uuid)) {
                hideEntry(existing);
            }
        }
        if (nextEntries.isEmpty()) {
            for (PlayerEntry e : this.playerEntries) {
                hideEntry(e);
            }
            this.playerEntries.clear();
            this.listContentHeight = 0;
        } else {
            this.playerEntries.clear();
            // The list is replaced before positioning, because updatePlayerRowPositions iterates
            // playerEntries.
            this.playerEntries.addAll(nextEntries);
            updatePlayerRowPositions();
        }
    }

    /**
     * Only remote rows get widgets: a 44 px mute button and a 96 px volume slider. Both are
     * created at (0, 0) and placed by updatePlayerRowPositions.
     */
    private PlayerEntry createEntry(UUID uuid, Component name, boolean isLocal) {
        PlayerEntry entry = new PlayerEntry(uuid, name, isLocal);
        if (!isLocal) {
            entry.muteButton = addRenderableWidget(
                    Button.builder(Component.empty(), b -> toggleMuted(uuid))
                            .bounds(0, 0, 44, ROW_HEIGHT)
                            .build()
            );
            entry.muteButton.setAlpha(0f);
            // The tooltip is set from the mute state at creation; toggleMuted refreshes it after
            // each click.
            entry.muteButton.setTooltip(Tooltip.create(entry.isMuted() ? TEXT_UNMUTE : TEXT_MUTE));
        }
        if (!isLocal) {
            int volume = this.perPlayerVolume.getOrDefault(uuid, 100);
            entry.volumeSlider = addRenderableWidget(new PlayerVolumeSlider(uuid, 0, 0, 96, ROW_HEIGHT, volume));
        }
        return entry;
    }

    // Reuses the existing row widgets unless the displayed name changed
    private PlayerEntry resolveEntry(UUID uuid, Component name, boolean isLocal) {
        // Entries are matched by UUID and compared by displayed string. If a player's name
        // changed, new widgets are created and the old entry's widgets are removed.
        PlayerEntry existing = findEntry(uuid);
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
        // Linear search over the current list. A UUID that is not in the list yields null.
        for (PlayerEntry entry : this.playerEntries) {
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

    private void hideEntry(PlayerEntry entry) {
        // Removing the widgets takes them out of rendering and input. The visible and active flags
        // are cleared first for any code that still holds this entry.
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

    /**
     * Places rows top-down from listY minus the scroll and right-aligns their widgets. The scroll
     * is clamped first, so a list that shrank never leaves blank space at the top.
     */
    private void updatePlayerRowPositions() {
        this.listContentHeight = this.playerEntries.size() * ROW_HEIGHT;
        int maxScroll = Math.max(0, this.listContentHeight - this.listH);
        this.playerScroll = Mth.clamp(this.playerScroll, 0, maxScroll);
        int startY = this.listY - this.playerScroll;
        int row = 0;
        for (PlayerEntry entry : this.playerEntries) {
            int rowY = startY + row * ROW_HEIGHT;
            row++;
            entry.rowY = rowY;
            // A row counts as visible if any part of it overlaps the viewport. With a 110 px list
            // and no scroll, the sixth row at offset 100 is visible, and the seventh at 120 is
            // not.
            entry.visible = rowY + ROW_HEIGHT > this.listY && rowY < this.listY + this.listH;
            int sliderW = entry.volumeSlider != null ? entry.volumeSlider.getWidth() : 0;
            int muteW = entry.muteButton != null ? entry.muteButton.getWidth() : 0;
            // The slider ends flush with the list's right edge at listX + 164. The mute button
            // sits 6 px to its left at listX + 114, and names start at listX + 6 + 16 + 4 = listX
            // + 26.
            int sliderX = this.listX + this.listW - sliderW;
            int muteX = sliderX - 6 - muteW;
            entry.nameX = this.listX + 6 + HEAD_SIZE + 4;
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

    /**
     * Saves the working copy to disk and starts the close fade. Mic mode and the audio tuning
     * values are copied from the live config.
     */
    private void applyAndClose() {
        IxtetroVoiceConfig current = IxtetroVoiceConfigManager.get();
        IxtetroVoiceConfig.ServerConfig server = current.server();
        // When the server locks the range, the server's effective range is saved instead of the
        // range held by this screen.
        int rangeToSave = this.serverLocked ? server.effectiveVoiceRange() : this.voiceRange;
        IxtetroVoiceConfig.ServerConfig newServer = new IxtetroVoiceConfig.ServerConfig(
                this.enabled, rangeToSave, this.serverLocked, this.serverVoiceRange,
                server.forcedPtt(), server.maxBitrateKbps());
        IxtetroVoiceConfig.ClientConfig newClient = new IxtetroVoiceConfig.ClientConfig(
                this.showHud, current.client().inputGainPercent(),
                Map.copyOf(this.mutedPlayers), Map.copyOf(this.perPlayerVolume),
                this.debugSimulateIncoming,
                current.client().inputDevice(), current.client().outputDevice(), current.client().noiseReductionLevel(),
                current.client().bassBoostPercent(), current.client().micMonitoringEnabled(), current.client().micMonitoringVolumePercent(),
                this.currentGroupName == null ? "" : this.currentGroupName,
                this.currentGroupCode == null ? "" : this.currentGroupCode,
                this.currentGroupMax,
                this.currentGroupLocked,
                current.client().talkingIconThresholdDb(), current.client().maxVisibleSpeakers(),
                current.client().hrtfEnabled(), current.client().occlusionEnabled(),
                current.client().reverbEnabled(), current.client().acceptInvites(), current.client().micMode(),
                current.client().clientBitrateKbps(), current.client().masterVolumePercent()
        );
        IxtetroVoiceConfigManager.save(new IxtetroVoiceConfig(newClient, newServer, current.themePreset()));
        // Starts the fade only if it is not already running, so a late Done click cannot restart
        // the 200 ms timer.
        if (!this.closing) {
            this.closing = true;
            this.closeStartedAtNanos = System.nanoTime();
        }
    }

    /**
     * Builds the same record as applyAndClose but only installs it in memory with set, letting
     * settings take effect without a disk write.
     */
    private void applyRuntimeConfig() {
        IxtetroVoiceConfig current = IxtetroVoiceConfigManager.get();
        IxtetroVoiceConfig.ServerConfig server = current.server();
        int rangeToApply = this.serverLocked ? server.effectiveVoiceRange() : this.voiceRange;
        IxtetroVoiceConfig.ServerConfig newServer = new IxtetroVoiceConfig.ServerConfig(
                this.enabled, rangeToApply, this.serverLocked, this.serverVoiceRange,
                server.forcedPtt(), server.maxBitrateKbps());
        IxtetroVoiceConfig.ClientConfig newClient = new IxtetroVoiceConfig.ClientConfig(
                this.showHud, current.client().inputGainPercent(),
                Map.copyOf(this.mutedPlayers), Map.copyOf(this.perPlayerVolume),
                this.debugSimulateIncoming,
                current.client().inputDevice(), current.client().outputDevice(), current.client().noiseReductionLevel(),
                current.client().bassBoostPercent(), current.client().micMonitoringEnabled(), current.client().micMonitoringVolumePercent(),
                this.currentGroupName == null ? "" : this.currentGroupName,
                this.currentGroupCode == null ? "" : this.currentGroupCode,
                this.currentGroupMax,
                this.currentGroupLocked,
                current.client().talkingIconThresholdDb(), current.client().maxVisibleSpeakers(),
                current.client().hrtfEnabled(), current.client().occlusionEnabled(),
                current.client().reverbEnabled(), current.client().acceptInvites(), current.client().micMode(),
                current.client().clientBitrateKbps(), current.client().masterVolumePercent()
        );
        IxtetroVoiceConfigManager.set(new IxtetroVoiceConfig(newClient, newServer, current.themePreset()));
    }

    private void selectTab(Tab tab) {
        Tab prev = this.activeTab;
        if (prev != tab) {
            this.tabAnimStartedAtNanos = System.nanoTime();
            // Compares enum order, so HOME to PLAYERS gives +1 and content slides in from the
            // right. Reselecting the same tab starts no animation.
            this.tabAnimDir = Integer.compare(tab.ordinal(), prev.ordinal());
        }
        this.activeTab = tab;
        updateTabVisibility();
        // Entering PLAYERS, even when it was already selected, resets the scroll and rebuilds the
        // rows at once instead of waiting for the next tick.
        if (tab == Tab.PLAYERS) {
            this.playerScroll = 0;
            refreshPlayerEntries();
        }
    }

    /**
     * True only in single-player when the integrated server is missing or not published to LAN.
     * The PLAYERS tab is unavailable in that case.
     */
    private static boolean isSingleplayerNoLan() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || !mc.isSingleplayer()) {
            return false;
        }
        IntegratedServer sp = mc.getSingleplayerServer();
        return sp == null || !sp.isPublished();
    }

    /**
     * Applies the active tab to widget visibility and gates the PLAYERS tab. The mic-mode and
     * record buttons also require voice to be enabled.
     */
    private void updateTabVisibility() {
        boolean settings = this.activeTab == Tab.HOME;
        boolean players = this.activeTab == Tab.PLAYERS;
        boolean lanUnavailable = isSingleplayerNoLan();
        if (this.voiceToggleButton != null) {
            this.voiceToggleButton.visible = settings;
            this.voiceToggleButton.active = settings;
        }
        if (this.selfMuteButton != null) {
            this.selfMuteButton.visible = settings && this.enabled;
            this.selfMuteButton.active = settings && this.enabled;
        }
        if (this.recordButton != null) {
            this.recordButton.visible = settings && this.enabled;
            this.recordButton.active = settings && this.enabled;
        }
        if (this.playerSearchBox != null) {
            this.playerSearchBox.visible = players;
            this.playerSearchBox.active = players;
        }
        // Leaving PLAYERS hides the row widgets but keeps them registered, so returning to the tab
        // reuses them.
        if (!players) {
            for (PlayerEntry entry : this.playerEntries) {
                entry.visible = false;
                if (entry.muteButton != null) {
                    entry.muteButton.visible = false;
                    entry.muteButton.active = false;
                }
                if (entry.volumeSlider != null) {
                    entry.volumeSlider.visible = false;
                    entry.volumeSlider.active = false;
                }
            }
        }
        if (this.playersTabButton != null) {
            // The PLAYERS tab is clickable only with voice enabled and players reachable. The LAN
            // hint takes priority over the voice-disabled hint, and the tooltip is cleared when
            // neither applies.
            this.playersTabButton.active = this.enabled && !lanUnavailable;
            if (lanUnavailable) {
                this.playersTabButton.setTooltip(Tooltip.create(
                        Component.translatable("voxasvoice.hud.open_to_lan")));
            } else {
                this.playersTabButton.setTooltip(this.enabled
                        ? null
                        : Tooltip.create(VOICE_DISABLED_HINT_TEXT));
            }
        }
        // If PLAYERS becomes unavailable while selected, the view falls back to HOME and the voice
        // toggle is shown again, so voice can be switched back on.
        if (this.activeTab == Tab.PLAYERS && (!this.enabled || lanUnavailable)) {
            this.activeTab = Tab.HOME;
            if (this.voiceToggleButton != null) {
                this.voiceToggleButton.visible = true;
                this.voiceToggleButton.active = true;
            }
        }
    }

    private void updateWidgetStates() {
        // Gates the PLAYERS tab only on the voice flag; callers run updateTabVisibility after
        // this, which applies the LAN rule too.
        if (this.playersTabButton != null) {
            this.playersTabButton.active = this.enabled;
        }
    }

    private void toggleVoiceEnabled() {
        // Flips the working flag, refreshes the tab gating that depends on it, then pushes the
        // change into the in-memory config without saving to disk.
        this.enabled = !this.enabled;
        updateWidgetStates();
        updateTabVisibility();
        applyRuntimeConfig();
    }

    private void toggleMuted(UUID uuid) {
        // A missing key counts as not muted, so the first click on a fresh player stores TRUE.
        boolean muted = Boolean.TRUE.equals(this.mutedPlayers.get(uuid));
        if (muted) {
            this.mutedPlayers.remove(uuid);
        } else {
            this.mutedPlayers.put(uuid, Boolean.TRUE);
        }
        PlayerEntry entry = findEntry(uuid);
        if (entry != null && entry.muteButton != null) {
            entry.muteButton.setTooltip(Tooltip.create(entry.isMuted() ? TEXT_UNMUTE : TEXT_MUTE));
        }
        // The updated map goes into memory and is then saved, so a mute survives even if the menu
        // is left without pressing Done.
        applyRuntimeConfig();
        IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
    }

    /**
     * Returns the server's range only when the server locks it and actually provides a value;
     * otherwise it returns the range held by this screen.
     */
    private int effectiveRange() {
        if (this.serverLocked && this.serverVoiceRange != null && this.serverVoiceRange.isPresent()) {
            return this.serverVoiceRange.getAsInt();
        }
        return this.voiceRange;
    }

    private void openAdvanced() {
        if (this.minecraft != null) {
            // This screen is passed as the parent, so leaving the advanced screen can return here.
            this.minecraft.setScreen(new IxtetroVoiceAdvancedSettingsScreen(this));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.closing) {
            if (this.minecraft != null && System.nanoTime() - this.closeStartedAtNanos >= CLOSE_ANIM_NANOS) {
                this.minecraft.setScreen(this.parent);
            }
            return;
        }
        if (this.activeTab == Tab.PLAYERS) {
            refreshPlayerEntries();
        }
    }

    /**
     * Uses the player's name when it is non-blank, and a translated fallback otherwise, including
     * when there is no player.
     */
    private static Component getLocalPlayerNameText(Minecraft client) {
        if (client != null && client.player != null) {
            String name = client.player.getName().getString();
            if (!name.isBlank()) {
                return Component.literal(name);
            }
        }
        return Component.translatable("voxasvoice.player.fallback");
    }

    /**
     * Plays the standard UI click. It is used by the close path, which has no button to make the
     * sound.
     */
    private void playClick() {
        if (this.minecraft == null) {
            return;
        }
        this.minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f)
        );
    }

    /**
     * Replaces the alpha byte and keeps the RGB. withAlpha(0xFF2A1636, 0xE0) gives 0xE02A1636.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FF_FFFF);
    }

    /**
     * Scales the existing alpha by alphaMul / 255 with integer division. Alpha 0xCC (204) at
     * multiplier 128 becomes 204 × 128 / 255 = 102, that is 0x66.
     */
    private static int multiplyAlpha(int argb, int alphaMul) {
        int a = (argb >>> 24) & 0xFF;
        int outA = (a * alphaMul) / 255;
        return (outA << 24) | (argb & 0x00FF_FFFF);
    }

    /**
     * Half-open bounds: the button's right and bottom edges are outside, so neighbouring widgets
     * never both count as hovered.
     */
    private static boolean isHovered(int mouseX, int mouseY, Button button) {
        int x = button.getX();
        int y = button.getY();
        return mouseX >= x && mouseY >= y && mouseX < x + button.getWidth() && mouseY < y + button.getHeight();
    }

    private static boolean isPointInRect(int x, int y, int rectX, int rectY, int rectW, int rectH) {
        return x >= rectX && y >= rectY && x < rectX + rectW && y < rectY + rectH;
    }

    /**
     * Returns the text unchanged when it fits or when no width is available. Otherwise it keeps
     * the plain-string prefix that fits in maxWidth - 3 px and appends "...", which drops any
     * styling.
     */
    private Component trimToWidth(Component text, int maxWidth) {
        if (this.font == null || maxWidth <= 0) {
            return text;
        }
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String raw = text.getString();
        String trimmed = this.font.plainSubstrByWidth(raw, Math.max(0, maxWidth - 3));
        return Component.literal(trimmed + "...");
    }

    // Two overlapping rectangles give the pill its clipped corners
    private static void drawPill(GuiGraphicsExtractor context, int x, int y, int w, int h, int color) {
        context.fill(x + 2, y,         x + w - 2, y + h,         color);
        context.fill(x,     y + 2,     x + w,     y + h - 2,     color);
    }

    /**
     * Maps a volume percent onto the slider's 0..1 range, covering 0..200%, so 100% sits at 0.5.
     */
    private static double volumeToValue(int volume) {
        return volume / 200.0;
    }

    private static int valueToVolume(double value) {
        // Inverse mapping, rounded and clamped. A slider at 0.735 becomes round(147.0) = 147%.
        int v = (int) Math.round(value * 200);
        return Math.max(0, Math.min(200, v));
    }

    /**
     * One row of the players list. Its geometry is rewritten by updatePlayerRowPositions, and its
     * widgets belong to the screen until hideEntry removes them.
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
            // Reads the outer screen's map on each call, so the mute state is always current
            // without being stored in the entry.
            return Boolean.TRUE.equals(mutedPlayers.get(uuid));
        }
    }

    /**
     * Volume slider for one player. It reads and writes the outer perPlayerVolume map directly, so
     * the label and the saved config always agree.
     */
    private final class PlayerVolumeSlider extends AbstractSliderButton {
        private final UUID uuid;

        private PlayerVolumeSlider(UUID uuid, int x, int y, int width, int height, int initialValue) {
            super(x, y, width, height, Component.empty(), volumeToValue(initialValue));
            this.uuid = uuid;
            // Sets the label from the map right away, before any drag has occurred.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows the stored override, or 100 when none is set.
            int value = getVolumePercent();
            this.setMessage(UiFormat.labeledPercent(Component.translatable("voxasvoice.player.volume"), value, 0, 200));
        }

        @Override
        protected void applyValue() {
            // Runs on each value change while dragging. Each change updates the map, installs the
            // config in memory and writes it to disk.
            int newValue = valueToVolume(this.value);
            setVolume(newValue);
            applyRuntimeConfig();
            IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
        }

        // 100% is the default, so it is stored by removing the override
        private void setVolume(int value) {
            // Clamped to 0..200 before storing, so the map never holds an out-of-range percent.
            int clamped = Mth.clamp(value, 0, 200);
            if (clamped == 100) {
                perPlayerVolume.remove(this.uuid);
            } else {
                perPlayerVolume.put(this.uuid, clamped);
            }
            // Snaps the slider position to the whole percent that was stored, so the knob matches
            // the label.
            this.value = volumeToValue(clamped);
            updateMessage();
        }

        private int getVolumePercent() {
            return perPlayerVolume.getOrDefault(this.uuid, 100);
        }
    }
}
