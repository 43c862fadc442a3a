package com.ixtetro.voice.net;

import com.ixtetro.voice.IxtetroVoice;
import com.ixtetro.voice.audio.JitterBuffer;
import com.ixtetro.voice.audio.OcclusionTracker;
import com.ixtetro.voice.audio.OpusCodec;
import com.ixtetro.voice.audio.ReverbEnvironment;
import com.ixtetro.voice.audio.VoiceEngine;
import com.ixtetro.voice.audio.VoiceMixer;
import com.ixtetro.voice.client.audio.VoiceCapture;
import com.ixtetro.voice.client.config.IxtetroVoiceConfig;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.client.group.IxtetroGroupRegistry;
import com.ixtetro.voice.client.group.IxtetroInviteManager;
import com.ixtetro.voice.client.gui.IxtetroVoiceGroupAdminScreen;
import com.ixtetro.voice.client.gui.IxtetroVoiceGroupScreen;
import com.ixtetro.voice.client.gui.IxtetroVoiceInviteNotification;
import com.ixtetro.voice.client.transport.ConnectionState;
import com.ixtetro.voice.concurrency.VoiceExecutors;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.core.protocol.ControlPacket;
import com.ixtetro.voice.core.protocol.ControlType;
import com.ixtetro.voice.core.protocol.VoiceFramePacket;
import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.hud.LipSyncTracker;
import com.ixtetro.voice.hud.VoiceHudState;
import com.ixtetro.voice.net.c2s.GroupInviteResponseC2SPayload;
import com.ixtetro.voice.net.c2s.MicStateC2SPayload;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;
import com.ixtetro.voice.platform.IxtetroNetworking;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VoiceNetClient {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;
    private static final long TARGET_DELAY_NANOS = 60_000_000L;
    private static final int REORDER_WINDOW = 64;
    private static final long SPEAKER_ACTIVE_TIMEOUT_NANOS = 2_000_000_000L;
    private static final long NAMEPLATE_SPEAKING_TIMEOUT_NANOS = 250_000_000L;
    private static final float SPEAKING_OPENNESS_THRESHOLD = 0.04F;
    private static final long BRIDGE_CONFIG_TIMEOUT_NANOS = 5_000_000_000L;
    private static final long DEBUG_INTERVAL_NANOS = 1_000_000_000L;
    private static final UUID DEBUG_SPEAKER_ID = UUID.fromString("f6a3b1b0-97c5-4f30-8b91-0a9ccf0a6a01");
    private static final UUID LOCAL_MONITOR_ID = UUID.fromString("1a0e3b5c-3cf1-4e7d-9a17-3dfc2f9ac2c4");
    private static final int TEST_TONE_SAMPLE_RATE = 48_000;
    private static final short[] TEST_TONE = generateTestTone();
    private static final char ARROW_LEFT = 0x25C0;
    private static final char ARROW_RIGHT = 0x25B6;
    private static final char ARROW_UP = 0x25B2;

    private static final ConcurrentHashMap<UUID, JitterBuffer> JITTERS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, UUID> SESSION_TO_UUID = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> SPEAKER_LAST_SEEN = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Vec3> SPEAKER_POSITIONS = new ConcurrentHashMap<>();
    private static final AtomicReference<VoiceMixer.ListenerState> LISTENER_STATE = new AtomicReference<>(
            new VoiceMixer.ListenerState(Vec3.ZERO, new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0))
    );
    private static final ConcurrentHashMap<UUID, OpusCodec> DECODERS = new ConcurrentHashMap<>();
    private static final AtomicBoolean AUDIO_RUNNING = new AtomicBoolean(false);
    private static final AtomicBoolean TICK_REGISTERED = new AtomicBoolean(false);
    private static final AtomicBoolean SHUTTING_DOWN = new AtomicBoolean(false);
    private static final AtomicBoolean TRANSMITTING = new AtomicBoolean(false);
    private static final AtomicBoolean SELF_MUTED = new AtomicBoolean(false);
    private static final AtomicBoolean PUSH_TO_TALK_HELD = new AtomicBoolean(false);
    private static final AtomicBoolean PROTOCOL_MISMATCH_TOASTED = new AtomicBoolean(false);
    private static final AtomicBoolean SERVER_CONFIG_RECEIVED = new AtomicBoolean(false);
    private static final AtomicReference<UUID> LOCAL_PLAYER_ID = new AtomicReference<>(null);
    private static final AtomicLong SESSION_JOIN_NANOS = new AtomicLong(0L);
    private static Future<?> audioTask;
    private static volatile long lastDebugNanos = 0L;
    private static int occlusionTickCounter = 0;
    private static double debugAngle = 0.0;

    // ── Debug features (testing / development only) ───────────────────────────
    private static final boolean ENABLE_DEBUG_FEATURES = false;

    private static volatile byte[] encryptionKey = null;
    private static volatile boolean serverMegaphoneAllowed = true;
    private static volatile boolean serverPriorityAllowed = true;
    private static final ConcurrentHashMap<UUID, VoiceFlags> SPEAKER_FLAGS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Boolean> REMOTE_SELF_MUTED = new ConcurrentHashMap<>();
    private static volatile Boolean lastSentMicMuted = null;
    private static final ConcurrentHashMap<UUID, Float> UNDERWATER_PREVS = new ConcurrentHashMap<>();
    private static volatile boolean anyPrioritySpeaker = false;
    private static volatile UUID prioritySpeakerId = null;
    // Notified with (udpRelayEnabled, udpPort) when the server config arrives
    private static volatile BiConsumer<Boolean, Integer> transportConfigCallback;
    public static void setTransportConfigCallback(BiConsumer<Boolean, Integer> cb) {
        transportConfigCallback = cb;
    }
    private static final long SERVER_DROP_WARNING_NANOS = 10_000_000_000L;

    private VoiceNetClient() {
    }

    public static void handleVoiceFrame(VoiceFrameS2CPayload payload) {
        if (isMuted(payload.speaker())) {
            return;
        }

        byte[] opusFrame = payload.opusFrame();
        byte[] key = encryptionKey;
        if (key != null && key.length == 16) {
            opusFrame = VoiceCrypto.decrypt(opusFrame, key);
            if (opusFrame.length == 0) {
                return;
            }
        }

        SPEAKER_FLAGS.put(payload.speaker(), new VoiceFlags(
                payload.whisper(), payload.priority(), payload.megaphone(),
                payload.walkieTalkie(), payload.distanceBypassReason()
        ));

        long now = System.nanoTime();
        JITTERS.computeIfAbsent(payload.speaker(), id -> new JitterBuffer(TARGET_DELAY_NANOS, REORDER_WINDOW))
                .push(payload.seq(), now, opusFrame);
        SPEAKER_LAST_SEEN.put(payload.speaker(), now);
        VoiceHudState.INSTANCE.lastRxNanos.set(now);
    }

    public static void handleVoiceFrame(VoiceFramePacket packet) {
        UUID speakerId = SESSION_TO_UUID.get(packet.sessionId());
        if (speakerId == null) {
            return;
        }
        if (isMuted(speakerId)) {
            return;
        }

        byte[] opusFrame = packet.opusBytes();
        byte[] key = encryptionKey;
        if (key != null && key.length == 16) {
            opusFrame = VoiceCrypto.decrypt(opusFrame, key);
            if (opusFrame.length == 0) {
                return;
            }
        }

        byte[] metadata = packet.metadata();
        boolean whisper = false;
        boolean priority = false;
        boolean megaphone = false;
        boolean walkieTalkie = false;
        int distanceBypassReason = 0;
        if (metadata != null && metadata.length > 0) {
            byte flags = metadata[0];
            whisper = (flags & 0x01) != 0;
            priority = (flags & 0x02) != 0;
            megaphone = (flags & 0x04) != 0;
            walkieTalkie = (flags & 0x08) != 0;
            if (metadata.length > 1) {
                distanceBypassReason = metadata[1] & 0xFF;
            }
        }
        SPEAKER_FLAGS.put(speakerId, new VoiceFlags(
                whisper, priority, megaphone, walkieTalkie,
                decodeDistanceBypassReason(distanceBypassReason)
        ));

        long now = System.nanoTime();
        JITTERS.computeIfAbsent(speakerId, id -> new JitterBuffer(TARGET_DELAY_NANOS, REORDER_WINDOW))
                .push(packet.seq(), now, opusFrame);
        SPEAKER_LAST_SEEN.put(speakerId, now);
        VoiceHudState.INSTANCE.lastRxNanos.set(now);
    }

    public static void handleMicState(UUID player, boolean muted) {
        if (muted) {
            REMOTE_SELF_MUTED.put(player, Boolean.TRUE);
        } else {
            REMOTE_SELF_MUTED.remove(player);
        }
    }

    public static boolean isRemoteSelfMuted(UUID player) {
        return REMOTE_SELF_MUTED.containsKey(player);
    }

    public static void handleControl(ControlPacket packet) {
        if (packet.controlType() == ControlType.SESSION_MAPPING) {
            ByteBuffer buf = ByteBuffer.wrap(packet.payload()).order(ByteOrder.BIG_ENDIAN);
            if (buf.remaining() >= 8) {
                long sessionId = buf.getLong();
                SESSION_TO_UUID.put(sessionId, packet.targetPlayer());
                IxtetroVoice.LOGGER.debug("[VV-Client] Mapped session {} to {}", sessionId, packet.targetPlayer());
            }
        } else if (packet.controlType() == ControlType.PONG) {
            ByteBuffer buf = ByteBuffer.wrap(packet.payload()).order(ByteOrder.BIG_ENDIAN);
            while (buf.remaining() >= 24) {
                UUID playerId = new UUID(buf.getLong(), buf.getLong());
                long sessionId = buf.getLong();
                SESSION_TO_UUID.put(sessionId, playerId);
            }
        }
    }

    public static void handleServerConfig(ServerConfigS2CPayload payload, Minecraft client) {
        if (payload.protocolVersion() != 2) {
            handleProtocolMismatch(client, payload.protocolVersion());
            return;
        }
        onServerConfigReceived();
        PROTOCOL_MISMATCH_TOASTED.set(false);
        IxtetroVoiceConfig current = IxtetroVoiceConfigManager.get();
        IxtetroVoiceConfig.ServerConfig server = current.server();
        int range = payload.voiceRange();
        IxtetroVoiceConfig.ServerConfig updated = new IxtetroVoiceConfig.ServerConfig(
                server.enabled(),
                range,
                payload.serverLocked(),
                payload.serverLocked() ? OptionalInt.of(range) : OptionalInt.empty(),
                payload.forcedPtt(),
                payload.maxBitrateKbps()
        );
        IxtetroVoiceConfigManager.set(new IxtetroVoiceConfig(current.client(), updated, current.themePreset()));

        byte[] key = payload.encryptionKey();
        if (key != null && key.length == 16) {
            encryptionKey = key;
            IxtetroVoice.LOGGER.debug("IxtetroVoice encryption key received");
        }
        serverMegaphoneAllowed = payload.megaphoneAllowed();
        serverPriorityAllowed = payload.priorityAllowed();

        BiConsumer<Boolean, Integer> cb = transportConfigCallback;
        if (cb != null) {
            cb.accept(payload.udpRelayEnabled(), payload.udpPort());
        }
    }

    public static void handleGroupSync(GroupSyncS2CPayload payload) {
        IxtetroGroupRegistry.replaceAll(payload.groups());

        // Clear the current group if the player is no longer a member of it.
        String currentCode = IxtetroVoiceConfigManager.get().client().currentGroupCode();
        if (currentCode != null && !currentCode.isBlank()) {
            boolean stillMember = false;
            for (var entry : payload.groups()) {
                if (currentCode.equals(entry.code())) {
                    stillMember = entry.isMember();
                    break;
                }
            }
            if (!stillMember) {
                IxtetroVoiceConfig current = IxtetroVoiceConfigManager.get();
                IxtetroVoiceConfigManager.set(new IxtetroVoiceConfig(
                        current.client().withNoGroup(),
                        current.server(),
                        current.themePreset()
                ));
                IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
                IxtetroInviteManager.clearForGroup(currentCode);
            }
        }

        // Refresh the groups screen if it is currently open
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.screen instanceof IxtetroVoiceGroupScreen groupScreen) {
            groupScreen.onGroupSyncUpdated();
        }
    }

    public static void handleGroupActionResult(GroupActionResultS2CPayload payload) {
        IxtetroGroupRegistry.GroupInfo groupInfo = null;
        if (payload.success() && !payload.groupCode().isEmpty()) {
            groupInfo = new IxtetroGroupRegistry.GroupInfo(
                    payload.groupName(), payload.groupCode(), payload.groupMax(),
                    payload.groupLocked(), 0, "", true, List.of()
            );
        }
        IxtetroGroupRegistry.JoinError error = null;
        if (!payload.success() && !payload.errorKey().isEmpty()) {
            error = IxtetroGroupRegistry.fromErrorKey(payload.errorKey());
        }
        IxtetroGroupRegistry.JoinResult result = payload.success()
                ? IxtetroGroupRegistry.JoinResult.ok(groupInfo)
                : IxtetroGroupRegistry.JoinResult.error(error != null ? error : IxtetroGroupRegistry.JoinError.SERVER_ERROR);

        boolean hadCallback = IxtetroGroupRegistry.hasPendingCallback();
        IxtetroGroupRegistry.handleActionResult(result);

        // Persist the joined group to the client config when no callback was pending.
        if (payload.success() && !payload.groupCode().isEmpty() && !hadCallback) {
            IxtetroVoiceConfig current = IxtetroVoiceConfigManager.get();
            IxtetroVoiceConfigManager.set(new IxtetroVoiceConfig(
                    current.client().withGroup(payload.groupName(), payload.groupCode(),
                            payload.groupMax(), payload.groupLocked()),
                    current.server(),
                    current.themePreset()
            ));
            IxtetroVoiceConfigManager.save(IxtetroVoiceConfigManager.get());
        }
    }

    public static void handleGroupInvite(GroupInviteS2CPayload payload, Minecraft mc) {
        if (!IxtetroVoiceConfigManager.get().client().acceptInvites()) {
            // Auto-reject, sending the group protocol version 2 like any response
            IxtetroNetworking.sendToServer(new GroupInviteResponseC2SPayload(
                    payload.groupCode(), false, 2
            ));
            if (mc != null && mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable("voxasvoice.invite.auto_rejected",
                        payload.groupName()));
            }
            return;
        }
        IxtetroInviteManager.onReceive(payload.groupCode(), payload.groupName(),
                payload.inviterPlayerId(), payload.inviterName(), payload.expiresAtEpochMs());
        IxtetroVoiceInviteNotification.show(payload.groupCode(), payload.groupName(),
                payload.inviterName(), payload.expiresAtEpochMs());
    }

    public static void handleGroupInviteResponse(GroupInviteResponseS2CPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        // Resolve the target player's name from the payload UUID, falling back to the UUID string
        String targetName = payload.targetPlayerId().toString();
        if (mc.level != null) {
            for (Player p : mc.level.players()) {
                if (p.getUUID().equals(payload.targetPlayerId())) {
                    targetName = p.getName().getString();
                    break;
                }
            }
        }
        String key = payload.accepted()
                ? "voxasvoice.invite.accepted_by"
                : "voxasvoice.invite.rejected_by";
        mc.player.sendOverlayMessage(Component.translatable(key, targetName));
    }

    public static void handleGroupAdminSync(GroupAdminSyncS2CPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        if (mc.screen instanceof IxtetroVoiceGroupAdminScreen adminScreen) {
            adminScreen.applySync(payload);
        }
    }

    public static void startAudioWorker() {
        if (!AUDIO_RUNNING.compareAndSet(false, true)) {
            return;
        }
        audioTask = VoiceExecutors.submitVirtual(VoiceNetClient::runAudioLoop);
    }

    /** Records the moment the player joined the server and arms the bridge-timeout watchdog. */
    public static void onPlayJoin() {
        SESSION_JOIN_NANOS.set(System.nanoTime());
        SERVER_CONFIG_RECEIVED.set(false);
        PROTOCOL_MISMATCH_TOASTED.set(false);
        clearRuntimeVoiceState();
        setMicState(VoiceHudState.MicState.CONNECTING, "join_waiting_config", VoiceHudState.StatusReason.BRIDGE_WAITING);
    }

    /** Called when a valid ServerConfigS2CPayload is received; stops the watchdog and logs convergence timing. */
    public static void onServerConfigReceived() {
        boolean firstConfig = SERVER_CONFIG_RECEIVED.compareAndSet(false, true);
        long joinedAt = SESSION_JOIN_NANOS.get();
        SESSION_JOIN_NANOS.set(0L);
        VoiceHudState hudState = VoiceHudState.INSTANCE;
        VoiceHudState.StatusReason statusReason = hudState.statusReason.get();
        if (statusReason == VoiceHudState.StatusReason.BRIDGE_WAITING
                || statusReason == VoiceHudState.StatusReason.BRIDGE_MISSING) {
            hudState.statusReason.set(VoiceHudState.StatusReason.NONE);
            VoiceHudState.MicState micState = hudState.micState.get();
            if (micState == VoiceHudState.MicState.CONNECTING || micState == VoiceHudState.MicState.DISABLED) {
                hudState.micState.set(VoiceHudState.MicState.IDLE);
            }
        }
        if (!firstConfig) {
            return;
        }
        long elapsedMs = joinedAt == 0 ? -1L : (System.nanoTime() - joinedAt) / 1_000_000L;
        IxtetroVoice.LOGGER.debug("IxtetroVoice bridge config received (after={}ms)", elapsedMs);
    }

    // Tracks cumulative server drop counters across diagnostic packets.
    private static final AtomicLong PREV_SERVER_DROP_RATE = new AtomicLong(-1L);
    private static final AtomicLong PREV_SERVER_DROP_DECRYPT = new AtomicLong(-1L);

    /**
     * Receives server-side diagnostic counters. The drop counters are cumulative; a HUD warning
     * is raised only for drops that are new since the previous diagnostic packet.
     */
    public static void handleVoiceDiagnostics(long framesAccepted, long dropsMuted, long dropsForcedPtt,
                                               long dropsRateLimit, long dropsDecrypt,
                                               int lastRelayRecipients, boolean encryptionActive) {
        // Detect new drops since last packet
        long prevRate = PREV_SERVER_DROP_RATE.getAndSet(dropsRateLimit);
        long prevDecrypt = PREV_SERVER_DROP_DECRYPT.getAndSet(dropsDecrypt);

        long newRate = prevRate < 0L ? 0L : Math.max(0L, dropsRateLimit - prevRate);
        long newDecrypt = prevDecrypt < 0L ? 0L : Math.max(0L, dropsDecrypt - prevDecrypt);

        VoiceHudState hud = VoiceHudState.INSTANCE;
        if (newDecrypt > 0L) {
            hud.serverDropReason.set(VoiceHudState.ServerDropReason.DECRYPT);
            hud.serverDropRecentCount.set(newDecrypt);
            hud.serverDropWarningUntilNanos.set(System.nanoTime() + SERVER_DROP_WARNING_NANOS);
        } else if (newRate > 0L) {
            hud.serverDropReason.set(VoiceHudState.ServerDropReason.RATE_LIMIT);
            hud.serverDropRecentCount.set(newRate);
            hud.serverDropWarningUntilNanos.set(System.nanoTime() + SERVER_DROP_WARNING_NANOS);
        }
        // Note: if new drops = 0, do NOT touch the warning fields here.
    }

    /** Clears bridge state when disconnecting. Does NOT stop the client task loop. */
    public static void onPlayDisconnect() {
        PREV_SERVER_DROP_RATE.set(-1L);
        PREV_SERVER_DROP_DECRYPT.set(-1L);
        SESSION_JOIN_NANOS.set(0L);
        SERVER_CONFIG_RECEIVED.set(false);
        PROTOCOL_MISMATCH_TOASTED.set(false);
        LOCAL_PLAYER_ID.set(null);
        TRANSMITTING.set(false);
        SELF_MUTED.set(false);
        PUSH_TO_TALK_HELD.set(false);
        encryptionKey = null;
        serverMegaphoneAllowed = true;
        serverPriorityAllowed = true;
        clearRuntimeVoiceState();
        setMicState(VoiceHudState.MicState.IDLE, "disconnect", VoiceHudState.StatusReason.NONE);
        // Clear group registry on disconnect; next server session will re-send group list
        IxtetroGroupRegistry.clear();
        IxtetroInviteManager.clear();
        IxtetroVoiceInviteNotification.clear();
    }

    public static void stopAudioWorker() {
        if (!AUDIO_RUNNING.compareAndSet(true, false)) {
            return;
        }
        Future<?> task = audioTask;
        audioTask = null;
        if (task != null) {
            try {
                task.get(200, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Loop didn't notice the flag in time — force-cancel.
                task.cancel(true);
            } catch (CancellationException e) {
                // Already cancelled.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                task.cancel(true);
            } catch (ExecutionException e) {
                IxtetroVoice.LOGGER.debug("Audio worker exited with error during shutdown", e.getCause());
            }
        }
    }

    public static void shutdown() {
        if (!SHUTTING_DOWN.compareAndSet(false, true)) {
            return;
        }
        SESSION_JOIN_NANOS.set(0L);
        SERVER_CONFIG_RECEIVED.set(false);
        PROTOCOL_MISMATCH_TOASTED.set(false);
        LOCAL_PLAYER_ID.set(null);
        TRANSMITTING.set(false);
        SELF_MUTED.set(false);
        PUSH_TO_TALK_HELD.set(false);
        encryptionKey = null;
        stopAudioWorker();
        clearRuntimeVoiceState();
    }

    /**
     * Dispatches a locally-captured, already-Opus-encoded mic frame to the server.
     */
    public static void sendMicFrame(UUID localUuid, int seq, long nowNanos, byte[] opusBytes,
                                    boolean whisper, boolean priority, boolean megaphone, boolean walkieTalkie) {
        IxtetroNetworking.sendToServer(new VoiceFrameC2SPayload(
                localUuid, seq, nowNanos, opusBytes,
                isPushToTalkHeld(), 2,
                whisper, priority, megaphone, walkieTalkie
        ));
    }

    /** Returns the voice-frame key received from the server, or null if none. */
    public static byte[] getEncryptionKey() { return encryptionKey; }

    /** Whether the server allows the megaphone flag on client-sent frames. */
    public static boolean isServerMegaphoneAllowed() { return serverMegaphoneAllowed; }

    /** Whether the server allows the priority flag on client-sent frames. */
    public static boolean isServerPriorityAllowed() { return serverPriorityAllowed; }

    /** Sets the local transmit state and mirrors it into the HUD. */
    public static void setTransmitting(boolean transmitting) {
        TRANSMITTING.set(transmitting);
        VoiceHudState.INSTANCE.transmitting.set(transmitting);
    }

    /** Returns true if the client mic is currently active and not shutting down. */
    public static boolean isTransmitting() {
        return TRANSMITTING.get() && !SHUTTING_DOWN.get();
    }

    /** Flips the local mute state. */
    public static void toggleSelfMute() {
        SELF_MUTED.set(!SELF_MUTED.get());
    }

    public static boolean isSelfMuted() {
        return SELF_MUTED.get();
    }

    /** Sets the current client push-to-talk state from the input thread. */
    public static void setPushToTalkHeld(boolean held) {
        PUSH_TO_TALK_HELD.set(held);
    }

    /** Whether the walkie-talkie key is held; counts as push-to-talk held. */
    private static final AtomicBoolean WALKIE_TALKIE_HELD = new AtomicBoolean(false);
    public static void setWalkieTalkieHeld(boolean held) { WALKIE_TALKIE_HELD.set(held); }

    /**
     * Returns true while the push-to-talk key or the walkie-talkie key is held.
     */
    public static boolean isPushToTalkHeld() {
        return PUSH_TO_TALK_HELD.get() || WALKIE_TALKIE_HELD.get();
    }

    /** Gets the cached local player UUID, resolved from the Minecraft client once a world is loaded. */
    public static UUID getLocalPlayerId() {
        return LOCAL_PLAYER_ID.get();
    }

    /**
     * Accepts a locally-captured mic PCM frame for optional local monitoring.
     * Has no effect when local monitoring is disabled in config.
     */
    public static boolean submitLocalMicPcm(short[] pcm, int sampleRate, int channels) {
        if (pcm == null || pcm.length == 0) {
            return false;
        }
        IxtetroVoiceConfig.ClientConfig clientConfig = IxtetroVoiceConfigManager.get().client();
        if (!clientConfig.micMonitoringEnabled()) {
            return false;
        }
        return playLocalMonitorPcm(pcm, sampleRate, channels, clientConfig.micMonitoringVolumePercent());
    }

    /**
     * Plays a short test tone through the local monitoring path.
     */
    public static boolean playMonitoringTestTone() {
        IxtetroVoiceConfig.ClientConfig clientConfig = IxtetroVoiceConfigManager.get().client();
        return playLocalMonitorPcm(
                TEST_TONE,
                TEST_TONE_SAMPLE_RATE,
                CHANNELS,
                clientConfig.micMonitoringVolumePercent()
        );
    }

    private static void runAudioLoop() {
        long lastLoopErrorLogMs = 0L;
        try {
            while (AUDIO_RUNNING.get() && !SHUTTING_DOWN.get() && !Thread.currentThread().isInterrupted()) {
                long now = System.nanoTime();
                boolean didWork = false;
                try {
                    for (Map.Entry<UUID, JitterBuffer> entry : JITTERS.entrySet()) {
                        Optional<JitterBuffer.Packet> packet = entry.getValue().popReady(now);
                        if (packet.isEmpty()) {
                            continue;
                        }
                        didWork = true;
                        processPacket(entry.getKey(), packet.get());
                    }
                    refreshActiveSpeakers(now);
                } catch (Throwable t) {
                    long nowMs = System.currentTimeMillis();
                    if (nowMs - lastLoopErrorLogMs > 5_000L) {
                        lastLoopErrorLogMs = nowMs;
                        IxtetroVoice.LOGGER.warn("Voice playback loop error (packet dropped): {}", t.toString());
                    }
                }

                if (!didWork) {
                    LockSupport.parkNanos(1_000_000L);
                    // Clear the thread's interrupt flag after parking.
                    Thread.interrupted();
                }
            }
        } finally {
            AUDIO_RUNNING.set(false);
        }
    }

    private static void clearRuntimeVoiceState() {
        VoiceHudState.INSTANCE.serverDropReason.set(VoiceHudState.ServerDropReason.NONE);
        VoiceHudState.INSTANCE.serverDropWarningUntilNanos.set(0L);
        VoiceHudState.INSTANCE.serverDropRecentCount.set(0L);
        JITTERS.clear();
        DECODERS.clear();
        SESSION_TO_UUID.clear();
        SPEAKER_LAST_SEEN.clear();
        SPEAKER_POSITIONS.clear();
        SPEAKER_FLAGS.clear();
        REMOTE_SELF_MUTED.clear();
        lastSentMicMuted = null;
        UNDERWATER_PREVS.clear();
        anyPrioritySpeaker = false;
        prioritySpeakerId = null;
        OcclusionTracker.clear();
        LipSyncTracker.clear();

        VoiceHudState hudState = VoiceHudState.INSTANCE;
        hudState.activeSpeakers.set(0);
        hudState.lastRxNanos.set(0L);
        hudState.transmitting.set(false);

        hudState.directionArrow = '\u0000';
        hudState.playerSpeakerStates.clear();
        hudState.speakerNames.clear();
        hudState.speakerFadeStartNanos.clear();
        hudState.speakerWasSpeaking.clear();
        hudState.lanToastStartNanos.set(0L);
        hudState.noiseReductionToastNanos.set(0L);
        hudState.disabledToastNanos.set(0L);
        hudState.statusReason.set(VoiceHudState.StatusReason.NONE);
        hudState.transportState.set(ConnectionState.DISCONNECTED);
    }

    private static VoiceFrameS2CPayload.DistanceBypassReason decodeDistanceBypassReason(int rawReason) {
        return VoiceFrameS2CPayload.DistanceBypassReason.fromId(rawReason);
    }

    private static void processPacket(UUID speakerId, JitterBuffer.Packet packet) {
        IxtetroVoiceConfig cfg = IxtetroVoiceConfigManager.get();
        IxtetroVoiceConfig.ClientConfig clientCfg = cfg.client();

        if (Boolean.TRUE.equals(clientCfg.mutedPlayers().get(speakerId))) {
            return;
        }

        short[] pcm = DECODERS.computeIfAbsent(speakerId, id -> new OpusCodec()).decode(packet.opusFrame(), SAMPLE_RATE, CHANNELS);
        if (pcm.length == 0) {
            return;
        }

        int volumePercent = clientCfg.perPlayerVolumePercent().getOrDefault(speakerId, 100);
        volumePercent = Math.max(0, Math.min(200, volumePercent));
        if (volumePercent <= 0) {
            return;
        }

        VoiceMixer.ListenerState listener = LISTENER_STATE.get();
        Vec3 speakerPos = SPEAKER_POSITIONS.getOrDefault(speakerId, listener.pos());
        VoiceFlags flags = SPEAKER_FLAGS.getOrDefault(speakerId, VoiceFlags.NONE);
        double voiceRange = cfg.server().effectiveVoiceRange();
        // The server relays a megaphone frame to three times the range; whisper wins over it.
        if (flags.megaphone && !flags.whisper) voiceRange *= 3.0;
        boolean bypassDistance = flags.distanceBypassReason != VoiceFrameS2CPayload.DistanceBypassReason.NONE;

        // Compose gain: config volume × whisper × megaphone × priority ducking
        float combinedGain = volumePercent / 100.0F;
        if (flags.whisper) combinedGain *= 0.5F;
        if (flags.megaphone) combinedGain *= 1.2F;
        if (anyPrioritySpeaker && prioritySpeakerId != null && !speakerId.equals(prioritySpeakerId)) {
            combinedGain *= 0.3F;
        }
        if (flags.walkieTalkie) {
            applyRadioFilter(pcm);
        }
        // Muffle all incoming voice while the local player is underwater
        if (ReverbEnvironment.isUnderwater()) {
            applyUnderwaterFilter(speakerId, pcm);
        }

        // Occlusion — skip for walkie-talkie (range-independent) and bypass-receiving playback
        if (!bypassDistance && !flags.walkieTalkie && clientCfg.occlusionEnabled()) {
            OcclusionTracker.OcclusionResult occ = OcclusionTracker.get(speakerId);
            if (occ != null) {
                combinedGain *= occ.gainFactor();
            }
        }

        if (combinedGain <= 0.0001F) {
            return;
        }

        applyGainInPlace(pcm, combinedGain);

        Vec3 effectivePos;
        float effectiveRange;
        if (bypassDistance) {
            effectivePos = listener.pos();
            effectiveRange = 1000.0F;
        } else {
            effectivePos = speakerPos;
            effectiveRange = (float) voiceRange;
        }
        LipSyncTracker.feedPcm(speakerId, pcm);
        VoiceEngine.submitDecodedPcm(
                speakerId,
                pcm,
                SAMPLE_RATE,
                CHANNELS,
                effectivePos,
                listener.pos(),
                listener.forward(),
                listener.up(),
                effectiveRange
        );
    }

    // Per-speaker one-pole low-pass for the underwater muffling effect; a higher alpha muffles more.
    private static void applyUnderwaterFilter(UUID speakerId, short[] pcm) {
        if (pcm.length == 0) return;
        float alpha = 0.85F;
        float prev = UNDERWATER_PREVS.getOrDefault(speakerId, 0.0F);
        for (int i = 0; i < pcm.length; i++) {
            float in = pcm[i];
            float out = alpha * prev + (1.0F - alpha) * in;
            prev = out;
            int clamped = Math.round(out);
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, clamped));
        }
        UNDERWATER_PREVS.put(speakerId, prev);
    }

    // High-pass coefficient: lower = more bass cut.
    private static final float RADIO_HP_ALPHA = 0.96F;
    private static final float RADIO_LP_ALPHA = 0.36F;

    private static void applyRadioFilter(short[] pcm) {
        if (pcm.length < 2) return;
        float prevIn = pcm[0];
        float prevHp = pcm[0];
        float prevLp = pcm[0];
        for (int i = 1; i < pcm.length; i++) {
            float in = pcm[i];
            // Stage 1: high-pass — strip low-frequency rumble / AC hum
            float hp = RADIO_HP_ALPHA * (prevHp + in - prevIn);
            // Stage 2: low-pass — cut harsh highs for bandpass radio sound
            float lp = RADIO_LP_ALPHA * hp + (1.0F - RADIO_LP_ALPHA) * prevLp;
            prevIn = in;
            prevHp = hp;
            prevLp = lp;
            int clamped = Math.round(lp);
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, clamped));
        }
    }

    private static void applyGainInPlace(short[] pcm, float gain) {
        if (gain <= 0.0F) {
            return;
        }
        for (int i = 0; i < pcm.length; i++) {
            int scaled = Math.round(pcm[i] * gain);
            if (scaled > Short.MAX_VALUE) {
                scaled = Short.MAX_VALUE;
            } else if (scaled < Short.MIN_VALUE) {
                scaled = Short.MIN_VALUE;
            }
            pcm[i] = (short) scaled;
        }
    }

    private static void refreshActiveSpeakers(long nowNanos) {
        IxtetroVoiceConfig.ClientConfig clientConfig = IxtetroVoiceConfigManager.get().client();
        Map<UUID, Boolean> muted = clientConfig.mutedPlayers();
        Map<UUID, Integer> volumes = clientConfig.perPlayerVolumePercent();
        VoiceMixer.ListenerState listener = LISTENER_STATE.get();

        int active = 0;
        UUID primary = null;
        int primaryVolume = -1;
        long primarySeen = 0L;
        UUID computedPrioritySpeaker = null;
        long computedPrioritySeen = Long.MIN_VALUE;

        // Single pass for HUD and priority tracking
        for (Map.Entry<UUID, Long> entry : SPEAKER_LAST_SEEN.entrySet()) {
            UUID speakerId = entry.getKey();
            long lastSeen = entry.getValue();
            
            if (nowNanos - lastSeen > SPEAKER_ACTIVE_TIMEOUT_NANOS) {
                SPEAKER_LAST_SEEN.remove(speakerId, lastSeen);
                JITTERS.remove(speakerId);
                DECODERS.remove(speakerId);
                SPEAKER_POSITIONS.remove(speakerId);
                UNDERWATER_PREVS.remove(speakerId);
                SPEAKER_FLAGS.remove(speakerId);
                continue;
            }
            if (Boolean.TRUE.equals(muted.get(speakerId))) {
                continue;
            }

            active++;
            VoiceFlags f = SPEAKER_FLAGS.getOrDefault(speakerId, VoiceFlags.NONE);
            if (f.priority && lastSeen >= computedPrioritySeen) {
                computedPrioritySeen = lastSeen;
                computedPrioritySpeaker = speakerId;
            }

            int volume = volumes.getOrDefault(speakerId, 100);
            if (volume > primaryVolume || (volume == primaryVolume && lastSeen > primarySeen)) {
                primaryVolume = volume;
                primarySeen = lastSeen;
                primary = speakerId;
            }
        }

        anyPrioritySpeaker = computedPrioritySpeaker != null;
        prioritySpeakerId = computedPrioritySpeaker;

        VoiceHudState.INSTANCE.activeSpeakers.set(active);
        if (primary != null) {
            Vec3 speakerPos = SPEAKER_POSITIONS.getOrDefault(primary, listener.pos());
            VoiceHudState.INSTANCE.directionArrow = computeArrow(speakerPos, listener);
        } else {
            VoiceHudState.INSTANCE.directionArrow = '\u0000';
        }
    }

    private static char computeArrow(Vec3 speakerPos, VoiceMixer.ListenerState listener) {
        Vec3 dir = speakerPos.subtract(listener.pos());
        double dist = dir.length();
        if (dist < 0.0001) {
            return ARROW_UP;
        }

        Vec3 right = listener.forward().cross(listener.up());
        double rightLen = right.length();
        if (rightLen < 0.0001) {
            return ARROW_UP;
        }

        dir = dir.normalize();
        right = right.scale(1.0 / rightLen);
        double pan = dir.dot(right);
        if (pan < -0.35) {
            return ARROW_LEFT;
        }
        if (pan > 0.35) {
            return ARROW_RIGHT;
        }
        return ARROW_UP;
    }

    public static void onClientTick(Minecraft client) {
        if (SHUTTING_DOWN.get()) {
            return;
        }
        if (client.player == null) {
            LOCAL_PLAYER_ID.set(null);
            setTransmitting(false);
            setMicState(VoiceHudState.MicState.IDLE, "no_player");
            return;
        }

        LOCAL_PLAYER_ID.set(client.player.getUUID());
        announceMicStateIfChanged();

        Vec3 pos = client.player.position();
        Vec3 forward = client.player.getViewVector(1.0F);
        VoiceMixer.ListenerState prevListener = LISTENER_STATE.get();
        LISTENER_STATE.set(new VoiceMixer.ListenerState(pos, forward, prevListener.up()));

        if (client.level != null) {
            UUID localId = LOCAL_PLAYER_ID.get();
            for (var player : client.level.players()) {
                UUID pid = player.getUUID();
                if (pid.equals(localId)) continue;
                SPEAKER_POSITIONS.put(pid, player.position());
            }
        }

        // Update occlusion and reverb every 8 client ticks.
        if (++occlusionTickCounter % 8 == 0 && client.level != null) {
            OcclusionTracker.update(client.level, pos, SPEAKER_POSITIONS);
            ReverbEnvironment.detect(client.level, client.player.blockPosition(), client.player);
            VoiceEngine.updateReverbEnvironment(ReverbEnvironment.current());
        }

        handleDebugSimulation(client);
        long now = System.nanoTime();
        refreshActiveSpeakers(now);
        updateMicState();
        updatePlayerSpeakerStates(now);
    }

    private static void handleDebugSimulation(Minecraft client) {
        // Strip stale debug speaker entries.
        if (lastDebugNanos != 0L) {
            SPEAKER_LAST_SEEN.remove(DEBUG_SPEAKER_ID);
            SPEAKER_POSITIONS.remove(DEBUG_SPEAKER_ID);
            lastDebugNanos = 0L;
        }
    }

    private static boolean playLocalMonitorPcm(short[] pcm, int sampleRate, int channels, int volumePercent) {
        if (SHUTTING_DOWN.get() || !VoiceEngine.isAvailable()) {
            return false;
        }

        if (volumePercent <= 0) {
            return false;
        }

        VoiceMixer.ListenerState listener = LISTENER_STATE.get();
        short[] copy = pcm.clone();
        float gain = volumePercent / 100.0F;
        applyGainInPlace(copy, gain);
        VoiceEngine.submitDecodedPcm(
                LOCAL_MONITOR_ID,
                copy,
                sampleRate,
                channels,
                listener.pos(),
                listener.pos(),
                listener.forward(),
                listener.up(),
                1.0F
        );
        return true;
    }

    private static boolean isMuted(UUID speakerId) {
        return Boolean.TRUE.equals(IxtetroVoiceConfigManager.get().client().mutedPlayers().get(speakerId));
    }

    private static int getVolumePercent(UUID speakerId) {
        int volume = IxtetroVoiceConfigManager.get().client().perPlayerVolumePercent().getOrDefault(speakerId, 100);
        if (volume < 0) {
            return 0;
        }
        if (volume > 200) {
            return 200;
        }
        return volume;
    }

    private static short[] generateTestTone() {
        int length = 5760;
        short[] tone = new short[length];
        double frequency = 660.0;
        for (int i = 0; i < length; i++) {
            double t = i / (double) TEST_TONE_SAMPLE_RATE;
            double envelope = 1.0 - (i / (double) length);
            double sample = Math.sin(2.0 * Math.PI * frequency * t) * envelope;
            tone[i] = (short) Math.round(sample * Short.MAX_VALUE * 0.35);
        }
        return tone;
    }

    private static void updateMicState() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.level == null) {
            setMicState(VoiceHudState.MicState.IDLE, "no_world", VoiceHudState.StatusReason.NONE);
            return;
        }

        // Server disabled voice globally — hard mute
        if (!IxtetroVoiceConfigManager.get().server().enabled()) {
            setMicState(VoiceHudState.MicState.MUTED, "local_disabled",
                    VoiceHudState.StatusReason.VOICE_DISABLED);
            return;
        }

        int micMode = IxtetroVoiceConfigManager.get().client().micMode();

        if (VoiceCapture.isMicUnavailable()) {
            setMicState(VoiceHudState.MicState.BLOCKED, "mic_unavailable",
                    VoiceHudState.StatusReason.MIC_UNAVAILABLE);
            return;
        }

        if (SELF_MUTED.get() || micMode == IxtetroVoiceConfig.MIC_MODE_MUTED) {
            setMicState(VoiceHudState.MicState.MUTED, micMode == IxtetroVoiceConfig.MIC_MODE_MUTED ? "mic_mode_muted" : "self_muted",
                    micMode == IxtetroVoiceConfig.MIC_MODE_MUTED ? VoiceHudState.StatusReason.MIC_MODE_MUTED : VoiceHudState.StatusReason.SELF_MUTED);
            return;
        }

        if (client.isSingleplayer()) {
            IntegratedServer spServer = client.getSingleplayerServer();
            boolean lanOpen = spServer != null && spServer.isPublished();
            if (!lanOpen) {
                setMicState(VoiceHudState.MicState.SINGLEPLAYER_NO_LAN, "singleplayer_no_lan",
                        VoiceHudState.StatusReason.SINGLEPLAYER_NO_LAN);
                return;
            }
        }

        // Block everything until the bridge (ServerConfigS2CPayload) has confirmed it is alive.
        if (!SERVER_CONFIG_RECEIVED.get()) {
            long joinedAt = SESSION_JOIN_NANOS.get();
            if (joinedAt > 0 && (System.nanoTime() - joinedAt) >= BRIDGE_CONFIG_TIMEOUT_NANOS) {
                SESSION_JOIN_NANOS.set(0L);
                setMicState(VoiceHudState.MicState.DISABLED, "bridge_timeout",
                        VoiceHudState.StatusReason.BRIDGE_MISSING);
            } else if (joinedAt > 0) {
                setMicState(VoiceHudState.MicState.CONNECTING, "awaiting_config",
                        VoiceHudState.StatusReason.BRIDGE_WAITING);
            }
            return;
        }
        {
            VoiceHudState.StatusReason currentReason = VoiceHudState.INSTANCE.statusReason.get();
            if (currentReason == VoiceHudState.StatusReason.BRIDGE_WAITING
                    || currentReason == VoiceHudState.StatusReason.BRIDGE_MISSING) {
                VoiceHudState.INSTANCE.statusReason.set(VoiceHudState.StatusReason.NONE);
            }
        }

        if (client.player.isSpectator()) {
            setMicState(VoiceHudState.MicState.BLOCKED, "spectator",
                    VoiceHudState.StatusReason.SPECTATOR_LISTEN_ONLY);
            return;
        }

        boolean forcedPtt = IxtetroVoiceConfigManager.get().server().forcedPtt();
        boolean clientPtt = (micMode == IxtetroVoiceConfig.MIC_MODE_PTT);
        if ((forcedPtt || clientPtt) && !isPushToTalkHeld()) {
            setMicState(VoiceHudState.MicState.BLOCKED, clientPtt ? "client_ptt" : "forced_ptt",
                    clientPtt
                            ? VoiceHudState.StatusReason.PUSH_TO_TALK_REQUIRED
                            : VoiceHudState.StatusReason.FORCED_PUSH_TO_TALK);
            return;
        }

        int talkingThresholdDb = IxtetroVoiceConfigManager.get().client().talkingIconThresholdDb();
        if (TRANSMITTING.get() && VoiceCapture.getMicLevelDb() > talkingThresholdDb) {
            setMicState(VoiceHudState.MicState.TALKING, "transmitting_above_threshold",
                    VoiceHudState.StatusReason.NONE);
        } else {
            setMicState(VoiceHudState.MicState.IDLE, "idle", VoiceHudState.StatusReason.NONE);
        }
    }

    private static void announceMicStateIfChanged() {
        if (!SERVER_CONFIG_RECEIVED.get()) {
            return;
        }
        boolean micMuted = SELF_MUTED.get() || IxtetroVoiceConfigManager.get().client().micMode() == IxtetroVoiceConfig.MIC_MODE_MUTED;
        Boolean lastSent = lastSentMicMuted;
        if (lastSent != null && lastSent == micMuted) {
            return;
        }
        lastSentMicMuted = micMuted;
        IxtetroNetworking.sendToServer(new MicStateC2SPayload(micMuted, 2));
    }

    private static void updatePlayerSpeakerStates(long nowNanos) {
        VoiceHudState hudState = VoiceHudState.INSTANCE;
        Map<UUID, Boolean> muted = IxtetroVoiceConfigManager.get().client().mutedPlayers();
        Minecraft client = Minecraft.getInstance();
        UUID localId = LOCAL_PLAYER_ID.get();

        for (Map.Entry<UUID, Long> entry : SPEAKER_LAST_SEEN.entrySet()) {
            UUID id = entry.getKey();
            long lastSeen = entry.getValue();

            if (client != null && client.getConnection() != null
                    && client.getConnection().getPlayerInfo(id) == null) {
                SPEAKER_LAST_SEEN.remove(id, lastSeen);
                hudState.playerSpeakerStates.remove(id);
                hudState.speakerNames.remove(id);
                continue;
            }

            if (nowNanos - lastSeen < NAMEPLATE_SPEAKING_TIMEOUT_NANOS
                    && !Boolean.TRUE.equals(muted.get(id))
                    && LipSyncTracker.getOpenness(id) > SPEAKING_OPENNESS_THRESHOLD) {
                hudState.playerSpeakerStates.put(id, VoiceHudState.SpeakerState.SPEAKING);
                resolveDisplayName(hudState, id, client);
            } else {
                VoiceHudState.SpeakerState current = hudState.playerSpeakerStates.get(id);
                if (current == VoiceHudState.SpeakerState.SPEAKING) {
                    hudState.playerSpeakerStates.remove(id);
                    hudState.speakerNames.remove(id);
                }
            }
        }

        if (client != null && client.player != null && client.level != null) {
            double range = IxtetroVoiceConfigManager.get().server().effectiveVoiceRange();
            for (AbstractClientPlayer player : client.level.players()) {
                UUID id = player.getUUID();
                if (id.equals(localId)) continue;
                if (Boolean.TRUE.equals(muted.get(id))) continue;
                double dist = client.player.distanceToSqr(player);
                if (dist <= range * range) {
                    VoiceHudState.SpeakerState st = hudState.playerSpeakerStates.get(id);
                    if (st != VoiceHudState.SpeakerState.SPEAKING) {
                        hudState.playerSpeakerStates.put(id, VoiceHudState.SpeakerState.NEARBY);
                        resolveDisplayName(hudState, id, client);
                    }
                } else {
                    VoiceHudState.SpeakerState st = hudState.playerSpeakerStates.get(id);
                    if (st == VoiceHudState.SpeakerState.NEARBY) {
                        hudState.playerSpeakerStates.remove(id);
                        hudState.speakerNames.remove(id);
                    }
                }
            }
        }

        for (Map.Entry<UUID, Boolean> entry : muted.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                hudState.playerSpeakerStates.put(entry.getKey(), VoiceHudState.SpeakerState.OFF);
            }
        }

        hudState.playerSpeakerStates.keySet().removeIf(id -> {
            VoiceHudState.SpeakerState st = hudState.playerSpeakerStates.get(id);
            if (st == VoiceHudState.SpeakerState.OFF && Boolean.TRUE.equals(muted.get(id))) return false;
            if (client != null && client.getConnection() != null
                    && client.getConnection().getPlayerInfo(id) == null) {
                hudState.speakerNames.remove(id);
                return true;
            }
            if (st == VoiceHudState.SpeakerState.SPEAKING || st == VoiceHudState.SpeakerState.NEARBY) {
                return false;
            }
            hudState.speakerNames.remove(id);
            return true;
        });
    }

    private static void resolveDisplayName(VoiceHudState hudState, UUID id, Minecraft client) {
        if (!hudState.speakerNames.containsKey(id)
                && client != null && client.getConnection() != null) {
            PlayerInfo listEntry = client.getConnection().getPlayerInfo(id);
            if (listEntry != null && listEntry.getProfile() != null) {
                String name = MinecraftCompat.gameProfileName(listEntry.getProfile());
                if (!name.isBlank()) {
                    hudState.speakerNames.put(id, name);
                }
            }
        }
    }

    private static void setMicState(VoiceHudState.MicState state, String reason) {
        setMicState(state, reason, VoiceHudState.StatusReason.NONE);
    }

    private static void setMicState(VoiceHudState.MicState state, String reason, VoiceHudState.StatusReason statusReason) {
        VoiceHudState hudState = VoiceHudState.INSTANCE;
        hudState.statusReason.set(statusReason);
        VoiceHudState.MicState previous = hudState.micState.getAndSet(state);
        if (previous == state) {
            return;
        }
        long joinedAt = SESSION_JOIN_NANOS.get();
        long elapsedMs = joinedAt == 0 ? -1L : (System.nanoTime() - joinedAt) / 1_000_000L;
        IxtetroVoice.LOGGER.debug("Mic state transition {} -> {} reason={} configReceived={} elapsedSinceJoinMs={}",
                previous, state, reason, SERVER_CONFIG_RECEIVED.get(), elapsedMs);
    }

    private static void handleProtocolMismatch(Minecraft client, int serverProtocolVersion) {
        IxtetroVoice.LOGGER.error("Payload protocol mismatch: server={}, client={}",
                serverProtocolVersion, 2);

        setTransmitting(false);
        BiConsumer<Boolean, Integer> cb = transportConfigCallback;
        if (cb != null) cb.accept(false, 0);

        if (!PROTOCOL_MISMATCH_TOASTED.compareAndSet(false, true)) {
            return;
        }

        if (client == null) {
            return;
        }

        MinecraftCompat.addPeriodicNotificationToast(
                client,
                Component.translatable("voxasvoice.error.protocol_mismatch.title"),
                Component.translatable(
                        "voxasvoice.error.protocol_mismatch.body",
                        Integer.toString(serverProtocolVersion),
                        Integer.toString(2)
                )
        );
    }

    private record VoiceFlags(boolean whisper, boolean priority, boolean megaphone, boolean walkieTalkie,
                              VoiceFrameS2CPayload.DistanceBypassReason distanceBypassReason) {
        static final VoiceFlags NONE = new VoiceFlags(false, false, false, false, VoiceFrameS2CPayload.DistanceBypassReason.NONE);
    }
}
