/*
 * Captures microphone audio on a virtual thread and turns each 20 ms frame into an outgoing voice
 * packet. start() launches captureLoop, which keeps a Java Sound line open through ensureLine and
 * openLine, reads 1920-byte frames and hands them to processFrame. shutdown() and setInputDevice()
 * steer that loop only through shared atomic flags, the generation counter and the static line.
 * processFrame updates the level readout and meter for every frame it gets. Then, if the mic mode,
 * push-to-talk and transmit state allow it, it applies gain control, recording, noise reduction,
 * Opus encoding and optional encryption before sending the frame with a sequence number and the
 * held modifier keys.
 */
package com.ixtetro.voice.client.audio;

import com.ixtetro.voice.IxtetroVoice;
import com.ixtetro.voice.audio.OpusCodec;
import com.ixtetro.voice.audio.SpectralDenoiser;
import com.ixtetro.voice.client.IxtetroKeybinds;
import com.ixtetro.voice.client.config.IxtetroVoiceConfig;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.concurrency.VoiceExecutors;
import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.net.VoiceNetClient;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;

/**
 * All state is static, so there is one capture pipeline per process.
 */
public final class VoiceCapture {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;
    /**
     * 960 samples at 48 kHz is 20 ms of audio; with 16-bit mono samples a full frame is 960 × 1 ×
     * 2 = 1920 bytes, the buffer size each read asks for.
     */
    private static final int FRAME_SAMPLES = 960;
    private static final int FRAME_BYTES = FRAME_SAMPLES * CHANNELS * 2;

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static final AtomicBoolean SHUTDOWN = new AtomicBoolean(false);
    private static final AtomicBoolean DEVICE_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean LINE_RESTART = new AtomicBoolean(false);
    private static final AtomicBoolean MIC_UNAVAILABLE = new AtomicBoolean(false);
    /**
     * Packet sequence number, advanced only when a frame gets as far as sendMicFrame, so frames
     * dropped earlier leave no gaps in the numbering.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(0);
    /** Bumped by each start and shutdown; a loop runs only while it holds the current value. */
    private static final AtomicInteger GENERATION = new AtomicInteger(0);
    /**
     * Latest frame level in whole dBFS, clamped to -60..0; -60 also stands for silence or an empty
     * read.
     */
    private static final AtomicInteger MIC_DB = new AtomicInteger(-60);
    private static volatile String inputDevice = "Default";
    private static volatile TargetDataLine line;
    /**
     * Handle of the running loop, kept so shutdown() can cancel and interrupt it.
     */
    private static Future<?> captureTask;
    private static final OpusCodec OPUS = new OpusCodec();
    private static final NoiseGate NOISE_GATE = new NoiseGate();
    private static final SpectralDenoiser DENOISER = new SpectralDenoiser();
    private static final VoiceAgc AGC = new VoiceAgc();
    /**
     * shutdown() sets this and lastBitrateKbps back to -1, so the next processed frame sees any
     * other configured value as a change and reapplies it.
     */
    private static volatile int lastNoiseReductionLevel = -1;
    private static int lastBitrateKbps = -1;

    private VoiceCapture() {
    }

