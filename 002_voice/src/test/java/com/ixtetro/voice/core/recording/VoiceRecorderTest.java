/*
 * Boots the server runtime from a properties file that sets the duration and size limits. It then
 * feeds VoiceRecorder Opus frames of a 440 Hz tone and reads the resulting WAV back with
 * javax.sound. The checks cover the format, sample count and presence of the tone, that only a
 * player who is recording gets a file, and that each limit ends a recording.
 */
package com.ixtetro.voice.core.recording;

import com.ixtetro.voice.audio.OpusCodec;
import com.ixtetro.voice.core.server.ServerRuntimeBootstrap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Server recordings, set up the way the server boots them (real Opus decoder, limits from the properties file). */
class VoiceRecorderTest {
    /**
     * 960 samples is 20 ms at 48 kHz.
     */
    private static final int FRAME = 960;
    private final OpusCodec encoder = new OpusCodec();

    @TempDir
    Path dir;

    @Test
    void recordedFramesBecomeAWav() throws Exception {
        boot(900, 100);
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        assertTrue(VoiceRecorder.startRecording(alice, "Alice"));
        for (int i = 0; i < 10; i++) {
            VoiceRecorder.feedFrame(alice, toneFrame(i));
            // Bob never started recording, so his frames must be dropped and leave no file.
            VoiceRecorder.feedFrame(bob, toneFrame(i));
        }
        assertEquals(Set.of(alice), VoiceRecorder.activeRecordings());
        String name = VoiceRecorder.stopRecording(alice);
        assertNull(VoiceRecorder.stopRecording(alice), "nothing left to stop");
        assertFalse(VoiceRecorder.isRecording(alice));

        // Ten frames give 10 * 960 = 9600 samples.
        short[] pcm = readWav(dir.resolve("game/voxasvoice-recordings").resolve(name), 10 * FRAME);
        long energy = 0;
        for (short s : pcm) energy += Math.abs(s);
        // The mean absolute value of an 8000-amplitude sine is about 8000 * 2 / π ≈ 5093, far
        // above 500, while silence stays near 0.
        assertTrue(energy / pcm.length > 500, "the tone is in the file, not silence");
        try (var files = Files.list(dir.resolve("game/voxasvoice-recordings"))) {
            assertEquals(1, files.count(), "Bob, not recorded, left no file");
        }
    }

    @Test
    void limitsStopTheRecording() throws Exception {
        // One second at 20 ms per frame is 50 frames; the 51st is the one that crosses the limit.
        boot(1, 100);
        UUID alice = UUID.randomUUID();
        VoiceRecorder.startRecording(alice, "Alice");
        for (int i = 0; i < 50; i++) VoiceRecorder.feedFrame(alice, toneFrame(i));
        assertTrue(VoiceRecorder.isRecording(alice), "exactly one second fits");
        VoiceRecorder.feedFrame(alice, toneFrame(50));
        assertFalse(VoiceRecorder.isRecording(alice), "the duration limit stopped it");
        // The file holds exactly 50 frames, so the frame that crossed the limit was not written.
        readWav(onlyFile("Alice"), 50 * FRAME);

        // The size limit is a 44-byte WAV header plus five frames of 16-bit samples, 44 + 9600 =
        // 9644 bytes. The duration limit is set high enough that it is not reached.
        VoiceRecorder.configureLimits(60_000, 44 + 5 * FRAME * 2);
        UUID bob = UUID.randomUUID();
        VoiceRecorder.startRecording(bob, "Bob");
        // The sixth frame would exceed the size limit, so it stops the recording and the file
        // stays at exactly five frames.
        for (int i = 0; i < 6; i++) VoiceRecorder.feedFrame(bob, toneFrame(i));
        assertFalse(VoiceRecorder.isRecording(bob), "the size limit stopped it");
        assertEquals(44 + 5 * FRAME * 2, Files.size(onlyFile("Bob")));
        readWav(onlyFile("Bob"), 5 * FRAME);
    }

    private void boot(int maxSeconds, int maxMb) throws Exception {
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("voxasvoice-server.properties"),
            "recordingMaxDurationSeconds=" + maxSeconds + "\nrecordingMaxSizeMb=" + maxMb + "\n");
        // Recordings are written under the game directory's voxasvoice-recordings folder.
        ServerRuntimeBootstrap.init(config, dir.resolve("game"));
    }

    private Path onlyFile(String player) throws Exception {
        try (var files = Files.list(dir.resolve("game/voxasvoice-recordings"))) {
            // Recording files are named starting with voice_, then the player name and an
            // underscore.
            return files.filter(f -> f.getFileName().toString().startsWith("voice_" + player + "_")).findFirst().orElseThrow();
        }
    }

    private byte[] toneFrame(int index) {
        short[] pcm = new short[FRAME];
        for (int i = 0; i < FRAME; i++) {
            // The phase uses the absolute sample index index * FRAME + i, so consecutive frames
            // continue one sine without a jump.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (index * FRAME + i) / 48_000.0));
        }
        // Encodes the frame as mono at 48 kHz, which matches the format readWav expects.
        return encoder.encode(pcm, 48_000, 1);
    }

    private static short[] readWav(Path file, int expectedFrames) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat format = in.getFormat();
            assertEquals(48_000f, format.getSampleRate());
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
            assertFalse(format.isBigEndian());
            // For mono 16-bit audio, one frame is one sample, so the frame length equals the
            // sample count.
            assertEquals(expectedFrames, in.getFrameLength());
            short[] pcm = new short[expectedFrames];
            // Little-endian order matches the format checked above.
            ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            return pcm;
        }
    }
}
