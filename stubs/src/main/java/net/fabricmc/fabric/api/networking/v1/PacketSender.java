// Stand-in for Fabric's PacketSender (net.fabricmc.fabric.api.networking.v1): sends payloads to the other side
// of one connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
