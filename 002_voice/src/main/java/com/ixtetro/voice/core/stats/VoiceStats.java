/*
 * Keeps process-wide counters of relayed voice frames, relayed bytes, frames by kind, and frames
 * dropped for muting, zones or failed decryption. Relay code calls the on hooks as each event
 * happens, readers call the getters, and reset sets everything back to zero. Each counter is its
 * own AtomicLong with no lock across them, so a reader taking several values may see one counter
 * updated and another not yet.
 */
package com.ixtetro.voice.core.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lightweight, thread-safe voice relay statistics.
 * All counters are simple AtomicLongs — no synchronization overhead.
 */
public final class VoiceStats {

    private VoiceStats() {}

    private static final AtomicLong TOTAL_FRAMES_RELAYED = new AtomicLong(0);
    private static final AtomicLong TOTAL_BYTES_RELAYED = new AtomicLong(0);
    private static final AtomicLong WHISPER_FRAMES = new AtomicLong(0);
    private static final AtomicLong PRIORITY_FRAMES = new AtomicLong(0);
    private static final AtomicLong MEGAPHONE_FRAMES = new AtomicLong(0);
    private static final AtomicLong WALKIE_TALKIE_FRAMES = new AtomicLong(0);
    private static final AtomicLong ENCRYPTED_FRAMES = new AtomicLong(0);
    private static final AtomicLong MUTED_FRAMES_DROPPED = new AtomicLong(0);
    private static final AtomicLong ZONE_FRAMES_DROPPED = new AtomicLong(0);
    private static final AtomicLong DECRYPT_FAILED_FRAMES_DROPPED = new AtomicLong(0);


    /**
     * Counts one frame and adds its size to the byte total, e.g. three 120-byte frames give 3
     * frames and 360 bytes. The int size is widened to long before it is added.
     */
    public static void onFrameRelayed(int frameSize) {
        TOTAL_FRAMES_RELAYED.incrementAndGet();
        TOTAL_BYTES_RELAYED.addAndGet(frameSize);
    }

    /**
     * Category hooks change only their own counter, so a frame shows in the totals only if the
     * caller also calls onFrameRelayed.
     */
    public static void onWhisperFrame() {
        WHISPER_FRAMES.incrementAndGet();
    }

    public static void onPriorityFrame() {
        PRIORITY_FRAMES.incrementAndGet();
    }

    public static void onMegaphoneFrame() {
        MEGAPHONE_FRAMES.incrementAndGet();
    }

    public static void onWalkieTalkieFrame() {
        WALKIE_TALKIE_FRAMES.incrementAndGet();
    }

    public static void onEncryptedFrame() {
        ENCRYPTED_FRAMES.incrementAndGet();
    }

    /**
     * The drop hooks likewise change nothing but their own counter.
     */
    public static void onMutedFrameDropped() {
        MUTED_FRAMES_DROPPED.incrementAndGet();
    }

    public static void onZoneFrameDropped() {
        ZONE_FRAMES_DROPPED.incrementAndGet();
    }

    public static void onDecryptFailedFrameDropped() {
        DECRYPT_FAILED_FRAMES_DROPPED.incrementAndGet();
    }


    /**
     * Each getter reads one counter at the moment of the call, so several getters called together
     * do not form a consistent snapshot.
     */
    public static long totalFramesRelayed() { return TOTAL_FRAMES_RELAYED.get(); }
    public static long totalBytesRelayed() { return TOTAL_BYTES_RELAYED.get(); }
    public static long whisperFrames() { return WHISPER_FRAMES.get(); }
    public static long priorityFrames() { return PRIORITY_FRAMES.get(); }
    public static long megaphoneFrames() { return MEGAPHONE_FRAMES.get(); }
    public static long walkieTalkieFrames() { return WALKIE_TALKIE_FRAMES.get(); }
    public static long encryptedFrames() { return ENCRYPTED_FRAMES.get(); }

    public static long mutedFramesDropped() { return MUTED_FRAMES_DROPPED.get(); }
    public static long zoneFramesDropped() { return ZONE_FRAMES_DROPPED.get(); }
    public static long decryptFailedFramesDropped() { return DECRYPT_FAILED_FRAMES_DROPPED.get(); }

    /**
     * Reset all counters.
     */
    public static void reset() {
        // Counters are zeroed one at a time, so increments made while reset runs can be kept or
        // lost depending on which counters have already been cleared.
        TOTAL_FRAMES_RELAYED.set(0);
        TOTAL_BYTES_RELAYED.set(0);
        WHISPER_FRAMES.set(0);
        PRIORITY_FRAMES.set(0);
        MEGAPHONE_FRAMES.set(0);
        WALKIE_TALKIE_FRAMES.set(0);
        ENCRYPTED_FRAMES.set(0);
        MUTED_FRAMES_DROPPED.set(0);
        ZONE_FRAMES_DROPPED.set(0);
        DECRYPT_FAILED_FRAMES_DROPPED.set(0);
    }
}
