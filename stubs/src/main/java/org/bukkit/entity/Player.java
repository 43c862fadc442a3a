// Stand-in for Bukkit's Player (org.bukkit.entity): an online player as the plugin sees it. The Paper host
// implements it over one stand-in network connection (standin.host.PaperPlayer).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();

    Location getLocation();

    /** The address the player's game connection comes from. */
    InetSocketAddress getAddress();

    PlayerInventory getInventory();

    /** Sends a plugin message to the client, if the client listens on the channel. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** The channels the client registered (its minecraft:register list). */
    Set<String> getListeningPluginChannels();
}
