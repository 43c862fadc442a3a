// Stand-in for Bukkit's EventPriority (org.bukkit.event): handlers run in this order, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
