/*
 * Tracks smoothed RMS and peak levels of raw 16-bit little-endian audio for a level display, along
 * with silence and clipping states. feed() computes each buffer's levels in dBFS, blends them into
 * the smoothed values and updates two frame counters, and the getters expose the levels in dB or
 * scaled to 0..1. Nothing is measured while disabled, and enabling or disabling resets all state.
 */
package com.ixtetro.voice.client.audio;

public final class VoiceMeter {
    private static final VoiceMeter INSTANCE = new VoiceMeter();

    public static VoiceMeter get() {
        return INSTANCE;
    }

    private static final double DB_FLOOR = -60.0;
    private static final double DB_CEILING = 0.0;
    private static final double REF = 32768.0;

    /**
     * Weight kept from the previous value; lerp uses 1 - SMOOTH_RMS, so 70% of each new reading
     * goes in, e.g. -60 then -20 gives -32.
     */
    private static final double SMOOTH_RMS = 0.30;

    /**
     * Peak keeps only 15% of the old value, so it follows changes faster than RMS.
     */
    private static final double SMOOTH_PEAK = 0.15;

    /**
     * Frames in a row at or below -55 dBFS RMS that are needed before isSilent reports true.
     */
    private static final int SILENCE_FRAME_THRESHOLD = 75;

    private static final double CLIP_DB = -1.0;
    /**
     * Net count of frames whose peak is at or above -1 dBFS; each quieter frame takes one back, so
     * isClipping needs sustained clipping.
     */
    private static final int CLIP_FRAME_THRESHOLD = 10;

    private volatile double smoothedRmsDb  = DB_FLOOR;
    private volatile double smoothedPeakDb = DB_FLOOR;
    private volatile boolean enabled = false;
    private int silentFrameCount = 0;
    private int clippingFrameCount = 0;

    private VoiceMeter() {}

    public void feed(byte[] buffer, int length) {
        if (!enabled) return;

        int samples = length / 2;
        if (samples <= 0) {
            pushSilentFrame();
            return;
        }

        long sumSquares = 0;
        int peakAbs = 0;
        for (int i = 0; i < length - 1; i += 2) {
            short sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
            sumSquares += (long) sample * sample;
            int abs = Math.abs(sample);
            if (abs > peakAbs) peakAbs = abs;
        }

        double rms = Math.sqrt(sumSquares / (double) samples);
        double rmsDb  = toDbfs(rms);
        double peakDb = toDbfs(peakAbs);

        smoothedRmsDb  = lerp(smoothedRmsDb,  rmsDb,  1.0 - SMOOTH_RMS);
        smoothedPeakDb = lerp(smoothedPeakDb, peakDb, 1.0 - SMOOTH_PEAK);

        if (rmsDb <= DB_FLOOR + 5) {
            // Capping at threshold + 1 keeps the counter bounded, and one louder frame resets it
            // to zero.
            silentFrameCount = Math.min(silentFrameCount + 1, SILENCE_FRAME_THRESHOLD + 1);
        } else {
            silentFrameCount = 0;
        }

        if (peakDb >= CLIP_DB) {
            // Capped at 11, so two quieter frames bring it below the threshold of 10 again.
            clippingFrameCount = Math.min(clippingFrameCount + 1, CLIP_FRAME_THRESHOLD + 1);
        } else {
            clippingFrameCount = Math.max(clippingFrameCount - 1, 0);
        }
    }

    public void reset() {
        smoothedRmsDb  = DB_FLOOR;
        smoothedPeakDb = DB_FLOOR;
        // Starting above the threshold makes the meter report silence until a louder frame
        // arrives.
        silentFrameCount = SILENCE_FRAME_THRESHOLD + 1;
        clippingFrameCount = 0;
    }

    public double getRmsDb()  { return smoothedRmsDb; }
    public double getPeakDb() { return smoothedPeakDb; }

    public double getRmsNorm()  { return dbToNorm(smoothedRmsDb); }
    public double getPeakNorm() { return dbToNorm(smoothedPeakDb); }

    public boolean isSilent()   { return silentFrameCount >= SILENCE_FRAME_THRESHOLD; }
    public boolean isClipping() { return clippingFrameCount >= CLIP_FRAME_THRESHOLD; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        reset();
    }

    private static double toDbfs(double linear) {
        // Zero input, as from an all-zero frame, maps to the -60 floor rather than negative
        // infinity.
        if (linear <= 0.0) return DB_FLOOR;
        double db = 20.0 * Math.log10(linear / REF);
        if (Double.isNaN(db) || Double.isInfinite(db)) return DB_FLOOR;
        return Math.max(DB_FLOOR, Math.min(DB_CEILING, db));
    }

    /** Convert dBFS to a 0.0–1.0 value mapped over [DB_FLOOR, DB_CEILING]. */
    private static double dbToNorm(double db) {
        // -30 dB maps to 0.5, -60 to 0 and 0 to 1.
        return Math.max(0.0, Math.min(1.0, (db - DB_FLOOR) / (DB_CEILING - DB_FLOOR)));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private void pushSilentFrame() {
        // An empty buffer counts as a silent frame, so the levels decay toward the floor.
        smoothedRmsDb  = lerp(smoothedRmsDb,  DB_FLOOR, 1.0 - SMOOTH_RMS);
        smoothedPeakDb = lerp(smoothedPeakDb, DB_FLOOR, 1.0 - SMOOTH_PEAK);
        silentFrameCount = Math.min(silentFrameCount + 1, SILENCE_FRAME_THRESHOLD + 1);
        clippingFrameCount = Math.max(clippingFrameCount - 1, 0);
    }
}
