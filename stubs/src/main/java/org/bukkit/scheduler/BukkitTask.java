// Stand-in for Bukkit's BukkitTask (org.bukkit.scheduler): a scheduled task and its id.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
