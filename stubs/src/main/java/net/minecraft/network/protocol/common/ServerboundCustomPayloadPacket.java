// Stand-in for the game's ServerboundCustomPayloadPacket (net.minecraft.network.protocol.common): a custom payload
// sent from the client to the server on its channel, whether or not the server announced that channel.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
