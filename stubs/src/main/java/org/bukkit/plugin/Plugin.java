// Stand-in for Bukkit's Plugin (org.bukkit.plugin): what the server and the schedulers know of a plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Logger getLogger();

    Server getServer();
}
