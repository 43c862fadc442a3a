package com.ixtetro.voice.audio;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small jitter buffer for incoming Opus frames, keyed by sequence number.
 *
 * <p>Frames are held until they have aged by the target delay; {@link #popReady}
 * returns the next frame in sequence order, skipping frames that are too late.
 *
 * <p>Sequence numbers may wrap. Ordering uses signed int32 distance: a - b is
 * negative when a is before b on the wrap circle.
 */
public final class JitterBuffer {
    /** Backward jump larger than this (signed distance) is treated as a counter reset,
     * not a reorder we should drop. */
    private static final int RESTART_GAP = 3_000;

    public record Packet(int seq, long timeNanos, byte[] opusFrame) {
    }

    /**
     * Sorted by integer key, so firstEntry and pollFirstEntry return the lowest numeric sequence,
     * which does not follow the wrap order.
     */
    private final ConcurrentSkipListMap<Integer, Packet> buffer = new ConcurrentSkipListMap<>();
    private final AtomicInteger nextSeq = new AtomicInteger(0);
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final long targetDelayNanos;
    private final int reorderWindow;
    private final long maxLateNanos;

    public JitterBuffer(long targetDelayNanos, int reorderWindow) {
        this.targetDelayNanos = targetDelayNanos;
        this.reorderWindow = reorderWindow;
        // Frames older than four target delays are discarded unplayed; e.g. a 60 ms target gives a
        // 240 ms cutoff.
        this.maxLateNanos = targetDelayNanos * 4L;
    }

    public void push(int seq, long timeNanos, byte[] opusFrame) {
        if (opusFrame == null || opusFrame.length == 0) return;

        int expected = nextSeq.get();
        // Late frames within RESTART_GAP are dropped. With expected 5000, seq 4990 is ignored,
        // while seq 100 (gap 4900) starts a new epoch.
        if (initialized.get() && isBefore(seq, expected)) {
            int lateBy = expected - seq;
            if (lateBy > RESTART_GAP) {
                // Sequence restarted; drop stale buffer before accepting new epoch.
                buffer.clear();
                nextSeq.set(seq);
            } else {
                return;
            }
        }

        buffer.put(seq, new Packet(seq, timeNanos, opusFrame));
        // The first accepted frame fixes the starting sequence; compareAndSet lets only one
        // concurrent first push set it.
        if (!initialized.get() && initialized.compareAndSet(false, true)) {
            nextSeq.set(seq);
        }

        while (buffer.size() > reorderWindow * 2) buffer.pollFirstEntry();
    }

    /** True if {@code sequence} is before {@code reference} on the 2^32 sequence wheel. */
    private static boolean isBefore(int sequence, int reference) {
        // Signed subtraction handles wrap: sequence MAX_VALUE minus reference MIN_VALUE overflows
        // to -1, so MAX_VALUE counts as before.
        return sequence != reference && sequence - reference < 0;
    }

    public Optional<Packet> popReady(long nowNanos) {
        if (!initialized.get()) return Optional.empty();

        int expected = nextSeq.get();
        Packet packet;
        while (true) {
            packet = buffer.get(expected);
            if (packet == null) break;

            long age = nowNanos - packet.timeNanos();
            // An expected frame that aged past maxLateNanos is discarded and the cursor moves to
            // the next sequence.
            if (age > maxLateNanos) {
                buffer.remove(expected);
                expected = nextSeq.incrementAndGet();
                continue;
            }
            break;
        }

        if (packet != null) {
            long age = nowNanos - packet.timeNanos();
            if (age >= targetDelayNanos) {
                buffer.remove(expected);
                nextSeq.incrementAndGet();
                return Optional.of(packet);
            }
            return Optional.empty();
        }

        // A gap at the expected sequence does not stall playback: once the lowest buffered frame
        // has waited the target delay, playback jumps to it.
        Map.Entry<Integer, Packet> first = buffer.firstEntry();
        if (first != null) {
            Packet oldest = first.getValue();
            if (nowNanos - oldest.timeNanos() >= targetDelayNanos) {
                buffer.remove(first.getKey());
                nextSeq.set(first.getKey() + 1);
                return Optional.of(oldest);
            }
        }
        return Optional.empty();
    }
}
