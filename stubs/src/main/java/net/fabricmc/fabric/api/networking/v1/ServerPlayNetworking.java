// Stand-in for Fabric's ServerPlayNetworking (net.fabricmc.fabric.api.networking.v1): sends payloads to a
// player (encoded with the clientbound codec), tells whether a player's client announced a channel, and hands
// incoming payloads (decoded with the serverbound codec) to the receiver of their channel. Receivers run on
// the network thread, as in the real loader; a payload that fails to decode disconnects the player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Returns false when the channel already has a receiver; throws when its payload type is not registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        String id = type.id().toString();
        if (PayloadTypeRegistry.serverboundPlay().get(id) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + id + "\" for serverbound play");
        }
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.clientboundPlay().get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered for clientbound play");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        player.connection.sendPayload(id, buf.toByteArray());
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.canReceive(type.id().toString());
    }

    /** Host side: the channels this server receives, announced to each client. */
    public static Set<String> getGlobalReceivers() { return Set.copyOf(RECEIVERS.keySet()); }

    /** Host side: a payload that arrived from the player's client, on the network thread. */
    @SuppressWarnings("unchecked")
    public static void receive(MinecraftServer server, ServerPlayer player, String channel, byte[] data) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().get(channel);
        if (handler == null || codec == null) {
            return;
        }
        CustomPacketPayload payload;
        try {
            payload = codec.decode(new RegistryFriendlyByteBuf(data));
        } catch (RuntimeException e) {
            server.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "[Network] Disconnecting " + player.getName().getString() + ": bad payload on " + channel + ": " + e.getMessage()));
            player.connection.disconnect();
            return;
        }
        handler.receive(payload, new Context() {
            @Override
            public MinecraftServer server() { return server; }

            @Override
            public ServerPlayer player() { return player; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
