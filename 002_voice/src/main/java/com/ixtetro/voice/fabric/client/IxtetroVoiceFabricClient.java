/*
 * Wires the voice-chat mod into the Fabric client: it registers the payload codecs and the
 * outgoing sender, binds keys, routes incoming payloads to VoiceNetClient, starts audio, and hooks
 * connection, tick, HUD and shutdown events. UDP transport is driven by shared static fields. JOIN
 * and DISCONNECT reset them, and the server-config callback fills them in. Each of these raises
 * PENDING_TRANSPORT_UPDATE. The end-of-tick handler consumes that flag and either starts the UDP
 * client or stays on TCP. It then mirrors the result into the HUD every tick. Shutdown runs once,
 * when the client stops.
 */
package com.ixtetro.voice.fabric.client;

import com.ixtetro.voice.audio.VoiceEngine;
import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.audio.VoiceCapture;
import com.ixtetro.voice.client.audio.VoiceRecorder;
import com.ixtetro.voice.client.config.IxtetroVoiceConfig;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.client.group.IxtetroGroupRegistry;
import com.ixtetro.voice.client.gui.IxtetroVoiceConfigScreen;
import com.ixtetro.voice.client.gui.IxtetroVoiceGroupScreen;
import com.ixtetro.voice.client.gui.IxtetroVoiceInviteNotification;
import com.ixtetro.voice.client.transport.ConnectionState;
import com.ixtetro.voice.client.transport.UdpTransportClient;
import com.ixtetro.voice.concurrency.VoiceExecutors;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.fabric.client.render.FabricWorldRenderCompat;
import com.ixtetro.voice.hud.SpeakerIconRenderer;
import com.ixtetro.voice.hud.VoiceHudState;
import com.ixtetro.voice.hud.IxtetroHud;
import com.ixtetro.voice.net.ServerAddressParser;
import com.ixtetro.voice.net.VoiceNetClient;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteResponseC2SPayload;
import com.ixtetro.voice.net.c2s.MicStateC2SPayload;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.MicStateS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceDiagnosticsS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;
import com.ixtetro.voice.platform.IxtetroNetworking;
import com.ixtetro.voice.platform.IxtetroPlatform;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IxtetroVoiceFabricClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("voxasvoice");
    /**
     * Makes shutdownClient idempotent: only the first caller flips it from false to true and does
     * the teardown.
     */
    private static final AtomicBoolean SHUTDOWN = new AtomicBoolean(false);
    /**
     * Raised whenever the host, UDP flag or port changes. The tick handler clears it with
     * compareAndSet, so each burst of changes leads to exactly one applyTransportUpdate call on
     * the client thread.
     */
    private static final AtomicBoolean PENDING_TRANSPORT_UPDATE = new AtomicBoolean(false);
    /**
     * Created once in onInitializeClient and never replaced. It is null before then, which is why
     * the tick, shutdown and transport helpers check it.
     */
    private static UdpTransportClient UDP_CLIENT;
    /**
     * Host part of the current server address; falls back to the loopback address when there is no
     * server or after a disconnect.
     */
    private static volatile String currentServerHost = "127.0.0.1";
    /**
     * UDP counts as usable only when this is true and serverUdpPort is above zero; both are
     * cleared on every join and disconnect.
     */
    private static volatile boolean serverUdpEnabled = false;
    private static volatile int serverUdpPort = 0;

    // IxtetroKeybinds / 키바인드
    private static final KeyMapping OPEN_MENU = MinecraftCompat.keyMapping("key.voxasvoice.open_menu", GLFW.GLFW_KEY_V, "voxasvoice");
    private static final KeyMapping PUSH_TO_TALK = MinecraftCompat.keyMapping("key.voxasvoice.ptt", GLFW.GLFW_KEY_LEFT_ALT, "voxasvoice");
    private static final KeyMapping GROUP_KEY = MinecraftCompat.keyMapping("key.voxasvoice.group", GLFW.GLFW_KEY_G, "voxasvoice");
    private static final KeyMapping WHISPER = MinecraftCompat.keyMapping("key.voxasvoice.whisper", GLFW.GLFW_KEY_LEFT_CONTROL, "voxasvoice");
    private static final KeyMapping PRIORITY = MinecraftCompat.keyMapping("key.voxasvoice.priority", GLFW.GLFW_KEY_RIGHT_ALT, "voxasvoice");
    // Default bindings for megaphone / walkie-talkie / recording.
    private static final KeyMapping MEGAPHONE =
            MinecraftCompat.keyMapping("key.voxasvoice.megaphone", GLFW.GLFW_KEY_N, "voxasvoice");
    private static final KeyMapping WALKIE_TALKIE =
            MinecraftCompat.keyMapping("key.voxasvoice.wt_talk", GLFW.GLFW_KEY_B, "voxasvoice");
    private static final KeyMapping RECORD_TOGGLE =
            MinecraftCompat.keyMapping("key.voxasvoice.record_toggle", GLFW.GLFW_KEY_R, "voxasvoice");

    /**
     * Left-button state seen on the previous tick, so an invite click fires only on the press edge
     * and not on every tick the button is held.
     */
    private static boolean wasMouseDown = false;

    @Override
    public void onInitializeClient() {
        // Passes suppliers rather than paths, so the config and game directories are looked up
        // from the loader only when asked for.
        IxtetroPlatform.init(
                () -> FabricLoader.getInstance().getConfigDir(),
                () -> FabricLoader.getInstance().getGameDir()
        );

        // Every payload handed to this sender must be a CustomPacketPayload, or the cast throws.
        // With no play connection, the payload is silently discarded.
        IxtetroNetworking.init(payload -> {
            CustomPacketPayload pkt = (CustomPacketPayload) payload;
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() == null) return;
            try {
                // Uses the Fabric channel when the server has advertised this payload type;
                // otherwise it wraps the payload in a raw serverbound custom-payload packet on the
                // same connection.
                if (ClientPlayNetworking.canSend(pkt.type())) {
                    ClientPlayNetworking.send(pkt);
                } else {
                    mc.getConnection().send(new ServerboundCustomPayloadPacket(pkt));
                }
            } catch (Exception e) {
                // Send failures here are expected while the connection is closing, so they are
                // only logged at debug level and the payload is lost.
                LOGGER.debug("Dropped outgoing payload during connection teardown: {}", e.toString());
            }
        });

        // Each register call can throw IllegalArgumentException if that type is already known.
        // Because the whole block shares one try, a throw at one line skips every registration
        // after it.
        try {
            PayloadTypeRegistry.serverboundPlay().register(VoiceFrameC2SPayload.ID, VoiceFrameC2SPayload.CODEC);
            PayloadTypeRegistry.serverboundPlay().register(MicStateC2SPayload.ID, MicStateC2SPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(MicStateS2CPayload.ID, MicStateS2CPayload.CODEC);
            PayloadTypeRegistry.serverboundPlay().register(GroupActionC2SPayload.ID, GroupActionC2SPayload.CODEC);
            PayloadTypeRegistry.serverboundPlay().register(GroupInviteC2SPayload.ID, GroupInviteC2SPayload.CODEC);
            PayloadTypeRegistry.serverboundPlay().register(GroupInviteResponseC2SPayload.ID, GroupInviteResponseC2SPayload.CODEC);
            PayloadTypeRegistry.serverboundPlay().register(GroupAdminActionC2SPayload.ID, GroupAdminActionC2SPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(VoiceFrameS2CPayload.ID, VoiceFrameS2CPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(ServerConfigS2CPayload.ID, ServerConfigS2CPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(GroupSyncS2CPayload.ID, GroupSyncS2CPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(GroupActionResultS2CPayload.ID, GroupActionResultS2CPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(GroupInviteS2CPayload.ID, GroupInviteS2CPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(GroupInviteResponseS2CPayload.ID, GroupInviteResponseS2CPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(GroupAdminSyncS2CPayload.ID, GroupAdminSyncS2CPayload.CODEC);
            PayloadTypeRegistry.clientboundPlay().register(VoiceDiagnosticsS2CPayload.ID, VoiceDiagnosticsS2CPayload.CODEC);
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Payload types already registered: {}", e.getMessage());
        }

        // Loaded before the UDP client and the device setup below, which read
        // IxtetroVoiceConfigManager.get().
        IxtetroVoiceConfigManager.load();

        UDP_CLIENT = new UdpTransportClient();
        // Frames and control packets arriving over UDP reach the same VoiceNetClient handlers as
        // the play-channel receivers registered below, so the rest of the code does not depend on
        // which transport carried them.
        UDP_CLIENT.setVoiceFrameConsumer(VoiceNetClient::handleVoiceFrame);
        UDP_CLIENT.setControlPacketConsumer(VoiceNetClient::handleControl);

        // IxtetroKeybinds / 키바인드
        KeyMappingHelper.registerKeyMapping(OPEN_MENU);
        KeyMappingHelper.registerKeyMapping(PUSH_TO_TALK);
        KeyMappingHelper.registerKeyMapping(GROUP_KEY);
        KeyMappingHelper.registerKeyMapping(WHISPER);
        KeyMappingHelper.registerKeyMapping(PRIORITY);
        KeyMappingHelper.registerKeyMapping(MEGAPHONE);
        KeyMappingHelper.registerKeyMapping(WALKIE_TALKIE);
        KeyMappingHelper.registerKeyMapping(RECORD_TOGGLE);
        // Single source of truth so the two can never diverge.
        IxtetroKeybinds.OPEN_MENU = OPEN_MENU;
        IxtetroKeybinds.GROUP_KEY = GROUP_KEY;
        IxtetroKeybinds.PUSH_TO_TALK = PUSH_TO_TALK;
        IxtetroKeybinds.WHISPER = WHISPER;
        IxtetroKeybinds.PRIORITY = PRIORITY;
        IxtetroKeybinds.MEGAPHONE = MEGAPHONE;
        IxtetroKeybinds.WALKIE_TALKIE = WALKIE_TALKIE;
        IxtetroKeybinds.RECORD_TOGGLE = RECORD_TOGGLE;

        // Voice frames and mic state are handled directly on the networking thread. The config and
        // group payloads below are handed to the client thread through execute.
        ClientPlayNetworking.registerGlobalReceiver(VoiceFrameS2CPayload.ID, (payload, context) -> VoiceNetClient.handleVoiceFrame(payload));
        ClientPlayNetworking.registerGlobalReceiver(ServerConfigS2CPayload.ID,
                (payload, context) -> context.client().execute(() -> VoiceNetClient.handleServerConfig(payload, context.client())));
        ClientPlayNetworking.registerGlobalReceiver(MicStateS2CPayload.ID, (payload, context) -> VoiceNetClient.handleMicState(payload.player(), payload.muted()));
        // Server-side transport diagnostics.
        ClientPlayNetworking.registerGlobalReceiver(VoiceDiagnosticsS2CPayload.ID,
                (payload, context) -> VoiceNetClient.handleVoiceDiagnostics(
                        payload.framesAccepted(), payload.dropsMuted(), payload.dropsForcedPtt(),
                        payload.dropsRateLimit(), payload.dropsDecrypt(),
                        payload.lastRelayRecipients(), payload.encryptionActive()));
        ClientPlayNetworking.registerGlobalReceiver(GroupSyncS2CPayload.ID, (payload, context) -> context.client().execute(() -> VoiceNetClient.handleGroupSync(payload)));
        ClientPlayNetworking.registerGlobalReceiver(GroupActionResultS2CPayload.ID,
                (payload, context) -> context.client().execute(() -> VoiceNetClient.handleGroupActionResult(payload)));
        ClientPlayNetworking.registerGlobalReceiver(GroupInviteS2CPayload.ID,
                (payload, context) -> context.client().execute(() -> VoiceNetClient.handleGroupInvite(payload, context.client())));
        ClientPlayNetworking.registerGlobalReceiver(GroupInviteResponseS2CPayload.ID,
                (payload, context) -> context.client().execute(() -> VoiceNetClient.handleGroupInviteResponse(payload)));
        ClientPlayNetworking.registerGlobalReceiver(GroupAdminSyncS2CPayload.ID,
                (payload, context) -> context.client().execute(() -> VoiceNetClient.handleGroupAdminSync(payload)));

        // Routes the UDP flag and port taken from the server's config payload into
        // applyServerTransportConfig, which stores them and raises the pending flag.
        VoiceNetClient.setTransportConfigCallback((udpEnabled, udpPort) -> applyServerTransportConfig(udpEnabled, udpPort));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Read on join so that applyTransportUpdate later connects UDP to the same host the
            // game connected to.
            currentServerHost = resolveServerHost();
            // Reset until the server sends ServerConfigS2CPayload for this session.
            // Stale true/port from a previous session would drive UDP connect to the wrong port.
            serverUdpEnabled = false;
            serverUdpPort = 0;
            // On the first tick with a player, the flag makes applyTransportUpdate run. With the
            // fields just reset to false and 0, that run stops UDP and shows TCP_ONLY until the
            // server's config sets real values.
            PENDING_TRANSPORT_UPDATE.set(true);
            VoiceHudState.INSTANCE.transportState.set(ConnectionState.DISCONNECTED);
            VoiceNetClient.onPlayJoin();
            // Start in TCP mode until ServerConfigS2CPayload arrives.
            UDP_CLIENT.stop();
            UDP_CLIENT.fallbackToTcp("awaiting_server_config");
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            currentServerHost = "127.0.0.1";
            serverUdpEnabled = false;
            serverUdpPort = 0;
            // Cleared so that no tick after leaving the server applies a transport change queued
            // before the disconnect.
            PENDING_TRANSPORT_UPDATE.set(false);
            VoiceHudState.INSTANCE.transportState.set(ConnectionState.DISCONNECTED);
            UDP_CLIENT.stop();
            VoiceNetClient.onPlayDisconnect();
            // Group membership belongs to the session that just ended, so it is dropped here.
            IxtetroGroupRegistry.clear();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs even with no player in the world; everything below needs a player UUID for the
            // UDP handshake, and the key handling also assumes a player.
            VoiceNetClient.onClientTick(client);
            if (UDP_CLIENT == null || client.player == null) {
                return;
            }

            // Atomically clears the flag. A config that arrives after this point raises it again
            // and is applied on the next tick.
            if (PENDING_TRANSPORT_UPDATE.compareAndSet(true, false)) {
                applyTransportUpdate(client.player.getUUID());
            }
            // Refreshed every tick, so the HUD shows TCP_ONLY right after the join tick, even
            // though JOIN had set it to DISCONNECTED.
            updateTransportHudState();

            handleKeybinds(client);
            handleInviteClick(client);
        });

        // Device choices from the loaded config are applied before the engine initializes and
        // before capture starts, so the first stream opens on the configured devices.
        VoiceEngine.applyDeviceSelection(
                IxtetroVoiceConfigManager.get().client().inputDevice(),
                IxtetroVoiceConfigManager.get().client().outputDevice()
        );
        VoiceCapture.setInputDevice(IxtetroVoiceConfigManager.get().client().inputDevice());
        VoiceEngine.init();
        VoiceNetClient.startAudioWorker();

        VoiceCapture.start();

        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("voxasvoice", "hud"),
                (graphics, deltaTracker) -> IxtetroHud.renderHud(graphics)
        );

        // Speaking-indicator path; without the world-render hook, nametag glyphs remain the indicator.
        if (!FabricWorldRenderCompat.registerAfterEntities(SpeakerIconRenderer::renderSpeakerIcons)) {
            LOGGER.info("Legacy world render hook absent; speaking indicator uses the nametag glyph path.");
        }

        // Registered last; shutdownClient guards itself against running twice.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdownClient());

        LOGGER.info("IxtetroVoice client initialized");
    }

    /**
     * True for a genuine solo (single-player, no Open to LAN) world. Single-player with
     * {@code isPublished()} true is an "Open to LAN" world and is treated like any other server.
     */
    private static boolean isSingleplayerNoLan(Minecraft client) {
        // Any remote server counts as not solo.
        if (!client.isSingleplayer()) return false;
        IntegratedServer spServer = client.getSingleplayerServer();
        // A missing integrated server is treated as solo; a published one (open to LAN) is not.
        return spServer == null || !spServer.isPublished();
    }

    /**
     * Runs each tick. It drains queued presses of the menu, group and record keys, then recomputes
     * whether the microphone may transmit.
     */
    private void handleKeybinds(Minecraft client) {
        IxtetroVoiceConfig.ServerConfig serverCfg =
                IxtetroVoiceConfigManager.get().server();

        // consumeClick is drained in a loop. Presses queued while a screen is open are used up
        // without opening anything, so they do not fire later.
        while (OPEN_MENU.consumeClick()) {
            if (client.screen == null) {
                client.setScreen(new IxtetroVoiceConfigScreen(null));
            }
        }

        while (GROUP_KEY.consumeClick()) {
            // The group screen is skipped while another screen is open or when the server section
            // of the config has voice disabled.
            if (client.screen != null || !serverCfg.enabled()) {
                continue;
            }

            // Truly solo (no LAN) → suppress. Open-to-LAN single-player proceeds like any
            // multiplayer world.
            if (isSingleplayerNoLan(client) && client.player != null) {
                client.player.sendOverlayMessage(Component.translatable("voxasvoice.hud.open_to_lan"));
                continue;
            }

            client.setScreen(new IxtetroVoiceGroupScreen(null));
        }

        // Each press flips recording, so two presses queued in one tick start and then stop a
        // recording.
        while (RECORD_TOGGLE.consumeClick()) {
            VoiceRecorder recorder = VoiceRecorder.get();
            if (recorder.isRecording()) {
                // A null path means nothing was saved, and no chat message is shown.
                Path saved = recorder.stop();
                if (saved != null && client.player != null) {
                    client.player.sendSystemMessage(Component.translatable(
                            "voxasvoice.recording.saved", saved.getFileName().toString()));
                }
            } else {
                Path gameDir = FabricLoader.getInstance().getGameDir();
                recorder.start(gameDir);
                if (client.player != null) {
                    client.player.sendOverlayMessage(Component.translatable("voxasvoice.recording.start"));
                }
            }
        }

        // Track both transmit keys every tick.
        boolean pttHeld = PUSH_TO_TALK.isDown();
        boolean wtHeld = WALKIE_TALKIE.isDown();
        // Both held states are pushed every tick, not only on changes, so a release is never
        // missed.
        VoiceNetClient.setPushToTalkHeld(pttHeld);
        VoiceNetClient.setWalkieTalkieHeld(wtHeld);

        boolean canTransmit = client.player != null && serverCfg.enabled();
        boolean forcedPtt = serverCfg.forcedPtt();
        // Forced push-to-talk allows sending only while PTT or walkie-talkie is held. For example,
        // forcedPtt true with neither key held gives false, and forcedPtt false gives true
        // whatever is held.
        boolean allowedByPolicy = !forcedPtt || pttHeld || wtHeld;
        VoiceNetClient.setTransmitting(canTransmit && allowedByPolicy);
    }

    private static void handleInviteClick(Minecraft client) {
        IxtetroVoiceInviteNotification invite = IxtetroVoiceInviteNotification.get();
        if (invite != null && client.screen == null) {
            // Reads the left button straight from GLFW, because with no screen open the click is
            // not delivered to any widget.
            long window = MinecraftCompat.windowHandle(client.getWindow());
            boolean isDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            if (isDown && !wasMouseDown) {
                MouseHandler mouse = client.mouseHandler;
                // Converts window pixels to GUI-scaled coordinates. For example, xpos 960 with a
                // screen width of 1920 and a scaled width of 480 gives 960*480/1920 = 240. The
                // result is computed in double and then truncated.
                int mx = (int)(mouse.xpos() * client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth());
                int my = (int)(mouse.ypos() * client.getWindow().getGuiScaledHeight() / client.getWindow().getScreenHeight());
                invite.handleClick(mx, my);
            }
            wasMouseDown = isDown;
        } else {
            // Reset when no invite is shown or a screen is open. If the button is already held
            // when an invite appears, the next tick counts as a new press.
            wasMouseDown = false;
        }
    }

    /**
     * Stores the server's transport settings for the next tick to act on. When UDP is off or the
     * port is 0 or below, the HUD switches to TCP_ONLY at once instead of waiting for the tick.
     */
    public static void applyServerTransportConfig(boolean udpEnabled, int udpPort) {
        serverUdpEnabled = udpEnabled;
        serverUdpPort = udpPort;
        PENDING_TRANSPORT_UPDATE.set(true);
        if (!udpEnabled || udpPort <= 0) {
            VoiceHudState.INSTANCE.transportState.set(ConnectionState.TCP_ONLY);
        }
    }

    private static void shutdownClient() {
        if (!SHUTDOWN.compareAndSet(false, true)) {
            return;
        }
        LOGGER.info("IxtetroVoice shutting down...");
        // Each step has its own try, so a failure in one is logged and the later steps still run.
        // Executors are shut down last, after the components that may still hand them work.
        try { if (UDP_CLIENT != null) UDP_CLIENT.stop(); } catch (Exception e) { LOGGER.warn("UDP shutdown failed", e); }
        try { VoiceNetClient.shutdown(); } catch (Exception e) { LOGGER.warn("VoiceNetClient shutdown failed", e); }
        try { VoiceCapture.shutdown(); } catch (Exception e) { LOGGER.warn("VoiceCapture shutdown failed", e); }
        try { VoiceEngine.shutdown(); } catch (Exception e) { LOGGER.warn("VoiceEngine shutdown failed", e); }
        try { VoiceExecutors.shutdownGracefully(); } catch (Exception e) { LOGGER.warn("VoiceExecutors shutdown failed", e); }
        LOGGER.info("IxtetroVoice shutdown complete.");
    }

    private static String resolveServerHost() {
        Minecraft client = Minecraft.getInstance();
        // Without a client instance, this falls back to the loopback host.
        if (client == null) {
            return "127.0.0.1";
        }
        ServerData info = client.getCurrentServer();
        // A null or blank address, as in single-player where there is usually no server entry,
        // also falls back to loopback; otherwise only the host part of the address is kept.
        if (info != null && info.ip != null && !info.ip.isBlank()) {
            return ServerAddressParser.extractHost(info.ip);
        }
        return "127.0.0.1";
    }

    private void applyTransportUpdate(UUID playerId) {
        // Needs both the UDP client and the player's UUID, which is passed to the handshake.
        if (UDP_CLIENT == null || playerId == null) {
            return;
        }
        if (serverUdpEnabled && serverUdpPort > 0) {
            // Server enabled UDP: start the handshake.
            UDP_CLIENT.start(currentServerHost, serverUdpPort, playerId, 2);
            // Updated right away, so the HUD shows the handshake state in the same tick it is
            // requested.
            updateTransportHudState();
            LOGGER.info("IxtetroVoice UDP connect requested {}:{}", currentServerHost, serverUdpPort);
        } else {
            // Server disabled UDP or sent no usable port: tear down UDP and fall back to TCP.
            UDP_CLIENT.stop();
            VoiceHudState.INSTANCE.transportState.set(ConnectionState.TCP_ONLY);
        }
    }

    private static void updateTransportHudState() {
        // Shows the UDP client's own connection state only while the server allows UDP on a
        // positive port; in every other case it shows TCP_ONLY.
        if (UDP_CLIENT != null && serverUdpEnabled && serverUdpPort > 0) {
            VoiceHudState.INSTANCE.transportState.set(UDP_CLIENT.getState());
        } else {
            VoiceHudState.INSTANCE.transportState.set(ConnectionState.TCP_ONLY);
        }
    }
}
