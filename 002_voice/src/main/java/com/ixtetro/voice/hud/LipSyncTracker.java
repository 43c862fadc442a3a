/*
 * Turns decoded 16-bit PCM frames into a per-speaker mouth openness from 0 to 1, smoothed across
 * frames and faded out once frames stop arriving. All state sits in static concurrent maps, so
 * writers and readers on different threads share it without locks. feedPcm writes the level and a
 * timestamp, getOpenness applies the fade when read, and remove or clear drop entries. A separate
 * map from entity id to UUID is kept alongside for lookups.
 */
package com.ixtetro.voice.hud;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LipSyncTracker {
    private static final ConcurrentHashMap<UUID, Float> MOUTH_OPENNESS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> LAST_FEED_NANOS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, UUID> ENTITY_ID_TO_UUID = new ConcurrentHashMap<>();

    private static final float SMOOTHING = 0.3f;
    /**
     * 100 ms is both the grace period before fading starts and the length of the fade itself.
     */
    private static final long DECAY_NANOS = 100_000_000;
    /**
     * RMS bounds are in raw 16-bit sample units; below the threshold the mouth target is closed.
     */
    private static final float RMS_THRESHOLD = 300.0f;
    private static final float RMS_MAX = 8000.0f;

    private LipSyncTracker() {}

    public static void feedPcm(UUID speakerId, short[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        // A long sum is needed: one squared sample can reach 32768², about 1.07e9, so a few
        // samples would overflow an int.
        long sumSq = 0;
        for (short sample : pcm) {
            sumSq += (long) sample * sample;
        }
        float rms = (float) Math.sqrt((double) sumSq / pcm.length);
        float target;
        if (rms < RMS_THRESHOLD) {
            target = 0.0f;
        } else {
            // Linear map of the range above the threshold: rms 4150 gives (4150 - 300) / 7700 =
            // 0.5, and anything at or above 8000 clamps to 1.
            target = Math.min(1.0f, (rms - RMS_THRESHOLD) / (RMS_MAX - RMS_THRESHOLD));
        }

        Float prev = MOUTH_OPENNESS.get(speakerId);
        float current = prev != null ? prev : 0.0f;
        // Exponential smoothing moves 30% of the way each frame: starting at 0 with target 0.5
        // gives 0.15, then 0.255.
        float smoothed = current + SMOOTHING * (target - current);
        MOUTH_OPENNESS.put(speakerId, smoothed);
        LAST_FEED_NANOS.put(speakerId, System.nanoTime());
    }

    public static float getOpenness(UUID speakerId) {
        Float val = MOUTH_OPENNESS.get(speakerId);
        if (val == null) {
            return 0.0f;
        }
        Long lastFeed = LAST_FEED_NANOS.get(speakerId);
        if (lastFeed != null) {
            long elapsed = System.nanoTime() - lastFeed;
            if (elapsed > DECAY_NANOS) {
                // Example: 150 ms after the last feed the factor is 1 - 50/100 = 0.5, and from 200
                // ms it is 0; the stored value itself is not changed, so the next feed resumes
                // smoothing from it.
                float decay = 1.0f - Math.min(1.0f, ((float) (elapsed - DECAY_NANOS)) / DECAY_NANOS);
                return val * decay;
            }
        }
        return val;
    }

    public static void remove(UUID speakerId) {
        MOUTH_OPENNESS.remove(speakerId);
        LAST_FEED_NANOS.remove(speakerId);
    }

    /**
     * Entries here are removed only by clear(); remove(UUID) leaves this map alone.
     */
    public static void mapEntityId(int entityId, UUID uuid) {
        ENTITY_ID_TO_UUID.put(entityId, uuid);
    }

    public static UUID getUuidForEntityId(int entityId) {
        return ENTITY_ID_TO_UUID.get(entityId);
    }

    public static void clear() {
        MOUTH_OPENNESS.clear();
        LAST_FEED_NANOS.clear();
        ENTITY_ID_TO_UUID.clear();
    }
}
