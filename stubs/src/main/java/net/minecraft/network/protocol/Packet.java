// Stand-in for the game's Packet (net.minecraft.network.protocol): a message of the game's protocol.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
