package com.ixtetro.voice.core.walkietalkie;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Manages Walkie-Talkie channels and membership.
 */
public final class WalkieTalkieManager {

    private static final Logger LOGGER = Logger.getLogger("IxtetroVoice");
    /**
     * Starts from the system property until ServerRuntimeBootstrap.init sets it from the config
     * file.
     */
    private static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("voxasvoice.walkieTalkieEnabled", "false"));
    /**
     * Keys are lower-cased channel names. WTChannel keeps the name as first given for display.
     */
    private static final ConcurrentHashMap<String, WTChannel> CHANNELS = new ConcurrentHashMap<>();
    /**
     * Maps each player to the lower-cased key of their one channel.
     */
    private static final ConcurrentHashMap<UUID, String> PLAYER_CHANNEL = new ConcurrentHashMap<>();

    private WalkieTalkieManager() {}

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Create a new walkie-talkie channel.
     * 
     * @param name Channel name
     * @return true if created, false if the name is invalid or already exists
     */
    public static boolean createChannel(String name) {
        // Names must be non-blank and at most 32 characters. Duplicates are checked without regard
        // to case.
        if (name == null || name.isBlank() || name.length() > 32) {
            return false;
        }
        if (CHANNELS.putIfAbsent(name.toLowerCase(), new WTChannel(name)) != null) {
            return false;
        }
        LOGGER.info("Walkie-Talkie channel created: " + name);
        return true;
    }

    /**
     * Remove a walkie-talkie channel.
     * 
     * @param name Channel name
     * @return true if removed
     */
    public static boolean removeChannel(String name) {
        if (name == null) return false;
        // Under the tune lock, so no player is tuned into the channel while it goes.
        synchronized (TUNE_LOCK) {
            WTChannel removed = CHANNELS.remove(name.toLowerCase());
            if (removed != null) {
                // Remove all members from this channel
                PLAYER_CHANNEL.entrySet().removeIf(e -> e.getValue().equalsIgnoreCase(name));
                LOGGER.info("Walkie-Talkie channel removed: " + name);
                return true;
            }
            return false;
        }
    }

    /**
     * Lock object for channel tuning operations.
     */
    private static final Object TUNE_LOCK = new Object();

    /**
     * Tune a player into a channel (add as member).
     * 
     * @param playerId Player UUID
     * @param channelName Channel name
     * @return true if tuned successfully
     */
    public static boolean tunePlayer(UUID playerId, String channelName) {
        // Only joining is blocked while disabled. Leaving still works, so players can be untuned
        // after the feature is switched off.
        if (!enabled) {
            return false;
        }

        // Holding the lock makes leave-then-join one step against other tune and leave calls, so a
        // player is never in two channels.
        synchronized (TUNE_LOCK) {
            WTChannel channel = CHANNELS.get(channelName.toLowerCase());
            if (channel == null) {
                return false;
            }

            // Leave current channel first
            leavePlayerInternal(playerId);

            // Join new channel
            channel.members.add(playerId);
            PLAYER_CHANNEL.put(playerId, channelName.toLowerCase());
            return true;
        }
    }

    /**
     * Untune a player from their current channel.
     * 
     * @param playerId Player UUID
     */
    public static void leavePlayer(UUID playerId) {
        synchronized (TUNE_LOCK) {
            leavePlayerInternal(playerId);
        }
    }

    /**
     * Caller must hold TUNE_LOCK. Does nothing if the player is not tuned in.
     */
    private static void leavePlayerInternal(UUID playerId) {
        String current = PLAYER_CHANNEL.remove(playerId);
        if (current != null) {
            WTChannel channel = CHANNELS.get(current);
            if (channel != null) {
                channel.members.remove(playerId);
            }
        }
    }

    /**
     * Get the channel a player is tuned into.
     */
    public static String getPlayerChannel(UUID playerId) {
        return PLAYER_CHANNEL.get(playerId);
    }

    /**
     * Get all members of a channel.
     */
    public static Set<UUID> getChannelMembers(String channelName) {
        WTChannel channel = CHANNELS.get(channelName.toLowerCase());
        // Returns a copy, so later joins and leaves do not change a set already handed out.
        return channel != null ? Set.copyOf(channel.members) : Set.of();
    }

    /**
     * Get all channel names.
     */
    public static List<String> listChannels() {
        List<String> result = new ArrayList<>();
        for (WTChannel ch : CHANNELS.values()) {
            // Display names, in the map's unspecified order.
            result.add(ch.displayName);
        }
        return result;
    }

    /**
     * Get total channel count.
     */
    public static int channelCount() {
        return CHANNELS.size();
    }

    /**
     * Get the member count of a channel.
     */
    public static int getMemberCount(String channelName) {
        WTChannel channel = CHANNELS.get(channelName.toLowerCase());
        return channel != null ? channel.members.size() : 0;
    }

    /**
     * Called when a player disconnects.
     */
    public static void onPlayerDisconnect(UUID playerId) {
        leavePlayer(playerId);
    }

    private static final class WTChannel {
        final String displayName;
        final Set<UUID> members = ConcurrentHashMap.newKeySet();

        WTChannel(String displayName) {
            this.displayName = displayName;
        }
    }
}
