/*
 * Closes open menus, for instance after a reload made them stale. Each close runs on the thread
 * that owns the player (see Scheduler.atEntity), and checks there again what the player has open.
 */
package net.beltaza.settings.lib.gui;

import java.util.function.Predicate;

import net.beltaza.settings.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Helpers over every open menu.
 */
public final class Menus {

    private Menus() {
    }

    /** Closes each online player's open inventory whose holder matches. */
    public static void closeAll(final Plugin plugin, final Predicate<InventoryHolder> welche) {
        for (final Player player : Bukkit.getOnlinePlayers()) {
            Scheduler.atEntity(plugin, player, () -> {
                if (welche.test(player.getOpenInventory().getTopInventory().getHolder())) {
                    player.closeInventory();
                }
            });
        }
    }
}
