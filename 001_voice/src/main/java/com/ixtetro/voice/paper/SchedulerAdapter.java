package com.ixtetro.voice.paper;

import org.bukkit.plugin.Plugin;

/**
 * The scheduling the plugin needs, over either the Bukkit scheduler or Folia's region and async
 * schedulers. Task ids are ints; cancelling an unknown id does nothing.
 */
interface SchedulerAdapter {
    int scheduleSyncRepeating(Runnable task, long delayTicks, long periodTicks);

    void runTask(Runnable task);

    void runTaskAsync(Runnable task);

    void runTaskLater(Runnable task, long delayTicks);

    void cancelTask(int taskId);

    /**
     * Folia is recognised by its regionised server class; any other server gets the Bukkit
     * scheduler.
     */
    static SchedulerAdapter create(Plugin plugin) {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return new FoliaSchedulerAdapter(plugin);
        } catch (ClassNotFoundException notFolia) {
            return new BukkitSchedulerAdapter(plugin);
        }
    }
}
