/*
 * Feeds square-wave frames of fixed amplitude through NoiseGate and VoiceAgc and checks the peak
 * of the output. The assertions therefore depend only on how each stage scales amplitude over
 * time. Both stages change the array they are given in place.
 */
package com.ixtetro.voice.client.audio;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The noise gate and the automatic gain control the microphone frames pass through (20 ms frames at 48 kHz). */
class GainStagesTest {
    @Test
    void gatePassesSpeechHoldsThroughAShortPauseThenFadesNoiseOut() {
        NoiseGate gate = new NoiseGate();
        // Five frames of loud tone open the gate before any frame is measured.
        for (int i = 0; i < 5; i++) gate.process(tone(3000), 2);
        assertEquals(3000, peak(process(gate, tone(3000))), 1, "speech passes unchanged");
        assertEquals(10, peak(process(gate, tone(10))), 1, "held open through the first 100 ms of quiet");
        // Sixty more quiet frames are 1.2 s, far past the hold period.
        for (int i = 0; i < 60; i++) gate.process(tone(10), 2);
        assertEquals(0, peak(process(gate, tone(10))), "then closed");

        NoiseGate gentle = new NoiseGate();
        NoiseGate aggressive = new NoiseGate();
        short[] gentleOut = tone(230);
        short[] aggressiveOut = tone(230);
        for (int i = 0; i < 10; i++) {
            // process works in place, so after the loop each variable holds the tenth processed
            // frame.
            gentle.process(gentleOut = tone(230), 1);
            aggressive.process(aggressiveOut = tone(230), 3);
        }
        assertEquals(230, peak(gentleOut), "about -43 dB passes the gentle level");
        assertEquals(0, peak(aggressiveOut), "and is gated by the aggressive one");
    }

    @Test
    void agcSlowlyLiftsQuietSpeechAndSoftLimitsLoudSpeech() {
        VoiceAgc agc = new VoiceAgc();
        short[] frame = tone(1000);
        // 3000 frames are 60 s of steady tone, long enough for a slow gain change to settle.
        for (int i = 0; i < 3000; i++) frame = process(agc, tone(1000));
        assertTrue(peak(frame) > 3000 && peak(frame) <= 4200, "lifted towards the target level: " + peak(frame));

        VoiceAgc fresh = new VoiceAgc();
        int loud = peak(process(fresh, tone(32767)));
        // 27852 is about 85 % of full scale, 0.85 × 32767.
        assertTrue(loud > 27852 && loud < 32767, "above the knee, below clipping: " + loud);
    }

    private static short[] process(NoiseGate gate, short[] pcm) {
        gate.process(pcm, 2);
        return pcm;
    }

    private static short[] process(VoiceAgc agc, short[] pcm) {
        agc.process(pcm);
        return pcm;
    }

    /** A 20 ms square wave of the given amplitude. */
    private static short[] tone(int amplitude) {
        short[] pcm = new short[960];
        // Each half period is 24 samples, so the wave repeats every 48 samples. At 48 kHz that is
        // 1 kHz, or 20 cycles per frame.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((i / 24) % 2 == 0 ? amplitude : -amplitude);
        return pcm;
    }

    /**
     * Math.abs works on the int-promoted sample, so -32768 reads as 32768 rather than overflowing.
     */
    private static int peak(short[] pcm) {
        int peak = 0;
        for (short s : pcm) peak = Math.max(peak, Math.abs(s));
        return peak;
    }
}
