/*
 * Relays players' voice between connected clients and runs voice groups, group invites, group
 * roles, mutes and admin listening, all kept in static concurrent maps keyed by player UUID or
 * group code. On join a client gets the server config with the shared key, the group list and
 * every current self-mute. Each incoming frame passes identity, protocol, permission,
 * push-to-talk, mute and rate checks and is decrypted and recorded. It is then queued onto the
 * server thread, where broadcast re-encrypts it once and sends it to each player allowed by
 * distance, zones, group, walkie-talkie channel or admin listening. Group requests are queued onto
 * the server thread, rate limited and answered with result and sync packets. setPacketSender must
 * run before anything is sent; with no sender, state still changes but every send is skipped.
 */
package com.ixtetro.voice.net;

import com.ixtetro.voice.IxtetroVoice;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.core.permission.IxtetroPermissions;
import com.ixtetro.voice.core.recording.VoiceRecorder;
import com.ixtetro.voice.core.security.PasswordHasher;
import com.ixtetro.voice.core.security.VoiceCrypto;
import com.ixtetro.voice.core.stats.VoiceStats;
import com.ixtetro.voice.core.util.TokenBucket;
import com.ixtetro.voice.core.walkietalkie.WalkieTalkieManager;
import com.ixtetro.voice.core.zone.VoiceZone;
import com.ixtetro.voice.core.zone.VoiceZoneManager;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteResponseC2SPayload;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.MicStateS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;
import com.ixtetro.voice.platform.ServerPacketSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Only static members and a private constructor, so every map here is shared by all players and
 * lasts as long as the loaded class.
 */
public final class VoiceNetServer {

    /**
     * Used when the group-limit property is missing, blank or not a number; parsed values are
     * clamped to MIN_MAX_GROUPS..MAX_MAX_GROUPS by readBoundedIntProperty.
     */
    private static final int DEFAULT_MAX_GROUPS = 100;
    private static final int MIN_MAX_GROUPS = 1;
    private static final int MAX_MAX_GROUPS = 10_000;
    /**
     * Default for the bitrate cap; a property value is clamped to 8..128, so "500" becomes 128.
     */
    private static final int DEFAULT_MAX_BITRATE_KBPS = 64;
    /**
     * Bounds applied by clampGroupMemberLimit to create and update requests: asking for 1 gives 2,
     * asking for 80 gives 50.
     */
    private static final int MIN_GROUP_MEMBERS = 2;
    private static final int MAX_GROUP_MEMBERS = 50;
    /**
     * Checked against the trimmed name, so a name padded with spaces only counts its visible
     * characters.
     */
    private static final int MAX_GROUP_NAME_LENGTH = 32;
    private static final int MAX_GROUP_DESCRIPTION_LENGTH = 128;
    private static final int MAX_ROLE_NAME_LENGTH = 32;
    /**
     * Bit tested in canInvite; a role whose permissions include this bit lets a non-owner member
     * send invites.
     */
    private static final int ROLE_PERMISSION_INVITE = 1;
    /**
     * An invite expires this long after it is sent: expiresAt = now + 60000 ms.
     */
    private static final long INVITE_TIMEOUT_MS = 60_000L;

    /**
     * Base hearing radius in blocks used by broadcast; whisper uses a tenth of it (4.8 blocks) and
     * megaphone three times it (144 blocks).
     */
    private static volatile int voiceRangeBlocks = 48;
    /**
     * Only read when building the ServerConfig payload sent on join.
     */
    private static volatile boolean serverLocked = true;
    /**
     * When true, handleVoiceFrame drops every frame whose pttHeld flag is false.
     */
    private static volatile boolean forcedPtt = Boolean.parseBoolean(System.getProperty("voxasvoice.forcedPtt", "false"));
    private static volatile int maxBitrateKbps = readBoundedIntProperty("voxasvoice.maxBitrateKbps", DEFAULT_MAX_BITRATE_KBPS, 8, 128);
    private static volatile int maxGroups = readBoundedIntProperty("voxasvoice.maxGroups", DEFAULT_MAX_GROUPS, MIN_MAX_GROUPS, MAX_MAX_GROUPS);
    /**
     * The pair passed to each player's frame TokenBucket in handleVoiceFrame, BURST first and
     * FRAMES_PER_SEC second.
     */
    private static final double FRAMES_PER_SEC = 50.0;
    private static final double BURST = 50.0;
    /**
     * Passed to the per-player bucket that all four group handlers draw from through
     * tryConsumeGroupAction.
     */
    private static final double GROUP_ACTIONS_PER_SEC = 2.0;
    private static final double GROUP_ACTION_BURST = 4.0;
    /**
     * Parameters for buckets that only limit how often warnings are logged; the frames themselves
     * are dropped whether or not the warning is written.
     */
    private static final double FORCED_PTT_LOG_TOKENS = 1.0;
    private static final double FORCED_PTT_LOG_REFILL = 0.2;
    private static final double DECRYPT_FAIL_LOG_TOKENS = 1.0;
    private static final double DECRYPT_FAIL_LOG_REFILL = 0.2;

    /**
     * Per-player buckets created on first use with computeIfAbsent and discarded in
     * onPlayerDisconnect, so a reconnecting player starts with fresh buckets.
     */
    private static final ConcurrentHashMap<UUID, TokenBucket> RATE_LIMITS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, TokenBucket> GROUP_ACTION_LIMITS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, TokenBucket> FORCED_PTT_LOG_LIMITS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, TokenBucket> GROUP_RATE_LIMIT_LOG_LIMITS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, TokenBucket> DECRYPT_FAILURE_LOG_LIMITS = new ConcurrentHashMap<>();
    /**
     * Set.add returns false for a UUID already present, which is how a mismatch or the first relay
     * is logged only once per player until disconnect.
     */
    private static final Set<UUID> PROTOCOL_MISMATCH_LOGGED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> VOICE_RELAY_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Server-wide mute expiry in epoch milliseconds; onPlayerDisconnect leaves it in place, so a
     * mute outlasts a reconnect until it expires or is lifted.
     */
    private static final ConcurrentHashMap<UUID, Long> MUTED_UNTIL = new ConcurrentHashMap<>();

    /**
     * Group code to group; PLAYER_GROUP is the reverse index, and a player's code there should
     * name the group whose members set holds that player, so both are updated together.
     */
    private static final ConcurrentHashMap<String, ServerGroup> SERVER_GROUPS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, String> PLAYER_GROUP = new ConcurrentHashMap<>();
    /**
     * Keyed by inviteKey as "code:targetUuid", so each target has at most one pending invite per
     * group and a new invite replaces the old one.
     */
    private static final ConcurrentHashMap<String, InviteRecord> PENDING_INVITES = new ConcurrentHashMap<>();

    /**
     * Admin UUID to the speaker that admin hears; an admin follows one speaker at a time, while
     * several admins may follow the same speaker.
     */
    private static final ConcurrentHashMap<UUID, UUID> LISTENING_MAP = new ConcurrentHashMap<>();
    /**
     * Generated once when the class loads; sent to every client in the join config and used both
     * to decrypt incoming frames and to encrypt relayed ones.
     */
    private static final byte[] ENCRYPTION_KEY = VoiceCrypto.generateKey();

