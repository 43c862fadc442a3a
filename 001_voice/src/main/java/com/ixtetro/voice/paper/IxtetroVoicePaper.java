/*
 * Paper plugin entry point that wires a scheduler adapter, an optional UDP voice relay, a bridge
 * service and a periodic health log, and exposes the voxasvoice admin command. Enable, disable and
 * reload all run under one lock: config and log level come first, then the scheduler, then the
 * relay, then the bridge, then the health task. Commands other than reload delegate to the bridge
 * and echo the text it returns. Package-private accessors let other classes reach the relay and
 * the bridge through this class, and each accessor tolerates a null relay when UDP is disabled or
 * failed to start.
 */
package com.ixtetro.voice.paper;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class IxtetroVoicePaper extends JavaPlugin {
    /**
     * Fallback port, used only when neither udp.port nor the older flat udpPort key is set.
     */
    private static final int DEFAULT_UDP_PORT = 24454;
    /**
     * Shared secure generator, used only to create the 32-byte HMAC secret when the config holds
     * none.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Serialises enable, disable and reload so they cannot interleave; command handling reads
     * bridge without taking this lock.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Lives for the whole plugin instance, so counters survive reloads; only the active-session
     * count is reset, when the relay stops.
     */
    private final BridgeMetrics metrics = new BridgeMetrics();

    private SchedulerAdapter scheduler;
    private PluginBridgeService bridge;
    private UdpRelayServer udpRelay;
    /**
     * Volatile so readers outside lifecycleLock see the latest value; it is set even when UDP is
     * disabled, but getUdpRelayPort hides it then.
     */
    private volatile int udpRelayPort;
    /**
     * -1 marks that no health task is scheduled; stopHealthSummaryTask relies on this sentinel.
     */
    private volatile int healthSummaryTaskId = -1;
    /**
     * Seconds between health log lines; 0 means the task is not scheduled.
     */
    private volatile long healthSummaryIntervalSec = 0L;

    @Override
    public void onEnable() {
        synchronized (lifecycleLock) {
            saveDefaultConfig();
            applyLoggerLevel();
            // The scheduler must exist before the relay, the bridge and the health task, all of
            // which receive or use it.
            scheduler = SchedulerAdapter.create(this);
            // The relay field is set, or left null if UDP is off or failed, before the bridge is
            // constructed.
            startUdpRelay();
            bridge = new PluginBridgeService(this, scheduler);
            bridge.start();
            startHealthSummaryTask();
        }
    }

    @Override
    public void onDisable() {
        synchronized (lifecycleLock) {
            // Teardown runs bridge, then health task, then relay; the null checks tolerate an
            // enable that stopped partway.
            if (bridge != null) {
                bridge.stop();
                bridge = null;
            }
            stopHealthSummaryTask();
            stopUdpRelay();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command name lets Bukkit show its own usage for that
        // command.
        if (!"voxasvoice".equalsIgnoreCase(command.getName())) {
            return false;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice <reload|status|check|mute|unmute|group>");
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
// Reload is handled before the bridge null check, so it still runs when the bridge was never
// created.
if ("reload".equals(sub) || "rl".equals(sub)) {
            if (!sender.hasPermission("voxasvoice.admin.reload")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            reloadBridgeState();
            sender.sendMessage(ChatColor.GREEN + "IxtetroVoice config reloaded.");
            return true;
        }

        if (bridge == null) {
            sender.sendMessage(ChatColor.RED + "Bridge service is not initialized.");
            return true;
        }

        if ("status".equals(sub)) {
            if (!sender.hasPermission("voxasvoice.admin.status")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.statusLine());
            return true;
        }

        if ("check".equals(sub)) {
            if (!sender.hasPermission("voxasvoice.admin.check")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice check <player>");
                return true;
            }
            sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.checkPlayer(args[1]));
            return true;
        }

        if ("mute".equals(sub)) {
            if (!sender.hasPermission("voxasvoice.admin.moderation")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice mute <player> [minutes]");
                return true;
            }
            // Duration defaults to 10 minutes; parsed values below 1 are raised to 1 (e.g. "0" or
            // "-5" become 1), and non-numbers are rejected with a message.
            int minutes = 10;
            if (args.length >= 3) {
                try {
                    minutes = Math.max(1, Integer.parseInt(args[2]));
                } catch (NumberFormatException ex) {
                    sender.sendMessage(ChatColor.RED + "Invalid minutes: " + args[2]);
                    return true;
                }
            }
            sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.mutePlayer(args[1], minutes));
            return true;
        }

        if ("unmute".equals(sub)) {
            if (!sender.hasPermission("voxasvoice.admin.moderation")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice unmute <player>");
                return true;
            }
            sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.unmutePlayer(args[1]));
            return true;
        }

        if ("group".equals(sub)) {
            if (!sender.hasPermission("voxasvoice.admin.groups")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice group <list|close|pin|rename>");
                return true;
            }
            String action = args[1].toLowerCase(Locale.ROOT);

            if ("list".equals(action)) {
                // Every argument after the action is joined with spaces, so "group list red team"
                // filters by "red team"; with no extra arguments the filter is an empty string.
                String filter = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
                for (String line : bridge.listGroups(filter)) {
                    sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + line);
                }
                return true;
            }

            if ("close".equals(action)) {
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice group close <code>");
                    return true;
                }
                sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.closeGroup(args[2]));
                return true;
            }

            if ("pin".equals(action)) {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice group pin <code> <on|off>");
                    return true;
                }
                // Only "on" or "true", in any case, pins; any other word, such as "yes", unpins.
                boolean pinned = "on".equalsIgnoreCase(args[3]) || "true".equalsIgnoreCase(args[3]);
                sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.pinGroup(args[2], pinned));
                return true;
            }

            if ("rename".equals(action)) {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice group rename <code> <newName>");
                    return true;
                }
                // Joining the remaining arguments lets the new name contain spaces.
                String newName = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.renameGroup(args[2], newName));
                return true;
            }

            sender.sendMessage(ChatColor.YELLOW + "Unknown group action.");
            return true;
        }

        if ("radio".equals(sub)) {
            // Requires a Player because the frequency is set on the sender's own player object.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
                return true;
            }
            if (!player.hasPermission("voxasvoice.radio.use")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission.");
                return true;
            }
            // Only the "radio set <n>" form is accepted; anything else falls through to the usage
            // message.
            if (args.length >= 3 && "set".equals(args[1].toLowerCase(Locale.ROOT))) {
                int freq;
                try {
                    freq = Integer.parseInt(args[2]);
                    // Out-of-range values take the same catch path as unparsable ones, so both
                    // produce one error message.
                    if (freq < 0 || freq > 999) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException ex) {
                    sender.sendMessage(ChatColor.RED + "Invalid frequency (0-999).");
                    return true;
                }
                if (bridge == null) {
                    sender.sendMessage(ChatColor.RED + "Bridge service is not ready.");
                    return true;
                }
                sender.sendMessage(ChatColor.AQUA + "[IxtetroVoice] " + bridge.setRadioFrequency(player, freq));
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Usage: /voxasvoice radio set <frequency>");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "Unknown command. Usage: /voxasvoice <reload|status|check|mute|unmute|group>");
        return true;
    }

    boolean isUdpRelayRunning() {
        return udpRelay != null && udpRelay.isRunning();
    }

    int getUdpRelayPort() {
        // Reports 0 rather than the configured port whenever the relay is not running, so callers
        // can read 0 as "no UDP".
        return isUdpRelayRunning() ? udpRelayPort : 0;
    }

    void removeUdpSession(UUID playerId) {
        if (udpRelay == null) {
            return;
        }
        udpRelay.removePlayer(playerId);
    }

    boolean sendUdpVoice(UUID speakerId, UUID targetId, int seq, byte[] opusBytes, byte[] metadata) {
        // Copies the field into a local so the null check and the call use the same relay even if
        // a reload swaps the field meanwhile.
        UdpRelayServer relay = udpRelay;
        return relay != null && relay.sendVoiceToPlayer(speakerId, targetId, seq, opusBytes, metadata);
    }

    void setUdpLogConnectionIssues(boolean value) {
        if (udpRelay != null) {
            udpRelay.setLogConnectionIssues(value);
        }
    }

    void setUdpFrequency(UUID playerId, int frequency) {
        if (udpRelay != null) {
            udpRelay.updateFrequency(playerId, frequency);
        }
    }

    String describeUdpSession(UUID playerId) {
        if (udpRelay == null) {
            return "disabled";
        }
        return udpRelay.describeSession(playerId);
    }

    BridgeMetrics metrics() {
        return metrics;
    }

    boolean isVoiceMuted(UUID playerId) {
        return bridge != null && bridge.isVoiceMuted(playerId);
    }

    /**
     * Re-reads the config and recreates the relay entirely, so changes to port, bind address,
     * secret and limits all take effect; the active-session count is reset to 0 with the old
     * relay.
     */
    private void reloadBridgeState() {
        synchronized (lifecycleLock) {
            reloadConfig();
            applyLoggerLevel();
            stopUdpRelay();
            startUdpRelay();
            if (bridge != null) {
                bridge.reloadFromConfigAndBroadcast();
            }
            restartHealthSummaryTask();
            // Summary line written after the restart, so it shows the new relay state alongside
            // the accumulated counters.
            getLogger().info("Reload complete: udpEnabled=" + isUdpRelayRunning()
                    + " udpPort=" + getUdpRelayPort()
                    + " activeSessions=" + metrics.activeSessions()
                    + " framesIn=" + metrics.framesIn()
                    + " framesOut=" + metrics.framesOut()
                    + " drops=" + metrics.drops()
                    + " invalidTokens=" + metrics.invalidTokens());
        }
    }

    private void startUdpRelay() {
        boolean udpEnabled = getConfig().getBoolean("udp.enabled", true);
        // The nested udp.port key wins, the legacy udpPort key is its default, and 24454 is the
        // last fallback; e.g. 70000 is clamped to 65535 with a warning.
        int configuredUdpPort = getConfig().getInt("udp.port", getConfig().getInt("udpPort", DEFAULT_UDP_PORT));
        udpRelayPort = sanitizeInt("udp.port", configuredUdpPort, 1, 65535);
        // The port is sanitised before this check, so it is stored even when UDP is disabled.
        if (!udpEnabled) {
            getLogger().info("UDP relay disabled by config (udp.enabled=false)");
            return;
        }

        String bindAddress = sanitizeString(
                "udp.bindAddress",
                getConfig().getString("udp.bindAddress", getConfig().getString("bindAddress", "0.0.0.0")),
                "0.0.0.0"
        );
        String tokenSecret = ensureTokenSecret();
        // ensureTokenSecret returns null when the placeholder is present and auto-generation is
        // off; the blank and placeholder checks here also cover that null case.
        if (tokenSecret == null || tokenSecret.isBlank() || "change-me".equalsIgnoreCase(tokenSecret.trim())) {
            getLogger().severe("UDP relay not started due to invalid hmac.secret.");
            return;
        }

        int configuredRangeBlocks = getConfig().getInt("voice.rangeBlocks", getConfig().getInt("rangeBlocks", 48));
        // Range is clamped to 1..256 blocks, e.g. 300 becomes 256.
        int rangeBlocks = sanitizeInt("voice.rangeBlocks", configuredRangeBlocks, 1, 256);

        int configuredRateLimitPps = getConfig().getInt("udp.rateLimitPps", getConfig().getInt("rateLimitPps", 50));
        int rateLimitPps = sanitizeInt("udp.rateLimitPps", configuredRateLimitPps, 1, 500);

        int configuredRateLimitBurst = getConfig().getInt("udp.rateLimitBurst", getConfig().getInt("rateLimitBurst", 100));
        int rateLimitBurst = sanitizeInt("udp.rateLimitBurst", configuredRateLimitBurst, 1, 2000);
        // Queue capacity, per-sender pending limit and rebind grace have no legacy flat keys; a
        // grace of 0 seconds is allowed.
        int queueCapacity = sanitizeInt("udp.queueCapacity", getConfig().getInt("udp.queueCapacity", 1024), 128, 8192);
        int perSenderPendingLimit = sanitizeInt("udp.perSenderPendingLimit", getConfig().getInt("udp.perSenderPendingLimit", 8), 1, 128);
        int rebindGraceSeconds = sanitizeInt("udp.rebindGraceSeconds", getConfig().getInt("udp.rebindGraceSeconds", 8), 0, 60);

        udpRelay = new UdpRelayServer(
                this,
                scheduler,
                new InetSocketAddress(bindAddress, udpRelayPort),
                tokenSecret,
                rangeBlocks,
                rateLimitPps,
                rateLimitBurst,
                queueCapacity,
                perSenderPendingLimit,
                rebindGraceSeconds
        );
        udpRelay.start();
        // start may fail without throwing; clearing the field makes every accessor treat UDP as
        // off while the TCP bridge keeps running.
        if (!udpRelay.isRunning()) {
            udpRelay = null;
            getLogger().warning("UDP relay failed to start; continuing with TCP bridge only");
        }
    }

    private void stopUdpRelay() {
        if (udpRelay == null) {
            return;
        }
        udpRelay.stop();
        udpRelay = null;
        // Active sessions belonged to the discarded relay, so the gauge is zeroed here.
        metrics.setActiveSessions(0);
    }

    private String ensureTokenSecret() {
        // Reads hmac.secret, then the legacy tokenSecret key, then the placeholder; the value is
        // trimmed, and a null becomes empty.
        String configured = getConfig().getString("hmac.secret", getConfig().getString("tokenSecret", "change-me"));
        String current = configured == null ? "" : configured.trim();
        if ("change-me".equalsIgnoreCase(current) || current.isBlank()) {
            if (!getConfig().getBoolean("security.autoGenerateSecret", true)) {
                getLogger().severe("UDP relay blocked: hmac.secret is insecure and auto generation is disabled.");
                return null;
            }
            // 32 random bytes become 64 hex characters, written under both keys and saved so later
            // restarts reuse the same secret.
            byte[] random = new byte[32];
            SECURE_RANDOM.nextBytes(random);
            String generated = toHex(random);
            getConfig().set("hmac.secret", generated);
            getConfig().set("tokenSecret", generated);
            saveConfig();
            getLogger().warning("Generated secure HMAC secret automatically (auto_secret_generated=true).");
            return generated;
        }
        return current;
    }

    private void startHealthSummaryTask() {
        int configured = getConfig().getInt("logging.healthSummaryIntervalSec", 0);
        healthSummaryIntervalSec = sanitizeInt("logging.healthSummaryIntervalSec", configured, 0, 3600);
        if (healthSummaryIntervalSec <= 0) {
            return;
        }
        // Bukkit ticks run at 20 per second, so a 60-second interval gives 1200 ticks for both the
        // first delay and the period; the lambda reads bridge on each run and logs not_ready while
        // it is null.
        healthSummaryTaskId = scheduler.scheduleSyncRepeating(
                () -> getLogger().info("[health] " + (bridge == null ? "bridge=not_ready" : bridge.statusLine())),
                healthSummaryIntervalSec * 20L,
                healthSummaryIntervalSec * 20L
        );
    }

    private void stopHealthSummaryTask() {
        // Without this guard, cancelTask would be called with the -1 sentinel.
        if (healthSummaryTaskId == -1) {
            return;
        }
        scheduler.cancelTask(healthSummaryTaskId);
        healthSummaryTaskId = -1;
    }

    private void restartHealthSummaryTask() {
        stopHealthSummaryTask();
        startHealthSummaryTask();
    }

    private void applyLoggerLevel() {
        // The value is trimmed and upper-cased before Level.parse, so "fine" works; strings
        // Level.parse rejects fall back to INFO with a warning.
        String configured = getConfig().getString("logging.level", "INFO");
        Level level;
        try {
            level = Level.parse(configured == null ? "INFO" : configured.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            getLogger().warning("Invalid logging.level '" + configured + "', using INFO.");
            level = Level.INFO;
        }
        getLogger().setLevel(level);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private int sanitizeInt(String key, int configured, int min, int max) {
        // Logs only when a value is out of range, then clamps it; e.g. udp.rateLimitPps=0 with
        // range 1..500 becomes 1.
        if (configured < min || configured > max) {
            int sanitized = clamp(configured, min, max);
            getLogger().warning("Invalid " + key + "=" + configured + " (expected " + min + ".." + max + "), using " + sanitized);
            return sanitized;
        }
        return configured;
    }

    private String sanitizeString(String key, String configured, String fallback) {
        // Whitespace-only values count as blank and use the fallback; valid values are returned
        // trimmed.
        if (configured == null || configured.isBlank()) {
            getLogger().warning("Invalid " + key + " value, using '" + fallback + "'.");
            return fallback;
        }
        return configured.trim();
    }

    private static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // Writes the high nibble, then the low nibble, as lowercase hex; the unsigned shift
            // and the mask handle negative bytes, so byte -93 (0xA3) becomes "a3".
            builder.append(Character.forDigit((b >>> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
