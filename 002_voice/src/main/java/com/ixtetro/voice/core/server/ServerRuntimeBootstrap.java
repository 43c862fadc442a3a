/*
 * Initializes the server-side voice subsystems and stops active recordings at shutdown. init hands
 * the config directory to the zone manager and the game directory to the recorder. It then
 * installs a decoder that turns each Opus frame into 48 kHz mono audio. Last, it reads a
 * properties file to set the recording limits and the walkie-talkie flag. loadServerProperties
 * supplies the settings, creating the file with defaults when it is absent, and parseLong and
 * parseInt turn each value into a number of at least 1, falling back to the default on bad text.
 */
package com.ixtetro.voice.core.server;

import com.ixtetro.voice.audio.OpusCodec;
import com.ixtetro.voice.core.recording.VoiceRecorder;
import com.ixtetro.voice.core.walkietalkie.WalkieTalkieManager;
import com.ixtetro.voice.core.zone.VoiceZoneManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared server-side runtime initialization.
 */
public final class ServerRuntimeBootstrap {

    private static final Logger LOGGER = Logger.getLogger("IxtetroVoice");
    private static final String CONFIG_FILE_NAME = "voxasvoice-server.properties";
    private static final String WALKIE_TALKIE_ENABLED_KEY = "walkieTalkieEnabled";
    private static final String RECORDING_MAX_DURATION_SECONDS_KEY = "recordingMaxDurationSeconds";
    private static final String RECORDING_MAX_SIZE_MB_KEY = "recordingMaxSizeMb";
    private static final long DEFAULT_RECORDING_MAX_DURATION_SECONDS = 15 * 60L;
    private static final int DEFAULT_RECORDING_MAX_SIZE_MB = 100;
    private static final int RECORDING_SAMPLE_RATE = 48_000;
    private static final int RECORDING_CHANNELS = 1;
    /**
     * Each thread gets its own codec, created on first use, so threads that decode recording
     * frames never share one codec instance.
     */
    private static final ThreadLocal<OpusCodec> RECORDING_CODEC = ThreadLocal.withInitial(OpusCodec::new);

    private ServerRuntimeBootstrap() {
    }

    public static void init(Path configDir, Path gameDir) {
        VoiceZoneManager.init(configDir);
        VoiceRecorder.init(gameDir);
        // The decoder looks up the calling thread's codec on every frame rather than capturing a
        // single instance when init runs.
        VoiceRecorder.setOpusDecoder(opusFrame -> RECORDING_CODEC.get().decode(opusFrame, RECORDING_SAMPLE_RATE, RECORDING_CHANNELS));

        Properties properties = loadServerProperties(configDir);
        // Seconds to milliseconds, e.g. the default 900 seconds gives 900000 ms, and a configured
        // 0 is raised to 1 second, giving 1000 ms.
        long maxDurationMs = parseLong(properties, RECORDING_MAX_DURATION_SECONDS_KEY, DEFAULT_RECORDING_MAX_DURATION_SECONDS) * 1000L;
        // Megabytes to bytes, e.g. the default 100 MB gives 104857600 bytes.
        // Sizes of 2048 MB or more are capped at the largest int.
        int maxFileSizeBytes = (int) Math.min(Integer.MAX_VALUE, parseInt(properties, RECORDING_MAX_SIZE_MB_KEY, DEFAULT_RECORDING_MAX_SIZE_MB) * 1024L * 1024L);
        VoiceRecorder.configureLimits(maxDurationMs, maxFileSizeBytes);

        // Dedicated servers may enable walkie-talkie channels at startup.
        WalkieTalkieManager.setEnabled(Boolean.parseBoolean(properties.getProperty(WALKIE_TALKIE_ENABLED_KEY, "false")));
    }

    public static void shutdown() {
        // Each stop has its own try block, so a recording that fails to stop is logged and the
        // loop goes on to the remaining players.
        for (UUID playerUUID : VoiceRecorder.activeRecordings()) {
            try {
                VoiceRecorder.stopRecording(playerUUID);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to stop recording for player " + playerUUID + " on shutdown", e);
            }
        }
    }

    /**
     * A file that exists but fails to read is logged, and the method carries on with whatever was
     * loaded plus defaults. A file that does not exist is written with the default values, and if
     * writing it fails the defaults are still returned.
     */
    private static Properties loadServerProperties(Path configDir) {
        Properties properties = new Properties();
        Path configPath = configDir.resolve(CONFIG_FILE_NAME);
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to load server bootstrap config: " + configPath, e);
            }
        } else {
            properties.setProperty(WALKIE_TALKIE_ENABLED_KEY, "false");
            properties.setProperty(RECORDING_MAX_DURATION_SECONDS_KEY, Long.toString(DEFAULT_RECORDING_MAX_DURATION_SECONDS));
            properties.setProperty(RECORDING_MAX_SIZE_MB_KEY, Integer.toString(DEFAULT_RECORDING_MAX_SIZE_MB));
            try {
                Files.createDirectories(configDir);
                try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                    writer.write("# IxtetroVoice dedicated server bootstrap settings\n");
                    writer.write("# Enable walkie-talkie channels at server startup.\n");
                    writer.write("# Server recording safety limits.\n");
                    properties.store(writer, null);
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to create server bootstrap config: " + configPath, e);
            }
        }

        // Fills any keys missing from an existing file, so the returned properties hold all three
        // settings.
        properties.putIfAbsent(WALKIE_TALKIE_ENABLED_KEY, "false");
        properties.putIfAbsent(RECORDING_MAX_DURATION_SECONDS_KEY, Long.toString(DEFAULT_RECORDING_MAX_DURATION_SECONDS));
        properties.putIfAbsent(RECORDING_MAX_SIZE_MB_KEY, Integer.toString(DEFAULT_RECORDING_MAX_SIZE_MB));
        return properties;
    }

    /**
     * Returns the fallback when the key is missing or the text is not a valid long, and logs a
     * warning for the bad text. A parsed value below 1, e.g. -5, becomes 1, while the fallback
     * itself is returned as given.
     */
    private static long parseLong(Properties properties, String key, long fallback) {
        try {
            return Math.max(1L, Long.parseLong(properties.getProperty(key, Long.toString(fallback))));
        } catch (NumberFormatException exception) {
            LOGGER.warning("Invalid " + key + " value. Using " + fallback + ".");
            return fallback;
        }
    }

    /**
     * Same rules as parseLong but for ints, e.g. a size of 0 becomes 1 MB, which init turns into
     * 1048576 bytes.
     */
    private static int parseInt(Properties properties, String key, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(properties.getProperty(key, Integer.toString(fallback))));
        } catch (NumberFormatException exception) {
            LOGGER.warning("Invalid " + key + " value. Using " + fallback + ".");
            return fallback;
        }
    }
}
