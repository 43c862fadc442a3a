// Stand-in Paper host (not part of the game): a Bukkit Player over one stand-in network connection.
package standin.host;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

import standin.net.Connection;

final class PaperPlayer implements Player {
    private final PaperServer server;
    private final Connection connection;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> listening = ConcurrentHashMap.newKeySet();
    volatile Location location;
    volatile String dimension;
    volatile boolean online = true;

    PaperPlayer(PaperServer server, Connection connection, Location location, String dimension) {
        this.server = server;
        this.connection = connection;
        this.location = location;
        this.dimension = dimension;
    }

    Connection connection() {
        return connection;
    }

    /** Adds a channel the client registered; true if it is new. */
    boolean listen(String channel) {
        return listening.add(channel);
    }

    @Override
    public String getName() {
        return connection.name();
    }

    @Override
    public UUID getUniqueId() {
        return connection.uuid();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return server.isOp(getName());
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(getName(), permission, isOp());
    }

    @Override
    public void sendMessage(String message) {
        // Colour codes are stripped here; Paper shows them as colours.
        connection.sendSystem(ChatColor.stripColor(message));
    }

    @Override
    public Location getLocation() {
        // Returns the stored Location itself, so changing it moves the player; Bukkit returns a
        // fresh copy.
        return location;
    }

    @Override
    public InetSocketAddress getAddress() {
        return connection.remoteAddress();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Bukkit also rejects a disabled plugin and an oversized message; this stub checks
        // registration only.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin is not registered to send on channel " + channel);
        }
        if (online && listening.contains(channel)) {
            connection.sendPayload(channel, message);
        }
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Set.copyOf(listening);
    }
}
