/*
 * Builds the Brigadier command trees for an admin voice-moderation command and a player
 * walkie-talkie command, and routes each executed node to a static handler. Each handler validates
 * its input (online player lookup, player-only source, parseable zone type, feature enabled),
 * calls one static helper on VoiceNetServer, VoiceRecorder, VoiceZoneManager or
 * WalkieTalkieManager, and reports the outcome to the sender. Handlers return 1 when the action
 * happened and 0 when it was rejected, so command blocks and /execute see failures. This class
 * holds no state; every piece of mute, listen, recording, zone and channel state lives in those
 * helpers.
 */
package com.ixtetro.voice.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.ixtetro.voice.core.compat.MinecraftCompat;
import com.ixtetro.voice.core.recording.VoiceRecorder;
import com.ixtetro.voice.core.stats.VoiceStats;
import com.ixtetro.voice.core.walkietalkie.WalkieTalkieManager;
import com.ixtetro.voice.core.zone.VoiceZone;
import com.ixtetro.voice.core.zone.VoiceZoneManager;
import com.ixtetro.voice.net.VoiceNetServer;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Ixtetro Voice command suite. Builds the brigadier tree and dispatches to the
 * voice server, recorder, zone and walkie-talkie helpers.
 *
 * Usage:
 *   /voxasvoice mute <player> [minutes]   — mute a player
 *   /voxasvoice unmute <player>            — unmute a player
 *   /voxasvoice status                     — print online player count
 *   /voxasvoice record <player>            — start recording a player
 *   /voxasvoice record stop <player>       — stop recording a player
 *   /voxasvoice listen <player>            — toggle eavesdrop
 *   /voxasvoice listen stop                — stop listening
 *   /voxasvoice zone create <name> x1 y1 z1 x2 y2 z2 type — create a voice zone
 *   /voxasvoice zone remove <name>         — remove a voice zone
 *   /voxasvoice zone list                  — list all zones
 *   /voxasvoice wt create <channel>        — create a walkie-talkie channel
 *   /voxasvoice wt remove <channel>        — remove a walkie-talkie channel
 *   /voxasvoice wt list                    — list all walkie-talkie channels
 *   /voxasvoice wt enable                  — enable walkie-talkie system
 *   /voxasvoice wt disable                 — disable walkie-talkie system
 *   /voxasvoice stats                      — show comprehensive server stats
 */
public final class IxtetroVoiceCommands {

    /**
     * Private constructor, because the class only exposes static registration and handler methods.
     */
    private IxtetroVoiceCommands() {}

