/*
 * Runs plugin tasks through the Bukkit scheduler: sync and delayed tasks on the main thread, async
 * tasks on the scheduler's workers. Every call passes the plugin that owns the task.
 */
package com.ixtetro.voice.paper;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit implementation of {@link SchedulerAdapter}: sync tasks run on the main thread, async
 * tasks on the scheduler's worker threads.
 */
final class BukkitSchedulerAdapter implements SchedulerAdapter {
    private final Plugin plugin;

    BukkitSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int scheduleSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        // Returns the Bukkit task id, which is the value cancelTask expects later.
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks).getTaskId();
    }

    @Override
    public void runTask(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    @Override
    public void runTaskAsync(Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void runTaskLater(Runnable task, long delayTicks) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    @Override
    public void cancelTask(int taskId) {
        // Bukkit cancels the task by its id alone.
        plugin.getServer().getScheduler().cancelTask(taskId);
    }
}
