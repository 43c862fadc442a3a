/*
 * Keeps one process-wide copy of the voice config in CURRENT and moves it to and from a
 * pretty-printed JSON file in the platform config directory. load reads and sanitizes the file,
 * drops group details that the group registry no longer knows, and applies the stored theme. save
 * sanitizes the config, stores it in CURRENT and writes it. The public methods are synchronized on
 * the class, and CURRENT is volatile for code that reads the field directly.
 */
package com.ixtetro.voice.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixtetro.voice.client.group.IxtetroGroupRegistry;
import com.ixtetro.voice.client.gui.IxtetroTheme;
import com.ixtetro.voice.platform.IxtetroPlatform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IxtetroVoiceConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("voxasvoice");
    /**
     * The adapter below lets the server's OptionalInt range round-trip as a plain number or as
     * JSON null.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(OptionalInt.class, new OptionalIntAdapter())
            .create();
    /**
     * Resolved on each call, so it follows whatever the platform reports as the config directory
     * at that time.
     */
    private static Path configPath() {
        return IxtetroPlatform.getConfigDir().resolve("voxasvoice.json");
    }

    public static volatile IxtetroVoiceConfig CURRENT = IxtetroVoiceConfig.defaults();

    private IxtetroVoiceConfigManager() {
    }

    public static synchronized IxtetroVoiceConfig get() {
        return CURRENT;
    }

    public static synchronized void set(IxtetroVoiceConfig newConfig) {
        CURRENT = IxtetroVoiceConfig.sanitize(newConfig);
    }

    public static synchronized IxtetroVoiceConfig load() {
        // A missing file is created from the current config, which is then returned without the
        // stale-group check or theme application below.
        if (!Files.exists(configPath())) {
            save(CURRENT);
            return CURRENT;
        }

        try (Reader reader = Files.newBufferedReader(configPath(), StandardCharsets.UTF_8)) {
            IxtetroVoiceConfig loaded = GSON.fromJson(reader, IxtetroVoiceConfig.class);
            // Gson returns null for an empty file, which falls back to defaults.
            if (loaded == null) {
                CURRENT = IxtetroVoiceConfig.defaults();
            } else {
                CURRENT = IxtetroVoiceConfig.sanitize(loaded);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load voxasvoice config, using defaults", e);
            CURRENT = IxtetroVoiceConfig.defaults();
        }
        CURRENT = clearStaleGroupState(CURRENT);
        IxtetroTheme.apply(CURRENT.themePreset());
        return CURRENT;
    }

    /** Clear group state from config if the group no longer exists in the registry. */
    private static IxtetroVoiceConfig clearStaleGroupState(IxtetroVoiceConfig config) {
        IxtetroVoiceConfig.ClientConfig c = config.client();
        String code = c.currentGroupCode();
        String name = c.currentGroupName();
        // Only a group with both a name and a code is checked against the registry; a name without
        // a code is kept as it is.
        if (name != null && !name.isBlank() && code != null && !code.isBlank()
                && IxtetroGroupRegistry.findByCode(code) == null) {
            LOGGER.debug("Clearing stale group state from config (code={}, name={})", code, name);
            return new IxtetroVoiceConfig(c.withNoGroup(), config.server(), config.themePreset());
        }
        return config;
    }

    public static synchronized void save(IxtetroVoiceConfig config) {
        // CURRENT is updated before writing, so it holds the new config even when the write fails
        // and only a warning is logged.
        CURRENT = IxtetroVoiceConfig.sanitize(config);
        try {
            Files.createDirectories(configPath().getParent());
            try (Writer writer = Files.newBufferedWriter(configPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(CURRENT, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to save voxasvoice config", e);
        }
    }

    /**
     * Writes an {@link OptionalInt} as a number, or null when empty, and reads
     * null back as {@link OptionalInt#empty()}.
     */
    private static final class OptionalIntAdapter
            implements JsonSerializer<OptionalInt>, JsonDeserializer<OptionalInt> {

        @Override
        public JsonElement serialize(OptionalInt src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null || src.isEmpty()) {
                return JsonNull.INSTANCE;
            }
            return new JsonPrimitive(src.getAsInt());
        }

        @Override
        public OptionalInt deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json == null || json.isJsonNull()) {
                return OptionalInt.empty();
            }
            // getAsInt throws for a non-numeric value, and load's catch turns that into a full
            // reset to defaults.
            return OptionalInt.of(json.getAsInt());
        }
    }
}
