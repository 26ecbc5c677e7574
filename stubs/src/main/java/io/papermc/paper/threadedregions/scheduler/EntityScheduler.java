/*
 * Stand-in for Paper's EntityScheduler (Folia: the thread that owns an entity). The stand-in
 * server runs it on its main thread.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    /** Null when the entity is gone; retired then runs instead, if given. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
