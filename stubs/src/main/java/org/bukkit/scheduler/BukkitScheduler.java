/*
 * Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: tasks on the main thread, counted
 * in ticks (20 a second). The stand-in server implements it.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
