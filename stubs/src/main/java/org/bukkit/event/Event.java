// Stand-in for Bukkit's Event (org.bukkit.event): the base of everything PluginManager.callEvent hands out.
package org.bukkit.event;

public abstract class Event {
}
