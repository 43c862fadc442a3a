package com.ixtetro.voice.core.server;

import com.ixtetro.voice.core.math.Vec3;
import com.ixtetro.voice.core.protocol.VoiceFramePacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe voice routing engine with range and paging support.
 */
public final class VoiceRouter {
    /** Callback used to deliver a packet to a specific recipient session. */
    public interface RecipientSender {
        void send(long targetSessionId, VoiceFramePacket packet);
    }

    private final int rangeBlocks;
    /**
     * Squared once here so each distance check compares squared distances and needs no square
     * root. Both sides are cast to double before multiplying, so large ranges cannot overflow int.
     * For example, 48 blocks gives 2304.0.
     */
    private final double rangeSq;

    private final Map<Long, SessionState> sessionsById = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sessionByPlayer = new ConcurrentHashMap<>();

    // Range mode: Per-listener muted players (listener -> set of muted speakers)
    private final Map<UUID, Set<UUID>> mutedByListener = new ConcurrentHashMap<>();

    // Paging mode: Per-player frequency channels
    private final Map<UUID, Integer> playerFrequencies = new ConcurrentHashMap<>();

    public VoiceRouter(int rangeBlocks) {
        this.rangeBlocks = rangeBlocks;
        this.rangeSq = (double) rangeBlocks * (double) rangeBlocks;
    }

    /** @return configured local chat range in blocks. */
    public int rangeBlocks() {
        return rangeBlocks;
    }

    /** Registers a live session for routing. */
    public void registerSession(long sessionId, UUID playerId) {
        SessionState state = new SessionState(sessionId, playerId);
        sessionsById.put(sessionId, state);
        // A player maps to one session id, and registering again points the player at the newer
        // id.
        sessionByPlayer.put(playerId, sessionId);
    }

    /** Removes a session from all routing indexes. */
    public void unregisterSession(long sessionId) {
        SessionState old = sessionsById.remove(sessionId);
        if (old != null) {
            // Only while the player still maps to this session; a newer session keeps its mapping.
            sessionByPlayer.remove(old.playerId, sessionId);
        }
    }

    /** Updates routing coordinates for the session owned by {@code playerId}. */
    public void updatePosition(UUID playerId, Vec3 position, String worldKey) {
        Long sessionId = sessionByPlayer.get(playerId);
        if (sessionId == null) {
            return;
        }
        SessionState state = sessionsById.get(sessionId);
        if (state != null) {
            state.position = position;
            state.worldKey = worldKey;
        }
    }

    /** Sets frequency channel for paging (0 = clear). */
    public void updateFrequency(UUID playerId, int frequency) {
        // Zero or negative clears the channel. A player with no channel reads as 0, which never
        // counts as a paging match.
        if (frequency <= 0) {
            playerFrequencies.remove(playerId);
        } else {
            playerFrequencies.put(playerId, frequency);
        }
    }

    /** Sets one-directional listener mute toward speaker. */
    public void setMuted(UUID listenerId, UUID speakerId, boolean muted) {
        if (!muted) {
            Set<UUID> muted_set = mutedByListener.get(listenerId);
            if (muted_set != null) {
                muted_set.remove(speakerId);
            }
            return;
        }
        // A concurrent key set lets mutes be added and removed from several threads without extra
        // locking.
        mutedByListener
            .computeIfAbsent(listenerId, key -> ConcurrentHashMap.newKeySet())
            .add(speakerId);
    }

    /** Routes one voice frame under current routing and mute rules. */
    public void routeVoiceFrame(long sessionId, int sequence, byte[] frameBytes, byte[] payloadFlags, RecipientSender sender) {
        SessionState speaker = sessionsById.get(sessionId);
        // Frames from a session with no position or world yet are dropped, and its heard time is
        // not refreshed, so it can still expire.
        if (speaker == null || speaker.position == null || speaker.worldKey == null) {
            return;
        }

        // Refreshing this keeps an active speaker from being removed by expireInactive.
        speaker.lastHeardNanos = System.nanoTime();
        // One packet is shared by all range-only recipients; paging recipients get their own copy
        // with altered flags.
        VoiceFramePacket range = new VoiceFramePacket(sessionId, sequence, frameBytes, payloadFlags);

        // Check if speaker is on a frequency for paging.
        int speakerFreq = playerFrequencies.getOrDefault(speaker.playerId, 0);

        for (SessionState target : sessionsById.values()) {
            if (target.sessionId == sessionId || target.position == null) {
                continue;
            }

            // Check if both are on same frequency (paging mode).
            int targetFreq = playerFrequencies.getOrDefault(target.playerId, 0);
            // The speakerFreq > 0 test stops two players who both have no channel (0 == 0) from
            // matching as paging.
            boolean pagingMatch = speakerFreq > 0 && speakerFreq == targetFreq;

            // Range mode: check world and distance.
            boolean rangeMatch = speaker.worldKey.equals(target.worldKey)
                && speaker.position.distanceSquared(target.position) <= rangeSq;

            // Determine if we should send this frame.
            if (!pagingMatch && !rangeMatch) {
                continue; // Not on same frequency and not in range
            }

            // Check if listener has muted this speaker.
            if (isMuted(target.playerId, speaker.playerId)) {
                // Mutes apply to paging and range delivery alike.
                continue; // Listener has muted this speaker
            }

            // Send packet (with paging flag if on frequency).
            VoiceFramePacket packet = range;
            if (pagingMatch) {
                // The flags are cloned so the caller's array is never changed, and padded to two
                // bytes. For example, null becomes {0x08, 3} and {0x01} becomes {0x09, 3}.
                byte[] flags = payloadFlags == null ? new byte[2] : payloadFlags.clone();
                if (flags.length < 2) {
                    byte[] tmp = new byte[2];
                    System.arraycopy(flags, 0, tmp, 0, flags.length);
                    flags = tmp;
                }
                flags[0] = (byte) (flags[0] | 0x08); // Bit 3 = paging mode
                // The second flag byte is always overwritten with 3, whatever the caller sent.
                flags[1] = 3;
                packet = new VoiceFramePacket(sessionId, sequence, frameBytes, flags);
            }
            sender.send(target.sessionId, packet);
        }
    }

    /** Expires inactive sessions and returns the removed session ids. */
    public List<Long> expireInactive(long nowNanos, long timeoutNanos) {
        // A zero or negative timeout turns expiry off.
        if (timeoutNanos <= 0L) {
            return Collections.emptyList();
        }

        // Ids are gathered before any removal, so the returned list is exactly the set that was
        // unregistered.
        List<Long> expired = new ArrayList<>();
        for (SessionState state : sessionsById.values()) {
            // The subtraction form keeps the comparison correct even if nanoTime wraps around.
            if (nowNanos - state.lastHeardNanos > timeoutNanos) {
                expired.add(state.sessionId);
            }
        }
        for (long sessionId : expired) {
            unregisterSession(sessionId);
        }
        return expired;
    }

    private boolean isMuted(UUID listenerId, UUID speakerId) {
        Set<UUID> muted = mutedByListener.get(listenerId);
        return muted != null && muted.contains(speakerId);
    }

    private static final class SessionState {
        private final long sessionId;
        private final UUID playerId;
        /**
         * These fields are volatile so updates from one thread are seen by routing threads.
         * Position and world are written separately.
         */
        private volatile Vec3 position;
        private volatile String worldKey;
        private volatile long lastHeardNanos;

        private SessionState(long sessionId, UUID playerId) {
            this.sessionId = sessionId;
            this.playerId = playerId;
            this.lastHeardNanos = System.nanoTime();
        }
    }
}
