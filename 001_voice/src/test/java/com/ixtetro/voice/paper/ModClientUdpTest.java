/*
 * Starts a server process and two client processes. One client's microphone plays generated
 * speech, and the other client's audio output goes to a WAV file. After both clients report a
 * connected UDP state, the test checks that the listening client holds an active UDP session on
 * the server. It then checks that its recorded audio is loud enough in a late window to show the
 * speech arrived.
 */
package com.ixtetro.voice.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.ixtetro.voice.fabric.client.HostProcess;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FC5 with PP18 and PP3 end to end: the Fabric client mod (standin.host.ClientMain) on the Paper server
 * (standin.host.PaperServerMain), each in its own JVM. Both clients complete the UDP hello with the plugin's relay;
 * Alice's microphone reads speech and Bob's OpenAL writes a WAV file, which holds her voice.
 */
class ModClientUdpTest {
    @TempDir
    Path dir;

    @Test
    void modClientsConnectToTheUdpRelayAndHearEachOther() throws Exception {
        // The plugin's data folder inside the server directory, where the edited config.yml is
        // placed.
        Path server = Files.createDirectories(dir.resolve("paper/plugins/VoxasVoice"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Swaps in a free port so runs do not collide. This only works if the bundled config
            // contains exactly "port: 24454"; otherwise replace changes nothing.
            Files.writeString(server.resolve("config.yml"), config.replace("port: 24454", "port: " + PaperHost.freeUdpPort()));
        }
        Path speech = HostProcess.speechWav(dir.resolve("speech.wav"), 20);
        Path bobWav = dir.resolve("bob.wav");
        // An OpenAL Soft config, passed to the listening client through ALSOFT_CONF, that selects
        // the wave driver, so playback is written to this file instead of a device.
        Files.writeString(dir.resolve("bob.conf"), "[general]\ndrivers=wave\n[wave]\nfile=" + bobWav + "\n");
        String debug = "-Dorg.slf4j.simpleLogger.log.voxasvoice=debug";
        try (HostProcess paper = new HostProcess("standin.host.PaperServerMain", Map.of(), List.of(), "0", dir.resolve("paper").toString())) {
            // await returns the match, and group 1 is the port the server printed.
            String address = "127.0.0.1:" + paper.await("Listening for stand-in clients on 127\\.0\\.0\\.1:(\\d+)").group(1);
            try (HostProcess bob = new HostProcess("standin.host.ClientMain", Map.of("ALSOFT_CONF", dir.resolve("bob.conf").toString()),
                         List.of(debug), "Bob", address, dir.resolve("bob").toString());
                 HostProcess alice = new HostProcess("standin.host.ClientMain", Map.of(), List.of("-Dstandin.microphone=" + speech, debug),
                         "Alice", address, dir.resolve("alice").toString())) {
                bob.await("\\[client\\] mods loaded");
                // Taken right after the listening client reports its mods loaded, this is the time
                // origin for the WAV window.
                long bobStart = System.nanoTime();
                bob.await("\\[VV-UDP\\] state=CONNECTED");
                alice.await("\\[VV-UDP\\] state=CONNECTED");
                // Gives the speaking client four seconds to send audio after both clients are
                // connected.
                Thread.sleep(4000);
                double end = (System.nanoTime() - bobStart) / 1e9;
                paper.send("voxasvoice check Bob");
                // The server's check command prints the session state, which must start with
                // "active".
                String session = paper.await("udpSession=(.*)").group(1);
                assertTrue(session.startsWith("active"), "Bob holds a UDP session: " + session);
                bob.send("quit");
                // The WAV is read only after the listening client reports it has stopped.
                bob.await("\\[client\\] stopped");
                // Measures from three seconds to one second before the recorded end, which falls
                // within the four seconds after both clients connected.
                assertTrue(rms(bobWav, end - 3, end - 1) > 0.005, "Bob hears Alice");
            }
        }
    }

    /** RMS of the first channel of OpenAL Soft's wave output (32-bit float) between two times in seconds. */
    private static double rms(Path wav, double from, double to) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 22 is the channel count in the fmt chunk. The chunk walk starts at 12, just past
        // the RIFF header.
        int channels = b.getShort(22), data = 12;
        while (b.getInt(data) != 0x61746164) data += 8 + b.getInt(data + 4);     // the "data" chunk
        data += 8;
        double sum = 0;
        int n = 0;
        // Seconds become frame indices at 48000 per second. A frame is four bytes times the
        // channel count, and the loop stops at the end of the file.
        for (int i = (int) (from * 48000); i < (int) (to * 48000) && data + i * 4 * channels < b.limit(); i++, n++) {
            float v = b.getFloat(data + i * 4 * channels);
            sum += v * v;
        }
        // Returns 0 when the window holds no samples, for example when the file is shorter than
        // the window.
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }
}
