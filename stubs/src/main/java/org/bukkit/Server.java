// Stand-in for Bukkit's Server (org.bukkit): what a plugin asks of the running server. The Paper host
// (standin.host.PaperServer) implements it.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    PluginManager getPluginManager();

    Messenger getMessenger();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();
}
