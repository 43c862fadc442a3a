/*
 * Runs plugin tasks on Folia's global region and async schedulers, calling their methods only
 * through reflection so no Folia types appear in the code. Callers work with int task ids.
 * Repeating and delayed tasks store the scheduler's returned task object under that id in a map,
 * and cancelTask finds the object there and calls its cancel method. Reflection failures are
 * logged as severe and never thrown to the caller.
 */
package com.ixtetro.voice.paper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Folia implementation of {@link SchedulerAdapter} using the global region and async schedulers,
 * looked up via reflection.
 * Note: callers use integer task ids, while Folia returns task objects.
 * This keeps a local mapping between the serial id and the Folia task object.
 */
final class FoliaSchedulerAdapter implements SchedulerAdapter {
    private final Plugin plugin;
    /**
     * Static, so ids are unique across every adapter instance in the JVM; the first id is 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Maps a task id to its Folia task object. An entry is removed on cancel or, for a delayed
     * task, once the task has run.
     */
    private final Map<Integer, Object> tasks = new ConcurrentHashMap<>();

    FoliaSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public int scheduleSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        // The id is taken before scheduling and returned even if reflection fails; in that case no
        // map entry exists, and cancelTask with that id does nothing.
        int id = nextId.getAndIncrement();
        try {
            Object globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            // Folia hands the running task object to the consumer; the wrapper ignores it and just
            // runs the Runnable.
            Consumer<Object> wrapper = t -> task.run();
            // Delay and period are raised to at least 1 tick, so a delay of 0 becomes 1.
            Object scheduledTask = globalScheduler.getClass()
                .getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class)
                .invoke(globalScheduler, plugin, wrapper, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
            tasks.put(id, scheduledTask);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia scheduleSyncRepeating failed: " + e.getMessage());
        }
        return id;
    }

    @Override
    public void runTask(Runnable task) {
        try {
            Object globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            Consumer<Object> wrapper = t -> task.run();
            // A one-shot run with no id or map entry, so it cannot be cancelled through this
            // adapter.
            globalScheduler.getClass()
                .getMethod("run", Plugin.class, Consumer.class)
                .invoke(globalScheduler, plugin, wrapper);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runTask failed: " + e.getMessage());
        }
    }

    @Override
    public void runTaskAsync(Runnable task) {
        try {
            Object asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
            Consumer<Object> wrapper = t -> task.run();
            // runNow on the async scheduler starts the task right away, away from the region
            // threads.
            asyncScheduler.getClass()
                .getMethod("runNow", Plugin.class, Consumer.class)
                .invoke(asyncScheduler, plugin, wrapper);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runTaskAsync failed: " + e.getMessage());
        }
    }

    @Override
    public void runTaskLater(Runnable task, long delayTicks) {
        int id = nextId.getAndIncrement();
        try {
            Object globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            // The wrapper removes its own map entry after running, even when the task throws, so
            // finished delayed tasks don't pile up in the map.
            Consumer<Object> wrapper = t -> {
                try {
                    task.run();
                } finally {
                    tasks.remove(id);
                }
            };
            Object scheduledTask = globalScheduler.getClass()
                .getMethod("runDelayed", Plugin.class, Consumer.class, long.class)
                .invoke(globalScheduler, plugin, wrapper, Math.max(1L, delayTicks));
            tasks.put(id, scheduledTask);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runTaskLater failed: " + e.getMessage());
        }
    }

    @Override
    public void cancelTask(int taskId) {
        // The entry is removed before cancelling, so a second cancel for the same id finds nothing
        // and returns quietly.
        Object scheduledTask = tasks.remove(taskId);
        if (scheduledTask != null) {
            try {
                scheduledTask.getClass().getMethod("cancel").invoke(scheduledTask);
            } catch (Exception e) {
                plugin.getLogger().severe("Folia cancelTask failed: " + e.getMessage());
            }
        }
    }
}
