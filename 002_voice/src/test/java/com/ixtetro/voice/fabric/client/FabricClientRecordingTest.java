/*
 * Checks that pressing R twice records the client's own microphone for the time in between, saves
 * it as a WAV under the game directory, and tells the player the file name. Standard output is
 * captured, because the overlay and chat lines the client prints are what the test asserts on. The
 * WAV must be 48 kHz 16-bit mono and last about two seconds, and its loudness must show speech
 * rather than silence.
 */
package com.ixtetro.voice.fabric.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientMain;
import standin.net.ServerNetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FC6: the R key records the player's own voice to a WAV under the game directory and names the file. */
class FabricClientRecordingTest {
    @TempDir
    Path dir;

    @Test
    void recordKeyWritesOwnVoiceAndTellsTheFileName() throws Exception {
        System.setProperty("standin.microphone", HostProcess.speechWav(dir.resolve("speech.wav"), 10).toString());
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped before the client is built, so the System.out::println given to it
        // is bound to the capturing stream. The original is restored in finally.
        System.setOut(new PrintStream(shown, true));
        ClientMain client = new ClientMain("Alice", dir.resolve("alice"), System.out::println);
        client.boot();
        ServerNetwork server = FabricClientJoinTest.plainServer(null);
        try {
            client.connect("127.0.0.1:" + server.port());
            // The two key presses are about two seconds apart, which sets the expected length of
            // the recording.
            client.handleLine("key R");
            long until = System.nanoTime() + 2_000_000_000L;
            HostProcess.tickUntil(client, 3000, () -> System.nanoTime() > until);
            client.handleLine("key R");
            // This waits for the save message, because the file is only known to be written once
            // the message has been printed.
            HostProcess.tickUntil(client, 1000, () -> shown.toString().contains("Recording saved as"));
        } finally {
            client.quit();
            server.close();
            System.setOut(console);
        }

        // The single file must be the one whose name appears in the chat line.
        List<Path> files = Files.list(dir.resolve("alice/voxasvoice-recordings")).toList();
        assertEquals(1, files.size());
        assertTrue(shown.toString().contains("[overlay] Start recording"));
        assertTrue(shown.toString().contains("[chat] Recording saved as " + files.get(0).getFileName()));
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(files.get(0).toString()))) {
            assertTrue(wav.getFormat().matches(new AudioFormat(48000f, 16, 1, true, false)));
            byte[] pcm = wav.readAllBytes();
            // At 48000 samples a second and 2 bytes each, 96000 bytes make one second. For
            // example, 192000 bytes give 2.0 s.
            double seconds = pcm.length / 96000.0, sum = 0;
            // Each sample is little-endian, so the high byte is shifted and the low byte masked.
            // For example, bytes 0x10 and 0x02 give 0x0210, which is 528.
            for (int i = 0; i + 1 < pcm.length; i += 2) sum += Math.pow((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF)), 2);
            assertTrue(seconds > 1.5 && seconds < 2.5, "about two seconds: " + seconds);
            assertTrue(Math.sqrt(sum / (pcm.length / 2.0)) > 500, "the voice, not silence");
        }
    }
}