    public static void start() {
        // The compare-and-set lets only one caller start a loop while one is marked running; later
        // calls return without effect.
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }
        SHUTDOWN.set(false);
        // The loop captures this generation number; any later start or shutdown bumps the counter
        // and the loop exits at its next check.
        int generation = GENERATION.incrementAndGet();
        captureTask = VoiceExecutors.submitVirtual(() -> captureLoop(generation));
    }

    public static void shutdown() {
        // The flags and generation change first so the loop's while condition fails at its next
        // check; the recorder, line and filter state are then released and reset.
        SHUTDOWN.set(true);
        GENERATION.incrementAndGet();
        RUNNING.set(false);
        VoiceRecorder.get().forceClose();
        closeLine();
        NOISE_GATE.reset();
        DENOISER.reset();
        AGC.reset();
        lastNoiseReductionLevel = -1;
        lastBitrateKbps = -1;
        if (captureTask != null) {
            // cancel(true) interrupts the capture thread, which can break it out of a sleep.
            captureTask.cancel(true);
            captureTask = null;
        }
    }

    public static void setInputDevice(String deviceName) {
        if (deviceName == null || deviceName.isBlank()) {
            inputDevice = "Default";
        } else {
            inputDevice = deviceName;
        }
        // Clearing the log flag lets a new unavailable device be warned about once, and the
        // restart flag makes the loop close the current line on its next pass so ensureLine opens
        // the chosen device.
        DEVICE_LOGGED.set(false);
        LINE_RESTART.set(true);
    }

    public static int getMicLevelDb() {
        return MIC_DB.get();
    }

    public static boolean isMicUnavailable() {
        return MIC_UNAVAILABLE.get();
    }

    private static void captureLoop(int generation) {
        // One reusable buffer per loop; processFrame and its helpers finish with it before the
        // next read overwrites it.
        byte[] buffer = new byte[FRAME_BYTES];
        int consecutiveZeroReads = 0;
        long lastPipelineErrorLogMs = 0L;
        try {
            // Each pass handles one frame; all three checks must hold, so shutdown, a cleared
            // running flag or a newer generation ends the loop.
            while (RUNNING.get() && !SHUTDOWN.get() && generation == GENERATION.get()) {
                if (LINE_RESTART.compareAndSet(true, false)) {
                    closeLine();
                }
                // No line could be opened: retry every 50 ms until a device appears or the loop is
                // stopped.
                if (!ensureLine()) {
                    sleepQuietly(50);
                    consecutiveZeroReads = 0;
                    continue;
                }
                int read;
                try {
                    read = line.read(buffer, 0, buffer.length);
                } catch (Exception e) {
                    IxtetroVoice.LOGGER.warn("Microphone read error: {}", e.getMessage());
                    closeLine();
                    sleepQuietly(500);
                    consecutiveZeroReads = 0;
                    continue;
                }
                // Empty reads are tolerated briefly with 10 ms pauses; the 51st in a row closes
                // the line and waits 500 ms so ensureLine reopens it, then the count starts over.
                if (read <= 0) {
                    if (++consecutiveZeroReads > 50) {
                        IxtetroVoice.LOGGER.warn("Microphone stopped providing data. Restarting line...");
                        closeLine();
                        sleepQuietly(500);
                        consecutiveZeroReads = 0;
                    } else {
                        sleepQuietly(10);
                    }
                    continue;
                }
                consecutiveZeroReads = 0;
                try {
                    processFrame(buffer, read);
                } catch (Throwable t) {
                    long nowMs = System.currentTimeMillis();
                    if (nowMs - lastPipelineErrorLogMs > 5000L) {
                        lastPipelineErrorLogMs = nowMs;
                        IxtetroVoice.LOGGER.warn("Voice capture pipeline error (frame dropped): {}", t.toString());
                    }
                    sleepQuietly(20);
                }
            }
        } finally {
            // Clearing RUNNING here lets start() launch a new loop even when this one ended on an
            // error. A loop that a newer start has replaced leaves the line and flag to the new one.
            if (generation == GENERATION.get()) {
                closeLine();
                RUNNING.set(false);
            }
        }
    }

    private static void processFrame(byte[] buffer, int read) {
        updateDbFromBuffer(buffer, read);
        VoiceMeter.get().feed(buffer, read);
        int micMode = IxtetroVoiceConfigManager.get().client().micMode();
        boolean forcedPtt = IxtetroVoiceConfigManager.get().server().forcedPtt();
        // Push-to-talk applies when the client selects it or the server forces it, and then the
        // frame is discarded unless the key is held; muted mode discards every frame just below.
        if (!((micMode == IxtetroVoiceConfig.MIC_MODE_PTT || forcedPtt) && !VoiceNetClient.isPushToTalkHeld())) {
            if (micMode == IxtetroVoiceConfig.MIC_MODE_MUTED) {
                return;
            }
            // Only frames taken while the client is transmitting go further; self-mute and
            // spectator mode also drop them.
            if (VoiceNetClient.isTransmitting()) {
                if (VoiceNetClient.isSelfMuted()) {
                    return;
                }
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.player != null && mc.player.isSpectator()) {
                    return;
                }
                short[] pcm = toPcm(buffer, read);
                if (pcm.length == 0) {
                    return;
                }
                // Gain control runs before recording, so the local recording holds level-adjusted
                // audio without noise reduction.
                AGC.process(pcm);
                VoiceRecorder.get().feed(pcm);
                int nrLevel = IxtetroVoiceConfigManager.get().client().noiseReductionLevel();
                // A changed level resets both filters so state built up under the old level is not
                // carried over.
                if (nrLevel != lastNoiseReductionLevel) {
                    NOISE_GATE.reset();
                    DENOISER.reset();
                    lastNoiseReductionLevel = nrLevel;
                }
                // Level 1 uses the gate alone; 2 and above run the spectral denoiser and then the
                // gate with that level; 0 or below leaves the audio untouched.
                if (nrLevel == 1) {
                    NOISE_GATE.process(pcm, 1);
                } else if (nrLevel >= 2) {
                    DENOISER.process(pcm, nrLevel);
                    NOISE_GATE.process(pcm, nrLevel);
                }
                // The encoder uses the lower of the server cap and the client choice, e.g. 64 and
                // 32 kbps gives 32, and is reconfigured only when that value changes.
                int bitrateKbps = Math.min(IxtetroVoiceConfigManager.get().server().maxBitrateKbps(), IxtetroVoiceConfigManager.get().client().clientBitrateKbps());
                if (bitrateKbps != lastBitrateKbps) {
                    OPUS.setBitrateKbps(bitrateKbps);
                    lastBitrateKbps = bitrateKbps;
                }
                byte[] frame = OPUS.encode(pcm, SAMPLE_RATE, CHANNELS);
                if (frame.length == 0) {
                    return;
                }
                // Frames over 4096 bytes are dropped; the same limit is checked again on the
                // encrypted frame.
                if (frame.length > 4096) {
                    IxtetroVoice.LOGGER.warn("Encoded Opus frame too large ({} bytes), dropping", frame.length);
                    return;
                }
                // Encrypt if an encryption key is set
                byte[] encryptionKey = VoiceNetClient.getEncryptionKey();
                // Only a 16-byte key enables encryption; a key of any other length sends the frame
                // as encoded.
                if (encryptionKey != null && encryptionKey.length == 16) {
                    frame = VoiceCrypto.encrypt(frame, encryptionKey);
                    if (frame.length > 4096) {
                        IxtetroVoice.LOGGER.warn("Encrypted Opus frame too large ({} bytes), dropping", frame.length);
                        return;
                    }
                }
                UUID localId = VoiceNetClient.getLocalPlayerId();
                if (localId == null) {
                    return;
                }
                // The sequence number is taken only now, after every drop check, and the modifier
                // flags are read from the keys at send time; priority and megaphone also need the
                // server to allow them.
                int seq = SEQ.getAndIncrement();
                boolean whisper = IxtetroKeybinds.WHISPER != null && IxtetroKeybinds.WHISPER.isDown();
                boolean priority = IxtetroKeybinds.PRIORITY != null && IxtetroKeybinds.PRIORITY.isDown() && VoiceNetClient.isServerPriorityAllowed();
                boolean megaphone = IxtetroKeybinds.MEGAPHONE != null && IxtetroKeybinds.MEGAPHONE.isDown() && VoiceNetClient.isServerMegaphoneAllowed();
                boolean wt = IxtetroKeybinds.WALKIE_TALKIE != null && IxtetroKeybinds.WALKIE_TALKIE.isDown();
                VoiceNetClient.sendMicFrame(localId, seq, System.nanoTime(), frame, whisper, priority, megaphone, wt);
                return;
            }
            return;
        }
    }

    private static boolean ensureLine() {
        // An open line is reused; otherwise any stale line is closed and a new one opened.
        if (line != null && line.isOpen()) {
            return true;
        }
        closeLine();
        TargetDataLine opened = openLine();
        if (opened == null) {
            // MIC_UNAVAILABLE reports each failed attempt, while the warning logs only once until
            // setInputDevice re-arms it.
            MIC_UNAVAILABLE.set(true);
            if (DEVICE_LOGGED.compareAndSet(false, true)) {
                IxtetroVoice.LOGGER.warn("Microphone input unavailable (device={})", inputDevice);
            }
            return false;
        }
        MIC_UNAVAILABLE.set(false);
        line = opened;
        // start() is needed for an opened line to begin delivering captured data to read().
        line.start();
        return true;
    }

    /**
     * Attempts to open and return a {@link TargetDataLine} for the configured microphone device.
     * Never throws — on failure {@code null} is returned so the caller can retry; unexpected errors are logged.
     */
    private static TargetDataLine openLine() {
        // 48 kHz, 16-bit, mono, signed, little-endian, matching the byte order that toPcm and the
        // level code decode.
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, CHANNELS, true, false);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        try {
            // A named device is matched to a mixer name ignoring case; the first matching mixer
            // that supports this line format is used.
            if (inputDevice != null && !"Default".equalsIgnoreCase(inputDevice)) {
                for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                    if (mixerInfo.getName().equalsIgnoreCase(inputDevice)) {
                        Mixer mixer = AudioSystem.getMixer(mixerInfo);
                        if (mixer.isLineSupported(info)) {
                            TargetDataLine target = (TargetDataLine) mixer.getLine(info);
                            target.open(format);
                            return target;
                        }
                    }
                }
                // Named device not found or unsupported — fall through to system default
            }
            if (!AudioSystem.isLineSupported(info)) {
                return null;
            }
            TargetDataLine target = (TargetDataLine) AudioSystem.getLine(info);
            target.open(format);
            return target;
        } catch (LineUnavailableException e) {
            return null;
        } catch (Throwable t) {
            IxtetroVoice.LOGGER.warn("Unexpected error opening microphone (device={}): {}", inputDevice, t.toString());
            return null;
        }
    }

    private static void closeLine() {
        // Stop and close errors are ignored, and line is nulled either way so ensureLine opens a
        // fresh one.
        if (line != null) {
            try {
                line.stop();
                line.close();
            } catch (Throwable ignored) {
            }
            line = null;
        }
    }

    // Warn only once so repeated odd-sized reads don't flood the log.
    private static final AtomicBoolean ODD_BYTE_WARNED = new AtomicBoolean(false);

    private static short[] toPcm(byte[] bytes, int length) {
        // An odd byte count loses its last byte, since a sample needs two; e.g. 5 bytes give 2
        // samples.
        int usableLength = Math.min(length, bytes.length);
        if (usableLength % 2 != 0) {
            if (ODD_BYTE_WARNED.compareAndSet(false, true)) {
                IxtetroVoice.LOGGER.warn("VoiceCapture: odd byte count {} from microphone read, truncating to even", usableLength);
            }
            usableLength--;
        }
        int samples = usableLength / 2;
        if (samples <= 0) {
            return new short[0];
        }
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Little-endian: bytes 0x34 then 0x12 become 0x1234 = 4660; the short cast makes 0xFF
            // then 0xFF become -1.
            int lo = bytes[i * 2] & 0xFF;
            int hi = bytes[i * 2 + 1] & 0xFF;
            pcm[i] = (short) (lo | (hi << 8));
        }
        return pcm;
    }

    private static void updateDbFromBuffer(byte[] buffer, int length) {
        // Empty or silent input drops the readout to the -60 floor.
        int samples = length / 2;
        if (samples <= 0) {
            MIC_DB.set(-60);
            return;
        }
        long sum = 0;
        for (int i = 0; i < length - 1; i += 2) {
            // The shifted high byte is sign-extended, which yields the signed 16-bit sample
            // directly.
            short sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
            sum += (long) sample * sample;
        }
        double rms = Math.sqrt(sum / (double) samples);
        if (rms <= 0) {
            MIC_DB.set(-60);
            return;
        }
        // dBFS relative to full scale 32768: an RMS of 328 gives about -40 dB and full scale gives
        // 0; the result is rounded and clamped to -60..0.
        double db = 20.0 * Math.log10(rms / 32768.0);
        if (Double.isNaN(db) || Double.isInfinite(db)) {
            MIC_DB.set(-60);
            return;
        }
        int clamped = Math.max(-60, Math.min(0, (int) Math.round(db)));
        MIC_DB.set(clamped);
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // Re-asserts the interrupt status instead of swallowing it; the loop itself stops
            // through its flag and generation checks.
            Thread.currentThread().interrupt();
        }
    }
}
