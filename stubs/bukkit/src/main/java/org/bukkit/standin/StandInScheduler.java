// Stand-in for the Bukkit API's scheduler: a main-thread tick queue and a thread pool for async tasks.
package org.bukkit.standin;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private int nextId = 1;
    private long currentTick;

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long due;

        // due: the tick to run on (0 for async tasks); period: ticks between runs, 0 to run once.
        private Task(int id, Plugin plugin, Runnable runnable, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        private void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " generated an exception", e);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    // A delay below one tick runs on the next tick.
    @Override
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // There is no check that the plug-in is enabled, whereas Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in schedules a task.
        Task scheduled = new Task(nextId++, plugin, task, currentTick + Math.max(1, delay), Math.max(0, period));
        tasks.put(scheduled.id, scheduled);
        return scheduled;
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // As in runTaskTimer, a disabled plug-in can still schedule here, unlike Bukkit.
        Task scheduled = new Task(nextId++, plugin, task, 0, 0);
        tasks.put(scheduled.id, scheduled);
        async.execute(() -> {
            if (remove(scheduled.id)) {
                scheduled.run();
            }
        });
        return scheduled;
    }

    @Override
    public void cancelTask(int taskId) {
        remove(taskId);
    }

    synchronized void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(task -> task.plugin == plugin);
    }

    private synchronized boolean remove(int taskId) {
        return tasks.remove(taskId) != null;
    }

    // One main-thread tick: runs every due task in the order it was scheduled.
    void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.values().stream().filter(task -> task.due > 0 && task.due <= currentTick).toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (!tasks.containsKey(task.id)) {
                    continue;
                }
                if (task.period > 0) {
                    task.due = currentTick + task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
            task.run();
        }
    }

    // Ends the async tasks, waiting a few seconds for running ones.
    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
