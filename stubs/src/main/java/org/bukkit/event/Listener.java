// Stand-in for Bukkit's Listener (org.bukkit.event): marks an object whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
