package com.ixtetro.voice.audio;

import com.ixtetro.voice.IxtetroVoice;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * Thread-safe Opus encoder/decoder pair for voice capture and playback.
 *
 * <p>Fixed profile: 48 kHz mono, 960-sample (20 ms) frames,
 * {@code OPUS_APPLICATION_VOIP}, signal = voice, using Concentus (pure Java).
 *
 * <p>Concurrency: all codec calls are guarded by {@code this} monitor.
 */
public final class OpusCodec {

    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNELS = 1;

    private static final int DEFAULT_BITRATE = 64_000;

    /** 20 ms @ 48 kHz mono. */
    private static final int FRAME_SIZE = SAMPLE_RATE / 50;
    /** Size of the encoder output scratch buffer. */
    private static final int MAX_ENCODED_BYTES = 4096;

    private final OpusEncoder encoder;
    private final OpusDecoder decoder;
    /**
     * Scratch buffers are shared across calls, which is why every codec method is synchronized;
     * results are copied out of them.
     */
    private final byte[] encodeBuffer = new byte[MAX_ENCODED_BYTES];
    private final short[] decodeBuffer = new short[FRAME_SIZE * CHANNELS];
    /**
     * Holds the last bitrate applied, compared so that redundant encoder updates are skipped.
     */
    private volatile int bitrateBps = DEFAULT_BITRATE;

    public OpusCodec() {
        try {
            encoder = new OpusEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(DEFAULT_BITRATE);
            encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            // Mid complexity: cheap enough for real time.
            encoder.setComplexity(5);
            decoder = new OpusDecoder(SAMPLE_RATE, CHANNELS);
        } catch (OpusException e) {
            // Construction failure surfaces as an unchecked exception, so callers need no
            // OpusException handling.
            throw new IllegalStateException("Failed to initialize Opus codec", e);
        }
    }

    /**
     * Encodes one {@value #FRAME_SIZE}-sample frame from the start of {@code pcm}.
     * Returns an empty array for empty input or on failure.
     */
    public synchronized byte[] encode(short[] pcm, int sampleRate, int channels) {
        if (pcm == null || pcm.length == 0) return new byte[0];
        try {
            // Always encodes exactly FRAME_SIZE samples from offset 0, so pcm must hold at least
            // 960 samples. The sampleRate and channels arguments play no part here.
            int encoded = encoder.encode(pcm, 0, FRAME_SIZE, encodeBuffer, 0, encodeBuffer.length);
            if (encoded <= 0) return new byte[0];
            byte[] out = new byte[encoded];
            System.arraycopy(encodeBuffer, 0, out, 0, encoded);
            return out;
        } catch (OpusException e) {
            IxtetroVoice.LOGGER.warn("Opus encode failed", e);
            return new byte[0];
        }
    }

    /** Decodes one 20 ms frame; null or empty data yields an empty array. */
    public synchronized short[] decode(byte[] opusFrame, int sampleRate, int channels) {
        // Only 48 kHz mono is accepted; any other format throws rather than returning an empty
        // frame.
        if (sampleRate != SAMPLE_RATE || channels != CHANNELS) {
            throw new IllegalArgumentException("OpusCodec.decode: unsupported sampleRate=" + sampleRate
                    + " or channels=" + channels + " (expected " + SAMPLE_RATE + "/" + CHANNELS + ")");
        }
        if (opusFrame == null || opusFrame.length == 0) return new short[0];
        try {
            int decoded = decoder.decode(
                    opusFrame, 0, opusFrame.length, decodeBuffer, 0, FRAME_SIZE, false);
            if (decoded <= 0) return new short[0];
            short[] out = new short[decoded * CHANNELS];
            System.arraycopy(decodeBuffer, 0, out, 0, out.length);
            return out;
        } catch (OpusException e) {
            IxtetroVoice.LOGGER.warn("Opus decode failed", e);
            return new short[0];
        }
    }

    /** Applies an encoder bitrate change (in kbps); no-op when unchanged. */
    public synchronized void setBitrateKbps(int bitrateKbps) {
        // Clamped to 8–128 kbps; e.g. 200 becomes 128000 bps and 4 becomes 8000 bps.
        int clampedKbps = Math.max(8, Math.min(128, bitrateKbps));
        int targetBps = clampedKbps * 1000;
        if (targetBps == bitrateBps) return;
        encoder.setBitrate(targetBps);
        bitrateBps = targetBps;
    }
}