    /**
     * Registers two independent roots, voxasvoice and voxaswt, on the given dispatcher, so both
     * must be registered before either can be used; each executes lambda reads its arguments by
     * the same names the argument nodes declare, and a mismatched name would fail only when the
     * command runs.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate hides the whole voxasvoice tree from sources below the gamemaster
        // permission level. Mute has two executable nodes: without minutes it uses 10, and with
        // minutes Brigadier rejects values outside 1 to 1440 before the handler runs. Because
        // Brigadier prefers a matching literal over an argument, "record stop X" and "listen stop"
        // take the stop branches, so a player named stop cannot be reached through those parent
        // nodes.
        dispatcher.register(
            Commands.literal("voxasvoice")
                .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                // ── Mute commands ──
                .then(Commands.literal("mute")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> executeMute(ctx.getSource(),
                            StringArgumentType.getString(ctx, "player"), 10))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 1440))
                            .executes(ctx -> executeMute(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player"),
                                IntegerArgumentType.getInteger(ctx, "minutes"))))))
                .then(Commands.literal("unmute")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> executeUnmute(ctx.getSource(),
                            StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("status")
                    .executes(ctx -> executeStatus(ctx.getSource())))
                // ── Recording commands ──
                .then(Commands.literal("record")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> executeRecordStart(ctx.getSource(),
                            StringArgumentType.getString(ctx, "player"))))
                    .then(Commands.literal("stop")
                        .then(Commands.argument("player", StringArgumentType.word())
                            .executes(ctx -> executeRecordStop(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player"))))))
                // ── Eavesdrop commands ──
                .then(Commands.literal("listen")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> executeListenToggle(ctx.getSource(),
                            StringArgumentType.getString(ctx, "player"))))
                    .then(Commands.literal("stop")
                        .executes(ctx -> executeListenStop(ctx.getSource()))))
                // ── Voice zone commands ──
                .then(Commands.literal("zone")
                    .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("x1", IntegerArgumentType.integer())
                                .then(Commands.argument("y1", IntegerArgumentType.integer())
                                    .then(Commands.argument("z1", IntegerArgumentType.integer())
                                        .then(Commands.argument("x2", IntegerArgumentType.integer())
                                            .then(Commands.argument("y2", IntegerArgumentType.integer())
                                                .then(Commands.argument("z2", IntegerArgumentType.integer())
                                                    .then(Commands.argument("type", StringArgumentType.word())
                                                        .executes(ctx -> executeZoneCreate(ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "name"),
                                                            IntegerArgumentType.getInteger(ctx, "x1"),
                                                            IntegerArgumentType.getInteger(ctx, "y1"),
                                                            IntegerArgumentType.getInteger(ctx, "z1"),
                                                            IntegerArgumentType.getInteger(ctx, "x2"),
                                                            IntegerArgumentType.getInteger(ctx, "y2"),
                                                            IntegerArgumentType.getInteger(ctx, "z2"),
                                                            StringArgumentType.getString(ctx, "type"))))))))))))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(ctx -> executeZoneRemove(ctx.getSource(),
                                StringArgumentType.getString(ctx, "name")))))
                    .then(Commands.literal("list")
                        .executes(ctx -> executeZoneList(ctx.getSource()))))
                // ── Walkie-Talkie management ──
                .then(Commands.literal("wt")
                    .then(Commands.literal("create")
                        .then(Commands.argument("channel", StringArgumentType.word())
                            .executes(ctx -> executeWtCreate(ctx.getSource(),
                                StringArgumentType.getString(ctx, "channel")))))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("channel", StringArgumentType.word())
                            .executes(ctx -> executeWtRemove(ctx.getSource(),
                                StringArgumentType.getString(ctx, "channel")))))
                    .then(Commands.literal("list")
                        .executes(ctx -> executeWtList(ctx.getSource())))
                    .then(Commands.literal("enable")
                        .executes(ctx -> executeWtToggle(ctx.getSource(), true)))
                    .then(Commands.literal("disable")
                        .executes(ctx -> executeWtToggle(ctx.getSource(), false))))
                // ── Stats dashboard ──
                .then(Commands.literal("stats")
                    .executes(ctx -> executeStats(ctx.getSource())))
        );

        // Walkie-Talkie player commands (no permission requirement — all players can use)
        dispatcher.register(
            Commands.literal("voxaswt")
                .then(Commands.literal("tune")
                    .then(Commands.argument("channel", StringArgumentType.word())
                        .executes(ctx -> executeWtTune(ctx.getSource(),
                            StringArgumentType.getString(ctx, "channel")))))
                .then(Commands.literal("leave")
                    .executes(ctx -> executeWtLeave(ctx.getSource())))
        );
    }

    // ── Implementation ──

    private static int executeMute(CommandSourceStack source, String playerName, int minutes) {
        // Looks the name up among currently online players only, so an offline player cannot be
        // muted; a miss is reported and returns 0 with no mute applied.
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            // Failure messages pass false as the second argument so they go only to the sender,
            // while state-changing success messages pass true so they are also logged and
            // broadcast to other operators.
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Player not found: " + playerName), false);
            return 0;
        }
        // The minutes value is either the default 10 or a parsed value already bounded to 1–1440
        // by the argument type.
        VoiceNetServer.mutePlayer(target.getUUID(), minutes);
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Muted " + target.getName().getString() + " for " + minutes + " minute(s)."), true);
        return 1;
    }

    /**
     * Unmute requires the target to be online; the handler does not check whether the player was
     * muted, so the success message is sent whenever the lookup succeeds.
     */
    private static int executeUnmute(CommandSourceStack source, String playerName) {
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Player not found: " + playerName), false);
            return 0;
        }
        VoiceNetServer.unmutePlayer(target.getUUID());
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Unmuted " + target.getName().getString() + "."), true);
        return 1;
    }

    private static int executeStatus(CommandSourceStack source) {
        // Counts every player on the server's player list; nothing voice-specific is consulted for
        // this figure.
        int playerCount = source.getServer().getPlayerList().getPlayers().size();
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Online players: " + playerCount), false);
        return 1;
    }

    // ── Recording Commands ──

    private static int executeRecordStart(CommandSourceStack source, String playerName) {
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Player not found: " + playerName), false);
            return 0;
        }
        // Rejects a second start for a player already being recorded, returning 0 without touching
        // the running recording.
        if (VoiceRecorder.isRecording(target.getUUID())) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Already recording " + target.getName().getString()), false);
            return 0;
        }
        // The display name is captured at start time alongside the UUID, so the name passed here
        // is the one current when recording begins.
        VoiceRecorder.startRecording(target.getUUID(), target.getName().getString());
        // The reported limits are read from VoiceRecorder at message time, so the text reflects
        // whatever caps the recorder currently reports.
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Started recording " + target.getName().getString()
                + " (max " + VoiceRecorder.maxRecordingSeconds() + "s / "
                + VoiceRecorder.maxRecordingMegabytes() + "MB)."), true);
        return 1;
    }

    private static int executeRecordStop(CommandSourceStack source, String playerName) {
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Player not found: " + playerName), false);
            return 0;
        }
        // A null return is treated as "no recording was active"; any non-null value is shown to
        // the sender as the saved file's name.
        String filename = VoiceRecorder.stopRecording(target.getUUID());
        if (filename == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Not recording " + target.getName().getString()), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Recording saved: " + filename), true);
        return 1;
    }

    // ── Eavesdrop Commands ──

    private static int executeListenToggle(CommandSourceStack source, String playerName) {
        // Only a player source has a UUID to listen with, so console and command-block sources get
        // null here and are rejected.
        ServerPlayer admin = source.getPlayer(); // must be run as a player
        if (admin == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Must be run as a player."), false);
            return 0;
        }
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Player not found: " + playerName), false);
            return 0;
        }
        // Toggle rule: if the admin is already listening to this exact target the session is
        // stopped, otherwise a session with this target is started, which also covers switching
        // from a different target.
        UUID currentTarget = VoiceNetServer.getListenTarget(admin.getUUID());
        // When switching from another target, only the new target is messaged by this method; the
        // previous target receives no stop notice here.
        if (currentTarget != null && currentTarget.equals(target.getUUID())) {
            VoiceNetServer.stopListening(admin.getUUID());
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Stopped listening to " + target.getName().getString()), true);
            // Notify target that listening stopped
            target.sendSystemMessage(Component.literal(
                "[IxtetroVoice] An administrator stopped listening to your voice session."));
        } else {
            // The target is told by system message whenever a session starts or stops, so
            // eavesdropping through this command is always announced to the listened-to player.
            VoiceNetServer.startListening(admin.getUUID(), target.getUUID());
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Now listening to " + target.getName().getString()), true);
            // Notify target
            target.sendSystemMessage(Component.literal(
                "[IxtetroVoice] An administrator is listening to your voice session."));
        }
        return 1;
    }

    private static int executeListenStop(CommandSourceStack source) {
        // Same player-only requirement as the toggle, since the listen session is keyed by the
        // admin's UUID.
        ServerPlayer admin = source.getPlayer();
        if (admin == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Must be run as a player."), false);
            return 0;
        }
        // The target id is read before stopListening so the stop notice does not depend on what
        // getListenTarget returns once the session has ended.
        UUID targetId = VoiceNetServer.getListenTarget(admin.getUUID());
        // A false return means there was no session to stop, which selects the "Not listening to
        // anyone" branch.
        if (VoiceNetServer.stopListening(admin.getUUID())) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Stopped listening."), true);
            // Notify target that listening stopped
            ServerPlayer target = targetId == null ? null
                : source.getServer().getPlayerList().getPlayer(targetId);
            // The former target may have left the server, in which case getPlayer yields null and
            // no notice is sent.
            if (target != null) {
                target.sendSystemMessage(Component.literal(
                    "[IxtetroVoice] An administrator stopped listening to your voice session."));
            }
        } else {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Not listening to anyone."), false);
        }
        // Returns 1 in both branches, so a "not listening" stop still counts as a success to
        // Brigadier.
        return 1;
    }

    // ── Voice Zone Commands ──

    private static int executeZoneCreate(CommandSourceStack source, String name,
                                          int x1, int y1, int z1, int x2, int y2, int z2,
                                          String typeStr) {
        VoiceZone.ZoneType type;
        try {
            // Matches the type case-insensitively by upper-casing with Locale.ROOT before valueOf,
            // e.g. "Amplify" becomes AMPLIFY; any name with no enum constant throws
            // IllegalArgumentException and is reported as an invalid type.
            type = VoiceZone.ZoneType.valueOf(typeStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Invalid zone type. Use: amplify, mute, isolate"), false);
            return 0;
        }
        // The zone is tied to the dimension of the level the command source is in, so the same
        // coordinates typed in another dimension create a zone there instead.
        String world = MinecraftCompat.dimensionId(source.getLevel().dimension());
        VoiceZone zone = new VoiceZone(name, world, x1, y1, z1, x2, y2, z2, type);
        // A false result from addZone is reported as a name clash and returns 0; the corner
        // coordinates are passed in the order typed without any min/max swapping here.
        if (VoiceZoneManager.addZone(zone)) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Zone '" + name + "' created (" + type.name().toLowerCase(Locale.ROOT) + ")"), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Zone '" + name + "' already exists."), false);
            return 0;
        }
        return 1;
    }

    private static int executeZoneRemove(CommandSourceStack source, String name) {
        if (VoiceZoneManager.removeZone(name)) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Zone '" + name + "' removed."), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Zone '" + name + "' not found."), false);
            return 0;
        }
        return 1;
    }

    private static int executeZoneList(CommandSourceStack source) {
        // An empty list returns 0, so listing with no zones reads as a failure to command blocks.
        List<VoiceZone> zones = VoiceZoneManager.allZones();
        if (zones.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] No voice zones defined."), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Voice Zones (" + zones.size() + "):"), false);
        // Each zone gets its own message; the loop variable is a fresh effectively final binding
        // per iteration, which lets each supplier capture its own zone.
        for (VoiceZone zone : zones) {
            // The (int) casts drop any fractional part by truncating toward zero, so a corner at
            // -3.5 prints as -3 and one at 12.7 prints as 12.
            source.sendSuccess(() -> Component.literal(
                "  " + zone.name() + " [" + zone.type().name().toLowerCase(Locale.ROOT) + "] ("
                    + (int) zone.x1() + "," + (int) zone.y1() + "," + (int) zone.z1() + ") -> ("
                    + (int) zone.x2() + "," + (int) zone.y2() + "," + (int) zone.z2() + ")"), false);
        }
        return 1;
    }

    // ── Walkie-Talkie Commands ──

    private static int executeWtCreate(CommandSourceStack source, String channelName) {
        // A false result covers both an existing channel and a name createChannel rejects, which
        // is why the message names both causes.
        if (WalkieTalkieManager.createChannel(channelName)) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] WT channel '" + channelName + "' created."), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Channel '" + channelName + "' already exists or invalid name."), false);
            return 0;
        }
        return 1;
    }

    private static int executeWtRemove(CommandSourceStack source, String channelName) {
        // Removal is by exact channel string; a false result is reported as not found and returns
        // 0.
        if (WalkieTalkieManager.removeChannel(channelName)) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] WT channel '" + channelName + "' removed."), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Channel '" + channelName + "' not found."), false);
            return 0;
        }
        return 1;
    }

    private static int executeWtList(CommandSourceStack source) {
        // With no channels the handler still reports the enabled flag, then returns 0.
        List<String> channels = WalkieTalkieManager.listChannels();
        if (channels.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] No WT channels. Enabled: " + WalkieTalkieManager.isEnabled()), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] WT Channels (enabled=" + WalkieTalkieManager.isEnabled() + "):"), false);
        for (String ch : channels) {
            // The member count is read into a local before the lambda because a supplier may only
            // capture effectively final values, and it is fetched once per channel.
            int members = WalkieTalkieManager.getMemberCount(ch);
            source.sendSuccess(() -> Component.literal(
                "  " + ch + " (" + members + " members)"), false);
        }
        return 1;
    }

    private static int executeWtToggle(CommandSourceStack source, boolean enabled) {
        // The flag is set unconditionally and always reported as success, even if the system was
        // already in the requested state.
        WalkieTalkieManager.setEnabled(enabled);
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Walkie-Talkie " + (enabled ? "enabled" : "disabled") + "."), true);
        return 1;
    }

    // ── Walkie-Talkie Player Commands ──

    private static int executeWtTune(CommandSourceStack source, String channelName) {
        // voxaswt has no permission gate, so any source can invoke it; non-player sources are
        // turned away here.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Must be run as a player."), false);
            return 0;
        }
        // Tuning is refused while the system is disabled, so a disabled flag blocks joining even
        // existing channels; leaving is not gated this way.
        if (!WalkieTalkieManager.isEnabled()) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Walkie-Talkie is disabled on this server."), false);
            return 0;
        }
        // A false result from tunePlayer is reported as an unknown channel and returns 0.
        if (WalkieTalkieManager.tunePlayer(player.getUUID(), channelName)) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Tuned to channel: " + channelName), false);
        } else {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Channel '" + channelName + "' not found."), false);
            return 0;
        }
        return 1;
    }

    private static int executeWtLeave(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendSuccess(() -> Component.literal(
                "[IxtetroVoice] Must be run as a player."), false);
            return 0;
        }
        // Leaving is requested unconditionally and always reports success, whether or not the
        // player was tuned to a channel.
        WalkieTalkieManager.leavePlayer(player.getUUID());
        source.sendSuccess(() -> Component.literal(
            "[IxtetroVoice] Left walkie-talkie channel."), false);
        return 1;
    }

    // ── Stats Dashboard ──

    private static int executeStats(CommandSourceStack source) {
        // The counts are read once into locals before any message is sent, so each of those lines
        // shows the value taken at that moment.
        int online = source.getServer().getPlayerList().getPlayers().size();
        int groups = VoiceNetServer.activeGroupCount();
        int muted = VoiceNetServer.mutedPlayerCount();
        int listening = VoiceNetServer.listeningCount();
        int zones = VoiceZoneManager.count();
        int wtChannels = WalkieTalkieManager.channelCount();
        // Only the size of the returned set is shown; the UUIDs themselves are not listed.
        Set<UUID> recordings = VoiceRecorder.activeRecordings();

        source.sendSuccess(() -> Component.literal("[IxtetroVoice] === Stats Dashboard ==="), false);
        source.sendSuccess(() -> Component.literal("  Online players: " + online), false);
        source.sendSuccess(() -> Component.literal("  Active groups: " + groups), false);
        source.sendSuccess(() -> Component.literal("  Muted players: " + muted), false);
        source.sendSuccess(() -> Component.literal("  Active listeners: " + listening), false);
        source.sendSuccess(() -> Component.literal("  Voice zones: " + zones), false);
        source.sendSuccess(() -> Component.literal("  WT channels: " + wtChannels + " (enabled=" + WalkieTalkieManager.isEnabled() + ")"), false);
        source.sendSuccess(() -> Component.literal("  Active recordings: " + recordings.size()), false);
        // The VoiceStats and isEnabled reads sit inside the suppliers, so those values are taken
        // only when each message is built rather than in the snapshot above.
        source.sendSuccess(() -> Component.literal("  Total frames relayed: " + VoiceStats.totalFramesRelayed()), false);
        source.sendSuccess(() -> Component.literal("  Total bytes relayed: " + formatBytes(VoiceStats.totalBytesRelayed())), false);
        source.sendSuccess(() -> Component.literal("  Whisper frames: " + VoiceStats.whisperFrames()), false);
        source.sendSuccess(() -> Component.literal("  Priority frames: " + VoiceStats.priorityFrames()), false);
        source.sendSuccess(() -> Component.literal("  Megaphone frames: " + VoiceStats.megaphoneFrames()), false);
        source.sendSuccess(() -> Component.literal("  WT frames: " + VoiceStats.walkieTalkieFrames()), false);
        source.sendSuccess(() -> Component.literal("  Muted frames dropped: " + VoiceStats.mutedFramesDropped()), false);
        source.sendSuccess(() -> Component.literal("  Zone frames dropped: " + VoiceStats.zoneFramesDropped()), false);
        source.sendSuccess(() -> Component.literal("  Decrypt-failed frames dropped: " + VoiceStats.decryptFailedFramesDropped()), false);
        return 1;
    }

    /**
     * Picks the largest unit whose threshold the value reaches and formats it with one decimal:
     * 500 gives "500 B", 1536 gives "1.5 KB" (1536 / 1024.0 = 1.5), and 5,242,880 gives "5.0 MB".
     * The decimal separator follows the default locale because String.format is called without
     * one.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so this threshold
        // computes without overflow before being compared with the long.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        // Values of a gibibyte and above all land here; there is no larger unit, so very large
        // totals simply grow the GB number.
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
