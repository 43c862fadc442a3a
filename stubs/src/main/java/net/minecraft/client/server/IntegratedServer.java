// Stand-in for the game's IntegratedServer (net.minecraft.client.server): the server of a single-player world.
// The stand-in client only joins servers over the network, so it never runs one.
package net.minecraft.client.server;

public abstract class IntegratedServer {
    public abstract boolean isPublished();
}
