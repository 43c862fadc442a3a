/*
 * Thread-safe counters for the voice bridge: frames in and out, dropped frames (as a total and per
 * reason), invalid tokens, relay scan totals and a latency histogram of relay passes. Writers call
 * the increment and observe methods from any thread, and readers take snapshots through the plain
 * getters. The getters for the two arrays copy them one slot at a time.
 */
package com.ixtetro.voice.paper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class BridgeMetrics {
    /**
     * Each constant's ordinal indexes dropByReason. The array is sized from values().length, so a
     * new constant gets its own counter automatically.
     */
    enum DropReason {
        RATE_LIMIT,
        QUEUE_FULL,
        QUEUE_FAIR,
        INVALID_TOKEN,
        SOURCE_MISMATCH,
        TOKEN_EXPIRED,
        REPLAY,
        PROTOCOL_MISMATCH,
        FORCED_PTT,
        MUTED,
        OTHER
    }

    private final AtomicInteger activeSessions = new AtomicInteger();
    private final AtomicLong framesIn = new AtomicLong();
    private final AtomicLong framesOut = new AtomicLong();
    private final AtomicLong drops = new AtomicLong();
    private final AtomicLong invalidTokens = new AtomicLong();

    private final AtomicLong relayScanCount = new AtomicLong();
    private final AtomicLong relayTimeNanos = new AtomicLong();
    /**
     * Six buckets, one for each threshold range in observeRelay; the last bucket is open-ended and
     * holds every pass of 2 ms or more.
     */
    private final AtomicLong[] relayHistogram = new AtomicLong[] {
        new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong()
    };
    private final AtomicLong[] dropByReason = new AtomicLong[DropReason.values().length];

    /**
     * Every slot is filled here so the increment methods never meet a null AtomicLong.
     */
    BridgeMetrics() {
        for (int i = 0; i < dropByReason.length; i++) {
            dropByReason[i] = new AtomicLong();
        }
    }

    void setActiveSessions(int value) {
        // Negative values are stored as 0, so the gauge never reads below zero.
        activeSessions.set(Math.max(0, value));
    }

    void incrementFramesIn() {
        framesIn.incrementAndGet();
    }

    void incrementFramesOut(long count) {
        // Zero and negative counts are ignored, so this counter only grows.
        if (count > 0L) {
            framesOut.addAndGet(count);
        }
    }

    /**
     * Counts the drop under OTHER. Since both overloads bump the total and exactly one reason, the
     * total stays equal to the sum of the per-reason counters.
     */
    void incrementDrops() {
        drops.incrementAndGet();
        dropByReason[DropReason.OTHER.ordinal()].incrementAndGet();
    }

    void incrementDrops(DropReason reason) {
        drops.incrementAndGet();
        dropByReason[reason.ordinal()].incrementAndGet();
    }

    void incrementInvalidTokens() {
        invalidTokens.incrementAndGet();
    }

    /**
     * Adds only positive values. A pass with elapsedNanos of 0 adds to neither the time total nor
     * the histogram. Example: 300_000 ns fails the < 250_000 test but passes < 500_000, so it
     * lands in bucket 2.
     */
    void observeRelay(int scannedTargets, long elapsedNanos) {
        if (scannedTargets > 0) {
            relayScanCount.addAndGet(scannedTargets);
        }
        if (elapsedNanos > 0L) {
            relayTimeNanos.addAndGet(elapsedNanos);

            int bucket;
            if (elapsedNanos < 100_000L) {         // < 0.1ms
                bucket = 0;
            } else if (elapsedNanos < 250_000L) {  // < 0.25ms
                bucket = 1;
            } else if (elapsedNanos < 500_000L) {  // < 0.5ms
                bucket = 2;
            } else if (elapsedNanos < 1_000_000L) { // < 1ms
                bucket = 3;
            } else if (elapsedNanos < 2_000_000L) { // < 2ms
                bucket = 4;
            } else {
                bucket = 5;
            }
            relayHistogram[bucket].incrementAndGet();
        }
    }

    int activeSessions() {
        return activeSessions.get();
    }

    long framesIn() {
        return framesIn.get();
    }

    long framesOut() {
        return framesOut.get();
    }

    long drops() {
        return drops.get();
    }

    long invalidTokens() {
        return invalidTokens.get();
    }

    long relayScanCount() {
        return relayScanCount.get();
    }

    long relayTimeNanos() {
        return relayTimeNanos.get();
    }

    long[] relayHistogram() {
        // Slots are read one by one, so increments made during the copy can appear in some slots
        // and not others.
        long[] copy = new long[relayHistogram.length];
        for (int i = 0; i < relayHistogram.length; i++) {
            copy[i] = relayHistogram[i].get();
        }
        return copy;
    }

    long[] dropByReason() {
        long[] copy = new long[dropByReason.length];
        for (int i = 0; i < dropByReason.length; i++) {
            copy[i] = dropByReason[i].get();
        }
        return copy;
    }
}
