/*
 * Drives JitterBuffer with nanosecond timestamps and checks which sequence numbers popReady
 * releases at a given time. The cases cover ordering, waiting for the target delay, dropping late
 * or repeated frames, and a restart of the sender's counter.
 */
package com.ixtetro.voice.audio;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JitterBufferTest {
    /**
     * Nanoseconds in a millisecond. Every time handed to the buffer is in nanoseconds.
     */
    private static final long MS = 1_000_000L;
    private static final byte[] FRAME = {1};

    @Test
    void framesComeOutInSequenceOrderOnceTheyWaitedTheTargetDelay() {
        JitterBuffer buffer = new JitterBuffer(60 * MS, 8);
        buffer.push(10, 0, FRAME);
        buffer.push(12, MS, FRAME);
        buffer.push(11, 2 * MS, FRAME);
        // Frame 10 arrived at 0 and has waited only 59 ms, so nothing is due yet. At 70 ms all
        // three are due, and 11 comes out before 12 even though it arrived later.
        assertTrue(buffer.popReady(59 * MS).isEmpty());
        assertEquals(List.of(10, 11, 12), drain(buffer, 70 * MS));
    }

    @Test
    void lateFramesAreDroppedGapsAreSkippedAndACounterResetStartsAgain() {
        JitterBuffer buffer = new JitterBuffer(60 * MS, 8);
        buffer.push(1, 0, FRAME);
        assertEquals(List.of(1), drain(buffer, 60 * MS));
        buffer.push(1, 70 * MS, FRAME);                      // already played
        buffer.push(3, 100 * MS, FRAME);                     // 2 never comes
        assertEquals(List.of(3), drain(buffer, 160 * MS));
        buffer.push(4, 200 * MS, FRAME);
        // At 470 ms frame 4 has waited 270 ms, more than 4 × 60 = 240, so it is dropped, while 5
        // has waited only 70 ms and plays.
        buffer.push(5, 400 * MS, FRAME);
        assertEquals(List.of(5), drain(buffer, 470 * MS), "4 waited over four target delays");
        buffer.push(-4000, 500 * MS, FRAME);                  // the sender's counter restarted
        assertEquals(List.of(-4000), drain(buffer, 560 * MS));
    }

    private static List<Integer> drain(JitterBuffer buffer, long now) {
        List<Integer> out = new ArrayList<>();
        for (var p = buffer.popReady(now); p.isPresent(); p = buffer.popReady(now)) out.add(p.get().seq());
        return out;
    }
}
