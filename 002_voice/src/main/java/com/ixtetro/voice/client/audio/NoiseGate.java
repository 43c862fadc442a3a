package com.ixtetro.voice.client.audio;

/**
 * Voice Activity Detection (VAD) style noise gate.
 *
 * <h3>How it works</h3>
 * <ul>
 *   <li><b>Threshold-based gating</b> — the gate opens when the input
 *       level exceeds the threshold for the current gate level, and
 *       closes when the level drops below the threshold minus a
 *       per-level hysteresis band. The hysteresis prevents the gate from
 *       chattering right at the threshold boundary.</li>
 *   <li><b>Fast attack, gentle release</b> — the gate opens quickly
 *       (5 ms) so the first syllable of speech isn't clipped, and
 *       closes gradually (150 ms) so the tail of speech fades out
 *       instead of cutting off abruptly.</li>
 *   <li><b>Hold time</b> — after the level drops below the close
 *       threshold, the gate stays open for a short hold window
 *       (100 ms) before the release envelope starts, so it doesn't
 *       close mid-word on quiet consonants.</li>
 * </ul>
 *
 * <h3>Level mapping</h3>
 * <ul>
 *   <li><b>Level 0</b> — threshold -50 dB</li>
 *   <li><b>Level 1</b> — gentle: threshold -50 dB</li>
 *   <li><b>Level 2</b> — normal: threshold -45 dB</li>
 *   <li><b>Level 3</b> — aggressive: threshold -40 dB</li>
 * </ul>
 */
public final class NoiseGate {

    /** Audio sample rate. */
    private static final int SAMPLE_RATE = 48_000;

    /** Attack time in seconds — how fast the gate opens. */
    private static final float ATTACK_TIME = 0.005f;

    /** Release time in seconds — how fast the gate closes. */
    private static final float RELEASE_TIME = 0.15f;

    /** Hold time in seconds — gate stays open after signal drops. */
    private static final float HOLD_TIME = 0.1f;

    /**
     * Per-level open thresholds in dB. The gate opens when the input
     * RMS exceeds this value. Higher = more aggressive gating.
     */
    private static final float[] THRESHOLD_DB = { -50f, -50f, -45f, -40f };

    /**
     * Hysteresis offset in dB. The gate closes when the input drops
     * below (openThreshold - hysteresis). This prevents chattering
     * right at the threshold boundary.
     */
    private static final float[] HYSTERESIS_DB = { 6.0f, 6.0f, 6.0f, 8.0f };

    private float envelope = 0f;
    private boolean gateOpen = false;
    private int holdSamplesRemaining = 0;

    private final float attackCoeff;
    private final float releaseCoeff;
    private final int holdSamples;

    public NoiseGate() {
        // One-pole coefficient for a 5 ms time constant: 1 - exp(-1/240) ≈ 0.00415 per sample.
        // Release uses 7200 samples, giving ≈ 0.000139.
        this.attackCoeff = 1.0f - (float) Math.exp(-1.0 / (SAMPLE_RATE * ATTACK_TIME));
        this.releaseCoeff = 1.0f - (float) Math.exp(-1.0 / (SAMPLE_RATE * RELEASE_TIME));
        // 48000 × 0.1 = 4800 samples.
        this.holdSamples = (int) (SAMPLE_RATE * HOLD_TIME);
    }

    /**
     * Processes the given PCM buffer in-place with the specified gate
     * level. Levels outside 0–3 are clamped into that range.
     *
     * @param pcm   signed 16-bit PCM samples — mutated in-place
     * @param level gate level (0 to 3, higher = more aggressive)
     */
    public void process(short[] pcm, int level) {
        if (pcm == null || pcm.length == 0) return;

        // Compute the input RMS level in dB.
        float rmsDb = computeRmsDb(pcm);

        // Determine open/close thresholds for this level.
        int idx = Math.max(0, Math.min(3, level));
        float openThreshold = THRESHOLD_DB[idx];
        // For example, level 3 opens above -40 dB and closes below -48 dB.
        float closeThreshold = openThreshold - HYSTERESIS_DB[idx];

        // State machine: decide whether the gate should be open.
        if (!gateOpen && rmsDb > openThreshold) {
            // Signal rose above the open threshold — open the gate.
            gateOpen = true;
            holdSamplesRemaining = holdSamples;
        } else if (gateOpen && rmsDb >= closeThreshold) {
            // Signal is still above the close threshold — stay open
            // and reset the hold counter.
            holdSamplesRemaining = holdSamples;
        } else if (gateOpen && rmsDb < closeThreshold) {
            // Signal dropped below close threshold — count down the
            // hold timer. When it expires, allow the gate to close.
            holdSamplesRemaining = Math.max(0, holdSamplesRemaining - pcm.length);
            if (holdSamplesRemaining <= 0) {
                gateOpen = false;
            }
        }
        // If gate is closed and signal is below open threshold, stay closed.

        // Apply the envelope to the PCM samples.
        float targetEnvelope = gateOpen ? 1.0f : 0.0f;
        for (int i = 0; i < pcm.length; i++) {
            // Smooth envelope transition using attack or release coeff.
            float coeff = (targetEnvelope > envelope) ? attackCoeff : releaseCoeff;
            // From fully open, release reaches the 0.001 snap after about ln(1000) ≈ 6.9 time
            // constants, roughly 50 000 samples or 1 s.
            envelope += coeff * (targetEnvelope - envelope);

            // Snap to 0/1 at the extremes to avoid denormals.
            if (envelope < 0.001f) envelope = 0.0f;
            else if (envelope > 0.999f && targetEnvelope == 1.0f) envelope = 1.0f;

            // The envelope stays within 0–1, so the product cannot overflow a short; the cast
            // truncates toward zero.
            pcm[i] = (short) (pcm[i] * envelope);
        }
    }

    /**
     * Resets the gate state so a stale envelope doesn't carry over
     * into the next use.
     */
    public void reset() {
        envelope = 0f;
        gateOpen = false;
        holdSamplesRemaining = 0;
    }

    /**
     * Computes the RMS level of the buffer in dB relative to 16-bit
     * full scale (32768). Returns -96 dB for a silent buffer.
     */
    private static float computeRmsDb(short[] pcm) {
        long sum = 0;
        for (short s : pcm) {
            // Long accumulator: one full-scale sample squares to 2^30, so an int sum would
            // overflow after two samples.
            sum += (long) s * s;
        }
        double rms = Math.sqrt((double) sum / pcm.length);
        // Only an all-zero buffer takes this path. A nearly silent buffer can report below -96 dB,
        // e.g. a single ±1 among 960 samples gives about -120 dB.
        if (rms <= 0.0) return -96f;
        double db = 20.0 * Math.log10(rms / 32768.0);
        if (Double.isNaN(db) || Double.isInfinite(db)) return -96f;
        return (float) db;
    }
}
