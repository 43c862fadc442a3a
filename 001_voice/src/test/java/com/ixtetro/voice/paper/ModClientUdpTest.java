package com.ixtetro.voice.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        Path server = Files.createDirectories(dir.resolve("paper/plugins/VoxasVoice"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(server.resolve("config.yml"), config.replace("port: 24454", "port: " + PaperHost.freeUdpPort()));
        }
        Path speech = speechWav(dir.resolve("speech.wav"));
        Path bobWav = dir.resolve("bob.wav");
        Files.writeString(dir.resolve("bob.conf"), "[general]\ndrivers=wave\n[wave]\nfile=" + bobWav + "\n");
        String debug = "-Dorg.slf4j.simpleLogger.log.voxasvoice=debug";
        try (Proc paper = new Proc(Map.of(), "standin.host.PaperServerMain", "0", dir.resolve("paper").toString())) {
            String address = "127.0.0.1:" + paper.await("Listening for stand-in clients on 127\\.0\\.0\\.1:(\\d+)").group(1);
            try (Proc bob = new Proc(Map.of("ALSOFT_CONF", dir.resolve("bob.conf").toString()), debug,
                         "standin.host.ClientMain", "Bob", address, dir.resolve("bob").toString());
                 Proc alice = new Proc(Map.of("ALSOFT_DRIVERS", "null"), "-Dstandin.microphone=" + speech, debug,
                         "standin.host.ClientMain", "Alice", address, dir.resolve("alice").toString())) {
                bob.await("\\[client\\] mods loaded");
                long bobStart = System.nanoTime();
                bob.await("\\[VV-UDP\\] state=CONNECTED");
                alice.await("\\[VV-UDP\\] state=CONNECTED");
                Thread.sleep(4000);
                double end = (System.nanoTime() - bobStart) / 1e9;
                paper.send("voxasvoice check Bob");
                String session = paper.await("udpSession=(.*)").group(1);
                assertTrue(session.startsWith("active"), "Bob holds a UDP session: " + session);
                bob.send("quit");
                bob.await("\\[client\\] stopped");
                assertTrue(rms(bobWav, end - 3, end - 1) > 0.005, "Bob hears Alice");
            }
        }
    }

    /** RMS of the first channel of OpenAL Soft's wave output (32-bit float) between two times in seconds. */
    private static double rms(Path wav, double from, double to) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        int channels = b.getShort(22), data = 12;
        while (b.getInt(data) != 0x61746164) data += 8 + b.getInt(data + 4);     // the "data" chunk
        data += 8;
        double sum = 0;
        int n = 0;
        for (int i = (int) (from * 48000); i < (int) (to * 48000) && data + i * 4 * channels < b.limit(); i++, n++) {
            float v = b.getFloat(data + i * 4 * channels);
            sum += v * v;
        }
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }

    /** 48 kHz mono 16-bit speech-like sound: harmonics of a wandering pitch, in syllables, 20 s. */
    private static Path speechWav(Path file) throws IOException {
        byte[] pcm = new byte[48000 * 2 * 20];
        double phase = 0;
        for (int i = 0; i < pcm.length / 2; i++) {
            double t = i / 48000.0;
            phase += 2 * Math.PI * (140 + 40 * Math.sin(2 * Math.PI * 0.7 * t)) / 48000.0;
            double envelope = t % 1.5 > 1.2 ? 0 : Math.sqrt(Math.max(0, Math.sin(2 * Math.PI * 4 * t)));
            double voice = 0;
            for (int k = 1; k < 12; k++) voice += Math.sin(k * phase) / k;
            short s = (short) Math.max(-32767, Math.min(32767, 6000 * envelope * voice));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(48000f, 16, 1, true, false);
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm),
                format, pcm.length / 2), javax.sound.sampled.AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    /** A host in its own JVM with this test's classpath: JVM options, then the main class and its arguments. */
    private static final class Proc implements AutoCloseable {
        final Process process;
        final PrintWriter console;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Proc(Map<String, String> env, String... command) throws IOException {
            List<String> line = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path")));
            line.addAll(List.of(command));
            ProcessBuilder builder = new ProcessBuilder(line).redirectErrorStream(true);
            builder.environment().remove("ALSOFT_DRIVERS");
            builder.environment().putAll(env);
            process = builder.start();
            console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = in.readLine()) != null; ) lines.add(l);
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) {
            console.println(line);
        }

        Matcher await(String regex) throws InterruptedException {
            Pattern pattern = Pattern.compile(regex);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            while (System.nanoTime() < deadline) {
                String l = lines.poll(100, TimeUnit.MILLISECONDS);
                Matcher m = l == null ? null : pattern.matcher(l);
                if (m != null && m.find()) return m;
            }
            return fail("no line matching " + regex);
        }

        @Override
        public void close() throws InterruptedException {
            send("stop");
            send("quit");
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
