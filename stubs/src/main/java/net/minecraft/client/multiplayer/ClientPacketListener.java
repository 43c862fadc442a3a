// Stand-in for the game's ClientPacketListener (net.minecraft.client.multiplayer): the client's play connection,
// over the stand-in network (standin.net.ClientNetwork). It keeps the server's player list and the channels the
// server announced, turns custom payloads to and from bytes through the registered codecs, and prints the chat and
// action-bar text the server sends.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.net.ClientNetwork;
import standin.net.PlayerEntry;

public class ClientPacketListener implements ClientNetwork.Listener, PacketSender {
    private final Minecraft minecraft;
    private final Set<String> serverChannels = ConcurrentHashMap.newKeySet();
    private volatile Map<UUID, PlayerInfo> playerInfos = Map.of();
    private volatile List<PlayerEntry> playerEntries = List.of();
    private ClientNetwork network;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Connects, logs in and announces the channels this client receives. */
    public void connect(String host, int port, String name, UUID uuid) throws IOException {
        network = new ClientNetwork(host, port, name, uuid, this);
        network.sendChannels(ClientPlayNetworking.receivedChannels());
    }

    /**
     * Packets other than custom payloads are dropped here, while the game's listener sends every
     * packet to the server.
     */
    public void send(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            sendPayload(custom.payload());
        }
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) { sendPayload(payload); }

    public void sendPayload(CustomPacketPayload payload) {
        network.sendPayload(payload.type().id().toString(), ClientPlayNetworking.encode(payload));
    }

    public void sendCommand(String line) { network.sendCommand(line); }

    public void sendMove(double x, double y, double z, String dimension) { network.sendMove(x, y, z, dimension); }

    public void leave() { network.leave(); }

    /** Whether the server announced it receives this channel. */
    public boolean hasChannel(String channel) { return serverChannels.contains(channel); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfos.get(id); }

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfos.values(); }

    /**
     * Gives the same entries as getOnlinePlayers here, while the game's version leaves out players
     * the server marked as unlisted.
     */
    public Collection<PlayerInfo> getListedOnlinePlayers() { return playerInfos.values(); }

    /** The server's last player list, with positions. */
    public List<PlayerEntry> playerEntries() { return playerEntries; }

    @Override
    public void onChannels(List<String> channels) { serverChannels.addAll(channels); }

    @Override
    public void onPayload(String channel, byte[] data) { ClientPlayNetworking.receive(minecraft, channel, data); }

    @Override
    public void onSystem(String text) { System.out.println("[chat] " + text); }

    @Override
    public void onOverlay(String text) { System.out.println("[overlay] " + text); }

    @Override
    public void onPlayers(List<PlayerEntry> players) {
        Map<UUID, PlayerInfo> infos = new LinkedHashMap<>();
        for (PlayerEntry entry : players) {
            PlayerInfo known = playerInfos.get(entry.uuid());
            infos.put(entry.uuid(), known != null ? known : new PlayerInfo(new GameProfile(entry.uuid(), entry.name())));
        }
        playerInfos = infos;
        playerEntries = List.copyOf(players);
        minecraft.execute(minecraft::updatePlayers);
    }

    @Override
    public void onDisconnect() { minecraft.execute(() -> minecraft.disconnect(this)); }
}
