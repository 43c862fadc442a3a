package com.ixtetro.voice.client.audio;

/**
 * Automatic gain control (AGC) for voice capture.
 *
 * <h3>Algorithm</h3>
 * <ul>
 *   <li>Per-frame RMS measurement on signed 16-bit PCM</li>
 *   <li>Linear gain applied to bring RMS toward {@link #TARGET_RMS}</li>
 *   <li>One-pole envelope on the gain itself: gain is cut faster than
 *       it is boosted, so only sustained sub-target signal is
 *       lifted</li>
 *   <li>Soft output limiter above ±{@link #LIMITER_KNEE}</li>
 * </ul>
 */
final class VoiceAgc {

    /** Target RMS in 16-bit sample units. */
    private static final float TARGET_RMS = 4128.768f;

    /** Maximum gain we'll apply — caps amplification of mic-noise. */
    private static final float MAX_GAIN = 8.0f;

    /** Minimum gain — the AGC never attenuates. */
    private static final float MIN_GAIN = 1.0f;

    /**
     * One-pole envelope coefficients per frame. The larger one is used
     * when the gain must drop, the smaller one when it rises, so gain
     * isn't pumped up during natural pauses.
     */
    private static final float ATTACK_COEFF = 0.005f;
    private static final float RELEASE_COEFF = 0.0005f;

    /** Soft output limiter knee (0.85 of 32767) — above this the signal is soft-clipped. */
    private static final float LIMITER_KNEE = 27851.951f;

    /** Current applied gain. Smoothed across frames. */
    private float envelope = 1.0f;

    /** Reset the gain to unity so a new session doesn't inherit old gain. */
    void reset() {
        envelope = 1.0f;
    }

    /** Apply AGC to {@code pcm} in place. */
    void process(short[] pcm) {
        if (pcm == null || pcm.length == 0) return;

        // Compute RMS in float domain.
        long sumSq = 0;
        for (short s : pcm) {
            sumSq += (long) s * s;
        }
        float rms = (float) Math.sqrt((double) sumSq / pcm.length);

        // Target gain = TARGET_RMS / rms, clamped to MIN/MAX. When
        // RMS is essentially silence we hold the existing gain (don't
        // pump up the noise floor on every idle frame).
        float desiredGain;
        // Near-silent frames set the target to the current gain, so the envelope does not move.
        if (rms < 1.0f) {
            desiredGain = envelope;
        } else {
            desiredGain = TARGET_RMS / rms;
            // Gain only boosts: RMS 1000 wants ×4.13, while RMS 10000 wants 0.41, clamped to 1,
            // leaving loud input to the limiter.
            desiredGain = Math.max(MIN_GAIN, Math.min(MAX_GAIN, desiredGain));
        }

        // Smooth toward desired gain: faster when cutting (too loud),
        // slower when boosting so room tone isn't pumped up every breath.
        float coeff = desiredGain < envelope ? ATTACK_COEFF : RELEASE_COEFF;
        // Applied once per call, not per sample. Boosting closes about 1/2000 of the gap each
        // call, and cutting closes 1/200.
        envelope += coeff * (desiredGain - envelope);
        envelope = Math.max(MIN_GAIN, Math.min(MAX_GAIN, envelope));

        // Apply gain + soft limiter.
        for (int i = 0; i < pcm.length; i++) {
            float v = pcm[i] * envelope;
            // Soft tanh-style knee above LIMITER_KNEE, compressing the
            // excess into the headroom left up to 32767 instead of
            // hard-clipping.
            if (v > LIMITER_KNEE) {
                float excess = (v - LIMITER_KNEE) / (32767.0f - LIMITER_KNEE);
                v = LIMITER_KNEE + (32767.0f - LIMITER_KNEE) * tanhApprox(excess);
            } else if (v < -LIMITER_KNEE) {
                float excess = (-v - LIMITER_KNEE) / (32767.0f - LIMITER_KNEE);
                v = -LIMITER_KNEE - (32767.0f - LIMITER_KNEE) * tanhApprox(excess);
            }
            // tanhApprox exceeds 1 once its argument passes 3 (e.g. 4 → 172/171), so this clamp
            // keeps the result within short range.
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
        }
    }

    /** Rational approximation of tanh. */
    private static float tanhApprox(float x) {
        float x2 = x * x;
        // Equals exactly 1 at x = 3 and about 0.778 at x = 1.
        return x * (27.0f + x2) / (27.0f + 9.0f * x2);
    }
}
