package com.ixtetro.voice.fabric.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.net.Frame;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FC3 and FC4 end to end: Alice's microphone reads speech, her client sends it through the Fabric server (which
 * forces push-to-talk), and Bob's client plays it through OpenAL into a WAV file; so does Carol's, who muted Alice
 * in her settings, and Dave's, who set Alice's volume to 50 %. Out of range, Bob hears her megaphone. Last, Alice
 * talks beside Bob again, then Carol (no microphone, so silence) talks with priority (Right Alt) and Bob hears Alice
 * ducked. Each phase is a few seconds of wall time; the files are measured in the middle of each.
 */
class FabricClientVoiceTest {
    private static final double PHASE_SECONDS = 3.5;

    @TempDir
    Path dir;

    @Test
    void bobHearsAliceOnlyInRangeNotWhisperingFarWhileSheHoldsPushToTalkOrTheWalkieTalkieKeyDuckedUnderPriority() throws Exception {
        Path bobWav = dir.resolve("bob.wav");
        Path carolWav = dir.resolve("carol.wav");
        Path daveWav = dir.resolve("dave.wav");
        Files.writeString(dir.resolve("bob.conf"), "[general]\ndrivers=wave\n[wave]\nfile=" + bobWav + "\n");
        Files.writeString(dir.resolve("carol.conf"), "[general]\ndrivers=wave\n[wave]\nfile=" + carolWav + "\n");
        Files.writeString(dir.resolve("dave.conf"), "[general]\ndrivers=wave\n[wave]\nfile=" + daveWav + "\n");
        HostProcess.clientConfig(dir.resolve("carol"), 0, "\"" + Frame.offlineUuid("Alice") + "\": true");
        HostProcess.clientConfig(dir.resolve("bob"), 0, "");
        HostProcess.clientConfig(dir.resolve("dave"), 0, "", "\"" + Frame.offlineUuid("Alice") + "\": 50");
        Path speech = HostProcess.speechWav(dir.resolve("speech.wav"), 30);
        try (HostProcess server = new HostProcess("standin.host.FabricServerMain", List.of("-Dvoxasvoice.forcedPtt=true"),
                "0", dir.resolve("server").toString())) {
            int port = server.port();
            server.send("voxasvoice wt enable");
            server.send("voxasvoice wt create alpha");
            try (HostProcess bob = HostProcess.client("Bob", port, dir.resolve("bob"), Map.of("ALSOFT_CONF", dir.resolve("bob.conf").toString()));
                 HostProcess carol = HostProcess.client("Carol", port, dir.resolve("carol"), Map.of("ALSOFT_CONF", dir.resolve("carol.conf").toString()));
                 HostProcess dave = HostProcess.client("Dave", port, dir.resolve("dave"), Map.of("ALSOFT_CONF", dir.resolve("dave.conf").toString()));
                 HostProcess alice = HostProcess.client("Alice", port, dir.resolve("alice"), Map.of(), "-Dstandin.microphone=" + speech)) {
                bob.await("joined");
                carol.await("joined");
                dave.await("joined");
                alice.await("joined");
                long bobStart = started(bobWav);
                double carolLate = (started(carolWav) - bobStart) / 1e9;
                double daveLate = (started(daveWav) - bobStart) / 1e9;
                bob.send("/voxaswt tune alpha");
                alice.send("/voxaswt tune alpha");
                Thread.sleep(1000);

                double[] quiet = phase(bobStart);                        // forced push-to-talk, no key held
                alice.send("hold LEFT_ALT");
                double[] talking = phase(bobStart);                      // side by side, holding push-to-talk
                alice.send("hold LEFT_CONTROL");
                alice.send("tp 10 64 0");
                double[] whisper = phase(bobStart);                      // whispering 10 blocks away (whisper: a tenth of the range)
                alice.send("release LEFT_CONTROL");
                alice.send("tp 100 64 0");
                double[] outOfRange = phase(bobStart);                   // 100 blocks away (range 48)
                alice.send("hold N");
                double[] megaphone = phase(bobStart);                    // 100 blocks away through the megaphone (144)
                alice.send("release N");
                alice.send("release LEFT_ALT");
                alice.send("hold B");
                double[] walkieTalkie = phase(bobStart);                 // far away on the shared channel
                alice.send("release B");
                alice.send("tp 0 64 0");
                alice.send("hold LEFT_ALT");
                double[] beside = phase(bobStart);                       // beside Bob again
                carol.send("hold LEFT_ALT");
                carol.send("hold RIGHT_ALT");
                double[] ducked = phase(bobStart);                       // Carol, silent, talking with priority
                bob.send("quit");
                carol.send("quit");
                dave.send("quit");
                bob.await("\\[client\\] stopped");
                carol.await("\\[client\\] stopped");
                dave.await("\\[client\\] stopped");

                float[] heard = leftChannel(bobWav);
                assertTrue(rms(heard, quiet) < 0.001, "nothing without push-to-talk: " + rms(heard, quiet));
                assertTrue(rms(heard, talking) > 0.005, "Alice's voice in range: " + rms(heard, talking));
                assertTrue(rms(heard, whisper) < 0.001, "a whisper does not carry 10 blocks: " + rms(heard, whisper));
                assertTrue(rms(heard, outOfRange) < 0.001, "nothing out of range: " + rms(heard, outOfRange));
                assertTrue(rms(heard, megaphone) > 0.002, "the megaphone carries 100 blocks: " + rms(heard, megaphone));
                assertTrue(rms(heard, walkieTalkie) > 0.002, "the walkie-talkie counts as push-to-talk: " + rms(heard, walkieTalkie));
                double[] carolTalking = { talking[0] - carolLate, talking[1] - carolLate };
                assertTrue(rms(leftChannel(carolWav), carolTalking) < 0.001, "Carol, beside her, muted Alice in her settings");
                // VoiceEngine is handed Alice at Dave's 50 %, and sets the same 50 % again as her OpenAL source's gain.
                double[] daveTalking = { talking[0] - daveLate, talking[1] - daveLate };
                double submitted = rms(leftChannel(daveWav), daveTalking) / rms(heard, talking) / 0.5;
                assertTrue(submitted > 0.4 && submitted < 0.6, "Dave set Alice's volume to 50 %: " + submitted);
                double duck = rms(heard, ducked) / rms(heard, beside);
                assertTrue(duck > 0.2 && duck < 0.42, "Carol's priority ducks Alice to 0.3: " + duck);
            }
        }
    }

