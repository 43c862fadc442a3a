// Stand-in for Bukkit's BukkitScheduler (org.bukkit.scheduler): sync tasks run on the main thread when
// the host calls tick() (20 times a second), async tasks on a pool of daemon threads.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler Async Thread - " + asyncThreads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        final int id = nextId.getAndIncrement();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        volatile long nextRun;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(1L, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " generated an exception", t);
            }
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    /**
     * Neither the plugin nor its state is checked here, while Bukkit throws for a null plugin or
     * one that is not enabled.
     */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(new Task(plugin, task, delay, 0L));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Task(plugin, task, delay, Math.max(1L, period)));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task asyncTask = new Task(plugin, task, 0L, 0L);
        // The task starts on the pool at once and never enters the task map, so cancelTask and
        // cancelTasks cannot stop it; Bukkit queues an async task until the next tick and can
        // cancel it before it starts.
        async.execute(asyncTask::run);
        return asyncTask;
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /** Cancels every task of the plugin, as the server does when it disables the plugin. */
    public void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(t -> t.plugin == plugin);
    }

    /** The host's main thread: runs the sync tasks due at the next tick, in the order they fall due. */
    public void tick() {
        long tick = ++currentTick;
        List<Task> due = tasks.values().stream().filter(t -> t.nextRun <= tick)
                .sorted(Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id)).toList();
        for (Task task : due) {
            if (tasks.get(task.id) != task) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                tasks.remove(task.id);
            }
            task.run();
        }
    }

    private Task add(Task task) {
        tasks.put(task.id, task);
        return task;
    }
}
