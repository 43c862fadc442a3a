package com.ixtetro.voice.fabric.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.host.ClientMain;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A stand-in host (a server, or a second game client) in its own JVM with this test's classpath, its console
 * driven through standard input and read from standard output; and ticking for the client under test. Also used by
 * 001_voice's tests for the Paper server.
 */
public final class HostProcess implements AutoCloseable {
    private final Process process;
    private final PrintWriter console;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    HostProcess(String mainClass, List<String> jvmOptions, String... args) throws IOException {
        this(mainClass, java.util.Map.of(), jvmOptions, args);
    }

    public HostProcess(String mainClass, java.util.Map<String, String> env, List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // OpenAL plays to no device, unless a config (e.g. the wave writer) is given.
        builder.environment().put("ALSOFT_DRIVERS", "null");
        if (env.containsKey("ALSOFT_CONF")) builder.environment().remove("ALSOFT_DRIVERS");
        builder.environment().putAll(env);
        process = builder.start();
        console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A Fabric server with the mod on a free loopback port. */
    static HostProcess fabricServer(Path dir) throws IOException {
        return new HostProcess("standin.host.FabricServerMain", List.of(), "0", dir.toString());
    }

    /** A game client joining the server on the port. */
    static HostProcess client(String name, int port, Path gameDir, java.util.Map<String, String> env, String... jvmOptions) throws IOException {
        return new HostProcess("standin.host.ClientMain", env, List.of(jvmOptions), name, "127.0.0.1:" + port, gameDir.toString());
    }

    /** Writes a client's voxasvoice.json as its settings would save it: defaults, with this mic mode and these mutes. */
    static void clientConfig(Path gameDir, int micMode, String mutedPlayers) throws IOException {
        clientConfig(gameDir, micMode, mutedPlayers, "");
    }

    /** As above, with these per-player volumes (e.g. {@code "<uuid>": 50}). */
    static void clientConfig(Path gameDir, int micMode, String mutedPlayers, String volumes) throws IOException {
        java.nio.file.Files.createDirectories(gameDir.resolve("config"));
        java.nio.file.Files.writeString(gameDir.resolve("config/voxasvoice.json"), """
                {"client": {"showHud": true, "inputGainPercent": 100, "mutedPlayers": {%s}, "perPlayerVolumePercent": {%s},
                 "inputDevice": "Default", "outputDevice": "Default", "noiseReductionLevel": 2,
                 "micMonitoringVolumePercent": 50, "currentGroupName": "", "currentGroupCode": "",
                 "talkingIconThresholdDb": -30, "maxVisibleSpeakers": 5, "hrtfEnabled": true, "occlusionEnabled": true,
                 "reverbEnabled": true, "acceptInvites": true, "micMode": %d, "clientBitrateKbps": 64, "masterVolumePercent": 100},
                 "server": {"enabled": true, "voiceRangeBlocks": 32, "maxBitrateKbps": 64}, "themePreset": 0}""".formatted(mutedPlayers, volumes, micMode));
    }

    /** The port a server prints once it listens. */
    int port() {
        return Integer.parseInt(await("listening on 127\\.0\\.0\\.1:(\\d+)").group(1));
    }

    public void send(String line) { console.println(line); }

    /** Waits (10 s at most) for an output line matching the pattern. */
    public Matcher await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        try {
            while (System.nanoTime() < deadline) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line == null) continue;
                Matcher m = pattern.matcher(line);
                if (m.find()) return m;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return fail("no line matching " + regex);
    }

    @Override
    public void close() throws InterruptedException {
        send("stop");
        send("quit");
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
    }

    /**
     * Writes a WAV (48 kHz mono 16-bit) of a speech-like sound: a voice whose pitch wanders around 140 Hz with its
     * harmonics, in syllables four times a second and a pause every 1.5 s, for the seconds given.
     */
    public static Path speechWav(Path file, int seconds) throws IOException {
        byte[] pcm = new byte[48000 * 2 * seconds];
        double phase = 0;
        for (int i = 0; i < pcm.length / 2; i++) {
            double t = i / 48000.0;
            phase += 2 * Math.PI * (140 + 40 * Math.sin(2 * Math.PI * 0.7 * t) + 20 * Math.sin(2 * Math.PI * 2.3 * t)) / 48000.0;
            double envelope = t % 1.5 > 1.2 ? 0 : Math.sqrt(Math.max(0, Math.sin(2 * Math.PI * 4 * t)));
            double voice = 0;
            for (int k = 1; k < 12; k++) voice += Math.sin(k * phase) / k * (k < 4 ? 1.0 : 0.6);
            short s = (short) Math.max(-32767, Math.min(32767, 6000 * envelope * voice));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(48000f, 16, 1, true, false);
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2), javax.sound.sampled.AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    /** Ticks the client under test (20 a second) until the condition holds, failing after the time given. */
    static void tickUntil(ClientMain client, long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("condition not reached in " + millis + " ms");
            client.tick();
            Thread.sleep(50);
        }
    }
}