    /** Waits one phase and returns its middle second, in seconds since Bob's OpenAL started. */
    private static double[] phase(long bobStart) throws InterruptedException {
        double start = (System.nanoTime() - bobStart) / 1e9;
        Thread.sleep((long) (PHASE_SECONDS * 1000));
        double middle = start + PHASE_SECONDS / 2;
        return new double[] { middle - 0.6, middle + 0.6 };
    }

    /** When OpenAL began the wave file, in System.nanoTime(): now, less the time its samples written so far last. */
    private static long started(Path wav) throws IOException {
        long now = System.nanoTime();
        byte[] file = Files.readAllBytes(wav);
        int channels = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getShort(22);
        return now - (long) (file.length / 4.0 / channels / 48000 * 1e9);
    }

    private static double rms(float[] samples, double[] seconds) {
        int from = (int) (seconds[0] * 48000), to = Math.min(samples.length, (int) (seconds[1] * 48000));
        double sum = 0;
        for (int i = from; i < to; i++) sum += samples[i] * samples[i];
        return to > from ? Math.sqrt(sum / (to - from)) : 0;
    }

    /** The first channel of OpenAL Soft's wave output (32-bit float, interleaved). */
    private static float[] leftChannel(Path wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, pos = 12;
        while (pos + 8 <= b.limit()) {
            int id = b.getInt(pos), size = b.getInt(pos + 4);
            if (id == 0x20746d66) channels = b.getShort(pos + 10);           // "fmt "
            if (id == 0x61746164) {                                          // "data"
                int frames = Math.min(size, b.limit() - pos - 8) / 4 / channels;
                float[] left = new float[frames];
                for (int i = 0; i < frames; i++) left[i] = b.getFloat(pos + 8 + i * 4 * channels);
                return left;
            }
            pos += 8 + size + (size & 1);
        }
        throw new IOException("no data in " + wav);
    }
}
