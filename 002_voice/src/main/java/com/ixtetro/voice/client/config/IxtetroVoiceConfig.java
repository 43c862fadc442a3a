/*
 * Holds the voice client's settings as immutable records: per-client choices, server-set limits,
 * and a theme preset index. sanitize turns any instance, including null or partly null ones, into
 * one whose numbers sit inside the ranges declared below. The top-level method delegates to
 * ClientConfig.sanitize and ServerConfig.sanitize, which use the shared private helpers at the
 * bottom. Device names are checked against the lists AudioDevices returns at the moment of
 * sanitizing, so the result depends on which devices are listed then.
 */
package com.ixtetro.voice.client.config;

import com.ixtetro.voice.client.audio.AudioDevices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Client/server-aware configuration model for Ixtetro Voice.
 */
public record IxtetroVoiceConfig(
        ClientConfig client,
        ServerConfig server,
        int themePreset) {

    /**
     * Inclusive bounds used by the sanitize methods. The range bounds apply to both the local
     * range and the server-forced range, and the gain bounds also cap per-player volume.
     */
    public static final int MIN_RANGE = 8;
    public static final int MAX_RANGE = 64;
    public static final int MIN_GAIN = 0;
    public static final int MAX_GAIN = 200;
    public static final int MIN_MONITORING_VOLUME = 0;
    public static final int MAX_MONITORING_VOLUME = 100;
    public static final int MIN_BASS_BOOST = 0;
    public static final int MAX_BASS_BOOST = 100;
    public static final int MIN_BITRATE_KBPS = 8;
    public static final int MAX_BITRATE_KBPS = 128;
    public static final int MIN_TALKING_ICON_THRESHOLD_DB = -60;
    public static final int MAX_TALKING_ICON_THRESHOLD_DB = -1;
    public static final int DEFAULT_TALKING_ICON_THRESHOLD_DB = -30;

    public static final int MIN_VISIBLE_SPEAKERS = 1;
    public static final int MAX_VISIBLE_SPEAKERS = 10;
    public static final int DEFAULT_VISIBLE_SPEAKERS = 5;

    /**
     * Values for ClientConfig.micMode. Sanitize clamps micMode to 0..2, so an unknown number
     * becomes the nearest of these three.
     */
    public static final int MIC_MODE_OPEN = 0;
    public static final int MIC_MODE_MUTED = 1;
    public static final int MIC_MODE_PTT = 2;

    /**
     * Theme preset 0 is also the lowest value sanitize allows.
     */
    public static IxtetroVoiceConfig defaults() {
        return new IxtetroVoiceConfig(
                ClientConfig.defaults(),
                ServerConfig.defaults(),
                0
        );
    }

    /**
     * Rebuilds every part, so a config with a null client or server gets that part's defaults
     * while the other part is still sanitized. For example, themePreset 9 becomes 7 and -1 becomes
     * 0.
     */
    public static IxtetroVoiceConfig sanitize(IxtetroVoiceConfig config) {
        if (config == null) {
            return defaults();
        }
        ClientConfig client = ClientConfig.sanitize(config.client());
        ServerConfig server = ServerConfig.sanitize(config.server());
        int theme = clamp(config.themePreset(), 0, 7);
        return new IxtetroVoiceConfig(client, server, theme);
    }

    /**
     * Per-client settings. The four currentGroup fields describe the group the client is in, and
     * sanitize keeps them consistent with each other.
     */
    public record ClientConfig(
            boolean showHud,
            int inputGainPercent,
            Map<UUID, Boolean> mutedPlayers,
            Map<UUID, Integer> perPlayerVolumePercent,
            boolean debugSimulateIncoming,
            String inputDevice,
            String outputDevice,
            int noiseReductionLevel,
            int bassBoostPercent,
            boolean micMonitoringEnabled,
            int micMonitoringVolumePercent,
            String currentGroupName,
            String currentGroupCode,
            int currentGroupMax,
            boolean currentGroupLocked,
            int talkingIconThresholdDb,
            int maxVisibleSpeakers,
            boolean hrtfEnabled,
            boolean occlusionEnabled,
            boolean reverbEnabled,
            boolean acceptInvites,
            int micMode,
            int clientBitrateKbps,
            int masterVolumePercent) {

        /**
         * Preset bitrates in kbps. BITRATE_HIGH is also the fallback sanitize uses when the stored
         * bitrate is zero or negative.
         */
        public static final int BITRATE_LOW = 24;
        public static final int BITRATE_MEDIUM = 48;
        public static final int BITRATE_HIGH = 64;

        public static ClientConfig defaults() {
            // Both player maps start as empty immutable maps, both devices as "Default", noise
            // reduction at level 2, and no group.
            return new ClientConfig(
                    true,
                    100,
                    Map.of(),
                    Map.of(),
                    false,
                    "Default",
                    "Default",
                    2,
                    0,
                    false,
                    50,
                    "",
                    "",
                    0,
                    false,
                    DEFAULT_TALKING_ICON_THRESHOLD_DB,
                    DEFAULT_VISIBLE_SPEAKERS,
                    true,
                    true,
                    true,
                    true,
                    MIC_MODE_OPEN,
                    BITRATE_HIGH,
                    100);
        }

        /**
         * Returns a copy with only the four group fields replaced. The new values are not
         * range-checked here; they are checked only when the result passes through sanitize.
         */
        public ClientConfig withGroup(String name, String code, int max, boolean locked) {
            return new ClientConfig(
                    showHud,
                    inputGainPercent,
                    mutedPlayers,
                    perPlayerVolumePercent,
                    debugSimulateIncoming,
                    inputDevice,
                    outputDevice,
                    noiseReductionLevel,
                    bassBoostPercent,
                    micMonitoringEnabled,
                    micMonitoringVolumePercent,
                    name,
                    code,
                    max,
                    locked,
                    talkingIconThresholdDb,
                    maxVisibleSpeakers,
                    hrtfEnabled,
                    occlusionEnabled,
                    reverbEnabled,
                    acceptInvites,
                    micMode,
                    clientBitrateKbps,
                    masterVolumePercent);
        }

        /**
         * An empty name and code, max 0 and unlocked is the same state sanitize produces for a
         * blank group name.
         */
        public ClientConfig withNoGroup() {
            return withGroup("", "", 0, false);
        }

        private static ClientConfig sanitize(ClientConfig config) {
            if (config == null) {
                return defaults();
            }
            int gain = clamp(config.inputGainPercent(), MIN_GAIN, MAX_GAIN);
            Map<UUID, Boolean> muted = IxtetroVoiceConfig.sanitizeMuted(config.mutedPlayers());
            Map<UUID, Integer> volumes = IxtetroVoiceConfig.sanitizeVolumes(config.perPlayerVolumePercent());

            // Device lists are fetched on each call, so a saved device that is not currently
            // listed falls back to "Default".
            String inputId = IxtetroVoiceConfig.sanitizeDeviceName(config.inputDevice(),
                    AudioDevices.listInputDevices());
            String outputId = IxtetroVoiceConfig.sanitizeDeviceName(config.outputDevice(),
                    AudioDevices.listOutputDevices());

            int bassBoost = clamp(config.bassBoostPercent(), MIN_BASS_BOOST, MAX_BASS_BOOST);
            int monitoringVolume = clamp(config.micMonitoringVolumePercent(), MIN_MONITORING_VOLUME,
                    MAX_MONITORING_VOLUME);
            int talkingIconThresholdDb = sanitizeTalkingIconThresholdDb(config.talkingIconThresholdDb());
            int maxVisibleSpeakers = clamp(config.maxVisibleSpeakers(), MIN_VISIBLE_SPEAKERS, MAX_VISIBLE_SPEAKERS);

            // The name is trimmed, so a whitespace-only name counts as blank below. The code
            // survives only as exactly six digits.
            String groupName = safeString(config.currentGroupName());
            String groupCode = sanitizeGroupCode(config.currentGroupCode());
            int groupMax = clamp(config.currentGroupMax(), 0, 50);
            boolean locked = config.currentGroupLocked();

            // Keep group fields coherent.
            if (groupName.isBlank()) {
                // With no name the whole group is dropped, even if a valid code, max or lock flag
                // was stored.
                groupName = "";
                groupCode = "";
                groupMax = 0;
                locked = false;
            } else {
                // A named group gets at least two and at most fifty slots: currentGroupMax 0
                // becomes 2, and 80 was already clamped to 50 above.
                if (groupMax < 2) {
                    groupMax = 2;
                }
                if (groupCode.isBlank()) {
                    groupCode = "";
                }
            }

            // Zero or negative bitrate and master volume are treated as unset and reset to 64 kbps
            // and 100 percent. Positive values are clamped, so a bitrate of 4 becomes 8 and a
            // master volume of 5 becomes 10.
            return new ClientConfig(
                    config.showHud(),
                    gain,
                    muted,
                    volumes,
                    config.debugSimulateIncoming(),
                    inputId,
                    outputId,
                    clamp(config.noiseReductionLevel(), 0, 3),
                    bassBoost,
                    config.micMonitoringEnabled(),
                    monitoringVolume,
                    groupName,
                    groupCode,
                    groupMax,
                    locked,
                    talkingIconThresholdDb,
                    maxVisibleSpeakers,
                    config.hrtfEnabled(),
                    config.occlusionEnabled(),
                    config.reverbEnabled(),
                    config.acceptInvites(),
                    clamp(config.micMode(), 0, 2),
                    config.clientBitrateKbps() <= 0 ? BITRATE_HIGH
                            : clamp(config.clientBitrateKbps(), MIN_BITRATE_KBPS, MAX_BITRATE_KBPS),
                    config.masterVolumePercent() <= 0 ? 100 : clamp(config.masterVolumePercent(), 10, 200));
        }
    }

    /**
     * Server-side limits. voiceRangeBlocks is the local range, and serverVoiceRange is an optional
     * range the server imposes.
     */
    public record ServerConfig(
            boolean enabled,
            int voiceRangeBlocks,
            boolean serverLocked,
            OptionalInt serverVoiceRange,
            boolean forcedPtt,
            int maxBitrateKbps) {

        public static ServerConfig defaults() {
            return new ServerConfig(
                    true,
                    32,
                    false,
                    OptionalInt.empty(),
                    false,
                    64);
        }

        /**
         * The server range wins only when serverLocked is set and a value is present. For example,
         * locked with a server range of 16 and a local range of 48 gives 16, while unlocked gives
         * 48.
         */
        public int effectiveVoiceRange() {
            return (serverLocked && serverVoiceRange != null && serverVoiceRange.isPresent())
                    ? serverVoiceRange.getAsInt()
                    : voiceRangeBlocks;
        }

        /**
         * Both ranges are clamped to 8..64 and the bitrate cap to 8..128. A null optional range is
         * normalized to empty, so the sanitized record never holds null there.
         */
        private static ServerConfig sanitize(ServerConfig config) {
            if (config == null) {
                return defaults();
            }
            int range = clamp(config.voiceRangeBlocks(), MIN_RANGE, MAX_RANGE);
            int bitrate = clamp(config.maxBitrateKbps(), MIN_BITRATE_KBPS, MAX_BITRATE_KBPS);
            OptionalInt serverRange = config.serverVoiceRange() == null ?
                    OptionalInt.empty() : config.serverVoiceRange();
            if (serverRange.isPresent()) {
                int clamped = clamp(serverRange.getAsInt(), MIN_RANGE, MAX_RANGE);
                serverRange = OptionalInt.of(clamped);
            }
            return new ServerConfig(
                    config.enabled(),
                    range,
                    config.serverLocked(),
                    serverRange,
                    config.forcedPtt(),
                    bitrate);
        }
    }

    /**
     * Keeps only entries whose key is non-null and whose value is exactly TRUE, so unmuted and
     * null entries are dropped. The result is an unmodifiable copy.
     */
    private static Map<UUID, Boolean> sanitizeMuted(Map<UUID, Boolean> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<UUID, Boolean> out = new HashMap<>();
        for (Map.Entry<UUID, Boolean> entry : source.entrySet()) {
            if (entry.getKey() != null && Boolean.TRUE.equals(entry.getValue())) {
                out.put(entry.getKey(), Boolean.TRUE);
            }
        }
        return Map.copyOf(out);
    }

    /**
     * Per-player volumes share the input gain bounds, so 250 becomes 200 and -5 becomes 0. Entries
     * with a null key or value are dropped, and the result is unmodifiable.
     */
    private static Map<UUID, Integer> sanitizeVolumes(Map<UUID, Integer> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<UUID, Integer> out = new HashMap<>();
        for (Map.Entry<UUID, Integer> entry : source.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                int value = clamp(entry.getValue(), MIN_GAIN, MAX_GAIN);
                out.put(entry.getKey(), value);
            }
        }
        return Map.copyOf(out);
    }

    /**
     * Matches case-insensitively but returns the spelling from the device list, so a stored name
     * in a different case is rewritten to the listed form. Null, blank, any casing of "default",
     * or a name not in the list gives "Default".
     */
    private static String sanitizeDeviceName(String value, List<String> devices) {
        if (value == null || value.isBlank()) {
            return "Default";
        }
        if ("default".equalsIgnoreCase(value)) {
            return "Default";
        }
        for (String device : devices) {
            if (device.equalsIgnoreCase(value)) {
                return device;
            }
        }
        return "Default";
    }

    /**
     * Accepts only exactly six ASCII digits after trimming: " 012345 " gives "012345", while
     * "12345" or "12345a" give an empty string.
     */
    private static String sanitizeGroupCode(String code) {
        if (code == null) {
            return "";
        }
        String trimmed = code.trim();
        if (trimmed.length() != 6) {
            return "";
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') {
                return "";
            }
        }
        return trimmed;
    }

    private static String safeString(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Expects min to be no greater than max. For example, clamp(300, 0, 200) gives 200 and
     * clamp(-4, 0, 200) gives 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Out-of-range values fall back to -30 instead of being clamped: -70 and 0 both give -30,
     * while -45 is kept.
     */
    private static int sanitizeTalkingIconThresholdDb(int value) {
        if (value < MIN_TALKING_ICON_THRESHOLD_DB || value > MAX_TALKING_ICON_THRESHOLD_DB) {
            return DEFAULT_TALKING_ICON_THRESHOLD_DB;
        }
        return value;
    }
}
