package com.ixtetro.voice.core.recording;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side recordings of single players' voice, one 48 kHz mono 16-bit WAV per player under
 * {@code gameDir/voxasvoice-recordings}. Frames of players not being recorded cost one map lookup.
 * The WAV is written as the client's own recorder writes it.
 * A recording stops by itself before a frame would take it past the duration or size limit.
 */
public final class VoiceRecorder {
    private static final Logger LOGGER = Logger.getLogger("IxtetroVoice");
    private static final int WAV_HEADER_SIZE = 44;
    /** 48000 samples of 2 bytes each. */
    private static final int BYTES_PER_SECOND = 48_000 * 2;
    private static final DateTimeFormatter FILE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private static final Map<UUID, Recording> ACTIVE = new ConcurrentHashMap<>();
    private static volatile Path recordingsDir;
    private static volatile Function<byte[], short[]> opusDecoder;
    private static volatile long maxDurationMs = 15 * 60 * 1000L;
    private static volatile int maxFileSizeBytes = 100 * 1024 * 1024;

    private VoiceRecorder() {
    }

    public static void init(Path gameDir) {
        recordingsDir = gameDir.resolve("voxasvoice-recordings");
    }

    /** Decodes one Opus frame to 48 kHz mono PCM; an empty result skips the frame. */
    public static void setOpusDecoder(Function<byte[], short[]> decoder) {
        opusDecoder = decoder;
    }

    public static void configureLimits(long maxDurationMs, int maxFileSizeBytes) {
        VoiceRecorder.maxDurationMs = maxDurationMs;
        VoiceRecorder.maxFileSizeBytes = maxFileSizeBytes;
    }

    public static long maxRecordingSeconds() {
        return maxDurationMs / 1000L;
    }

    public static int maxRecordingMegabytes() {
        return maxFileSizeBytes / (1024 * 1024);
    }

    public static boolean isRecording(UUID player) {
        return ACTIVE.containsKey(player);
    }

    /** @return a copy of the players being recorded. */
    public static Set<UUID> activeRecordings() {
        return Set.copyOf(ACTIVE.keySet());
    }

    /**
     * Opens {@code voice_<name>_<time>.wav}, its header written with zero sizes until the stop.
     * Returns false if the player is already recorded or the file cannot be created.
     */
    public static synchronized boolean startRecording(UUID player, String playerName) {
        if (ACTIVE.containsKey(player)) return false;
        String safeName = playerName.replaceAll("[^A-Za-z0-9_-]", "_");
        Path file = recordingsDir.resolve("voice_" + safeName + "_" + LocalDateTime.now().format(FILE_FMT) + ".wav");
        try {
            Files.createDirectories(recordingsDir);
            RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw");
            raf.setLength(0);
            com.ixtetro.voice.client.audio.VoiceRecorder.writeWavHeader(raf, 0);
            ACTIVE.put(player, new Recording(file, raf));
            LOGGER.info("Voice recording started: " + file.getFileName());
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to start voice recording: " + file, e);
            return false;
        }
    }

    /** @return the saved file's name, or null when the player was not recorded or finalizing failed. */
    public static String stopRecording(UUID player) {
        Recording recording = ACTIVE.remove(player);
        return recording == null ? null : finish(recording);
    }

    private static String finish(Recording recording) {
        synchronized (recording) {
            recording.closed = true;
            try (RandomAccessFile raf = recording.raf) {
                raf.seek(0);
                com.ixtetro.voice.client.audio.VoiceRecorder.writeWavHeader(raf, recording.dataBytes);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to finalize voice recording: " + recording.file, e);
                return null;
            }
        }
        LOGGER.info("Voice recording saved: " + recording.file.getFileName() + " (" + recording.dataBytes + " bytes)");
        return recording.file.getFileName().toString();
    }

    /** Appends one decoded frame of {@code player}'s voice if the player is being recorded. */
    public static void feedFrame(UUID player, byte[] opusFrame) {
        Recording recording = ACTIVE.get(player);
        if (recording == null) return;
        short[] pcm = opusDecoder.apply(opusFrame);
        if (pcm.length == 0) return;
        byte[] bytes = com.ixtetro.voice.client.audio.VoiceRecorder.pcmToBytes(pcm);
        synchronized (recording) {
            if (recording.closed) return;
            long dataAfter = recording.dataBytes + bytes.length;
            if (WAV_HEADER_SIZE + dataAfter > maxFileSizeBytes || dataAfter * 1000L / BYTES_PER_SECOND > maxDurationMs) {
                LOGGER.info("Voice recording limit reached for " + player);
                if (ACTIVE.remove(player, recording)) finish(recording);
                return;
            }
            try {
                recording.raf.write(bytes);
                recording.dataBytes = dataAfter;
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Voice recording write error: " + recording.file, e);
                if (ACTIVE.remove(player, recording)) finish(recording);
            }
        }
    }

    private static final class Recording {
        private final Path file;
        private final RandomAccessFile raf;
        private long dataBytes;
        private boolean closed;

        private Recording(Path file, RandomAccessFile raf) {
            this.file = file;
            this.raf = raf;
        }
    }
}
