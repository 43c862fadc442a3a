/*
 * Single shared holder of client voice HUD state, written and read from different threads through
 * atomics, volatile fields and concurrent maps. It holds data only and contains no logic of its
 * own. In the shown code the nametag decorator and the icon renderer read playerSpeakerStates, and
 * the icon renderer alone reads and writes the two fade maps. Nested enums define the mic,
 * speaker, status and server-drop states held in the references.
 */
package com.ixtetro.voice.hud;

import com.ixtetro.voice.client.transport.ConnectionState;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class VoiceHudState {
    /**
     * Eagerly created singleton; the private constructor prevents other instances.
     */
    public static final VoiceHudState INSTANCE = new VoiceHudState();

    public final AtomicBoolean transmitting = new AtomicBoolean(false);
    public final AtomicInteger activeSpeakers = new AtomicInteger(0);
    public final AtomicLong lastRxNanos = new AtomicLong(0);
    /**
     * volatile so a write becomes visible to reader threads without locking; it starts as the null
     * character.
     */
    public volatile char directionArrow = '\0';
    public final AtomicReference<MicState> micState = new AtomicReference<>(MicState.IDLE);
    public final AtomicReference<StatusReason> statusReason = new AtomicReference<>(StatusReason.NONE);
    public final AtomicReference<ConnectionState> transportState =
            new AtomicReference<>(ConnectionState.DISCONNECTED);
    public enum ServerDropReason { NONE, RATE_LIMIT, DECRYPT }
    public final AtomicReference<ServerDropReason> serverDropReason =
            new AtomicReference<>(ServerDropReason.NONE);
    public final AtomicLong serverDropWarningUntilNanos = new AtomicLong(0);
    public final AtomicLong serverDropRecentCount = new AtomicLong(0);

    /**
     * An absent entry is treated by the shown readers as not speaking.
     */
    public final ConcurrentHashMap<UUID, SpeakerState> playerSpeakerStates = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<UUID, String> speakerNames = new ConcurrentHashMap<>();

    public final AtomicLong noiseReductionToastNanos = new AtomicLong(0);
    public final AtomicInteger noiseReductionLevel = new AtomicInteger(0);
    public final AtomicLong disabledToastNanos = new AtomicLong(0);
    public final AtomicBoolean lastKnownEnabled = new AtomicBoolean(true);
    public final AtomicLong lanToastStartNanos = new AtomicLong(0);

    /**
     * Fade bookkeeping for world speaker icons, keyed by player UUID; entries are added when
     * speaking state changes and removed once a fade-out completes.
     */
    public final ConcurrentHashMap<UUID, Long> speakerFadeStartNanos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<UUID, Boolean> speakerWasSpeaking = new ConcurrentHashMap<>();

    private VoiceHudState() {
    }

    public enum MicState {
        IDLE,
        TALKING,
        MUTED,
        BLOCKED,
        CONNECTING,
        DISABLED,
        SINGLEPLAYER_NO_LAN
    }

    /**
     * Of these states, the shown renderers act only on SPEAKING.
     */
    public enum SpeakerState {
        IDLE,
        SPEAKING,
        NEARBY,
        OFF
    }

    public enum StatusReason {
        NONE,
        VOICE_DISABLED,
        BRIDGE_WAITING,
        BRIDGE_MISSING,
        SELF_MUTED,
        MIC_MODE_MUTED,
        MIC_UNAVAILABLE,
        SPECTATOR_LISTEN_ONLY,
        PUSH_TO_TALK_REQUIRED,
        FORCED_PUSH_TO_TALK,
        SINGLEPLAYER_NO_LAN
    }
}
