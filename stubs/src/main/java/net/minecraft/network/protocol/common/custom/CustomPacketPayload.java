// Stand-in for the game's CustomPacketPayload (net.minecraft.network.protocol.common.custom): a custom
// payload names its Type, which holds the channel id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
