// Stand-in for the game's ServerGamePacketListenerImpl (net.minecraft.server.network): a player's play
// connection on the server, over the stand-in network's Connection. Keeps the channels the client announced.
package net.minecraft.server.network;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import standin.net.Connection;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;
    private final Set<String> clientChannels = ConcurrentHashMap.newKeySet();

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    /** Channels the client can receive ("minecraft:register"). */
    public void addClientChannels(Collection<String> channels) { clientChannels.addAll(channels); }

    public boolean canReceive(String channel) { return clientChannels.contains(channel); }

    public void sendPayload(String channel, byte[] data) { connection.sendPayload(channel, data); }

    public void sendSystem(String text) { connection.sendSystem(text); }

    public void sendOverlay(String text) { connection.sendOverlay(text); }

    public void disconnect() { connection.close(); }
}
