// Stand-in for Fabric's ClientPlayNetworking (net.fabricmc.fabric.api.client.networking.v1): the client's custom
// payload receivers and sending. Payloads become bytes through the codecs of PayloadTypeRegistry (serverbound when
// sent, clientbound when received); receivers run on the network thread. The client announces the channels of its
// receivers when it connects; canSend is true for the channels the server announced.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Returns false when the channel already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(type.id().toString());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        connection.sendPayload(payload);
    }

    /** Host side: the channels this client receives on. */
    public static List<String> receivedChannels() { return List.copyOf(RECEIVERS.keySet()); }

    /** Host side: a payload's bytes, written by its serverbound codec. */
    @SuppressWarnings("unchecked")
    public static byte[] encode(CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered for sending");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** Host side: bytes that came in on a channel, read by its clientbound codec and handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(Minecraft client, String channel, byte[] data) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().get(channel);
        if (handler == null || codec == null) {
            return;
        }
        CustomPacketPayload payload = codec.decode(new RegistryFriendlyByteBuf(data));
        handler.receive(payload, () -> client);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