    /**
     * Per-speaker counters written by handleVoiceFrame and broadcast and read by the poller;
     * atomic counters and volatile fields make those updates visible across threads.
     */
    private static final class ServerVoiceDiag {
        final AtomicLong framesAccepted = new AtomicLong();
        final AtomicLong dropsMuted = new AtomicLong();
        final AtomicLong dropsForcedPtt = new AtomicLong();
        final AtomicLong dropsRateLimit = new AtomicLong();
        final AtomicLong dropsDecrypt = new AtomicLong();
        /**
         * Stays -1 until the first broadcast for this speaker records a recipient count.
         */
        volatile int lastRelayRecipients = -1;
        /**
         * A fresh record fingerprints to -1 (all counters 0, then 0*31 + -1), matching this start
         * value, so a poll before anything changes returns null.
         */
        volatile long lastPolledFingerprint = -1L;

        /**
         * Folds the counters into one number by multiplying by 31 and adding each field, so the
         * poller can spot a change without keeping the previous values.
         */
        long fingerprint() {
            long fp = framesAccepted.get();
            fp = fp * 31 + dropsMuted.get();
            fp = fp * 31 + dropsForcedPtt.get();
            fp = fp * 31 + dropsRateLimit.get();
            fp = fp * 31 + dropsDecrypt.get();
            fp = fp * 31 + lastRelayRecipients;
            return fp;
        }
    }

    /**
     * Immutable copy handed to callers; encryptionActive is true exactly when the shared key is 16
     * bytes long.
     */
    public record VoiceDiagSnapshot(
        long framesAccepted,
        long dropsMuted,
        long dropsForcedPtt,
        long dropsRateLimit,
        long dropsDecrypt,
        int lastRelayRecipients,
        boolean encryptionActive
    ) {}

    private static final ConcurrentHashMap<UUID, ServerVoiceDiag> VOICE_DIAG = new ConcurrentHashMap<>();

    /**
     * Returns null when the player has no record or nothing changed since the last poll; otherwise
     * it stores the new fingerprint and copies each counter. The counters are read one by one, so
     * a frame arriving mid-copy can mix old and new values.
     */
    public static VoiceDiagSnapshot pollVoiceDiagnosticsIfChanged(UUID playerId) {
        ServerVoiceDiag diag = VOICE_DIAG.get(playerId);
        if (diag == null) {
            return null;
        }
        long fingerprint = diag.fingerprint();
        if (fingerprint == diag.lastPolledFingerprint) {
            return null;
        }
        diag.lastPolledFingerprint = fingerprint;
        return new VoiceDiagSnapshot(
            diag.framesAccepted.get(),
            diag.dropsMuted.get(),
            diag.dropsForcedPtt.get(),
            diag.dropsRateLimit.get(),
            diag.dropsDecrypt.get(),
            diag.lastRelayRecipients,
            ENCRYPTION_KEY.length == 16
        );
    }

    /**
     * Creates the record on first use, so any drop or acceptance starts tracking the player.
     */
    private static ServerVoiceDiag voiceDiag(UUID playerId) {
        return VOICE_DIAG.computeIfAbsent(playerId, id -> new ServerVoiceDiag());
    }

    private VoiceNetServer() {
    }

    /**
     * Null until setPacketSender runs; each method reads it once into a local, so one call uses a
     * single sender even if it is replaced meanwhile.
     */
    private static volatile ServerPacketSender packetSender;

    public static void setPacketSender(ServerPacketSender sender) {
        packetSender = sender;
    }

    /**
     * Sends, in order, the config, this player's group list and one MicState per self-muted
     * player. If the client cannot receive the config, it returns before sending anything else.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        ServerPacketSender sender = packetSender;
        if (sender == null) {
            return;
        }
        if (!sender.canSend(player, ServerConfigS2CPayload.ID)) {
            return;
        }

        // Carries the live range, lock flag, forced-PTT flag, bitrate cap and the shared key; the
        // literal 2 matches the protocol version required on every incoming payload.
        sender.sendToPlayer(player, new ServerConfigS2CPayload(
            voiceRangeBlocks,
            serverLocked,
            forcedPtt,
            maxBitrateKbps,
            false,
            0,
            2,
            ENCRYPTION_KEY,
            true,
            true
        ));
        IxtetroVoice.LOGGER.info("Sent ServerConfig to {} protocol={} udpEnabled=false encrypted=true",
            player.getName().getString(),
            2);
        
        sendGroupSync(player);

        // Replays existing self-mutes so a late joiner sees who already muted; canSend is
        // rechecked for each entry.
        for (UUID mutedId : SELF_MUTED_PLAYERS.keySet()) {
            if (sender.canSend(player, MicStateS2CPayload.ID)) {
                sender.sendToPlayer(player, new MicStateS2CPayload(mutedId, true));
            }
        }
    }

    /**
     * Clears per-player limiters and log flags, then the group membership, listening links and
     * invites. MUTED_UNTIL and VOICE_DIAG are kept.
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        UUID uuid = player.getUUID();
        SELF_MUTED_PLAYERS.remove(uuid);
        RATE_LIMITS.remove(uuid);
        GROUP_ACTION_LIMITS.remove(uuid);
        FORCED_PTT_LOG_LIMITS.remove(uuid);
        GROUP_RATE_LIMIT_LOG_LIMITS.remove(uuid);
        DECRYPT_FAILURE_LOG_LIMITS.remove(uuid);
        PROTOCOL_MISMATCH_LOGGED.remove(uuid);
        VOICE_RELAY_LOGGED.remove(uuid);
        // Uses the overload without a server, so a new owner chosen here gets no admin sync; the
        // following broadcast still updates everyone's group list.
        removePlayerFromGroup(uuid);
        broadcastGroupSync(player.level().getServer());
        // Drops links where this player was the speaker being heard; the next line drops the link
        // where this player was the listening admin.
        LISTENING_MAP.values().removeIf(v -> v.equals(uuid));
        LISTENING_MAP.remove(uuid);
        // Removes invites this player sent and invites addressed to them; the suffix check works
        // because inviteKey puts the target UUID last.
        PENDING_INVITES.entrySet().removeIf(entry ->
            entry.getValue().inviterUuid().equals(uuid) ||
            entry.getKey().endsWith(":" + uuid));
        WalkieTalkieManager.onPlayerDisconnect(uuid);
    }

    /**
     * Used as a set, since values are always TRUE. It only drives MicState packets and is separate
     * from MUTED_UNTIL and group mutes, so it does not make isVoiceMuted drop frames.
     */
    private static final ConcurrentHashMap<UUID, Boolean> SELF_MUTED_PLAYERS = new ConcurrentHashMap<>();

