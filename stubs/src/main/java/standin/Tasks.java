/*
 * Part of the stand-in game server: the one main thread's task list, counted in ticks. It serves
 * Bukkit's scheduler and Paper's global-region scheduler; Paper's entity scheduler hands on to it.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps every scheduled task in one list and, on each tick() call, runs those due in insertion
 * order, reschedules repeating ones and drops cancelled ones afterwards.
 */
final class Tasks implements BukkitScheduler, GlobalRegionScheduler {

    /** One scheduled task; a period of 0 runs it once. */
    final class Task implements BukkitTask, ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> work;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Consumer<ScheduledTask> work, long delay, long period) {
            this.plugin = plugin;
            this.work = work;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    Task schedule(Plugin plugin, Consumer<ScheduledTask> work, long delay, long period) {
        Task task = new Task(plugin, work, delay, period);
        tasks.add(task);
        return task;
    }

    /** One tick: runs every task that is due, in the order they were given. */
    void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > tick) continue;
            if (task.period > 0) task.due = tick + task.period;
            else task.cancelled = true;
            task.work.accept(task);
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void cancelAll(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.plugin == plugin) task.cancel();
        });
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        runTask(plugin, run);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Paper throws for a delay or period below 1, but this stub raises such values to 1
        // instead.
        return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }
}
