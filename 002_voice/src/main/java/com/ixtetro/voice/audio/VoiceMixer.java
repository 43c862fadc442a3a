package com.ixtetro.voice.audio;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the spatial gain and pan calculations used when positioning a remote
 * speaker's voice in 3-D world space relative to the local listener.
 *
 * <h2>What's here</h2>
 * <ul>
 *   <li>Constant-power stereo panning (centre pan = 0.707 per channel, not 0.5).</li>
 * </ul>
 */
public final class VoiceMixer {

    /** Immutable snapshot of the listener's world position and orientation axes. */
    public record ListenerState(Vec3 pos, Vec3 forward, Vec3 up) {
    }

    /**
     * Gain/pan values returned by {@link #computeGains}, together with the
     * source-to-listener distance.
     */
    public record SpatialGains(float leftGain, float rightGain, float gain, float pan, double dist) {
    }

    private VoiceMixer() {
    }

    /**
     * Calculates constant-power pan for a single speaker source.
     * <p>
     * Gain is fixed at 1. Pan is the dot product of the direction-to-speaker
     * unit vector and the listener's local right vector, clamped to [−1, 1];
     * left and right channel gains follow a constant-power law
     * {@code leftGain = sqrt(0.5 × (1 − pan))} to avoid the 3 dB dip at centre.
     * </p>
     *
     * @param speakerPos    the source's world position
     * @param listenerState snapshot of the listener's position and orientation axes
     * @param maxDist       maximum distance in blocks (not applied to the gain)
     * @return a {@link SpatialGains} with left/right gains, gain,
     *         pan value, and raw distance
     */
    public static SpatialGains computeGains(Vec3 speakerPos, ListenerState listenerState, double maxDist) {
        Vec3 dVec = speakerPos.subtract(listenerState.pos());
        double dist = dVec.length();
        // A speaker at the listener's position gets a zero direction, hence pan 0 and about 0.707
        // on each channel.
        Vec3 dir = dist > 1.0e-6 ? dVec.normalize() : Vec3.ZERO;
        float gain = 1.0f;
        Vec3 right = listenerState.forward().cross(listenerState.up());
        // A degenerate basis (forward parallel to up) yields a zero right vector and centred pan.
        right = right.lengthSqr() > 1.0e-6 ? right.normalize() : Vec3.ZERO;
        float pan = (float) Mth.clamp(dir.dot(right), -1.0, 1.0);
        // Pan 0 gives 0.707 per channel; pan 1 gives left 0 and right 1. left² + right² is always
        // 1 here.
        float leftGain = (float) (gain * Math.sqrt(0.5 * (1.0 - pan)));
        float rightGain = (float) (gain * Math.sqrt(0.5 * (1.0 + pan)));
        return new SpatialGains(leftGain, rightGain, gain, pan, dist);
    }
}