    /**
     * Records the state before any sender or server check, so the flag is kept even when nothing
     * can be sent, and the speaker is skipped when notifying everyone else.
     */
    public static void handleMicState(ServerPlayer player, boolean muted) {
        UUID uuid = player.getUUID();
        if (muted) {
            SELF_MUTED_PLAYERS.put(uuid, Boolean.TRUE);
        } else {
            SELF_MUTED_PLAYERS.remove(uuid);
        }

        ServerPacketSender sender = packetSender;
        if (sender == null) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        MicStateS2CPayload payload = new MicStateS2CPayload(uuid, muted);
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            if (target.getUUID().equals(uuid)) {
                continue;
            }
            if (sender.canSend(target, MicStateS2CPayload.ID)) {
                sender.sendToPlayer(target, payload);
            }
        }
    }

    /**
     * Checks run in a fixed order and each failure returns: identity, protocol, permission, forced
     * PTT, mutes, rate limit, then decryption. A muted player who also lacks PTT is counted under
     * dropsForcedPtt, and no rate token is used by a frame dropped before the bucket.
     */
    public static void handleVoiceFrame(VoiceFrameC2SPayload payload, ServerPlayer player) {
        // The claimed sender must be the connection's own player, so a client cannot speak as
        // someone else.
        if (!payload.sender().equals(player.getUUID())) {
            return;
        }

        // Logged once per player through logProtocolMismatchOnce; the frame is dropped without
        // reply.
        if (payload.protocolVersion() != 2) {
            logProtocolMismatchOnce(player.getUUID(), "voice_frame", payload.protocolVersion());
            return;
        }
        if (!IxtetroPermissions.check(player, "voxasvoice.voice")) {
            return;
        }

        if (forcedPtt && !payload.pttHeld()) {
            TokenBucket logLimiter = FORCED_PTT_LOG_LIMITS.computeIfAbsent(player.getUUID(),
                id -> new TokenBucket(FORCED_PTT_LOG_TOKENS, FORCED_PTT_LOG_REFILL));
            if (logLimiter.tryConsume()) {
                IxtetroVoice.LOGGER.warn("Dropped voice frame due to forcedPtt policy: player={}", player.getName().getString());
            }
            voiceDiag(player.getUUID()).dropsForcedPtt.incrementAndGet();
            return;
        }

        if (isVoiceMuted(player.getUUID())) {
            VoiceStats.onMutedFrameDropped();
            voiceDiag(player.getUUID()).dropsMuted.incrementAndGet();
            return;
        }

        // Each accepted attempt takes one token; an empty bucket drops the frame and counts it
        // under dropsRateLimit.
        TokenBucket bucket = RATE_LIMITS.computeIfAbsent(player.getUUID(), id -> new TokenBucket(BURST, FRAMES_PER_SEC));
        if (!bucket.tryConsume()) {
            voiceDiag(player.getUUID()).dropsRateLimit.incrementAndGet();
            return;
        }

        // The frame counts as accepted before decryption, so a decrypt failure raises both
        // framesAccepted and dropsDecrypt.
        ServerVoiceDiag playerDiag = voiceDiag(player.getUUID());
        playerDiag.framesAccepted.incrementAndGet();

        // An empty result from decrypt is treated as failure, so a frame that decrypts to zero
        // bytes is dropped the same way.
        byte[] opusFrame = VoiceCrypto.decrypt(payload.opusFrame(), ENCRYPTION_KEY);
        if (opusFrame.length == 0) {
            VoiceStats.onDecryptFailedFrameDropped();
            playerDiag.dropsDecrypt.incrementAndGet();
            TokenBucket decryptLogLimiter = DECRYPT_FAILURE_LOG_LIMITS.computeIfAbsent(player.getUUID(),
                id -> new TokenBucket(DECRYPT_FAIL_LOG_TOKENS, DECRYPT_FAIL_LOG_REFILL));
            if (decryptLogLimiter.tryConsume()) {
                IxtetroVoice.LOGGER.warn("Dropped voice frame due to decrypt failure: player={}", player.getName().getString());
            }
            return;
        }
        int seq = payload.seq();
        // Each requested mode is kept only if the player holds its permission, and walkie-talkie
        // also needs the manager enabled; a denied mode quietly becomes a normal frame.
        boolean whisper = payload.whisper() && IxtetroPermissions.check(player, "voxasvoice.whisper");
        boolean priority = payload.priority() && IxtetroPermissions.check(player, "voxasvoice.priority");
        boolean megaphone = payload.megaphone() && IxtetroPermissions.check(player, "voxasvoice.megaphone");
        boolean walkieTalkie = payload.walkieTalkie()
            && WalkieTalkieManager.isEnabled()
            && IxtetroPermissions.check(player, "voxasvoice.walkietalkie");

        // The recorder gets the decrypted frame before broadcast runs, so frames later dropped by
        // a mute zone are still recorded.
        VoiceRecorder.feedFrame(player.getUUID(), opusFrame);

        if (whisper) VoiceStats.onWhisperFrame();
        if (priority) VoiceStats.onPriorityFrame();
        if (megaphone) VoiceStats.onMegaphoneFrame();
        if (walkieTalkie) VoiceStats.onWalkieTalkieFrame();
        VoiceStats.onEncryptedFrame();

        // Relaying is queued onto the server thread; the flags and frame are captured now, but the
        // speaker's position and zones are read when the task runs.
        player.level().getServer().execute(() -> broadcast(player, seq, opusFrame, whisper, priority, megaphone, walkieTalkie));
    }

    /**
     * The four public group entry points only queue their private overloads onto the server
     * thread, so group changes from them run one at a time.
     */
    public static void handleGroupAction(ServerPlayer player, GroupActionC2SPayload payload) {
        player.level().getServer().execute(() -> handleGroupAction(player, payload, player.level().getServer()));
    }

    public static void handleGroupInvite(ServerPlayer player, GroupInviteC2SPayload payload) {
        player.level().getServer().execute(() -> handleGroupInvite(player, payload, player.level().getServer()));
    }

    public static void handleGroupInviteResponse(ServerPlayer player, GroupInviteResponseC2SPayload payload) {
        player.level().getServer().execute(() -> handleGroupInviteResponse(player, payload, player.level().getServer()));
    }

    public static void handleGroupAdminAction(ServerPlayer player, GroupAdminActionC2SPayload payload) {
        player.level().getServer().execute(() -> handleGroupAdminAction(player, payload, player.level().getServer()));
    }

    /**
     * Every failure here answers with an error key through sendActionResult, and success also
     * triggers a group sync to all players.
     */
    private static void handleGroupAction(ServerPlayer player, GroupActionC2SPayload payload, MinecraftServer server) {
        UUID uuid = player.getUUID();
        if (payload.protocolVersion() != 2) {
            logProtocolMismatchOnce(uuid, "group_action", payload.protocolVersion());
            sendActionResult(player, false, "protocol_mismatch", "", "", 0, false);
            return;
        }
        if (!tryConsumeGroupAction(player)) {
            sendActionResult(player, false, "rate_limited", "", "", 0, false);
            return;
        }

        switch (payload.action()) {
            case CREATE: {
                if (!IxtetroPermissions.check(player, "voxasvoice.group.create")) {
                    sendActionResult(player, false, "no_permission", "", "", 0, false);
                    return;
                }
                // Trimmed before checking, so "   " becomes empty and fails, as does any name
                // longer than 32 characters.
                String name = payload.name().trim();
                if (name.isEmpty() || name.length() > MAX_GROUP_NAME_LENGTH) {
                    sendActionResult(player, false, "invalid_name", "", "", 0, false);
                    return;
                }
                // Counts all listed groups against the configured cap, so with maxGroups 100 the
                // 101st create is refused and logged.
                if (SERVER_GROUPS.size() >= maxGroups) {
                    sendActionResult(player, false, "max_groups_reached", "", "", 0, false);
                    IxtetroVoice.LOGGER.warn("Group create rejected (maxGroups reached): player={} maxGroups={}", player.getName().getString(), maxGroups);
                    return;
                }
                int max = clampGroupMemberLimit(payload.maxMembers());
                String passwordHash = PasswordHasher.hash(payload.password());
                boolean created = false;
                // Up to 20 random codes are tried; putIfAbsent reserves a code atomically, and a
                // taken code just tries again. With 900000 possible codes and at most 10000
                // groups, each try collides at most about 1.1% of the time.
                for (int attempt = 0; attempt < 20; attempt++) {
                    String code = generateGroupCode();
                    ServerGroup group = new ServerGroup(name, code, max, passwordHash);
                    if (SERVER_GROUPS.putIfAbsent(code, group) != null) {
                        continue;
                    }
                    // The old group is left only after the new code is reserved, and the creator
                    // becomes owner and first member.
                    removePlayerFromGroup(uuid, server);
                    group.ownerUuid = uuid;
                    group.members.add(uuid);
                    PLAYER_GROUP.put(uuid, code);
                    // The locked flag is reported from a non-empty hash, matching how JOIN decides
                    // whether to check a password.
                    sendActionResult(player, true, "", name, code, max, !passwordHash.isEmpty());
                    broadcastGroupSync(server);
                    created = true;
                    break;
                }
                if (!created) {
                    IxtetroVoice.LOGGER.error("Failed to allocate unique group code after retries: player={}", player.getName().getString());
                    sendActionResult(player, false, "server_error", "", "", 0, false);
                }
                break;
            }
            // Capacity is checked before the password, so a full group answers "full" even to a
            // wrong password.
            case JOIN: {
                if (!IxtetroPermissions.check(player, "voxasvoice.group.join")) {
                    sendActionResult(player, false, "no_permission", "", "", 0, false);
                    return;
                }
                String code = payload.code().trim();
                ServerGroup group = SERVER_GROUPS.get(code);
                if (group == null) {
                    sendActionResult(player, false, "invalid_code", "", "", 0, false);
                    return;
                }
                // A player already in this group counts toward its size, so rejoining one's own
                // full group is refused as full.
                if (group.members.size() >= group.maxMembers) {
                    sendActionResult(player, false, "full", "", "", 0, false);
                    return;
                }
                if (!group.passwordHash.isEmpty() && !PasswordHasher.verify(payload.password(), group.passwordHash)) {
                    sendActionResult(player, false, "wrong_password", "", "", 0, false);
                    return;
                }
                // Leaving first also clears any role and mute the player held in a group,
                // including this one when rejoining it.
                removePlayerFromGroup(uuid, server);
                // A sole member joining his own group has just emptied and unlisted it; it is listed again.
                SERVER_GROUPS.putIfAbsent(code, group);
                group.members.add(uuid);
                PLAYER_GROUP.put(uuid, code);
                sendActionResult(player, true, "", group.name, group.code, group.maxMembers, !group.passwordHash.isEmpty());
                broadcastGroupSync(server);
                break;
            }
            // Succeeds even when the player is in no group, since removePlayerFromGroup then does
            // nothing.
            case LEAVE:
                removePlayerFromGroup(uuid, server);
                sendActionResult(player, true, "", "", "", 0, false);
                broadcastGroupSync(server);
                break;
        }
    }

    /**
     * Only protocol and rate-limit failures are answered; every other refusal returns without
     * sending the inviter anything.
     */
    private static void handleGroupInvite(ServerPlayer player, GroupInviteC2SPayload payload, MinecraftServer server) {
        if (payload.protocolVersion() != 2) {
            logProtocolMismatchOnce(player.getUUID(), "group_invite", payload.protocolVersion());
            sendActionResult(player, false, "protocol_mismatch", "", "", 0, false);
            return;
        }
        if (!tryConsumeGroupAction(player)) {
            sendActionResult(player, false, "rate_limited", "", "", 0, false);
            return;
        }

        String code = payload.groupCode().trim();
        ServerGroup group = SERVER_GROUPS.get(code);
        // The inviter must be a member and either the owner or holding a role with the invite bit.
        if (group == null || !group.members.contains(player.getUUID()) || !canInvite(group, player.getUUID())) {
            return;
        }

        UUID targetId = payload.targetPlayerId();
        // The target must not already be a member and the group must have room now; capacity is
        // checked again when the invite is answered.
        if (targetId == null || group.members.contains(targetId) || group.members.size() >= group.maxMembers) {
            return;
        }

        ServerPlayer target = server.getPlayerList().getPlayer(targetId);
        ServerPacketSender sender = packetSender;
        if (target == null || sender == null || !sender.canSend(target, GroupInviteS2CPayload.ID)) {
            return;
        }

        // Expired invites are purged only here, each time a new invite is sent.
        long nowMs = System.currentTimeMillis();
        PENDING_INVITES.entrySet().removeIf(entry -> entry.getValue().expiresAtMs() < nowMs);

        long expiresAt = nowMs + INVITE_TIMEOUT_MS;
        // A repeated invite to the same target for the same group replaces the record and restarts
        // its 60-second window; the inviter's UUID lets the answer be routed back.
        PENDING_INVITES.put(inviteKey(code, targetId), new InviteRecord(player.getUUID(), player.getName().getString(), expiresAt));
        sender.sendToPlayer(target, new GroupInviteS2CPayload(group.code, group.name, player.getUUID(), player.getName().getString(), expiresAt));
    }

    /**
     * The invite is removed before anything else, so it can be answered only once whether
     * accepted, declined or expired.
     */
    private static void handleGroupInviteResponse(ServerPlayer player, GroupInviteResponseC2SPayload payload, MinecraftServer server) {
        if (payload.protocolVersion() != 2) {
            logProtocolMismatchOnce(player.getUUID(), "group_invite_response", payload.protocolVersion());
            sendActionResult(player, false, "protocol_mismatch", "", "", 0, false);
            return;
        }
        if (!tryConsumeGroupAction(player)) {
            sendActionResult(player, false, "rate_limited", "", "", 0, false);
            return;
        }

        String code = payload.groupCode().trim();
        // The key is built from the caller's own UUID, so a player can only answer invites
        // addressed to them.
        InviteRecord invite = PENDING_INVITES.remove(inviteKey(code, player.getUUID()));
        if (invite == null) {
            return;
        }
        if (invite.expiresAtMs() < System.currentTimeMillis()) {
            sendActionResult(player, false, "invite_expired", "", "", 0, false);
            return;
        }

        ServerPlayer inviter = server.getPlayerList().getPlayer(invite.inviterUuid());
        // The inviter is told of the answer before the group is checked, so an acceptance is
        // reported even if joining then fails as full or as an unknown code; an offline inviter is
        // skipped.
        sendInviteResponse(inviter, code, payload.accepted(), player.getUUID());
        if (!payload.accepted()) {
            return;
        }

        ServerGroup group = SERVER_GROUPS.get(code);
        if (group == null) {
            sendActionResult(player, false, "invalid_code", "", code, 0, false);
            return;
        }
        if (group.members.size() >= group.maxMembers) {
            sendActionResult(player, false, "full", group.name, code, group.maxMembers, !group.passwordHash.isEmpty());
            return;
        }

        // The password is not checked on this path; the invite stands in for it.
        removePlayerFromGroup(player.getUUID(), server);
        group.members.add(player.getUUID());
        // The new member starts with no role and no mute in this group.
        group.memberRoles.remove(player.getUUID());
        group.mutedMembers.remove(player.getUUID());
        PLAYER_GROUP.put(player.getUUID(), code);

        sendActionResult(player, true, "", group.name, code, group.maxMembers, !group.passwordHash.isEmpty());
        broadcastGroupSync(server);
        // Both the owner, if online, and the new member receive the admin view; sendGroupAdminSync
        // ignores a null viewer.
        ServerPlayer owner = group.ownerUuid == null ? null : server.getPlayerList().getPlayer(group.ownerUuid);
        sendGroupAdminSync(owner, group, server);
        sendGroupAdminSync(player, group, server);
    }

    /**
     * Only the group owner may act; for anyone else, or an unknown code, the request is dropped
     * without reply.
     */
    private static void handleGroupAdminAction(ServerPlayer player, GroupAdminActionC2SPayload payload, MinecraftServer server) {
        if (payload.protocolVersion() != 2) {
            logProtocolMismatchOnce(player.getUUID(), "group_admin_action", payload.protocolVersion());
            sendActionResult(player, false, "protocol_mismatch", "", "", 0, false);
            return;
        }
        if (!tryConsumeGroupAction(player)) {
            sendActionResult(player, false, "rate_limited", "", "", 0, false);
            return;
        }

        String code = payload.groupCode().trim();
        ServerGroup group = SERVER_GROUPS.get(code);
        if (group == null || !player.getUUID().equals(group.ownerUuid)) {
            return;
        }

        switch (payload.action()) {
            case QUERY_ADMIN -> sendGroupAdminSync(player, group, server);
            case UPDATE_INFO -> {
                // A null description counts as empty; one over 128 characters after trimming is
                // ignored, while the member limit below is still updated.
                String description = payload.groupDescription() == null ? "" : payload.groupDescription().trim();
                if (description.length() <= MAX_GROUP_DESCRIPTION_LENGTH) {
                    group.description = description;
                }
                int requestedMax = clampGroupMemberLimit(payload.newMaxMembers());
                // The limit never falls below the current size: with 10 members, a request for 5
                // clamps to 5 and then becomes max(10, 5) = 10.
                group.maxMembers = Math.max(group.members.size(), requestedMax);
                broadcastGroupSync(server);
                sendGroupAdminSync(player, group, server);
            }
            case CREATE_ROLE -> {
                String roleName = sanitizeRoleName(payload.roleName());
                if (roleName == null) {
                    return;
                }
                // Roles are keyed by lower-cased name, so "Mod" and "mod" are one role and
                // creating either replaces the other; the permission bits are stored as sent.
                group.roles.put(normalizeRoleKey(roleName), new GroupRole(roleName, payload.rolePermissions()));
                sendGroupAdminSync(player, group, server);
            }
            case DELETE_ROLE -> {
                String roleKey = normalizeRoleKey(payload.roleName());
                if (roleKey == null) {
                    return;
                }
                GroupRole removed = group.roles.remove(roleKey);
                if (removed != null) {
                    // Members holding the deleted role lose it, matching names case-insensitively
                    // against the stored display name.
                    group.memberRoles.entrySet().removeIf(entry -> removed.name.equalsIgnoreCase(entry.getValue()));
                    sendGroupAdminSync(player, group, server);
                }
            }
            case SET_ROLE -> {
                UUID targetId = parseUuid(payload.targetMemberId());
                // The owner cannot be given a role, and the target must already be a member.
                if (targetId == null || !group.members.contains(targetId) || targetId.equals(group.ownerUuid)) {
                    return;
                }
                // An empty or null role name clears the member's role; an unknown role name is
                // ignored with no reply.
                String roleName = payload.roleName() == null ? "" : payload.roleName().trim();
                if (roleName.isEmpty()) {
                    group.memberRoles.remove(targetId);
                    sendGroupAdminSync(player, group, server);
                    return;
                }
                GroupRole role = group.roles.get(normalizeRoleKey(roleName));
                if (role == null) {
                    return;
                }
                // Stores the role's own display name, whatever case the request used.
                group.memberRoles.put(targetId, role.name);
                sendGroupAdminSync(player, group, server);
            }
            case KICK_MEMBER -> {
                UUID targetId = parseUuid(payload.targetMemberId());
                // The owner cannot be kicked; the kicked player gets no action result, only the
                // group sync that follows.
                if (targetId == null || targetId.equals(group.ownerUuid) || !group.members.contains(targetId)) {
                    return;
                }
                removePlayerFromGroup(targetId, server);
                broadcastGroupSync(server);
                sendGroupAdminSync(player, group, server);
            }
            case MUTE_MEMBER -> {
                UUID targetId = parseUuid(payload.targetMemberId());
                // Any member, the owner included, can be muted; a group mute makes isVoiceMuted
                // drop that player's frames everywhere, not only within the group.
                if (targetId == null || !group.members.contains(targetId)) {
                    return;
                }
                // A negative duration mutes indefinitely
                long until = payload.muteDurationMinutes() < 0
                    ? Long.MAX_VALUE
                    : System.currentTimeMillis() + (Math.max(1, payload.muteDurationMinutes()) * 60_000L);
                // A duration of 0 becomes max(1, 0) = 1 minute; 5 minutes gives now + 300000 ms.
                group.mutedMembers.put(targetId, until);
                sendGroupAdminSync(player, group, server);
            }
            case UNMUTE_MEMBER -> {
                UUID targetId = parseUuid(payload.targetMemberId());
                if (targetId == null || !group.members.contains(targetId)) {
                    return;
                }
                group.mutedMembers.remove(targetId);
                sendGroupAdminSync(player, group, server);
            }
        }
    }

    /**
     * Guards the owner handoff in removePlayerFromGroup so that two removals cannot both pick a
     * new owner from a stale view.
     */
    private static final Object GROUP_OWNER_LOCK = new Object();

    /**
     * Without a server, a newly chosen owner is not sent the admin view.
     */
    private static void removePlayerFromGroup(UUID uuid) {
        removePlayerFromGroup(uuid, null);
    }

    /**
     * The PLAYER_GROUP entry is removed first, and the player's role and mute go with the
     * membership. A group left empty is unlisted; otherwise, if the owner left, another member
     * takes over.
     */
    private static void removePlayerFromGroup(UUID uuid, MinecraftServer server) {
        String code = PLAYER_GROUP.remove(uuid);
        if (code == null) {
            return;
        }
        ServerGroup group = SERVER_GROUPS.get(code);
        if (group == null) {
            return;
        }
        group.members.remove(uuid);
        group.memberRoles.remove(uuid);
        group.mutedMembers.remove(uuid);
        if (group.members.isEmpty()) {
            SERVER_GROUPS.remove(code);
        } else if (uuid.equals(group.ownerUuid)) {
            UUID newOwner = null;
            synchronized (GROUP_OWNER_LOCK) {
                // The owner and members are rechecked inside the lock, since another removal may
                // already have handed off ownership.
                if (uuid.equals(group.ownerUuid) && !group.members.isEmpty()) {
                    // The next owner is the first UUID the concurrent key set iterates, which
                    // follows no join order.
                    newOwner = group.members.iterator().next();
                    group.ownerUuid = newOwner;
                }
            }
            if (newOwner != null && server != null) {
                ServerPlayer newOwnerPlayer = server.getPlayerList().getPlayer(newOwner);
                sendGroupAdminSync(newOwnerPlayer, group, server);
            }
        }
    }

    /**
     * Skips silently when there is no sender or the client cannot receive result packets.
     */
    private static void sendActionResult(ServerPlayer player, boolean success, String errorKey, String groupName, String groupCode, int groupMax, boolean groupLocked) {
        ServerPacketSender sender = packetSender;
        if (sender == null) {
            return;
        }
        if (!sender.canSend(player, GroupActionResultS2CPayload.ID)) {
            return;
        }
        sender.sendToPlayer(player, new GroupActionResultS2CPayload(success, errorKey, groupName, groupCode, groupMax, groupLocked));
    }

    private static void sendGroupSync(ServerPlayer player) {
        ServerPacketSender sender = packetSender;
        if (sender == null) {
            return;
        }
        if (!sender.canSend(player, GroupSyncS2CPayload.ID)) {
            return;
        }
        sender.sendToPlayer(player, buildGroupSyncPayload(player.getUUID()));
    }

    /**
     * Builds a separate payload for each player because the member and owner flags depend on the
     * viewer; every group is listed to everyone, including password-protected ones.
     */
    private static void broadcastGroupSync(MinecraftServer server) {
        ServerPacketSender sender = packetSender;
        if (sender == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!sender.canSend(player, GroupSyncS2CPayload.ID)) {
                continue;
            }
            sender.sendToPlayer(player, buildGroupSyncPayload(player.getUUID()));
        }
    }

    /**
     * A null viewer gets false for both flags; the members set is copied into a new list for each
     * entry.
     */
    private static GroupSyncS2CPayload buildGroupSyncPayload(UUID viewerPlayerId) {
        List<GroupSyncS2CPayload.GroupEntry> entries = new ArrayList<>();
        for (Map.Entry<String, ServerGroup> entry : SERVER_GROUPS.entrySet()) {
            ServerGroup group = entry.getValue();
            boolean isMember = viewerPlayerId != null && group.members.contains(viewerPlayerId);
            boolean isOwner = viewerPlayerId != null && viewerPlayerId.equals(group.ownerUuid);
            entries.add(new GroupSyncS2CPayload.GroupEntry(
                group.name,
                group.code,
                group.members.size(),
                group.maxMembers,
                !group.passwordHash.isEmpty(),
                isMember,
                group.description == null ? "" : group.description,
                isOwner,
                new ArrayList<>(group.members),
                group.ownerUuid
            ));
        }
        return new GroupSyncS2CPayload(entries);
    }

    /**
     * nextInt(900000) yields 0..899999, so codes run from 100000 to 999999 and always have six
     * digits.
     */
    private static String generateGroupCode() {
        int code = 100_000 + ThreadLocalRandom.current().nextInt(900_000);
        return Integer.toString(code);
    }

    /**
     * Runs on the server thread. Order: a speaker mute zone ends the frame, then the range is set,
     * then each player is filtered, then listening admins are added, then counters are updated.
     */
    private static void broadcast(ServerPlayer speaker,
                                  int seq,
                                  byte[] opusFrame,
                                  boolean whisper,
                                  boolean priority,
                                  boolean megaphone,
                                  boolean walkieTalkie) {
        ServerPacketSender sender = packetSender;
        if (sender == null) {
            return;
        }

        Level world = speaker.level();
        MinecraftServer server = world.getServer();
        if (server == null) {
            return;
        }
        double spx = speaker.getX();
        double spy = speaker.getY();
        double spz = speaker.getZ();
        // One timestamp is taken and sent to every recipient of this frame.
        long now = System.nanoTime();
        String worldId = MinecraftCompat.dimensionId(world.dimension());
        // A mute zone at the speaker drops the whole frame, including group, walkie-talkie and
        // admin copies, and records zero recipients.
        List<VoiceZone> speakerZones = VoiceZoneManager.getZonesAt(spx, spy, spz, worldId);
        for (VoiceZone zone : speakerZones) {
            if (zone.type() == VoiceZone.ZoneType.MUTE) {
                VoiceStats.onZoneFrameDropped();
                voiceDiag(speaker.getUUID()).lastRelayRecipients = 0;
                return;
            }
        }

        // With the default 48 blocks, whisper gives 4.8 and megaphone 144; whisper wins when both
        // flags are set.
        double maxDistance = voiceRangeBlocks;
        if (whisper) {
            maxDistance = voiceRangeBlocks * 0.1;
        } else if (megaphone) {
            maxDistance = voiceRangeBlocks * 3.0;
        }

        boolean inAmplifyZone = speakerZones.stream()
            .anyMatch(z -> z.type() == VoiceZone.ZoneType.AMPLIFY);
        boolean inIsolateZone = speakerZones.stream()
            .anyMatch(z -> z.type() == VoiceZone.ZoneType.ISOLATE);
        double maxDistanceSq = maxDistance * maxDistance;

        String speakerGroupCode = PLAYER_GROUP.get(speaker.getUUID());
        String wtChannel = walkieTalkie ? WalkieTalkieManager.getPlayerChannel(speaker.getUUID()) : null;
        // Encrypted once and the same array is sent to every recipient.
        byte[] encryptedFrame = VoiceCrypto.encrypt(opusFrame, ENCRYPTION_KEY);
        int relayed = 0;

        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            if (target == speaker) {
                continue;
            }
            if (!sender.canSend(target, VoiceFrameS2CPayload.ID)) {
                continue;
            }

            double tx = target.getX();
            double ty = target.getY();
            double tz = target.getZ();

            // A target in another dimension gets no zone lookup; because its zone list is empty,
            // an isolated speaker never reaches it.
            boolean sameDimension = target.level() == world;
            List<VoiceZone> targetZones = sameDimension
                ? VoiceZoneManager.getZonesAt(tx, ty, tz, worldId)
                : List.of();
            // An isolated speaker reaches only targets standing in an isolate zone with the same
            // name.
            if (inIsolateZone && !sharesIsolateZone(speakerZones, targetZones)) {
                continue;
            }
            // A target inside a mute zone hears nothing, not even group or walkie-talkie audio.
            if (sameDimension && targetZones.stream().anyMatch(zone -> zone.type() == VoiceZone.ZoneType.MUTE)) {
                continue;
            }

            // The target stands inside one of the speaker's amplify zones
            boolean amplifyReach = sameDimension && inAmplifyZone && speakerZones.stream()
                .anyMatch(zone -> zone.type() == VoiceZone.ZoneType.AMPLIFY && zone.contains(tx, ty, tz));

            boolean sameGroup = false;
            if (speakerGroupCode != null) {
                String targetGroupCode = PLAYER_GROUP.get(target.getUUID());
                sameGroup = speakerGroupCode.equals(targetGroupCode);
            }

            boolean sameWTChannel = false;
            if (wtChannel != null) {
                String targetWTChannel = WalkieTalkieManager.getPlayerChannel(target.getUUID());
                sameWTChannel = wtChannel.equals(targetWTChannel);
            }

            double dx = tx - spx;
            double dy = ty - spy;
            double dz = tz - spz;
            // Group, amplify or channel reach skips the distance test; otherwise squared distance
            // is compared. With range 48 the limit is 2304, so a target 30 and 40 blocks away
            // (2500) is skipped.
            if (!sameGroup && !amplifyReach && !sameWTChannel && (!sameDimension || ((dx * dx) + (dy * dy) + (dz * dz) > maxDistanceSq))) {
                continue;
            }

            // When several apply, walkie-talkie is reported before group, and group before
            // amplify; a normal in-range frame carries NONE.
            VoiceFrameS2CPayload.DistanceBypassReason bypassReason =
                VoiceFrameS2CPayload.DistanceBypassReason.NONE;
            if (sameWTChannel && walkieTalkie) {
                bypassReason = VoiceFrameS2CPayload.DistanceBypassReason.WALKIE_TALKIE;
            } else if (sameGroup) {
                bypassReason = VoiceFrameS2CPayload.DistanceBypassReason.GROUP;
            } else if (amplifyReach) {
                bypassReason = VoiceFrameS2CPayload.DistanceBypassReason.AMPLIFY_ZONE;
            }

            sender.sendToPlayer(target, new VoiceFrameS2CPayload(speaker.getUUID(), seq, now, encryptedFrame, whisper, priority, megaphone, sameWTChannel && walkieTalkie, bypassReason));
            relayed++;
        }

        // Each admin following this speaker gets the frame whatever the distance, zone or
        // dimension, as long as the admin is online, is not the speaker and can receive frames.
        for (Map.Entry<UUID, UUID> entry : LISTENING_MAP.entrySet()) {
            if (entry.getValue().equals(speaker.getUUID())) {
                ServerPlayer admin = world.getServer().getPlayerList().getPlayer(entry.getKey());
                if (admin != null && admin != speaker && sender.canSend(admin, VoiceFrameS2CPayload.ID)) {
                    sender.sendToPlayer(admin, new VoiceFrameS2CPayload(
                        speaker.getUUID(), seq, now, encryptedFrame, whisper, priority, megaphone, false,
                        VoiceFrameS2CPayload.DistanceBypassReason.ADMIN_LISTEN
                    ));
                    relayed++;
                }
            }
        }

        // Stats count bytes as frame length times recipients, for example a 60-byte frame to 3
        // players adds 180.
        voiceDiag(speaker.getUUID()).lastRelayRecipients = relayed;
        if (relayed > 0) {
            VoiceStats.onFrameRelayed(encryptedFrame.length * relayed);
            // The first frame from a speaker that reaches anyone is logged once, until that
            // speaker disconnects.
            if (VOICE_RELAY_LOGGED.add(speaker.getUUID())) {
                IxtetroVoice.LOGGER.info("Voice relay active: speaker={} recipients={}", speaker.getName().getString(), relayed);
            }
        }
    }

    /**
     * Zones are matched by name, so one named zone covering both players counts as shared;
     * non-isolate zones are ignored.
     */
    private static boolean sharesIsolateZone(List<VoiceZone> speakerZones, List<VoiceZone> targetZones) {
        for (VoiceZone speakerZone : speakerZones) {
            if (speakerZone.type() != VoiceZone.ZoneType.ISOLATE) {
                continue;
            }
            for (VoiceZone targetZone : targetZones) {
                if (targetZone.type() == VoiceZone.ZoneType.ISOLATE && targetZone.name().equals(speakerZone.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One flag per player for all channels, so after a mismatch on group actions a later
     * voice-frame mismatch is not logged.
     */
    private static void logProtocolMismatchOnce(UUID playerId, String channel, int clientVersion) {
        if (!PROTOCOL_MISMATCH_LOGGED.add(playerId)) {
            return;
        }
        IxtetroVoice.LOGGER.error("Protocol mismatch on {}: player={} clientVersion={} serverVersion={}",
            channel,
            playerId,
            clientVersion,
            2);
    }

    /**
     * The server-wide mute is checked first and dropped lazily once expired; after that the group
     * mute is consulted.
     */
    public static boolean isVoiceMuted(UUID playerId) {
        Long until = MUTED_UNTIL.get(playerId);
        if (until == null) {
            return isGroupMuted(playerId);
        }
        if (until <= System.currentTimeMillis()) {
            MUTED_UNTIL.remove(playerId);
            return isGroupMuted(playerId);
        }
        return true;
    }

    /**
     * Minutes below 1 become 1, and a new mute replaces any earlier expiry.
     */
    public static void mutePlayer(UUID playerId, int minutes) {
        long until = System.currentTimeMillis() + (Math.max(1, minutes) * 60_000L);
        MUTED_UNTIL.put(playerId, until);
    }

    public static void unmutePlayer(UUID playerId) {
        MUTED_UNTIL.remove(playerId);
    }

    /**
     * Replaces any earlier target for this admin and always reports success; the target need not
     * be online.
     */
    public static boolean startListening(UUID adminId, UUID targetId) {
        LISTENING_MAP.put(adminId, targetId);
        return true;
    }

    /**
     * Returns whether the admin was listening to anyone.
     */
    public static boolean stopListening(UUID adminId) {
        return LISTENING_MAP.remove(adminId) != null;
    }

    public static UUID getListenTarget(UUID adminId) {
        return LISTENING_MAP.get(adminId);
    }

    public static int listeningCount() {
        return LISTENING_MAP.size();
    }

    public static int activeGroupCount() {
        return SERVER_GROUPS.size();
    }

    /**
     * Purges expired server-wide mutes before counting; group mutes are not included.
     */
    public static int mutedPlayerCount() {
        MUTED_UNTIL.entrySet().removeIf(e -> e.getValue() <= System.currentTimeMillis());
        return MUTED_UNTIL.size();
    }

    /**
     * Blank or unparsable values give the default, and others are clamped: " 32 " gives 32, "abc"
     * gives the default, "0" for maxGroups gives 1.
     */
    private static int readBoundedIntProperty(String key, int defaultValue, int min, int max) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(raw.trim());
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static boolean tryConsumeGroupAction(ServerPlayer player) {
        TokenBucket groupActionBucket = GROUP_ACTION_LIMITS.computeIfAbsent(player.getUUID(),
            id -> new TokenBucket(GROUP_ACTION_BURST, GROUP_ACTIONS_PER_SEC));
        if (groupActionBucket.tryConsume()) {
            return true;
        }
        // A second, separate bucket only limits the warning; the action is refused whether or not
        // the warning is logged.
        TokenBucket logLimiter = GROUP_RATE_LIMIT_LOG_LIMITS.computeIfAbsent(player.getUUID(),
            id -> new TokenBucket(1.0, 0.25));
        if (logLimiter.tryConsume()) {
            IxtetroVoice.LOGGER.warn("Rate limited group action: player={}", player.getName().getString());
        }
        return false;
    }

    /**
     * The owner may always invite; anyone else needs a role that still exists and has the invite
     * bit, so permissions 3 allow it (3 & 1 = 1) and 2 do not (2 & 1 = 0).
     */
    private static boolean canInvite(ServerGroup group, UUID playerId) {
        if (playerId.equals(group.ownerUuid)) {
            return true;
        }
        String roleName = group.memberRoles.get(playerId);
        if (roleName == null || roleName.isBlank()) {
            return false;
        }
        GroupRole role = group.roles.get(normalizeRoleKey(roleName));
        return role != null && (role.permissions & ROLE_PERMISSION_INVITE) != 0;
    }

    /**
     * An offline inviter arrives as null and is skipped.
     */
    private static void sendInviteResponse(ServerPlayer inviter, String groupCode, boolean accepted, UUID targetPlayerId) {
        ServerPacketSender sender = packetSender;
        if (sender == null || inviter == null) {
            return;
        }
        if (!sender.canSend(inviter, GroupInviteResponseS2CPayload.ID)) {
            return;
        }
        sender.sendToPlayer(inviter, new GroupInviteResponseS2CPayload(groupCode, accepted, targetPlayerId));
    }

    /**
     * Shows offline members by UUID string and removes expired group mutes while building the
     * list, so this view also cleans up stale mutes.
     */
    private static void sendGroupAdminSync(ServerPlayer viewer, ServerGroup group, MinecraftServer server) {
        ServerPacketSender sender = packetSender;
        if (sender == null || viewer == null || group == null) {
            return;
        }
        if (!sender.canSend(viewer, GroupAdminSyncS2CPayload.ID)) {
            return;
        }

        List<GroupAdminSyncS2CPayload.RoleEntry> roles = new ArrayList<>(group.roles.size());
        for (GroupRole role : group.roles.values()) {
            roles.add(new GroupAdminSyncS2CPayload.RoleEntry(role.name, role.permissions));
        }

        List<GroupAdminSyncS2CPayload.MemberRoleEntry> memberRoles = new ArrayList<>(group.members.size());
        long now = System.currentTimeMillis();
        for (UUID memberId : group.members) {
            ServerPlayer member = server.getPlayerList().getPlayer(memberId);
            String memberName = member == null ? memberId.toString() : member.getName().getString();
            Long mutedUntil = group.mutedMembers.get(memberId);
            // Long.MAX_VALUE marks an indefinite mute, which never expires here.
            boolean isMuted = mutedUntil != null && (mutedUntil == Long.MAX_VALUE || mutedUntil > now);
            if (!isMuted && mutedUntil != null && mutedUntil <= now) {
                group.mutedMembers.remove(memberId);
            }
            memberRoles.add(new GroupAdminSyncS2CPayload.MemberRoleEntry(
                memberId,
                memberName,
                group.memberRoles.getOrDefault(memberId, ""),
                memberId.equals(group.ownerUuid),
                isMuted
            ));
        }

        sender.sendToPlayer(viewer, new GroupAdminSyncS2CPayload(group.code, group.description, group.maxMembers, roles, memberRoles));
    }

    /**
     * Only the player's current group counts, so leaving a group ends its mute; expired entries
     * are removed as they are found.
     */
    private static boolean isGroupMuted(UUID playerId) {
        String groupCode = PLAYER_GROUP.get(playerId);
        if (groupCode == null) {
            return false;
        }
        ServerGroup group = SERVER_GROUPS.get(groupCode);
        if (group == null) {
            return false;
        }
        Long mutedUntil = group.mutedMembers.get(playerId);
        if (mutedUntil == null) {
            return false;
        }
        if (mutedUntil != Long.MAX_VALUE && mutedUntil <= System.currentTimeMillis()) {
            group.mutedMembers.remove(playerId);
            return false;
        }
        return true;
    }

    private static int clampGroupMemberLimit(int requested) {
        return Math.max(MIN_GROUP_MEMBERS, Math.min(MAX_GROUP_MEMBERS, requested));
    }

    /**
     * Returns null for null, blank or malformed input, which every admin action treats as a
     * request to ignore.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null, empty after trimming, or longer than 32 characters all give null, and CREATE_ROLE then
     * does nothing.
     */
    private static String sanitizeRoleName(String roleName) {
        if (roleName == null) {
            return null;
        }
        String trimmed = roleName.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_ROLE_NAME_LENGTH) {
            return null;
        }
        return trimmed;
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale, so role keys
     * match the same way on every machine.
     */
    private static String normalizeRoleKey(String roleName) {
        if (roleName == null) {
            return null;
        }
        return roleName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Target UUID goes last so onPlayerDisconnect can match a target's invites by suffix.
     */
    private static String inviteKey(String groupCode, UUID targetId) {
        return groupCode + ":" + targetId;
    }

    /**
     * Per-group state held in concurrent collections; ownerUuid is null until the creator is set,
     * and a handoff changes it under GROUP_OWNER_LOCK.
     */
    private static final class ServerGroup {
        final String name;
        final String code;
        /**
         * The only mutable limit, raised or lowered by UPDATE_INFO but never below the current
         * member count.
         */
        volatile int maxMembers;
        final String passwordHash;
        final Set<UUID> members = ConcurrentHashMap.newKeySet();
        final ConcurrentHashMap<String, GroupRole> roles = new ConcurrentHashMap<>();
        final ConcurrentHashMap<UUID, String> memberRoles = new ConcurrentHashMap<>();
        final ConcurrentHashMap<UUID, Long> mutedMembers = new ConcurrentHashMap<>();
        UUID ownerUuid;
        String description = "";

        ServerGroup(String name, String code, int maxMembers, String passwordHash) {
            this.name = name;
            this.code = code;
            this.maxMembers = maxMembers;
            // A null hash is stored as empty, and an empty hash marks a group that needs no
            // password.
            this.passwordHash = passwordHash == null ? "" : passwordHash;
        }
    }

    private record InviteRecord(UUID inviterUuid, String inviterName, long expiresAtMs) {}

    /**
     * Keeps the display name in the case it was created with, plus a permission bitmask tested by
     * canInvite.
     */
    private static final class GroupRole {
        final String name;
        final int permissions;

        GroupRole(String name, int permissions) {
            this.name = name;
            this.permissions = permissions;
        }
    }

}
