/*
 * Bridges the client voice mod and the server over plugin-messaging channels. It relays voice
 * frames to players in range, trying UDP first and falling back to a plugin message. It also runs
 * player-made voice groups with passwords, roles, invites and mutes, and pushes config, group
 * lists and diagnostics to clients whose mod has been detected. start() loads config and the
 * persisted groups and mutes, registers channels and listeners, and schedules a snapshot refresh
 * every tick or two plus a periodic diagnostics push; stop() reverses this and saves. The snapshot
 * refresh records each player's position and world, and the voice relay reads those snapshots,
 * which may run off the main thread. Group changes end in a group-list broadcast and a coalesced
 * save.
 */
package com.ixtetro.voice.paper;

import com.ixtetro.voice.core.security.PasswordHasher;
import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.core.util.TokenBucket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class PluginBridgeService implements Listener, PluginMessageListener {
    /**
     * Channel names carry their direction in the suffix: C2S arrives from the client and S2C is
     * sent to it. An incoming channel takes effect only if it is registered in registerChannels
     * and also accepted by isSupportedIncoming. An outgoing channel must be registered before
     * sendPluginMessage uses it.
     */
    private static final String CH_VOICE_FRAME_C2S = "voxasvoice:voice_frame_c2s";
    private static final String CH_VOICE_FRAME_S2C = "voxasvoice:voice_frame_s2c";
    private static final String CH_SERVER_CONFIG_S2C = "voxasvoice:server_config_s2c";
    private static final String CH_MIC_STATE_C2S = "voxasvoice:mic_state_c2s";
    private static final String CH_MIC_STATE_S2C = "voxasvoice:mic_state_s2c";
    private static final String CH_GROUP_ACTION_C2S = "voxasvoice:group_action_c2s";
    private static final String CH_GROUP_SYNC_S2C = "voxasvoice:group_sync_s2c";
    private static final String CH_GROUP_ACTION_RESULT_S2C = "voxasvoice:group_action_result_s2c";
    private static final String CH_GROUP_INVITE_C2S = "voxasvoice:group_invite_c2s";
    private static final String CH_GROUP_INVITE_S2C = "voxasvoice:group_invite_s2c";
    private static final String CH_GROUP_INVITE_RESP_C2S = "voxasvoice:group_invite_resp_c2s";
    private static final String CH_GROUP_INVITE_RESP_S2C = "voxasvoice:group_invite_resp_s2c";
    private static final String CH_GROUP_ADMIN_ACTION_C2S = "voxasvoice:group_admin_action_c2s";
    private static final String CH_GROUP_ADMIN_SYNC_S2C = "voxasvoice:group_admin_sync_s2c";
    /**
     * Incoming only. The payload must be exactly 16 bytes, read as the two longs of a UUID; any
     * other length falls through the dispatcher and is ignored without a log line.
     */
    private static final String CH_PROXY_TRANSFER = "voxasvoice:proxy_transfer";
    private static final String CH_VOICE_DIAG_S2C = "voxasvoice:voice_diag_s2c";
    /**
     * Serves as both the first delay and the repeat period of sendVoiceDiagnostics, so clients get
     * at most one diagnostics packet per period.
     */
    private static final long VOICE_DIAG_PERIOD_TICKS = 100L;

    /**
     * Written into each InviteRecord and sent to the invited client as an absolute deadline.
     * 60,000 ms matches the 1200-tick cleanup task at 20 ticks per second.
     */
    private static final long INVITE_TIMEOUT_MS = 60_000L;
    /**
     * Any channel beginning with this prefix, whether registered by the client or listed as one it
     * listens on, counts as proof that the mod is installed.
     */
    private static final String NS_PREFIX = "voxasvoice:";
    /**
     * Five seconds in nanoseconds. logThrottled drops repeats of the same key that arrive inside
     * this window.
     */
    private static final long LOG_THROTTLE_NANOS = 5_000_000_000L;
    /**
     * Used when neither config key is set. 60 ticks times 50 ms gives 3,000 ms before a member who
     * quit is dropped from his group.
     */
    private static final long DEFAULT_GROUP_TRANSFER_GRACE_TICKS = 60L;
    // Server config is resent on a short schedule after the handshake.
    private static final long[] INITIAL_SERVER_CONFIG_RESEND_TICKS = new long[] {1L, 20L, 40L, 80L};

    private final IxtetroVoicePaper plugin;
    private final SchedulerAdapter scheduler;
    /**
     * Both repositories are built in the constructor but read only in loadPersistedState. Groups
     * are written only by doPersistState, while mutes are also saved directly by mutePlayer and
     * unmutePlayer.
     */
    private final GroupRepository groupRepository;
    private final MuteRepository muteRepository;

    /**
     * Players whose client mod has been detected. Every outgoing send checks this set, and only
     * these players can be voice targets. markInstalled adds to it; a quit or stop() removes
     * entries.
     */
    private final Set<UUID> installedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Rebuilt from scratch on every snapshot refresh from the voxasvoice.admin.listen permission.
     * These players get frames from any sender in any world, on top of normal range relaying.
     */
    private final Set<UUID> adminListeners = ConcurrentHashMap.newKeySet();
    /**
     * One-shot log markers, so each player's protocol mismatch and first successful relay are
     * logged once per session. Join and quit both clear them.
     */
    private final Set<UUID> protocolMismatchLogged = ConcurrentHashMap.newKeySet();
    private final Set<UUID> voiceRelayLogged = ConcurrentHashMap.newKeySet();
    /**
     * Per-player token buckets, created lazily with the rate settings current at creation time.
     * Changing config has no effect on an existing bucket until the map is cleared, which
     * reloadFromConfigAndBroadcast does.
     */
    private final Map<UUID, TokenBucket> voiceRateLimiters = new ConcurrentHashMap<>();
    private final Map<UUID, TokenBucket> groupActionRateLimiters = new ConcurrentHashMap<>();
    private final Map<UUID, TokenBucket> forcedPttLogLimiters = new ConcurrentHashMap<>();
    private final Map<UUID, TokenBucket> groupRateLimitLogLimiters = new ConcurrentHashMap<>();
    /**
     * The registry of live groups keyed by six-digit code. playerGroupCode below is its reverse
     * index, and the two must agree. Every join path writes both, and removePlayerFromGroup clears
     * both.
     */
    private final Map<String, ServerGroup> groupsByCode = new ConcurrentHashMap<>();
    private final Map<UUID, String> playerGroupCode = new ConcurrentHashMap<>();
    /**
     * Server-wide mutes, stored as an epoch-millisecond deadline per player. Expired entries are
     * removed lazily by isVoiceMuted and dropExpiredMutes.
     */
    private final Map<UUID, Long> mutedUntilByPlayer = new ConcurrentHashMap<>();
    /**
     * Keyed by "groupCode:targetUuid". A second invite to the same player for the same group
     * replaces the first, even if it comes from a different inviter.
     */
    private final Map<String, InviteRecord> pendingInvites = new ConcurrentHashMap<>();
    /**
     * Players whose client reported its microphone muted. Changes go out to other installed
     * clients, and the current set is replayed to each newcomer in sendMicStateBackfill.
     */
    private final Set<UUID> selfMutedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Set when a frame passes the mute, push-to-talk and rate checks, before decryption. A frame
     * that later fails to decrypt therefore still counts as recent voice activity in checkPlayer.
     */
    private final Map<UUID, Long> lastVoiceFrameAtMillis = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerVoiceDiag> voiceDiagByPlayer = new ConcurrentHashMap<>();
    /**
     * quit does not clear these two maps, which lets checkPlayer resolve a player who has left by
     * an old name or by UUID.
     */
    private final Map<UUID, Long> lastBridgeSeenAtMillis = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastKnownPlayerNames = new ConcurrentHashMap<>();
    /**
     * Holds the epoch-millisecond deadline for each member who quit during group-transfer grace.
     * The player stays a group member until processPendingGroupRemovals finds the deadline passed.
     * A rejoin or a proxy transfer message removes the entry.
     */
    private final Map<UUID, Long> pendingGroupRemovalDeadlineMillis = new ConcurrentHashMap<>();
    /**
     * Holds the last walkie-talkie frequency pushed to the UDP layer for each player, where 0
     * means off. It lets the push happen only on a change. Clearing it forces every player to be
     * pushed again on the next refresh.
     */
    private final Map<UUID, Integer> playerFrequencies = new ConcurrentHashMap<>();
    private final Map<String, Long> throttledLogsNanos = new ConcurrentHashMap<>();

    /**
     * Generated once per service instance and sent to each client in its server config. Incoming
     * frames are decrypted with it and outgoing frames are re-encrypted with it. All encryption
     * steps are skipped unless the key is exactly 16 bytes long.
     */
    private final byte[] encryptionKey = VoiceCrypto.generateKey();

    /**
     * Rebuilt by refreshSnapshots on the main thread and read by the voice relay, which may run on
     * an async task. playersByWorld maps a world UID string to the players in that world, and
     * onlinePlayerCache lets the relay reach Player objects without a server lookup.
     */
    private final Map<UUID, PlayerSnapshot> playerSnapshots = new ConcurrentHashMap<>();
    private final Map<String, Set<UUID>> playersByWorld = new ConcurrentHashMap<>();
    private final Map<UUID, Player> onlinePlayerCache = new ConcurrentHashMap<>();
    /**
     * Each refresh increments the counter and stamps every online player with it. Snapshot entries
     * whose stamp does not match the current pass are pruned afterwards.
     */
    private volatile int snapshotVersion = 0;
    private final Map<UUID, Integer> snapshotVersionByPlayer = new ConcurrentHashMap<>();

    /**
     * These settings are written by reloadFromConfig on the main thread and read by the relay and
     * the senders, so they are volatile.
     */
    private volatile int voiceRangeBlocks;
    private volatile double voiceRangeSq;
    private volatile double netherRangeMultiplier;
    private volatile double endRangeMultiplier;
    private volatile boolean serverLocked;
    private volatile boolean forcedPtt;
    private volatile int maxBitrateKbps;
    private volatile int maxGroups;
    private volatile double voiceFrameRateLimitPps;
    private volatile double voiceFrameRateLimitBurst;
    private volatile double groupActionRateLimitPps;
    private volatile double groupActionRateLimitBurst;
    private volatile boolean logHandshake;
    private volatile boolean logGroupActions;
    private volatile boolean logRateLimit;
    private volatile boolean logConnectionIssues;
    private volatile boolean allowMegaphone;
    private volatile boolean megaphoneOpOnly;
    private volatile boolean allowPriority;
    private volatile boolean priorityOpOnly;
    private volatile boolean cpuSaver;
    private volatile long groupTransferGraceTicks;
    private volatile boolean walkieTalkieEnabled;
    private volatile String walkieTalkieMaterial;
    private volatile int walkieTalkieCustomModelData;

    private volatile boolean started;
    /**
     * A value of -1 means no repeating task is scheduled; stop() cancels a task only when its id
     * is set.
     */
    private volatile int snapshotTaskId = -1;
    private volatile int voiceDiagTaskId = -1;
    /**
     * True while a delayed save is scheduled. persistState returns early while it is set, so a
     * burst of changes produces a single write.
     */
    private volatile boolean persistPending = false;

    /**
     * Only wires dependencies here. Nothing is loaded, registered or scheduled until start().
     */
    PluginBridgeService(IxtetroVoicePaper plugin, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.groupRepository = new GroupRepository(plugin);
        this.muteRepository = new MuteRepository(plugin);
    }

    /**
     * A repeated call is a no-op while the service is started. Config must be loaded first,
     * because cpuSaver decides the snapshot period set below.
     */
    void start() {
        if (started) {
            return;
        }
        reloadFromConfig();
        loadPersistedState();
        registerChannels();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // cpuSaver halves how often snapshots are refreshed: the period is 2 ticks when it is on
        // and 1 tick when it is off. This also slows processPendingGroupRemovals and walkie-talkie
        // updates, which run inside the refresh.
        long snapshotPeriod = cpuSaver ? 2L : 1L;
        snapshotTaskId = scheduler.scheduleSyncRepeating(this::refreshSnapshots, snapshotPeriod, snapshotPeriod);
        voiceDiagTaskId = scheduler.scheduleSyncRepeating(this::sendVoiceDiagnostics,
                VOICE_DIAG_PERIOD_TICKS, VOICE_DIAG_PERIOD_TICKS);

        started = true;
        plugin.getLogger().info("IxtetroVoice Paper bridge enabled (plugin messaging MVP)");
    }

    /**
     * Tasks are cancelled and listeners and channels unregistered before the maps are cleared, so
     * no refresh or incoming message runs against half-cleared state.
     */
    void stop() {
        if (!started) {
            return;
        }

        if (snapshotTaskId != -1) {
            scheduler.cancelTask(snapshotTaskId);
            snapshotTaskId = -1;
        }

        if (voiceDiagTaskId != -1) {
            scheduler.cancelTask(voiceDiagTaskId);
            voiceDiagTaskId = -1;
        }

        HandlerList.unregisterAll(this);
        unregisterChannels();
        doPersistState(); // Flush any pending state synchronously

        // Runtime state is dropped here. Groups and mutes were saved just above and are loaded
        // again from the repositories by the next start().
        installedPlayers.clear();
        protocolMismatchLogged.clear();
        voiceRelayLogged.clear();
        voiceRateLimiters.clear();
        groupActionRateLimiters.clear();
        forcedPttLogLimiters.clear();
        groupRateLimitLogLimiters.clear();
        groupsByCode.clear();
        playerGroupCode.clear();
        mutedUntilByPlayer.clear();
        pendingInvites.clear();
        selfMutedPlayers.clear();
        lastVoiceFrameAtMillis.clear();
        voiceDiagByPlayer.clear();
        pendingGroupRemovalDeadlineMillis.clear();

        playerSnapshots.clear();
        playersByWorld.clear();
        onlinePlayerCache.clear();
        snapshotVersionByPlayer.clear();

        throttledLogsNanos.clear();

        started = false;
        // Reset because doPersistState has just run; otherwise a later start() could never
        // schedule another save.
        persistPending = false;
        plugin.getLogger().info("IxtetroVoice Paper bridge stopped");
    }

    /**
     * Applies changed config to a running server. The limiters are cleared so the new rates apply.
     * playerFrequencies is cleared so the next refresh pushes every frequency to the UDP layer
     * again. Then every installed client gets a fresh config and group list.
     */
    void reloadFromConfigAndBroadcast() {
        reloadFromConfig();
        // Limiters depend on config; reset so new limits apply immediately.
        voiceRateLimiters.clear();
        groupActionRateLimiters.clear();
        playerFrequencies.clear();
        dropExpiredMutes();
        sendServerConfigToInstalled();
        broadcastGroupSyncToInstalled();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Drops messages that arrive after stop() or before start(), when the maps are empty and
        // channels may be gone.
        if (!started || player == null) {
            return;
        }
        if (!isSupportedIncoming(channel)) {
            return;
        }

        // Payload handlers mutate shared state (groups, limiters), so incoming
        // group/state messages are re-dispatched to the main thread.
        if (!Bukkit.isPrimaryThread()) {
            // Voice frames are relayed asynchronously.
            if (CH_VOICE_FRAME_C2S.equals(channel)) {
                // This path never reaches markInstalled, so a voice frame that arrives off the
                // main thread does not count as a handshake. handleVoiceFrame reads concurrent
                // maps and volatile fields.
                scheduler.runTaskAsync(() -> handleVoiceFrame(player, message));
            } else {
                // Re-enters this same method on the main thread, where isPrimaryThread is true and
                // the normal dispatch below runs.
                scheduler.runTask(() -> onPluginMessageReceived(channel, player, message));
            }
            return;
        }

        // Any supported message handled on the main thread doubles as a handshake. Only the first
        // one in a session schedules the initial config and group sync.
        boolean firstSeen = markInstalled(player, "incoming:" + channel);
        if (firstSeen) {
            scheduleInitialBridgeSync(player);
        }

        // An exception from decoding or from a handler is logged with the channel and the player
        // name and then swallowed. A bad payload affects only that one message.
        try {
            if (CH_VOICE_FRAME_C2S.equals(channel)) {
                handleVoiceFrame(player, message);
                return;
            }
            if (CH_GROUP_ACTION_C2S.equals(channel)) {
                handleGroupAction(player, message);
                return;
            }
            if (CH_GROUP_INVITE_C2S.equals(channel)) {
                handleGroupInvite(player, message);
                return;
            }
            if (CH_GROUP_INVITE_RESP_C2S.equals(channel)) {
                handleGroupInviteResponse(player, message);
                return;
            }
            if (CH_GROUP_ADMIN_ACTION_C2S.equals(channel)) {
                handleGroupAdminAction(player, message);
                return;
            }
            if (CH_MIC_STATE_C2S.equals(channel)) {
                handleMicState(player, message);
                return;
            }
            if (CH_PROXY_TRANSFER.equals(channel) && message.length == 16) {
                ByteBuffer bb = ByteBuffer.wrap(message);
                long most = bb.getLong();
                long least = bb.getLong();
                UUID transferredUuid = new UUID(most, least);
                // A transfer is announced on the transferring player's own connection, before he
                // leaves; a message naming anyone else is ignored.
                if (!transferredUuid.equals(player.getUniqueId())) {
                    return;
                }
                // The grace deadline is cleared first, so processPendingGroupRemovals will not act
                // on this player again after he leaves.
                pendingGroupRemovalDeadlineMillis.remove(transferredUuid);
                if (removePlayerFromGroup(transferredUuid)) {
                    persistState();
                    broadcastGroupSyncToInstalled();
                    if (logConnectionIssues) {
                        logThrottled("bridge.player.proxy_transfer." + transferredUuid, Level.INFO,
                                "Player transferred to another server, bypassing grace: " + transferredUuid);
                    }
                }
                return;
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to process payload on " + channel + " from " + player.getName() + ": " + exception.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        protocolMismatchLogged.remove(player.getUniqueId());
        voiceRelayLogged.remove(player.getUniqueId());
        voiceRateLimiters.remove(player.getUniqueId());
        groupActionRateLimiters.remove(player.getUniqueId());
        forcedPttLogLimiters.remove(player.getUniqueId());
        groupRateLimitLogLimiters.remove(player.getUniqueId());
        playerSnapshots.remove(player.getUniqueId());
        pendingGroupRemovalDeadlineMillis.remove(player.getUniqueId());
        onlinePlayerCache.put(player.getUniqueId(), player);
        lastKnownPlayerNames.put(player.getUniqueId(), player.getName());
        if (logConnectionIssues) {
            logThrottled("bridge.player.join." + player.getUniqueId(), Level.INFO,
                    "Bridge session join: " + player.getName());
        }
        // One tick after join, the client's listening channels are checked. An install found there
        // goes through the same markInstalled and sync path as a registration event.
        scheduler.runTaskLater(() -> detectInstallByRegisteredChannels(player), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        installedPlayers.remove(playerId);
        protocolMismatchLogged.remove(playerId);
        voiceRelayLogged.remove(playerId);
        voiceRateLimiters.remove(playerId);
        groupActionRateLimiters.remove(playerId);
        forcedPttLogLimiters.remove(playerId);
        groupRateLimitLogLimiters.remove(playerId);
        playerSnapshots.remove(playerId);
        onlinePlayerCache.remove(playerId);
        snapshotVersionByPlayer.remove(playerId);
        if (logConnectionIssues) {
            logThrottled("bridge.player.quit." + playerId, Level.INFO,
                    "Bridge session leave: " + event.getPlayer().getName());
        }
        // Ends the player's UDP relay session so frames are no longer sent to his old endpoint.
        plugin.removeUdpSession(playerId);

        // Release self-mute for other clients if this player had a mic-muted state.
        if (selfMutedPlayers.remove(playerId)) {
            byte[] out = BridgePayloadCodec.encodeMicStateS2C(playerId, false);
            for (UUID targetId : installedPlayers) {
                Player target = onlinePlayerCache.get(targetId);
                if (target != null && target.isOnline()) {
                    target.sendPluginMessage(plugin, CH_MIC_STATE_S2C, out);
                }
            }
        }

        // Group membership is either removed now or kept until the transfer-grace deadline,
        // depending on config.
        deferOrRemovePlayerFromGroup(playerId);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRegisterChannel(PlayerRegisterChannelEvent event) {
        String channel = event.getChannel();
        if (channel != null && channel.startsWith(NS_PREFIX)) {
            Player player = event.getPlayer();
            boolean firstSeen = markInstalled(player, "register:" + channel);
            if (firstSeen) {
                scheduleInitialBridgeSync(player);
            }
        }
    }

    /**
     * Most settings read a current key first and then older keys as fallbacks before clamping. For
     * example, range uses voice.rangeBlocks, else bridge.voiceRangeBlocks, else rangeBlocks, else
     * 48, clamped to 1..256, so 300 becomes 256 and 0 becomes 1.
     */
    private void reloadFromConfig() {
        voiceRangeBlocks = clamp(plugin.getConfig().getInt("voice.rangeBlocks", plugin.getConfig().getInt("bridge.voiceRangeBlocks", plugin.getConfig().getInt("rangeBlocks", 48))), 1, 256);
        voiceRangeSq = (double) voiceRangeBlocks * (double) voiceRangeBlocks;
        // The Nether and End multipliers are clamped to 0.1..5.0 and scale the voice range by the
        // sender's dimension in handleVoiceFrame.
        netherRangeMultiplier = clampDouble(plugin.getConfig().getDouble("voice.netherRangeMultiplier", 0.5D), 0.1D, 5.0D);
        endRangeMultiplier = clampDouble(plugin.getConfig().getDouble("voice.endRangeMultiplier", 1.5D), 0.1D, 5.0D);
        // Defaults to true when neither the current nor the older key is present.
        serverLocked = plugin.getConfig().getBoolean("voice.serverLocked", plugin.getConfig().getBoolean("bridge.serverLocked", true));
        forcedPtt = plugin.getConfig().getBoolean("voice.forcedPtt", false);
        maxBitrateKbps = clamp(plugin.getConfig().getInt("voice.maxBitrateKbps", 64), 8, 128);
        maxGroups = clamp(plugin.getConfig().getInt("voice.maxGroups", plugin.getConfig().getInt("bridge.maxGroups", 100)), 1, 10000);
        // Rate limits are clamped before use. Voice frames allow 1..500 per second with a burst of
        // 1..2000; group actions allow 1..50 for both. They apply only to buckets created after
        // this point.
        voiceFrameRateLimitPps = clampDouble(plugin.getConfig().getDouble("voice.voiceFrameRateLimitPps", plugin.getConfig().getDouble("bridge.voiceFrameRateLimitPps", 50.0D)), 1.0D, 500.0D);
        voiceFrameRateLimitBurst = clampDouble(plugin.getConfig().getDouble("voice.voiceFrameRateLimitBurst", plugin.getConfig().getDouble("bridge.voiceFrameRateLimitBurst", 100.0D)), 1.0D, 2000.0D);
        groupActionRateLimitPps = clampDouble(plugin.getConfig().getDouble("voice.groupActionRateLimitPps", plugin.getConfig().getDouble("bridge.groupActionRateLimitPps", 2.0D)), 1.0D, 50.0D);
        groupActionRateLimitBurst = clampDouble(plugin.getConfig().getDouble("voice.groupActionRateLimitBurst", plugin.getConfig().getDouble("bridge.groupActionRateLimitBurst", 4.0D)), 1.0D, 50.0D);
        logHandshake = plugin.getConfig().getBoolean("logging.handshake", false);
        logGroupActions = plugin.getConfig().getBoolean("logging.groupActions", false);
        logRateLimit = plugin.getConfig().getBoolean("logging.rateLimit", false);
        logConnectionIssues = plugin.getConfig().getBoolean("logging.connectionIssues", false);
        // The connection-issue logging flag is also pushed to the UDP relay, so both layers log
        // alike.
        plugin.setUdpLogConnectionIssues(logConnectionIssues);
        allowMegaphone = plugin.getConfig().getBoolean("voice.allowMegaphone", true);
        megaphoneOpOnly = plugin.getConfig().getBoolean("voice.megaphoneOpOnly", false);
        allowPriority = plugin.getConfig().getBoolean("voice.allowPriority", true);
        priorityOpOnly = plugin.getConfig().getBoolean("voice.priorityOpOnly", false);
        cpuSaver = plugin.getConfig().getBoolean("voice.cpuSaver", false);
        // The value is clamped to 0..600 ticks, which is at most 30,000 ms. Zero turns deferral
        // off, so a member who quits is removed from his group at once.
        groupTransferGraceTicks = clampLong(plugin.getConfig().getLong("voice.groupTransferGraceTicks", plugin.getConfig().getLong("bridge.groupTransferGraceTicks", DEFAULT_GROUP_TRANSFER_GRACE_TICKS)), 0L, 600L);

        walkieTalkieEnabled = plugin.getConfig().getBoolean("walkieTalkie.enabled", true);
        // This value is compared with the Material enum name of held items, so it must match that
        // name exactly, as the default "COMPASS" does.
        walkieTalkieMaterial = plugin.getConfig().getString("walkieTalkie.material", "COMPASS");
        walkieTalkieCustomModelData = plugin.getConfig().getInt("walkieTalkie.customModelData", 24454);
        // CPU saver caps the voice limits at 25 frames per second and a burst of 50. For example,
        // configured 50/100 becomes 25/50, while 10/20 stays 10/20.
        if (cpuSaver) {
            voiceFrameRateLimitPps = Math.min(voiceFrameRateLimitPps, 25.0D);
            voiceFrameRateLimitBurst = Math.min(voiceFrameRateLimitBurst, 50.0D);
        }
    }

    /**
     * Rebuilds groups and the reverse index from the repository, replacing anything in memory, and
     * then loads the server-wide mutes.
     */
    private void loadPersistedState() {
        groupsByCode.clear();
        playerGroupCode.clear();
        mutedUntilByPlayer.clear();
        Map<String, GroupRepository.GroupRecord> loadedGroups = groupRepository.load();
        for (GroupRepository.GroupRecord record : loadedGroups.values()) {
            // A null password hash or open policy becomes an empty string. ServerGroup then treats
            // an empty hash as unlocked and derives a default policy from the pinned flag.
            ServerGroup group = new ServerGroup(
                    record.name(),
                    record.code(),
                    record.maxMembers(),
                    safe(record.passwordHash()),
                    record.pinned(),
                    safe(record.openPolicy())
            );
            group.ownerUuid = record.ownerUuid();
            group.description = record.description() != null ? record.description() : "";
            // Restore roles
            if (record.roles() != null) {
                for (GroupRepository.RoleRecord roleRecord : record.roles()) {
                    group.roles.add(new GroupRole(roleRecord.name(),
                            RolePermission.fromBitmask(roleRecord.permissions())));
                }
            }
            // Restore member role assignments
            if (record.memberRoles() != null) {
                group.memberRoles.putAll(record.memberRoles());
            }
            // Restore group mutes (skip expired)
            if (record.mutedMembers() != null) {
                // Group mutes already expired at load time are skipped. Long.MAX_VALUE marks a
                // permanent mute and is always kept.
                long now = System.currentTimeMillis();
                for (var entry : record.mutedMembers().entrySet()) {
                    if (entry.getValue() == Long.MAX_VALUE || entry.getValue() > now) {
                        group.mutedMembers.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // joinOrder follows the stored member list order, and that order decides who inherits
            // ownership when the owner leaves.
            for (UUID memberId : record.members()) {
                group.members.add(memberId);
                group.joinOrder.add(memberId);
                playerGroupCode.put(memberId, group.code);
            }
            groupsByCode.put(group.code, group);
        }
        // Expired server mutes are dropped right after loading, so statusLine and checkPlayer
        // start from live entries only.
        mutedUntilByPlayer.putAll(muteRepository.load());
        dropExpiredMutes();
    }

    /**
     * Save requests are coalesced. If three group changes land within the delay, one save runs and
     * writes the state as it is then.
     */
    private void persistState() {
        if (persistPending) {
            return;
        }
        persistPending = true;
        // Coalesce saves: persist once, 20 ticks (1 second) after the first change.
        scheduler.runTaskLater(this::doPersistState, 20L);
    }

    /**
     * The flag is cleared first, so a change made while this save runs schedules a fresh one
     * instead of being lost.
     */
    private void doPersistState() {
        persistPending = false;
        // Each group becomes a record, with role permissions stored as bitmasks and the concurrent
        // maps copied into plain maps. Group mutes that have expired by now are left out.
        List<GroupRepository.GroupRecord> records = new ArrayList<>(groupsByCode.size());
        for (ServerGroup group : groupsByCode.values()) {
            // Serialize roles
            List<GroupRepository.RoleRecord> roleRecords = new ArrayList<>(group.roles.size());
            for (GroupRole role : group.roles) {
                roleRecords.add(new GroupRepository.RoleRecord(role.name(),
                        RolePermission.toBitmask(role.permissions())));
            }
            // Snapshot the concurrent maps
            Map<UUID, String> memberRolesSnapshot = new HashMap<>(group.memberRoles);
            Map<UUID, Long> mutedSnapshot = new HashMap<>();
            long now = System.currentTimeMillis();
            for (var entry : group.mutedMembers.entrySet()) {
                if (entry.getValue() == Long.MAX_VALUE || entry.getValue() > now) {
                    mutedSnapshot.put(entry.getKey(), entry.getValue());
                }
            }
            records.add(new GroupRepository.GroupRecord(
                    group.code,
                    group.name,
                    group.maxMembers,
                    group.passwordHash,
                    group.pinned,
                    group.openPolicy,
                    new ArrayList<>(group.members),
                    group.ownerUuid,
                    group.description != null ? group.description : "",
                    roleRecords,
                    memberRolesSnapshot,
                    mutedSnapshot
            ));
        }
        // Groups and server mutes go to their own repositories; the mute map is copied first.
        groupRepository.save(records);
        muteRepository.save(new ConcurrentHashMap<>(mutedUntilByPlayer));
    }

    /**
     * Incoming channels route to this listener. Outgoing channels must be registered before
     * sendPluginMessage can use them.
     */
    private void registerChannels() {
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CH_VOICE_FRAME_C2S, this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CH_GROUP_ACTION_C2S, this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CH_GROUP_INVITE_C2S, this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CH_GROUP_INVITE_RESP_C2S, this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CH_GROUP_ADMIN_ACTION_C2S, this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CH_MIC_STATE_C2S, this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CH_PROXY_TRANSFER, this);

        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_VOICE_FRAME_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_SERVER_CONFIG_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_MIC_STATE_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_GROUP_SYNC_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_GROUP_ACTION_RESULT_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_GROUP_INVITE_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_GROUP_INVITE_RESP_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_GROUP_ADMIN_SYNC_S2C);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CH_VOICE_DIAG_S2C);
    }

    private void unregisterChannels() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CH_VOICE_FRAME_C2S, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CH_GROUP_ACTION_C2S, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CH_GROUP_INVITE_C2S, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CH_GROUP_INVITE_RESP_C2S, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CH_GROUP_ADMIN_ACTION_C2S, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CH_MIC_STATE_C2S, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CH_PROXY_TRANSFER, this);

        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_VOICE_FRAME_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_SERVER_CONFIG_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_MIC_STATE_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_GROUP_SYNC_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_GROUP_ACTION_RESULT_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_GROUP_INVITE_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_GROUP_INVITE_RESP_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_GROUP_ADMIN_SYNC_S2C);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CH_VOICE_DIAG_S2C);
    }

    /**
     * Scans the client's listening channels and stops at the first one in the namespace, whether
     * or not it was new. A player who went offline during the one-tick delay is skipped.
     */
    private void detectInstallByRegisteredChannels(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        for (String channel : player.getListeningPluginChannels()) {
            if (channel != null && channel.startsWith(NS_PREFIX)) {
                boolean firstSeen = markInstalled(player, "listening:" + channel);
                if (firstSeen) {
                    scheduleInitialBridgeSync(player);
                }
                return;
            }
        }
    }

    /**
     * Server config is sent at each delay in the resend table. The group list and the mic-state
     * backfill are sent once, at the first delay. Each send checks on its own that the player is
     * still online and installed.
     */
    private void scheduleInitialBridgeSync(Player player) {
        if (player == null) {
            return;
        }

        for (long delayTicks : INITIAL_SERVER_CONFIG_RESEND_TICKS) {
            scheduler.runTaskLater(() -> sendServerConfig(player), delayTicks);
        }

        scheduler.runTaskLater(() -> {
            sendGroupSync(player);
            sendMicStateBackfill(player);
        }, INITIAL_SERVER_CONFIG_RESEND_TICKS[0]);
    }

    /**
     * Only muted=true notices are replayed, one per self-muted player other than the newcomer.
     */
    private void sendMicStateBackfill(Player player) {
        if (!player.isOnline()) {
            return;
        }
        // Send mic-state of currently self-muted players to the just-joined client.
        for (UUID mutedId : selfMutedPlayers) {
            if (!mutedId.equals(player.getUniqueId())) {
                player.sendPluginMessage(plugin, CH_MIC_STATE_S2C, BridgePayloadCodec.encodeMicStateS2C(mutedId, true));
            }
        }
    }

    /**
     * changed is true only when the set actually flips, so a client repeating its current state
     * produces no broadcast. The sender is not told about his own state.
     */
    private void handleMicState(Player sender, byte[] message) {
        BridgePayloadCodec.MicStateC2S state = BridgePayloadCodec.decodeMicStateC2S(message);
        UUID senderId = sender.getUniqueId();
        boolean changed = state.muted() ? selfMutedPlayers.add(senderId) : selfMutedPlayers.remove(senderId);
        if (!changed) {
            return;
        }
        byte[] out = BridgePayloadCodec.encodeMicStateS2C(senderId, state.muted());
        for (UUID targetId : installedPlayers) {
            if (targetId.equals(senderId)) {
                continue;
            }
            Player target = onlinePlayerCache.get(targetId);
            if (target != null && target.isOnline()) {
                target.sendPluginMessage(plugin, CH_MIC_STATE_S2C, out);
            }
        }
    }

    /**
     * Refreshes the name and last-seen time on every call. It returns true only on the first add,
     * which callers use to start the initial sync once per session, since quit clears the set.
     */
    private boolean markInstalled(Player player, String reason) {
        lastKnownPlayerNames.put(player.getUniqueId(), player.getName());
        lastBridgeSeenAtMillis.put(player.getUniqueId(), System.currentTimeMillis());
        if (installedPlayers.add(player.getUniqueId())) {
            if (logHandshake) {
                plugin.getLogger().info("IxtetroVoice handshake: " + player.getName() + " (" + reason + ")");
            }
            return true;
        }
        return false;
    }

    private boolean isSupportedIncoming(String channel) {
        return CH_VOICE_FRAME_C2S.equals(channel)
                || CH_GROUP_ACTION_C2S.equals(channel)
                || CH_GROUP_INVITE_C2S.equals(channel)
                || CH_GROUP_INVITE_RESP_C2S.equals(channel)
                || CH_GROUP_ADMIN_ACTION_C2S.equals(channel)
                || CH_MIC_STATE_C2S.equals(channel)
                || CH_PROXY_TRANSFER.equals(channel);
    }

    /**
     * Checks run in this order: protocol version 2, the sender UUID matching the connection, mute,
     * forced push-to-talk, and rate limit. Because the rate check comes after the mute and
     * push-to-talk checks, frames dropped by those never use up tokens.
     */
    private void handleVoiceFrame(Player sender, byte[] payload) {
        BridgePayloadCodec.VoiceFrameC2S frame = BridgePayloadCodec.decodeVoiceFrameC2S(payload);
        if (frame.protocolVersion() != 2) {
            logProtocolMismatchOnce(sender, "voice_frame", frame.protocolVersion());
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.PROTOCOL_MISMATCH);
            return;
        }

        // A frame that names a different sender than the connection it arrived on is dropped as
        // OTHER.
        if (!sender.getUniqueId().equals(frame.sender())) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
            return;
        }

        if (isVoiceMuted(sender.getUniqueId())) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.MUTED);
            voiceDiag(sender.getUniqueId()).dropsMuted.incrementAndGet();
            return;
        }

        if (forcedPtt && !frame.pttHeld()) {
            // The log limiter gets 1.0 and 0.2, in the same burst-then-rate order the voice
            // limiter uses. logThrottled adds its own 5-second window on top.
            TokenBucket logLimiter = forcedPttLogLimiters.computeIfAbsent(sender.getUniqueId(), id -> new TokenBucket(1.0D, 0.2D));
            if (logRateLimit && logLimiter.tryConsume()) {
                logThrottled("bridge.voice.forcedPtt." + sender.getUniqueId(), Level.WARNING,
                        "Dropped frame (forcedPtt violation): player=" + sender.getName());
            }
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.FORCED_PTT);
            voiceDiag(sender.getUniqueId()).dropsForcedPtt.incrementAndGet();
            return;
        }

        // The bucket's burst and rate are read only when it is first created for a player.
        TokenBucket limiter = voiceRateLimiters.computeIfAbsent(
                sender.getUniqueId(),
                id -> new TokenBucket(voiceFrameRateLimitBurst, voiceFrameRateLimitPps)
        );
        if (!limiter.tryConsume()) {
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.RATE_LIMIT);
            voiceDiag(sender.getUniqueId()).dropsRateLimit.incrementAndGet();
            if (logRateLimit) {
                logThrottled("bridge.voice.ratelimit." + sender.getUniqueId(), Level.WARNING,
                        "Voice rate limited: player=" + sender.getName());
            }
            return;
        }

        plugin.metrics().incrementFramesIn();
        PlayerVoiceDiag senderDiag = voiceDiag(sender.getUniqueId());
        senderDiag.framesIn.incrementAndGet();
        lastVoiceFrameAtMillis.put(sender.getUniqueId(), System.currentTimeMillis());
        byte[] opusFrame = frame.opusFrame();
        // An empty array from decrypt is treated as failure. It is counted in decrypt-failure
        // diagnostics and the frame is dropped.
        if (encryptionKey.length == 16) {
            byte[] decrypted = VoiceCrypto.decrypt(opusFrame, encryptionKey);
            if (decrypted.length == 0) {
                plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
                senderDiag.dropsDecryptFail.incrementAndGet();
                if (logConnectionIssues) {
                    logThrottled("bridge.voice.decrypt-failed." + sender.getUniqueId(), Level.WARNING,
                            "Dropping encrypted voice frame after decrypt failure: player=" + sender.getName());
                }
                return;
            }
            opusFrame = decrypted;
        }

        // now goes to clients as the frame's server timestamp, while relayStart measures relay
        // time for metrics. Both come from System.nanoTime.
        long now = System.nanoTime();
        long relayStart = System.nanoTime();

        // When the refresh has not yet produced a snapshot for the sender, one is built from his
        // live location and cached. Without a usable location or world, the frame is dropped with
        // no metric.
        PlayerSnapshot senderSnapshot = playerSnapshots.get(sender.getUniqueId());
        if (senderSnapshot == null) {
            Location senderLoc = sender.getLocation();
            if (senderLoc == null || senderLoc.getWorld() == null) {
                return;
            }
            senderSnapshot = new PlayerSnapshot(
                    senderLoc.getX(), senderLoc.getY(), senderLoc.getZ(),
                    senderLoc.getWorld().getUID().toString(),
                    environmentToDim(senderLoc.getWorld().getEnvironment())
            );
            playerSnapshots.put(sender.getUniqueId(), senderSnapshot);
        }

        // Range depends on the sender's dimension only. With the default 48 blocks, a Nether
        // multiplier of 0.5 gives 24 blocks (576 squared), and an End multiplier of 1.5 gives 72
        // blocks (5,184 squared).
        double dimMultiplier = switch (senderSnapshot.dimType()) {
            case DIM_NETHER -> this.netherRangeMultiplier;
            case DIM_END -> this.endRangeMultiplier;
            default -> 1.0D;
        };

        double effectiveRange = voiceRangeBlocks * dimMultiplier;
        double maxDistSq = effectiveRange * effectiveRange;

        // Only players in the sender's world are candidates. When the world has none, a relay of 0
        // is still recorded, so diagnostics show voice arriving but reaching no one.
        Set<UUID> worldTargets = playersByWorld.get(senderSnapshot.worldKey());
        if (worldTargets == null || worldTargets.isEmpty()) {
            plugin.metrics().observeRelay(0, System.nanoTime() - relayStart);
            senderDiag.recordRelay(0);
            return;
        }

        // The frame is encrypted once, and that ciphertext is shared by every UDP and
        // plugin-message recipient of this frame.
        byte[] relayOpus = opusFrame;
        if (encryptionKey.length == 16) {
            byte[] encrypted = VoiceCrypto.encrypt(opusFrame, encryptionKey);
            if (encrypted.length == 0) {
                plugin.metrics().incrementDrops(BridgeMetrics.DropReason.OTHER);
                if (logConnectionIssues) {
                    logThrottled("bridge.voice.encrypt-failed." + sender.getUniqueId(), Level.WARNING,
                            "Dropping voice frame after relay encryption failure: player=" + sender.getName());
                }
                return;
            }
            relayOpus = encrypted;
        }

        // Priority and megaphone flags are kept only when the sender is allowed to use them.
        // Otherwise they are cleared and the frame is still relayed as normal voice.
        boolean priorityActive = frame.priority() && canUsePriority(sender);
        boolean megaphoneActive = frame.megaphone() && canUseMegaphone(sender);
        byte[] out = BridgePayloadCodec.encodeVoiceFrameS2C(sender.getUniqueId(), frame.seq(), now, relayOpus, frame.whisper(), priorityActive, megaphoneActive, frame.walkieTalkie());

        // One flag bit each: whisper 1, priority 2, megaphone 4, walkie-talkie 8; for example,
        // whisper plus megaphone gives 5. Range recipients get 0 as the second metadata byte, and
        // admin-listener copies carry 4.
        byte voiceFlags = (byte) ((frame.whisper() ? 1 : 0) | (priorityActive ? 2 : 0) | (megaphoneActive ? 4 : 0) | (frame.walkieTalkie() ? 8 : 0));
        byte[] udpMetadata = new byte[]{voiceFlags, 0};

        int relayed = 0;
        int scanned = 0;
        // Targets must be installed, have a snapshot and be online. scanned counts those that
        // reach the distance test, which is a 3D test, so height difference counts too.
        for (UUID targetId : worldTargets) {
            if (targetId.equals(sender.getUniqueId())) continue;
            if (!installedPlayers.contains(targetId)) continue;

            PlayerSnapshot targetSnapshot = playerSnapshots.get(targetId);
            if (targetSnapshot == null) continue;

            scanned++;
            if (senderSnapshot.distanceSquared(targetSnapshot) > maxDistSq) continue;

            Player target = onlinePlayerCache.get(targetId);
            if (target == null || !target.isOnline()) continue;

            // UDP is tried first, and only a false return falls back to the plugin-message copy.
            // Either path counts toward relayed.
            if (!plugin.sendUdpVoice(sender.getUniqueId(), targetId, frame.seq(), relayOpus, udpMetadata)) {
                target.sendPluginMessage(plugin, CH_VOICE_FRAME_S2C, out);
            }
            relayed++;
        }

        // Admin listeners hear senders from any world. An admin the range loop would already have
        // reached, same world and within range, is skipped to avoid a duplicate. The admin payload
        // is encoded at most once per frame, on the first online admin.
        byte[] adminOut = null;
        for (UUID adminId : adminListeners) {
            if (adminId.equals(sender.getUniqueId())) continue;
            // Skip admins already reached by the range loop
            if (worldTargets != null && worldTargets.contains(adminId)) {
                PlayerSnapshot adminSnap = playerSnapshots.get(adminId);
                if (adminSnap != null && senderSnapshot.distanceSquared(adminSnap) <= maxDistSq) {
                    continue;
                }
            }
            if (!installedPlayers.contains(adminId)) continue;

            Player admin = onlinePlayerCache.get(adminId);
            if (admin != null && admin.isOnline()) {
                if (adminOut == null) {
                    adminOut = BridgePayloadCodec.encodeVoiceFrameS2C(sender.getUniqueId(), frame.seq(), now, relayOpus, frame.whisper(), priorityActive, megaphoneActive, frame.walkieTalkie(), 4);
                }
                if (!plugin.sendUdpVoice(sender.getUniqueId(), adminId, frame.seq(), relayOpus, new byte[]{voiceFlags, 4})) {
                    admin.sendPluginMessage(plugin, CH_VOICE_FRAME_S2C, adminOut);
                }
                relayed++;
            }
        }

        // The scan and timing metrics cover both loops; relayed adds range recipients and admin
        // copies together.
        plugin.metrics().observeRelay(scanned, System.nanoTime() - relayStart);
        plugin.metrics().incrementFramesOut(relayed);
        senderDiag.recordRelay(relayed);
        // Logged once per session for each sender, on his first frame that reaches anyone.
        if (relayed > 0 && logConnectionIssues && voiceRelayLogged.add(sender.getUniqueId())) {
            plugin.getLogger().info("Voice relay active: sender=" + sender.getName() + " recipients=" + relayed);
        }
    }

    /**
     * The protocol version is checked before the rate limit, so mismatched clients use no tokens.
     * A rate-limited attempt gets a "rate_limited" result. Actions other than create, join and
     * leave are ignored.
     */
    private void handleGroupAction(Player player, byte[] payload) {
        BridgePayloadCodec.GroupActionC2S action = BridgePayloadCodec.decodeGroupActionC2S(payload);
        if (action.protocolVersion() != 2) {
            logProtocolMismatchOnce(player, "group_action", action.protocolVersion());
            sendGroupActionResult(player, false, "protocol_mismatch", "", "", 0, false);
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.PROTOCOL_MISMATCH);
            return;
        }

        TokenBucket limiter = groupActionRateLimiters.computeIfAbsent(
                player.getUniqueId(),
                id -> new TokenBucket(groupActionRateLimitBurst, groupActionRateLimitPps)
        );
        if (!limiter.tryConsume()) {
            sendGroupActionResult(player, false, "rate_limited", "", "", 0, false);
            // This log limiter uses 1.0 and 0.25 in the burst-then-rate order, limiting how often
            // group rate-limit warnings reach the log.
            TokenBucket logLimiter = groupRateLimitLogLimiters.computeIfAbsent(player.getUniqueId(), id -> new TokenBucket(1.0D, 0.25D));
            if (logRateLimit && logLimiter.tryConsume()) {
                logThrottled("bridge.group.ratelimit." + player.getUniqueId(), Level.WARNING,
                        "Rate limited group action: player=" + player.getName());
            }
            plugin.metrics().incrementDrops(BridgeMetrics.DropReason.RATE_LIMIT);
            return;
        }

        switch (action.action()) {
            case CREATE -> handleCreateGroup(player, action);
            case JOIN -> handleJoinGroup(player, action);
            case LEAVE -> handleLeaveGroup(player);
            default -> { }
        }
    }

    /**
     * Rules, in order: the server-wide group cap, a name of 3..24 characters after trimming, and a
     * member limit clamped to 2..50. For example, 1 becomes 2 and 80 becomes 50.
     */
    private void handleCreateGroup(Player player, BridgePayloadCodec.GroupActionC2S action) {
        if (groupsByCode.size() >= maxGroups) {
            sendGroupActionResult(player, false, "max_groups_reached", "", "", 0, false);
            if (logGroupActions) {
                logThrottled("bridge.group.max." + player.getUniqueId(), Level.WARNING,
                        "Group create rejected (maxGroups reached): player=" + player.getName() + " maxGroups=" + maxGroups);
            }
            return;
        }

        String name = safe(action.name()).trim();
        if (name.length() < 3 || name.length() > 24) {
            sendGroupActionResult(player, false, "invalid_name", "", "", 0, false);
            return;
        }

        int maxMembers = clamp(action.maxMembers(), 2, 50);
        String password = safe(action.password());

        // The creator leaves his current group before the new one is made. If he was its last
        // member and it was not pinned, that group is deleted.
        removePlayerFromGroup(player.getUniqueId());

        // Even an empty password is passed through the hasher. Whether the group counts as locked
        // follows from whether the resulting hash is empty, as the ServerGroup constructor
        // decides.
        String passwordHash = PasswordHasher.hash(password);
        ServerGroup group = null;
        // generateGroupCode picks a code not present at that moment, and putIfAbsent guards the
        // insert in case the code is taken in between. After 20 failed attempts the player gets
        // "server_error". maxGroups is at most 10,000, far fewer than the 1,000,000 six-digit
        // codes.
        for (int attempt = 0; attempt < 20; attempt++) {
            String candidateCode = generateGroupCode();
            ServerGroup candidate = new ServerGroup(name, candidateCode, maxMembers, passwordHash, false, "NORMAL");
            candidate.ownerUuid = player.getUniqueId();
            candidate.members.add(player.getUniqueId());
            candidate.joinOrder.add(player.getUniqueId());

            if (groupsByCode.putIfAbsent(candidateCode, candidate) == null) {
                group = candidate;
                break;
            }
        }

        if (group == null) {
            sendGroupActionResult(player, false, "server_error", "", "", 0, false);
            plugin.getLogger().warning("Group create failed after repeated code collisions for player=" + player.getName());
            return;
        }

        // The reverse index is written only after the group is registered, so it never points at a
        // code that is not in the registry.
        playerGroupCode.put(player.getUniqueId(), group.code);

        sendGroupActionResult(player, true, "", group.name, group.code, group.maxMembers, group.locked);
        broadcastGroupSyncToInstalled();
        persistState();
        if (logGroupActions) {
            logThrottled("bridge.group.create." + player.getUniqueId(), Level.INFO,
                    "Group created: code=" + group.code + " name=" + group.name + " owner=" + player.getName());
        }
    }

    /**
     * The code is trimmed before lookup. The capacity check comes before the password check, and
     * the password is checked only for locked groups.
     */
    private void handleJoinGroup(Player player, BridgePayloadCodec.GroupActionC2S action) {
        String code = safe(action.code()).trim();
        ServerGroup group = groupsByCode.get(code);
        if (group == null) {
            sendGroupActionResult(player, false, "invalid_code", "", "", 0, false);
            return;
        }

        if (group.members.size() >= group.maxMembers) {
            sendGroupActionResult(player, false, "full", "", "", 0, false);
            return;
        }

        String providedPassword = safe(action.password());
        if (group.locked && !PasswordHasher.verify(providedPassword, group.passwordHash)) {
            sendGroupActionResult(player, false, "wrong_password", "", "", 0, false);
            return;
        }

        removePlayerFromGroup(player.getUniqueId());
        // A sole member joining his own group has just emptied and unlisted it; it is listed again.
        groupsByCode.putIfAbsent(group.code, group);
        group.members.add(player.getUniqueId());
        group.joinOrder.add(player.getUniqueId());
        playerGroupCode.put(player.getUniqueId(), group.code);

        sendGroupActionResult(player, true, "", group.name, group.code, group.maxMembers, group.locked);
        broadcastGroupSyncToInstalled();
        persistState();
        if (logGroupActions) {
            logThrottled("bridge.group.join." + player.getUniqueId(), Level.INFO,
                    "Group joined: code=" + group.code + " player=" + player.getName());
        }
    }

    /**
     * Success is reported even when the player was in no group. The broadcast and the save happen
     * only when something changed.
     */
    private void handleLeaveGroup(Player player) {
        boolean changed = removePlayerFromGroup(player.getUniqueId());
        sendGroupActionResult(player, true, "", "", "", 0, false);
        if (changed) {
            broadcastGroupSyncToInstalled();
            persistState();
            if (logGroupActions) {
                logThrottled("bridge.group.leave." + player.getUniqueId(), Level.INFO,
                        "Group left: player=" + player.getName());
            }
        }
    }

    /**
     * The reverse-index entry is removed first, even if the group has gone. An emptied unpinned
     * group is deleted, while a pinned one stays listed with no members. Returns true only if the
     * player was in the member set.
     */
    private boolean removePlayerFromGroup(UUID playerId) {
        String code = playerGroupCode.remove(playerId);
        if (code == null || code.isBlank()) {
            return false;
        }

        ServerGroup group = groupsByCode.get(code);
        if (group == null) {
            return false;
        }

        boolean removed = group.members.remove(playerId);
        group.joinOrder.remove(playerId);

        if (group.members.isEmpty()) {
            if (!group.pinned) {
                groupsByCode.remove(code);
            }
            return removed;
        }

        // Ownership passes to the earliest joiner still present. For example, with join order [A,
        // B, C] and owner A leaving, B becomes owner. If no joinOrder entry survives, an arbitrary
        // remaining member is chosen.
        if (playerId.equals(group.ownerUuid)) {
            UUID newOwner = null;
            for (UUID candidate : group.joinOrder) {
                if (group.members.contains(candidate)) {
                    newOwner = candidate;
                    break;
                }
            }
            group.ownerUuid = newOwner != null ? newOwner : group.members.iterator().next();
        }

        return removed;
    }

    /**
     * Removal is immediate when the player is in no group or grace is 0. Otherwise a deadline of
     * now plus ticks times 50 ms is set, for example 60 ticks giving 3,000 ms. While it is
     * pending, the player stays listed as a member.
     */
    private void deferOrRemovePlayerFromGroup(UUID playerId) {
        pendingGroupRemovalDeadlineMillis.remove(playerId);
        if (!playerGroupCode.containsKey(playerId) || groupTransferGraceTicks <= 0L) {
            if (removePlayerFromGroup(playerId)) {
                persistState();
                broadcastGroupSyncToInstalled();
            }
            return;
        }

        long deadline = System.currentTimeMillis() + (groupTransferGraceTicks * 50L);
        pendingGroupRemovalDeadlineMillis.put(playerId, deadline);
        if (logConnectionIssues) {
            logThrottled("bridge.player.transfer-grace." + playerId, Level.INFO,
                    "Deferring group removal for player=" + playerId + " graceTicks=" + groupTransferGraceTicks);
        }
    }

    /**
     * Sends nothing to players who are offline or not installed. Megaphone and priority permission
     * are checked per recipient, so two players can get different configs. Protocol 2 is the same
     * version required of incoming frames.
     */
    private void sendServerConfig(Player player) {
        if (player == null || !player.isOnline() || !installedPlayers.contains(player.getUniqueId())) {
            return;
        }

        byte[] payload = BridgePayloadCodec.encodeServerConfigS2C(
                voiceRangeBlocks,
                serverLocked,
                forcedPtt,
                maxBitrateKbps,
                plugin.isUdpRelayRunning(),
                plugin.getUdpRelayPort(),
                2,
                encryptionKey,
                canUseMegaphone(player),
                canUsePriority(player)
        );
        // A failed send is logged and skipped, so the remaining scheduled resends still run.
        try {
            player.sendPluginMessage(plugin, CH_SERVER_CONFIG_S2C, payload);
        } catch (Exception e) {
            plugin.getLogger().warning("sendServerConfig failed for " + player.getName() + ": " + e.getMessage());
            return;
        }
        if (logHandshake) {
            plugin.getLogger().info("Sent ServerConfig to " + player.getName()
                    + " protocol=2"
                    + " udpEnabled=" + plugin.isUdpRelayRunning()
                    + " udpPort=" + plugin.getUdpRelayPort());
        }
    }

    /**
     * Players are looked up on the live server rather than in onlinePlayerCache, so this works
     * even before the first snapshot refresh.
     */
    private void sendServerConfigToInstalled() {
        for (UUID playerId : installedPlayers) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline()) {
                sendServerConfig(player);
            }
        }
    }

    /**
     * Players without the mod get no result at all, because the installed check returns first.
     */
    private void sendGroupActionResult(Player player, boolean success, String errorKey, String groupName, String groupCode, int groupMax, boolean groupLocked) {
        if (player == null || !player.isOnline() || !installedPlayers.contains(player.getUniqueId())) {
            return;
        }

        byte[] payload = BridgePayloadCodec.encodeGroupActionResultS2C(success, errorKey, groupName, groupCode, groupMax, groupLocked);
        player.sendPluginMessage(plugin, CH_GROUP_ACTION_RESULT_S2C, payload);
    }

    private void sendGroupSync(Player player) {
        if (player == null || !player.isOnline() || !installedPlayers.contains(player.getUniqueId())) {
            return;
        }

        byte[] payload = buildGroupSyncPayload(player.getUniqueId());
        player.sendPluginMessage(plugin, CH_GROUP_SYNC_S2C, payload);
    }

    /**
     * Groups are sorted by code, so every client gets the same order; for example, "000123" comes
     * before "450001". Each viewer still gets his own payload, because the member and owner flags
     * depend on who is viewing.
     */
    private void broadcastGroupSyncToInstalled() {
        List<ServerGroup> sortedGroups = new ArrayList<>(groupsByCode.values());
        sortedGroups.sort(Comparator.comparing(group -> group.code));
        // Snapshot each group's members once so isMember/isOwner are consistent across viewers
        // (otherwise a concurrent mutation mid-broadcast could produce inconsistent flags).
        List<List<UUID>> memberSnapshots = new ArrayList<>(sortedGroups.size());
        for (ServerGroup g : sortedGroups) {
            memberSnapshots.add(new ArrayList<>(g.members));
        }
        for (UUID playerId : installedPlayers) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.sendPluginMessage(plugin, CH_GROUP_SYNC_S2C,
                        buildGroupSyncPayload(playerId, sortedGroups, memberSnapshots));
            }
        }
    }

    /**
     * Single-viewer form used by the initial sync. It takes its own sorted list and member
     * snapshot each time it is called.
     */
    private byte[] buildGroupSyncPayload(UUID viewerPlayerId) {
        List<ServerGroup> sortedGroups = new ArrayList<>(groupsByCode.values());
        sortedGroups.sort(Comparator.comparing(group -> group.code));
        List<List<UUID>> memberSnapshots = new ArrayList<>(sortedGroups.size());
        for (ServerGroup g : sortedGroups) {
            memberSnapshots.add(new ArrayList<>(g.members));
        }
        return buildGroupSyncPayload(viewerPlayerId, sortedGroups, memberSnapshots);
    }

    /**
     * The member count and list come from the snapshot, not the live set, so the count and the
     * member flag agree within one payload.
     */
    private byte[] buildGroupSyncPayload(UUID viewerPlayerId, List<ServerGroup> sortedGroups, List<List<UUID>> memberSnapshots) {
        List<BridgePayloadCodec.GroupSyncEntry> entries = new ArrayList<>(sortedGroups.size());
        for (int i = 0; i < sortedGroups.size(); i++) {
            ServerGroup group = sortedGroups.get(i);
            List<UUID> members = memberSnapshots.get(i);
            boolean isMember = viewerPlayerId != null && members.contains(viewerPlayerId);
            boolean isOwner = viewerPlayerId != null && viewerPlayerId.equals(group.ownerUuid);
            entries.add(new BridgePayloadCodec.GroupSyncEntry(group.name, group.code, members.size(), group.maxMembers, group.locked, isMember,
                    group.description != null ? group.description : "", isOwner, members, group.ownerUuid));
        }

        return BridgePayloadCodec.encodeGroupSyncS2C(entries);
    }

    /**
     * Failures are reported as chat messages rather than through the result channel. Only the
     * owner, or a member whose role grants CAN_INVITE, may invite. The target must be online, not
     * yet a member, and have the mod installed, and the group must have room.
     */
    private void handleGroupInvite(Player sender, byte[] message) {
        BridgePayloadCodec.GroupInviteC2S invite = BridgePayloadCodec.decodeGroupInviteC2S(message);
        String groupCode = invite.groupCode();
        UUID targetId = invite.targetPlayerId();

        ServerGroup group = groupsByCode.get(groupCode);
        if (group == null) {
            sendInviteFeedback(sender, ChatColor.RED, "Invite failed: group no longer exists.");
            return;
        }
        if (!group.members.contains(sender.getUniqueId())) {
            sendInviteFeedback(sender, ChatColor.RED, "Invite failed: you are not in that group.");
            return;
        }
        GroupRole senderRole = group.getMemberRole(sender.getUniqueId());
        boolean canInvite = sender.getUniqueId().equals(group.ownerUuid)
                || (senderRole != null && senderRole.permissions().contains(RolePermission.CAN_INVITE));
        if (!canInvite) {
            sendInviteFeedback(sender, ChatColor.RED, "Invite failed: you do not have invite permission.");
            return;
        }

        Player target = plugin.getServer().getPlayer(targetId);
        if (target == null || !target.isOnline()) {
            sendInviteFeedback(sender, ChatColor.RED, "Invite failed: target player is offline.");
            return;
        }
        if (group.members.contains(targetId)) {
            sendInviteFeedback(sender, ChatColor.YELLOW, "Invite skipped: " + target.getName() + " is already in the group.");
            return;
        }
        if (group.members.size() >= group.maxMembers) {
            sendInviteFeedback(sender, ChatColor.RED, "Invite failed: group is full.");
            return;
        }
        if (!installedPlayers.contains(targetId)) {
            sendInviteFeedback(sender, ChatColor.RED, "Invite failed: " + target.getName() + " does not have IxtetroVoice installed.");
            return;
        }

        // The invite is stored before the packet is sent. The delayed cleanup removes only this
        // exact record, so an older timer cannot delete a newer invite for the same key.
        String inviteKey = groupCode + ":" + targetId;
        long expiresAt = System.currentTimeMillis() + INVITE_TIMEOUT_MS;
        InviteRecord inviteRecord = new InviteRecord(sender.getUniqueId(), sender.getName(), expiresAt);
        pendingInvites.put(inviteKey, inviteRecord);

        // Auto-expire after 60 seconds (1200 ticks)
        scheduler.runTaskLater(() -> pendingInvites.remove(inviteKey, inviteRecord), 1200L);

        byte[] payload = BridgePayloadCodec.encodeGroupInviteS2C(groupCode, group.name, sender.getUniqueId(), sender.getName(), expiresAt);
        target.sendPluginMessage(plugin, CH_GROUP_INVITE_S2C, payload);
        sendInviteFeedback(sender, ChatColor.GREEN, "Invite sent to " + target.getName() + ".");
    }

    /**
     * The record is taken out first, so each invite can be answered once. Responses with no
     * matching invite, including duplicates, are ignored silently.
     */
    private void handleGroupInviteResponse(Player responder, byte[] message) {
        BridgePayloadCodec.GroupInviteResponseC2S resp = BridgePayloadCodec.decodeGroupInviteResponseC2S(message);
        String groupCode = resp.groupCode();
        boolean accepted = resp.accepted();

        String inviteKey = groupCode + ":" + responder.getUniqueId();
        InviteRecord record = pendingInvites.remove(inviteKey);
        if (record == null) {
            return;
        }
        // Expiry is checked here too, because the record can still exist after its deadline has
        // passed.
        if (record.expiresAtMs() < System.currentTimeMillis()) {
            sendGroupActionResult(responder, false, "invite_expired", "", "", 0, false);
            return;
        }

        // Notify inviter of response
        Player inviter = plugin.getServer().getPlayer(record.inviterUuid());
        if (inviter != null && inviter.isOnline()) {
            byte[] notifyPayload = BridgePayloadCodec.encodeGroupInviteResponseS2C(groupCode, accepted, responder.getUniqueId());
            inviter.sendPluginMessage(plugin, CH_GROUP_INVITE_RESP_S2C, notifyPayload);
        }

        // On a decline, only the inviter is told; nothing about the group changes.
        if (!accepted) {
            return;
        }

        // Join the group
        ServerGroup group = groupsByCode.get(groupCode);
        // The group may have been closed or emptied since the invite was sent. No password check
        // follows, so an accepted invite gets into a locked group.
        if (group == null) {
            sendGroupActionResult(responder, false, "invalid_code", "", groupCode, 0, false);
            return;
        }
        if (group.members.size() >= group.maxMembers) {
            sendGroupActionResult(responder, false, "full", group.name, groupCode, group.maxMembers, group.locked);
            return;
        }

        // The responder leaves any current group before joining, which may delete that group if it
        // empties.
        removePlayerFromGroup(responder.getUniqueId());
        group.members.add(responder.getUniqueId());
        group.joinOrder.add(responder.getUniqueId());
        playerGroupCode.put(responder.getUniqueId(), groupCode);

        persistState();
        sendGroupActionResult(responder, true, "", group.name, groupCode, group.maxMembers, group.locked);
        broadcastGroupSyncToInstalled();
        // Push fresh admin snapshot to owner
        if (group.ownerUuid != null) {
            Player owner = plugin.getServer().getPlayer(group.ownerUuid);
            if (owner != null && owner.isOnline()) {
                sendGroupAdminSync(owner, group);
            }
        }
    }

    /**
     * Messages for an unknown group are ignored. Role and info changes need the owner. Kick, mute
     * and unmute need the owner or a role with the matching permission. A query needs the owner or
     * any role that has at least one permission.
     */
    private void handleGroupAdminAction(Player sender, byte[] message) {
        BridgePayloadCodec.GroupAdminActionC2S action = BridgePayloadCodec.decodeGroupAdminActionC2S(message);
        String groupCode = action.groupCode();

        ServerGroup group = groupsByCode.get(groupCode);
        if (group == null) {
            return;
        }

        // Permission check
        boolean isOwner = sender.getUniqueId().equals(group.ownerUuid);
        GroupRole senderRole = group.getMemberRole(sender.getUniqueId());
        boolean permitted = switch (action.action()) {
            case UPDATE_INFO, CREATE_ROLE, DELETE_ROLE, SET_ROLE -> isOwner;
            case KICK_MEMBER -> isOwner || (senderRole != null && senderRole.permissions().contains(RolePermission.CAN_KICK));
            case MUTE_MEMBER -> isOwner || (senderRole != null && senderRole.permissions().contains(RolePermission.CAN_MUTE));
            case UNMUTE_MEMBER -> isOwner || (senderRole != null && senderRole.permissions().contains(RolePermission.CAN_UNMUTE));
            case QUERY_ADMIN -> isOwner || (senderRole != null && !senderRole.permissions().isEmpty());
        };

        // Must also be member of the group they're acting on
        if (!permitted || !group.members.contains(sender.getUniqueId())) {
            // Rejections are only logged; the client gets no reply. The membership test matters
            // because removePlayerFromGroup leaves memberRoles untouched, so a former member can
            // still hold a role assignment.
            plugin.getLogger().warning("Unauthorized admin action by " + sender.getName() + " on group " + groupCode + " (action=" + action.action() + ")");
            return;
        }

        switch (action.action()) {
            // A description over 128 characters or null is ignored. A new limit outside 2..50 is
            // ignored, and an accepted one never drops below the current member count: with 5
            // members, 3 becomes 5. The save and broadcast happen either way.
            case UPDATE_INFO -> {
                String desc = action.groupDescription();
                if (desc != null && desc.length() <= 128) {
                    group.description = desc;
                }
                int newMax = action.newMaxMembers();
                if (newMax >= 2 && newMax <= 50) {
                    group.maxMembers = Math.max(newMax, group.members.size());
                }
                persistState();
                broadcastGroupSyncToInstalled();
                sendGroupAdminSync(sender, group);
            }
            // An existing role with the same name, ignoring case, is replaced, so "Mod" replaces
            // "mod". Assignments still resolve because getMemberRole matches names ignoring case.
            case CREATE_ROLE -> {
                String roleName = action.roleName();
                if (!GroupRepository.isValidRoleName(roleName)) {
                    return;
                }
                // Replace if exists
                group.roles.removeIf(r -> r.name().equalsIgnoreCase(roleName));
                group.roles.add(new GroupRole(roleName, RolePermission.fromBitmask(action.rolePermissions())));
                persistState();
                broadcastGroupSyncToInstalled();
                sendGroupAdminSync(sender, group);
            }
            // Deleting a role also removes every member's assignment to it, so nobody keeps its
            // permissions.
            case DELETE_ROLE -> {
                String roleName = action.roleName();
                if (!GroupRepository.isValidRoleName(roleName)) {
                    return;
                }
                group.roles.removeIf(r -> r.name().equalsIgnoreCase(roleName));
                // Remove role assignments
                group.memberRoles.values().removeIf(r -> r.equalsIgnoreCase(roleName));
                persistState();
                broadcastGroupSyncToInstalled();
                sendGroupAdminSync(sender, group);
            }
            // A blank role name clears the assignment. A name that is invalid or not defined
            // leaves it unchanged, but the save and admin sync still run. The group list is not
            // broadcast, since it carries no role data.
            case SET_ROLE -> {
                UUID targetId = parseUuid(action.targetMemberId());
                if (targetId == null || !group.members.contains(targetId)) {
                    return;
                }
                String roleName = action.roleName();
                if (roleName == null || roleName.isBlank()) {
                    group.memberRoles.remove(targetId);
                } else {
                    if (GroupRepository.isValidRoleName(roleName) && roleExists(group, roleName)) {
                        group.memberRoles.put(targetId, roleName);
                    }
                }
                persistState();
                sendGroupAdminSync(sender, group);
            }
            // The owner can never be kicked. The kicked player gets no result message, only the
            // broadcast group list.
            case KICK_MEMBER -> {
                UUID targetId = parseUuid(action.targetMemberId());
                if (targetId == null || targetId.equals(group.ownerUuid)) {
                    return; // Cannot kick owner
                }
                if (!group.members.contains(targetId)) {
                    return;
                }
                removePlayerFromGroup(targetId);
                persistState();
                broadcastGroupSyncToInstalled();
                sendGroupAdminSync(sender, group);
            }
            // Only the owner may mute the owner. A negative duration means permanent
            // (Long.MAX_VALUE). A duration of 0 sets the deadline to now, which is already
            // expired. 10 minutes gives now plus 600,000 ms, computed as a long.
            case MUTE_MEMBER -> {
                UUID targetId = parseUuid(action.targetMemberId());
                if (targetId == null || !group.members.contains(targetId)) {
                    return;
                }
                if (!isOwner && targetId.equals(group.ownerUuid)) {
                    return; // Admins cannot mute owner
                }
                int durationMin = action.muteDurationMinutes();
                long until = durationMin < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (durationMin * 60000L);
                group.mutedMembers.put(targetId, until);
                persistState();
                broadcastGroupSyncToInstalled();
                sendGroupAdminSync(sender, group);
            }
            case UNMUTE_MEMBER -> {
                UUID targetId = parseUuid(action.targetMemberId());
                if (targetId == null || !group.members.contains(targetId)) {
                    return;
                }
                // Removes only the group mute; a server-wide mute in mutedUntilByPlayer still
                // applies.
                group.mutedMembers.remove(targetId);
                persistState();
                broadcastGroupSyncToInstalled();
                sendGroupAdminSync(sender, group);
            }
            case QUERY_ADMIN -> sendGroupAdminSync(sender, group);
        }
    }

    /**
     * Members not online on this server are listed by UUID string instead of a name. The muted
     * flag is worked out against the current time, so an expired mute shows as unmuted even before
     * it is removed.
     */
    private void sendGroupAdminSync(Player viewer, ServerGroup group) {
        List<BridgePayloadCodec.RoleEntry> roles = new ArrayList<>(group.roles.size());
        for (GroupRole role : group.roles) {
            roles.add(new BridgePayloadCodec.RoleEntry(role.name(),
                    RolePermission.toBitmask(role.permissions())));
        }

        List<BridgePayloadCodec.MemberRoleEntry> memberRoles = new ArrayList<>(group.members.size());
        for (UUID memberId : group.members) {
            Player p = plugin.getServer().getPlayer(memberId);
            String memberName = p != null ? p.getName() : memberId.toString();
            String roleName = group.memberRoles.getOrDefault(memberId, "");
            boolean isOwner = memberId.equals(group.ownerUuid);
            Long mutedUntil = group.mutedMembers.get(memberId);
            boolean isMuted = mutedUntil != null && (mutedUntil == Long.MAX_VALUE || mutedUntil > System.currentTimeMillis());
            memberRoles.add(new BridgePayloadCodec.MemberRoleEntry(memberId, memberName, roleName, isOwner, isMuted));
        }

        byte[] payload = BridgePayloadCodec.encodeGroupAdminSyncS2C(
                group.code,
                group.description,
                group.maxMembers,
                roles,
                memberRoles
        );
        viewer.sendPluginMessage(plugin, CH_GROUP_ADMIN_SYNC_S2C, payload);
    }

    private static boolean roleExists(ServerGroup group, String roleName) {
        for (GroupRole role : group.roles) {
            if (role.name().equalsIgnoreCase(roleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null, blank or malformed input instead of throwing, so callers treat bad
     * input the same as an unknown player.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * First tries 64 random six-digit codes, zero-padded, so 42 becomes "000042". Then it scans
     * from "000000" upward. Only when all 1,000,000 codes are taken does it throw; an exception
     * here would reach the dispatcher's catch.
     */
    private String generateGroupCode() {
        for (int i = 0; i < 64; i++) {
            String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
            if (!groupsByCode.containsKey(code)) {
                return code;
            }
        }

        for (int i = 0; i < 1_000_000; i++) {
            String code = String.format("%06d", i);
            if (!groupsByCode.containsKey(code)) {
                return code;
            }
        }

        throw new IllegalStateException("No available group code");
    }

    private void sendInviteFeedback(Player sender, ChatColor color, String message) {
        if (sender == null || !sender.isOnline()) {
            return;
        }
        sender.sendMessage(color + "[IxtetroVoice] " + message);
    }

    /**
     * Matches in order of precedence: exact online name, online name ignoring case, a UUID that is
     * online or appears in any tracking map, then a last-known name ignoring case. Blank input or
     * no match returns null. The player field is null when offline.
     */
    private PlayerLookup resolvePlayerLookup(String rawQuery) {
        String query = safe(rawQuery).trim();
        if (query.isBlank()) {
            return null;
        }

        Player exact = plugin.getServer().getPlayerExact(query);
        if (exact != null) {
            return new PlayerLookup(exact.getUniqueId(), exact.getName(), exact);
        }

        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(query)) {
                return new PlayerLookup(online.getUniqueId(), online.getName(), online);
            }
        }

        UUID parsedUuid = parseUuid(query);
        if (parsedUuid != null) {
            Player online = plugin.getServer().getPlayer(parsedUuid);
            String displayName = lastKnownPlayerNames.getOrDefault(parsedUuid, parsedUuid.toString());
            if (online != null) {
                displayName = online.getName();
            }
            if (lastKnownPlayerNames.containsKey(parsedUuid)
                    || playerGroupCode.containsKey(parsedUuid)
                    || pendingGroupRemovalDeadlineMillis.containsKey(parsedUuid)
                    || lastBridgeSeenAtMillis.containsKey(parsedUuid)
                    || lastVoiceFrameAtMillis.containsKey(parsedUuid)
                    || online != null) {
                return new PlayerLookup(parsedUuid, displayName, online);
            }
        }

        for (Map.Entry<UUID, String> entry : lastKnownPlayerNames.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(query)) {
                Player online = plugin.getServer().getPlayer(entry.getKey());
                String displayName = online != null ? online.getName() : entry.getValue();
                return new PlayerLookup(entry.getKey(), displayName, online);
            }
        }

        return null;
    }

    /**
     * Returns -1 for no timestamp. A negative age is clamped to 0.
     */
    private static long millisAgo(Long timestampMillis) {
        return timestampMillis == null ? -1L : Math.max(0L, System.currentTimeMillis() - timestampMillis);
    }

    /**
     * The value is bounded by both limits; for example clamp(300, 1, 256) gives 256 and clamp(0,
     * 1, 256) gives 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * At most one severe log per player per session, since join and quit both clear the marker
     * set.
     */
    private void logProtocolMismatchOnce(Player player, String channel, int clientVersion) {
        UUID playerId = player.getUniqueId();
        if (!protocolMismatchLogged.add(playerId)) {
            return;
        }
        plugin.getLogger().severe("Protocol mismatch on " + channel
                + " player=" + player.getName()
                + " clientVersion=" + clientVersion
                + " serverVersion=2");
    }

    /**
     * The server-wide mute is checked before the group mute. A server mute still counts at its
     * exact deadline because of >=, whereas a group mute has to be strictly in the future. Expired
     * entries found here are removed. The relay calls this and it may run off the main thread, so
     * only concurrent maps are touched.
     */
    boolean isVoiceMuted(UUID playerId) {
        Long mutedUntil = mutedUntilByPlayer.get(playerId);
        if (mutedUntil != null) {
            if (mutedUntil >= System.currentTimeMillis()) {
                return true;
            }
            mutedUntilByPlayer.remove(playerId);
        }
        // Check group mute
        String groupCode = playerGroupCode.get(playerId);
        if (groupCode != null) {
            ServerGroup group = groupsByCode.get(groupCode);
            if (group != null) {
                Long groupMutedUntil = group.mutedMembers.get(playerId);
                if (groupMutedUntil != null) {
                    if (groupMutedUntil == Long.MAX_VALUE || groupMutedUntil > System.currentTimeMillis()) {
                        return true;
                    }
                    group.mutedMembers.remove(playerId);
                }
            }
        }
        return false;
    }

    /**
     * Due grace removals and expired mutes are processed first, so the counts show current state.
     */
    String statusLine() {
        processPendingGroupRemovals();
        dropExpiredMutes();
        long[] dropsByReason = plugin.metrics().dropByReason();
        return "sessions=" + plugin.metrics().activeSessions()
                + " installed=" + installedPlayers.size()
                + " groups=" + groupsByCode.size()
                + " pendingInvites=" + pendingInvites.size()
                + " pendingTransferGrace=" + pendingGroupRemovalDeadlineMillis.size()
                + " muted=" + mutedUntilByPlayer.size()
                + " adminListeners=" + adminListeners.size()
                + " udpEnabled=" + plugin.isUdpRelayRunning()
                + " udpPort=" + plugin.getUdpRelayPort()
                + " forcedPtt=" + forcedPtt
                + " serverLocked=" + serverLocked
                + " framesIn=" + plugin.metrics().framesIn()
                + " framesOut=" + plugin.metrics().framesOut()
                + " drops=" + plugin.metrics().drops()
                + " invalidTokens=" + plugin.metrics().invalidTokens()
                + " relayScan=" + plugin.metrics().relayScanCount()
                + " relayNs=" + plugin.metrics().relayTimeNanos()
                + " dropRateLimit=" + dropsByReason[BridgeMetrics.DropReason.RATE_LIMIT.ordinal()]
                + " dropQueueFull=" + dropsByReason[BridgeMetrics.DropReason.QUEUE_FULL.ordinal()]
                + " dropQueueFair=" + dropsByReason[BridgeMetrics.DropReason.QUEUE_FAIR.ordinal()]
                + " dropReplay=" + dropsByReason[BridgeMetrics.DropReason.REPLAY.ordinal()];
    }

    /**
     * Resolves the player by name or UUID and reports install, mute, group, grace, snapshot and
     * relay state along with a one-line diagnosis. Due grace removals are processed first.
     */
    String checkPlayer(String playerName) {
        processPendingGroupRemovals();
        PlayerLookup lookup = resolvePlayerLookup(playerName);
        if (lookup == null) {
            return "Player not found: " + playerName + " (supports online name, known recent name, or UUID)";
        }

        Player player = lookup.player();
        UUID playerId = lookup.playerId();
        boolean online = player != null && player.isOnline();
        boolean installed = installedPlayers.contains(playerId);
        boolean muted = isVoiceMuted(playerId);
        Long lastFrameAt = lastVoiceFrameAtMillis.get(playerId);
        Long lastBridgeSeenAt = lastBridgeSeenAtMillis.get(playerId);
        String groupCode = playerGroupCode.getOrDefault(playerId, "-");
        Long pendingRemovalAt = pendingGroupRemovalDeadlineMillis.get(playerId);
        long pendingGraceMs = pendingRemovalAt == null ? -1L : Math.max(0L, pendingRemovalAt - System.currentTimeMillis());
        PlayerSnapshot snapshot = playerSnapshots.get(playerId);
        String snapshotSummary = snapshot == null ? "none"
                : (snapshot.worldKey() + "/dim=" + snapshot.dimType());
        boolean adminListen = player != null && player.hasPermission("voxasvoice.admin.listen");
        PlayerVoiceDiag diag = voiceDiagByPlayer.get(playerId);
        String dropSummary = diag == null ? "none"
                : ("muted=" + diag.dropsMuted.get() + ",ptt=" + diag.dropsForcedPtt.get() + ","
                        + "rate=" + diag.dropsRateLimit.get() + ",decrypt=" + diag.dropsDecryptFail.get());
        String relaySummary = diag == null || diag.lastRelayRecipients < 0 ? "-"
                : diag.lastRelayRecipients + " recipient(s) " + millisAgo(diag.lastRelayAtMillis) + "ms ago";
        Long mutedRemainSec = null;
        if (muted) {
            Long until = mutedUntilByPlayer.get(playerId);
            // When the player is muted only by his group, there is no server entry and the
            // remaining time is -1. The diagnosis then prints the muted line without a duration.
            mutedRemainSec = until == null ? -1L : Math.max(0L, until - System.currentTimeMillis()) / 1000L;
        }
        Long lastFrameAgeMs = lastFrameAt == null ? null : System.currentTimeMillis() - lastFrameAt;
        String diagnosis = diagnoseVoice(online, installed, mutedRemainSec, lastFrameAgeMs,
                diag == null ? 0L : diag.dropsForcedPtt.get(),
                diag == null ? 0L : diag.dropsDecryptFail.get(),
                diag == null ? 0L : diag.dropsRateLimit.get(),
                diag == null ? -1 : diag.lastRelayRecipients);
        return "player=" + lookup.displayName()
                + "\n  diagnosis: " + diagnosis
                + "\n  online=" + online
                + " installed=" + installed
                + " lastBridgeSeenMsAgo=" + millisAgo(lastBridgeSeenAt)
                + " muted=" + muted
                + " group=" + groupCode
                + " pendingGroupGraceMs=" + pendingGraceMs
                + " lastVoiceMsAgo=" + millisAgo(lastFrameAt)
                + " adminListen=" + adminListen
                + " snapshot=" + snapshotSummary
                + " udpSession=" + plugin.describeUdpSession(playerId)
                + "\n  framesIn=" + (diag == null ? 0L : diag.framesIn.get())
                + " drops[" + dropSummary + "]"
                + " lastRelay=" + relaySummary;
    }

    /**
     * Pure decision for the diagnosis line. Precedence: offline > no mod handshake > server mute >
     * all frames dropped by PTT > decrypt failure > stopped sending > nobody in range > alive.
     */
    static String diagnoseVoice(boolean online, boolean installed, Long mutedRemainSec, Long lastFrameAgeMs,
                                long droppedPtt, long droppedDecrypt, long droppedRate, int lastRelayRecipients) {
        if (!online) {
            return "player is offline";
        }
        if (!installed) {
            return "PROBLEM: client mod not detected (no handshake) - voice cannot work for this player";
        }
        if (mutedRemainSec != null) {
            return "PROBLEM: server-muted" + (mutedRemainSec >= 0 ? " for another " + mutedRemainSec + "s" : "");
        }
        if (lastFrameAgeMs == null) {
            if (droppedPtt > 0) {
                return "PROBLEM: all frames dropped by forced push-to-talk (" + droppedPtt + " so far) - player is not holding PTT";
            }
            if (droppedDecrypt > 0) {
                return "PROBLEM: frames rejected by encryption (" + droppedDecrypt + ") - client has a stale/missing key, ask player to rejoin";
            }
            return "mod connected but no voice frames received yet (mic muted, PTT not pressed, or input device issue)";
        }
        // Once frames have arrived, decrypt and rate-limit counts are appended as warnings rather
        // than replacing the diagnosis.
        StringBuilder warnings = new StringBuilder();
        if (droppedDecrypt > 0) {
            warnings.append(" [warn: ").append(droppedDecrypt).append(" decrypt failures]");
        }
        if (droppedRate > 0) {
            warnings.append(" [warn: ").append(droppedRate).append(" rate-limited frames]");
        }
        // More than 15 seconds since the last frame counts as idle; for example, 20,000 ms shows
        // as "idle for 20s".
        if (lastFrameAgeMs > 15_000L) {
            return "voice was working but idle for " + (lastFrameAgeMs / 1000L) + "s (mic idle or client stopped sending)" + warnings;
        }
        if (lastRelayRecipients == 0) {
            return "voice flowing but the last frame reached nobody (no players in range/world)" + warnings;
        }
        // lastRelayRecipients of -1 means nothing was ever relayed, and it produces a plain OK
        // with no recipient count.
        return "OK - voice flowing" + (lastRelayRecipients > 0 ? ", last frame relayed to " + lastRelayRecipients + " player(s)" : "") + warnings;
    }

    /**
     * Only an online player whose name matches exactly is found. Minutes are at least 1, so 0
     * gives a one-minute mute. The mute map is saved at once rather than through the coalesced
     * group save.
     */
    String mutePlayer(String playerName, int minutes) {
        Player player = plugin.getServer().getPlayerExact(playerName);
        if (player == null) {
            return "Player not found: " + playerName;
        }
        int safeMinutes = Math.max(1, minutes);
        long until = System.currentTimeMillis() + (safeMinutes * 60_000L);
        mutedUntilByPlayer.put(player.getUniqueId(), until);
        muteRepository.save(new ConcurrentHashMap<>(mutedUntilByPlayer));
        return "Muted " + player.getName() + " for " + safeMinutes + " minute(s).";
    }

    /**
     * Clears only the server-wide mute; a group mute on the same player stays in force.
     */
    String unmutePlayer(String playerName) {
        Player player = plugin.getServer().getPlayerExact(playerName);
        if (player == null) {
            return "Player not found: " + playerName;
        }
        mutedUntilByPlayer.remove(player.getUniqueId());
        muteRepository.save(new ConcurrentHashMap<>(mutedUntilByPlayer));
        return "Unmuted " + player.getName() + ".";
    }

    /**
     * The filter is matched ignoring case against "code name", so "alp" matches a group named
     * Alpha. Every line starts with "code=", so sorting the lines orders them by code.
     */
    List<String> listGroups(String filter) {
        String normalizedFilter = filter == null ? "" : filter.trim().toLowerCase();
        List<String> lines = new ArrayList<>();

        for (ServerGroup group : groupsByCode.values()) {
            if (!normalizedFilter.isEmpty()) {
                String haystack = (group.code + " " + group.name).toLowerCase();
                if (!haystack.contains(normalizedFilter)) {
                    continue;
                }
            }
            
            lines.add("code=" + group.code + " name=" + group.name + " members=" + group.members.size() + "/" + group.maxMembers
                    + " locked=" + group.locked + " pinned=" + group.pinned);
        }

        lines.sort(Comparator.naturalOrder());
        if (lines.isEmpty()) {
            lines.add("No groups found.");
        }
        return lines;
    }

    /**
     * After the group is removed, each member's reverse-index entry is cleared only if it still
     * names this code. Pending invites stay until they expire, and accepting one then gives
     * "invalid_code".
     */
    String closeGroup(String code) {
        String normalizedCode = safe(code).trim();
        ServerGroup group = groupsByCode.remove(normalizedCode);
        if (group == null) {
            return "Group not found: " + normalizedCode;
        }
        for (UUID memberId : group.members) {
            playerGroupCode.remove(memberId, normalizedCode);
        }
        persistState();
        broadcastGroupSyncToInstalled();
        return "Closed group " + normalizedCode + ".";
    }

    /**
     * A pinned group survives losing its last member. The open policy moves with the flag. No
     * broadcast follows.
     */
    String pinGroup(String code, boolean pinned) {
        String normalizedCode = safe(code).trim();
        ServerGroup group = groupsByCode.get(normalizedCode);
        if (group == null) {
            return "Group not found: " + normalizedCode;
        }
        group.pinned = pinned;
        group.openPolicy = pinned ? "ALWAYS_OPEN" : "NORMAL";
        persistState();
        return "Group " + normalizedCode + " pinned=" + pinned;
    }

    /**
     * The same 3..24 character rule as group creation applies to the new name.
     */
    String renameGroup(String code, String newName) {
        String normalizedCode = safe(code).trim();
        String normalizedName = safe(newName).trim();
        if (normalizedName.length() < 3 || normalizedName.length() > 24) {
            return "Group name must be between 3 and 24 chars.";
        }
        ServerGroup group = groupsByCode.get(normalizedCode);
        if (group == null) {
            return "Group not found: " + normalizedCode;
        }
        group.name = normalizedName;
        persistState();
        broadcastGroupSyncToInstalled();
        return "Group " + normalizedCode + " renamed to " + normalizedName + ".";
    }

    /**
     * Drops entries strictly before now, matching isVoiceMuted, which still treats a mute as
     * active at its exact deadline.
     */
    private void dropExpiredMutes() {
        long now = System.currentTimeMillis();
        mutedUntilByPlayer.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    /**
     * Runs every 1 or 2 ticks on the main thread. Each pass processes grace removals, bumps the
     * version, empties the world sets and admin set in place, refills them from online players,
     * then prunes players not stamped in this pass and any world set left empty.
     */
    private void refreshSnapshots() {
        processPendingGroupRemovals();
        int currentVersion = ++snapshotVersion;
        for (Set<UUID> members : playersByWorld.values()) {
            members.clear();
        }
        adminListeners.clear();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            snapshotVersionByPlayer.put(playerId, currentVersion);
            onlinePlayerCache.put(playerId, player);
            lastKnownPlayerNames.put(playerId, player.getName());
            if (player.hasPermission("voxasvoice.admin.listen")) {
                adminListeners.add(playerId);
            }

            // Players without a location or world are stamped but get no snapshot, so they are
            // left out of relay targets for this pass.
            Location location = player.getLocation();
            if (location == null || location.getWorld() == null) continue;

            String worldKey = location.getWorld().getUID().toString();
            int dimType = environmentToDim(location.getWorld().getEnvironment());

            PlayerSnapshot snapshot = playerSnapshots.get(playerId);
            if (snapshot == null) {
                playerSnapshots.put(playerId, new PlayerSnapshot(
                        location.getX(), location.getY(), location.getZ(), worldKey, dimType));
            } else {
                snapshot.update(location.getX(), location.getY(), location.getZ(), worldKey, dimType);
            }
            playersByWorld.computeIfAbsent(worldKey, key -> ConcurrentHashMap.newKeySet()).add(playerId);

            // The walkie-talkie frequency is recomputed every pass, so switching or renaming the
            // held item takes effect within a refresh.
            if (walkieTalkieEnabled) {
                updateWalkieTalkieFrequency(player);
            }
        }

        playerSnapshots.keySet().removeIf(playerId -> snapshotVersionByPlayer.getOrDefault(playerId, -1) != currentVersion);
        snapshotVersionByPlayer.keySet().removeIf(playerId -> snapshotVersionByPlayer.getOrDefault(playerId, -1) != currentVersion);
        playersByWorld.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Rules: the system must be enabled and the main-hand item must be the configured material.
     * The item gets the configured custom model data and a display name that
     * updateWalkieTalkieFrequency can parse: 7 gives "Ch: 7", and 0 or below gives "Radio (Off)",
     * which parses to 0.
     */
    String setRadioFrequency(Player player, int frequency) {
        if (!walkieTalkieEnabled) {
            return "Walkie-Talkie system is disabled.";
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            return "You must hold an item in your main hand.";
        }
        if (!item.getType().name().equals(walkieTalkieMaterial)) {
            return "You must hold a " + walkieTalkieMaterial + ".";
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return "Could not modify item meta.";
        }
        
        // Ensure it has the correct CustomModelData
        meta.setCustomModelData(walkieTalkieCustomModelData);
        if (frequency <= 0) {
            meta.setDisplayName(ChatColor.GRAY + "Radio (Off)");
        } else {
            meta.setDisplayName(ChatColor.GREEN + "Ch: " + frequency);
        }
        item.setItemMeta(meta);
        
        // The new frequency is pushed right away, without waiting for the next snapshot refresh.
        updateWalkieTalkieFrequency(player);
        
        return frequency <= 0 ? "Radio turned off." : "Radio set to frequency " + frequency + ".";
    }

    /**
     * Looks at the main hand, or the off hand when the main hand is empty. The item counts only if
     * both the material and the custom model data match. Only a display name starting with "Ch: "
     * (after its colour codes) yields a frequency, and anything unparsable gives 0.
     */
    private void updateWalkieTalkieFrequency(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            item = player.getInventory().getItemInOffHand();
        }
        
        int frequency = 0;
        if (item != null && item.getType().name().equals(walkieTalkieMaterial)) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasCustomModelData() && meta.getCustomModelData() == walkieTalkieCustomModelData) {
                String name = meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : "";
                if (name.startsWith("Ch: ")) {
                    try {
                        frequency = Integer.parseInt(name.substring(4));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }

        // A push happens on the first observation for a player or when the value changes. Clearing
        // playerFrequencies therefore forces every player to be pushed again.
        Integer oldFreq = playerFrequencies.put(player.getUniqueId(), frequency);
        if (oldFreq == null || oldFreq != frequency) {
            plugin.setUdpFrequency(player.getUniqueId(), frequency);
        }
    }

    /**
     * Players who are online again have their deadline cancelled, and future deadlines are kept.
     * Removal goes ahead only if the two-argument remove still sees the same deadline, so a
     * deadline replaced meanwhile is not acted on. Any changes lead to one save and one broadcast.
     */
    private void processPendingGroupRemovals() {
        if (pendingGroupRemovalDeadlineMillis.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        boolean groupsChanged = false;
        for (Map.Entry<UUID, Long> entry : pendingGroupRemovalDeadlineMillis.entrySet()) {
            UUID playerId = entry.getKey();
            Long deadline = entry.getValue();
            if (deadline == null) {
                pendingGroupRemovalDeadlineMillis.remove(playerId);
                continue;
            }

            Player onlinePlayer = plugin.getServer().getPlayer(playerId);
            if (onlinePlayer != null && onlinePlayer.isOnline()) {
                pendingGroupRemovalDeadlineMillis.remove(playerId, deadline);
                continue;
            }

            if (deadline > now) {
                continue;
            }

            if (!pendingGroupRemovalDeadlineMillis.remove(playerId, deadline)) {
                continue;
            }

            if (removePlayerFromGroup(playerId)) {
                groupsChanged = true;
                if (logConnectionIssues) {
                    logThrottled("bridge.player.transfer-expired." + playerId, Level.INFO,
                            "Transfer grace expired; removing player from group=" + playerId);
                }
            }
        }

        if (groupsChanged) {
            persistState();
            broadcastGroupSyncToInstalled();
        }
    }

    /**
     * When the feature is disabled, nobody may use it. In op-only mode op status alone decides and
     * the permission node is ignored.
     */
    private boolean canUseMegaphone(Player p) {
        if (!allowMegaphone) return false;
        if (megaphoneOpOnly) return p.isOp();
        // Without op-only mode, use the permission node.
        return p.hasPermission("voxasvoice.use.megaphone");
    }

    private boolean canUsePriority(Player p) {
        if (!allowPriority) return false;
        if (priorityOpOnly) return p.isOp();
        return p.hasPermission("voxasvoice.use.priority");
    }

    /**
     * The first message for a key always logs. Repeats within 5 seconds are dropped. Once more
     * than 5,000 keys are stored, the map is cleared, which lets a recently throttled key log
     * again early.
     */
    private void logThrottled(String key, Level level, String message) {
        long now = System.nanoTime();
        if (throttledLogsNanos.size() > 5000) {
            throttledLogsNanos.clear(); // Bound the map of stale keys
        }
        Long last = throttledLogsNanos.putIfAbsent(key, now);
        if (last == null) {
            plugin.getLogger().log(level, message);
            return;
        }
        if ((now - last) < LOG_THROTTLE_NANOS) {
            return;
        }
        throttledLogsNanos.put(key, now);
        plugin.getLogger().log(level, message);
    }

    private static final int DIM_OVERWORLD = 0;
    private static final int DIM_NETHER = 1;
    private static final int DIM_END = 2;

    /**
     * NETHER and THE_END get their own codes. Every other environment, including NORMAL, counts as
     * overworld and uses multiplier 1.0.
     */
    private static int environmentToDim(World.Environment env) {
        return switch (env) {
            case NETHER   -> DIM_NETHER;
            case THE_END  -> DIM_END;
            default       -> DIM_OVERWORLD;
        };
    }

    private PlayerVoiceDiag voiceDiag(UUID playerId) {
        return voiceDiagByPlayer.computeIfAbsent(playerId, id -> new PlayerVoiceDiag());
    }

    /**
     * Only installed players with counters whose fingerprint changed since the last send are
     * updated. The fingerprint is recorded before sending, so a failed send is not retried until
     * the counters change again.
     */
    private void sendVoiceDiagnostics() {
        if (!started) {
            return;
        }
        boolean encryptionActive = encryptionKey.length == 16;
        // Push only to clients whose counters changed since the last send.
        for (UUID playerId : installedPlayers) {
            PlayerVoiceDiag diag = voiceDiagByPlayer.get(playerId);
            if (diag == null) {
                continue;
            }
            long fingerprint = diag.fingerprint();
            if (fingerprint == diag.lastSentFingerprint) {
                continue;
            }
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                continue;
            }
            diag.lastSentFingerprint = fingerprint;
            try {
                byte[] payload = BridgePayloadCodec.encodeVoiceDiagnosticsS2C(
                        diag.framesIn.get(),
                        diag.dropsMuted.get(),
                        diag.dropsForcedPtt.get(),
                        diag.dropsRateLimit.get(),
                        diag.dropsDecryptFail.get(),
                        diag.lastRelayRecipients,
                        encryptionActive
                );
                player.sendPluginMessage(plugin, CH_VOICE_DIAG_S2C, payload);
            } catch (Exception e) {
                logThrottled("bridge.voice.diag-send." + playerId, Level.FINE,
                        "Failed to send voice diagnostics to " + player.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * The counters are atomic because the relay can update them off the main thread.
     * lastRelayRecipients starts at -1, meaning no relay has been recorded yet.
     */
    private static final class PlayerVoiceDiag {
        final AtomicLong framesIn = new AtomicLong();
        final AtomicLong dropsMuted = new AtomicLong();
        final AtomicLong dropsForcedPtt = new AtomicLong();
        final AtomicLong dropsRateLimit = new AtomicLong();
        final AtomicLong dropsDecryptFail = new AtomicLong();
        volatile int lastRelayRecipients = -1;
        volatile long lastRelayAtMillis;
        volatile long lastSentFingerprint = -1L;

        void recordRelay(int recipients) {
            lastRelayRecipients = recipients;
            lastRelayAtMillis = System.currentTimeMillis();
        }

        /**
         * A base-31 polynomial over the counters and recipient count. With framesIn 2, the other
         * counters 0 and 1 recipient, it gives 2 times 31 to the fifth plus 1, which is
         * 57,258,303. It starts at -1 so the first change is always sent.
         */
        long fingerprint() {
            long fp = framesIn.get();
            fp = fp * 31 + dropsMuted.get();
            fp = fp * 31 + dropsForcedPtt.get();
            fp = fp * 31 + dropsRateLimit.get();
            fp = fp * 31 + dropsDecryptFail.get();
            fp = fp * 31 + lastRelayRecipients;
            return fp;
        }
    }

    /**
     * Position and world are held in one immutable record behind a volatile field, so the relay
     * always reads a coherent x, y, z and world from a single refresh.
     */
    private static final class PlayerSnapshot {
        private record Pos(double x, double y, double z, String worldKey, int dimType) {}
        private volatile Pos pos;

        private PlayerSnapshot(double x, double y, double z, String worldKey, int dimType) {
            this.pos = new Pos(x, y, z, worldKey, dimType);
        }

        private void update(double nextX, double nextY, double nextZ, String nextWorldKey, int nextDimType) {
            // Immutable pos
            this.pos = new Pos(nextX, nextY, nextZ, nextWorldKey, nextDimType);
        }

        private String worldKey() {
            return pos.worldKey;
        }

        private int dimType() {
            return pos.dimType;
        }

        /**
         * Each side's record is read once, then the straight-line squared distance is taken. For
         * example, (0,64,0) to (3,68,0) gives 9+16=25, so 5 blocks. World is not compared; callers
         * restrict candidates to the sender's world.
         */
        private double distanceSquared(PlayerSnapshot other) {
            Pos a = this.pos;
            Pos b = other.pos;
            
            double dx = a.x - b.x;
            double dy = a.y - b.y;
            double dz = a.z - b.z;
            return (dx * dx) + (dy * dy) + (dz * dz);
        }
    }

    /**
     * Each permission owns one bit; for example, mask 5 yields CAN_INVITE and CAN_MUTE, and
     * toBitmask maps that set back to 5. Bits above 8 are ignored.
     */
    enum RolePermission {
        CAN_INVITE(1),
        CAN_KICK(2),
        CAN_MUTE(4),
        CAN_UNMUTE(8);

        final int bit;
        RolePermission(int bit) { this.bit = bit; }

        static EnumSet<RolePermission> fromBitmask(int mask) {
            EnumSet<RolePermission> set = EnumSet.noneOf(RolePermission.class);
            for (RolePermission p : values()) {
                if ((mask & p.bit) != 0) {
                    set.add(p);
                }
            }
            return set;
        }

        static int toBitmask(Collection<RolePermission> perms) {
            int mask = 0;
            for (RolePermission p : perms) {
                mask |= p.bit;
            }
            return mask;
        }
    }

    static final class GroupRole {
        private final String name;
        private final EnumSet<RolePermission> permissions;

        GroupRole(String name, Collection<RolePermission> permissions) {
            this.name = name;
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty
            // case builds an empty set directly. A non-empty set is copied into the role's own
            // set.
            this.permissions = permissions.isEmpty()
                    ? EnumSet.noneOf(RolePermission.class)
                    : EnumSet.copyOf(permissions);
        }

        String name() { return name; }
        EnumSet<RolePermission> permissions() { return permissions; }
    }

    static final class InviteRecord {
        private final UUID inviterUuid;
        private final String inviterName;
        private final long expiresAtMs;

        InviteRecord(UUID inviterUuid, String inviterName, long expiresAtMs) {
            this.inviterUuid = inviterUuid;
            this.inviterName = inviterName;
            this.expiresAtMs = expiresAtMs;
        }

        UUID inviterUuid() { return inviterUuid; }
        String inviterName() { return inviterName; }
        long expiresAtMs() { return expiresAtMs; }
    }

    /**
     * player is null when the looked-up player is offline, and displayName then falls back to the
     * last known name or the UUID.
     */
    private record PlayerLookup(UUID playerId, String displayName, Player player) {}

    /**
     * code, passwordHash and locked are fixed at construction, so changing a group's password
     * means creating a new group. members and joinOrder must change together; joinOrder decides
     * ownership succession.
     */
    private static final class ServerGroup {
        String name;
        volatile String description;
        final String code;
        int maxMembers;
        final String passwordHash;
        final boolean locked;
        volatile boolean pinned;
        volatile String openPolicy;
        UUID ownerUuid;
        final Set<UUID> members = ConcurrentHashMap.newKeySet();
        final List<UUID> joinOrder = new CopyOnWriteArrayList<>();
        final List<GroupRole> roles = new CopyOnWriteArrayList<>();
        final Map<UUID, String> memberRoles = new ConcurrentHashMap<>();
        final Map<UUID, Long> mutedMembers = new ConcurrentHashMap<>();

        /**
         * Role names are matched ignoring case. Returns null when the member has no assignment or
         * when the assigned role has since been deleted.
         */
        GroupRole getMemberRole(UUID playerId) {
            String roleName = memberRoles.get(playerId);
            if (roleName == null) return null;
            for (GroupRole role : roles) {
                if (role.name().equalsIgnoreCase(roleName)) return role;
            }
            return null;
        }

        ServerGroup(String name, String code, int maxMembers, String passwordHash, boolean pinned, String openPolicy) {
            this.name = name;
            this.description = "";
            this.code = code;
            this.maxMembers = maxMembers;
            this.passwordHash = passwordHash == null ? "" : passwordHash;
            this.locked = !this.passwordHash.isEmpty();
            this.pinned = pinned;
            // A null or blank policy falls back to "ALWAYS_OPEN" for pinned groups and "NORMAL"
            // otherwise, matching what pinGroup sets.
            this.openPolicy = openPolicy == null || openPolicy.isBlank() ? (pinned ? "ALWAYS_OPEN" : "NORMAL") : openPolicy;
        }
    }
}
