/*
 * Wires the voice mod into a Fabric server once at startup. onInitialize first gives the platform
 * layer suppliers for the config and game directories and starts the server runtime with those
 * directories. It then registers every custom payload type, hands VoiceNetServer an adapter for
 * sending, and routes each client packet to a VoiceNetServer handler on the server thread. It also
 * forwards player joins and disconnects, pushes changed diagnostics every 100 ticks, registers
 * commands and shuts the runtime down when the server stops.
 */
package com.ixtetro.voice.fabric;

import com.ixtetro.voice.command.IxtetroVoiceCommands;
import com.ixtetro.voice.core.server.ServerRuntimeBootstrap;
import com.ixtetro.voice.net.VoiceNetServer;
import com.ixtetro.voice.net.c2s.GroupActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupAdminActionC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteC2SPayload;
import com.ixtetro.voice.net.c2s.GroupInviteResponseC2SPayload;
import com.ixtetro.voice.net.c2s.MicStateC2SPayload;
import com.ixtetro.voice.net.c2s.VoiceFrameC2SPayload;
import com.ixtetro.voice.net.s2c.GroupActionResultS2CPayload;
import com.ixtetro.voice.net.s2c.GroupAdminSyncS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteResponseS2CPayload;
import com.ixtetro.voice.net.s2c.GroupInviteS2CPayload;
import com.ixtetro.voice.net.s2c.GroupSyncS2CPayload;
import com.ixtetro.voice.net.s2c.MicStateS2CPayload;
import com.ixtetro.voice.net.s2c.ServerConfigS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceDiagnosticsS2CPayload;
import com.ixtetro.voice.net.s2c.VoiceFrameS2CPayload;
import com.ixtetro.voice.platform.ServerPacketSender;
import com.ixtetro.voice.platform.IxtetroPlatform;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class IxtetroVoiceFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // The platform is set up first so that the directory getters used on the next line have
        // suppliers to draw on.
        IxtetroPlatform.init(
                () -> FabricLoader.getInstance().getConfigDir(),
                () -> FabricLoader.getInstance().getGameDir()
        );
        // Runs before any packet, join, tick or command hook below is registered, so whatever it
        // sets up exists before those hooks can fire.
        ServerRuntimeBootstrap.init(IxtetroPlatform.getConfigDir(), IxtetroPlatform.getGameDir());

        // Serverbound types, one for each receiver registered further down; the type and its codec
        // are paired here so incoming packets of that kind can be decoded.
        PayloadTypeRegistry.serverboundPlay().register(VoiceFrameC2SPayload.ID, VoiceFrameC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GroupActionC2SPayload.ID, GroupActionC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GroupInviteC2SPayload.ID, GroupInviteC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GroupInviteResponseC2SPayload.ID, GroupInviteResponseC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GroupAdminActionC2SPayload.ID, GroupAdminActionC2SPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MicStateC2SPayload.ID, MicStateC2SPayload.CODEC);

        // Clientbound types for everything the server sends, including the diagnostics payload
        // built in the tick hook.
        PayloadTypeRegistry.clientboundPlay().register(VoiceFrameS2CPayload.ID, VoiceFrameS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ServerConfigS2CPayload.ID, ServerConfigS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GroupSyncS2CPayload.ID, GroupSyncS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GroupActionResultS2CPayload.ID, GroupActionResultS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GroupInviteS2CPayload.ID, GroupInviteS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GroupInviteResponseS2CPayload.ID, GroupInviteResponseS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GroupAdminSyncS2CPayload.ID, GroupAdminSyncS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VoiceDiagnosticsS2CPayload.ID, VoiceDiagnosticsS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MicStateS2CPayload.ID, MicStateS2CPayload.CODEC);

        // VoiceNetServer passes payloads and payload types as Object and they are cast back here,
        // so a payload must be a CustomPacketPayload and a type a CustomPacketPayload.Type such as
        // one of the ID fields.
        VoiceNetServer.setPacketSender(new ServerPacketSender() {
            @Override
            public void sendToPlayer(ServerPlayer player, Object payload) {
                ServerPlayNetworking.send(player, (CustomPacketPayload) payload);
            }

            @Override
            public boolean canSend(ServerPlayer player, Object payloadType) {
                // Lets callers skip players whose client has not announced the channel, such as
                // clients without this mod.
                return ServerPlayNetworking.canSend(player, (CustomPacketPayload.Type) payloadType);
            }
        });

        // Fabric calls these receivers on the network thread; execute queues each handler onto the
        // server thread so it runs alongside ticks rather than concurrently with them.
        ServerPlayNetworking.registerGlobalReceiver(VoiceFrameC2SPayload.ID, (payload, context) ->
                context.server().execute(() -> VoiceNetServer.handleVoiceFrame(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(GroupActionC2SPayload.ID, (payload, context) ->
                context.server().execute(() -> VoiceNetServer.handleGroupAction(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(GroupInviteC2SPayload.ID, (payload, context) ->
                context.server().execute(() -> VoiceNetServer.handleGroupInvite(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(GroupInviteResponseC2SPayload.ID, (payload, context) ->
                context.server().execute(() -> VoiceNetServer.handleGroupInviteResponse(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(GroupAdminActionC2SPayload.ID, (payload, context) ->
                context.server().execute(() -> VoiceNetServer.handleGroupAdminAction(context.player(), payload)));
        // Only the muted flag of the mic payload reaches the handler.
        ServerPlayNetworking.registerGlobalReceiver(MicStateC2SPayload.ID, (payload, context) ->
                context.server().execute(() -> VoiceNetServer.handleMicState(context.player(), payload.muted())));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                VoiceNetServer.onPlayerJoin(handler.getPlayer()));

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                VoiceNetServer.onPlayerDisconnect(handler.getPlayer()));

        // Every 100 ticks, send voice diagnostics to each player whose snapshot has changed.
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
            // At the default 20 ticks per second this passes at tick counts 0, 100, 200 and so on,
            // once every 5 seconds.
            if (server.getTickCount() % 100 != 0) {
                return;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Players whose client cannot receive the diagnostics payload are skipped before
                // any snapshot is polled for them.
                if (!ServerPlayNetworking.canSend(player, VoiceDiagnosticsS2CPayload.ID)) {
                    continue;
                }
                VoiceNetServer.VoiceDiagSnapshot snap = VoiceNetServer.pollVoiceDiagnosticsIfChanged(player.getUUID());
                // A null result from the poll means there is nothing new to report, so this player
                // gets no packet this round.
                if (snap == null) {
                    continue;
                }
                // Arguments follow the payload constructor's order: accepted frames, the four drop
                // counters, the recipient count of the last relay, then the encryption flag.
                ServerPlayNetworking.send(player, new VoiceDiagnosticsS2CPayload(
                        snap.framesAccepted(),
                        snap.dropsMuted(),
                        snap.dropsForcedPtt(),
                        snap.dropsRateLimit(),
                        snap.dropsDecrypt(),
                        snap.lastRelayRecipients(),
                        snap.encryptionActive()));
            }
        });

        // Fabric fires this when it builds the command dispatcher, which is passed straight to the
        // command class.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                IxtetroVoiceCommands.registerCommands(dispatcher));

        // Tears the runtime down during SERVER_STOPPING, while the server object still exists,
        // rather than after it has stopped.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerRuntimeBootstrap.shutdown());
    }
}
