/*
 * Runs plugin work on the right thread. On Folia, whose regions own their own threads, work goes
 * to Paper's global-region scheduler or to the scheduler of the entity it touches; everywhere else
 * it goes to Bukkit's scheduler on the main thread. Whether this is Folia is decided once, by
 * whether Folia's region classes are there.
 */
package net.beltaza.settings.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Folia-aware scheduling.
 */
public final class Scheduler {

    private static final boolean FOLIA = istFolia();

    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private Scheduler() {
    }

    private static boolean istFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException nein) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the work after delay ticks and then every period ticks. */
    public static Task timer(final Plugin plugin, final Runnable work, final long delay, final long period) {
        if (FOLIA) {
            final ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, t -> work.run(), Math.max(1, delay), Math.max(1, period));
            return task::cancel;
        }
        final BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, work, delay, period);
        return task::cancel;
    }

    /** Runs the work on the global region (Folia) or the main thread. */
    public static void global(final Plugin plugin, final Runnable work) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, work);
        } else {
            Bukkit.getScheduler().runTask(plugin, work);
        }
    }

    /** Runs the work on the thread that owns the player (Folia) or the main thread. */
    public static void atEntity(final Plugin plugin, final Player player, final Runnable work) {
        if (FOLIA) {
            player.getScheduler().run(plugin, t -> work.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, work);
        }
    }

    /** Runs the work once, ticks later. */
    public static void later(final Plugin plugin, final Runnable work, final long ticks) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> work.run(), Math.max(1, ticks));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, work, ticks);
        }
    }
}
