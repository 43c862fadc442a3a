// Stand-in for Fabric's PayloadTypeRegistry (net.fabricmc.fabric.api.networking.v1): the codec of each custom
// payload channel, one registry per direction. Registering an id twice throws IllegalArgumentException.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");

    private final String name;
    private final Map<String, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Client-to-server payloads of the play phase. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }

    /** Server-to-client payloads of the play phase. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id().toString(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered in " + name + "!");
        }
    }

    /** Host side: the codec of a channel id, or null. */
    public StreamCodec<? super B, ? extends CustomPacketPayload> get(String id) { return codecs.get(id); }
}
