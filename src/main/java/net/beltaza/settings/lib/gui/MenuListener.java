/*
 * The one listener for every Menu of the plugin: a click or drag in a menu's view is cancelled,
 * so no item moves, and a click goes to the menu's onClick, with the click cue of the plugin's
 * current Sounds. At construction it decides whether menus hand their text to PlaceholderAPI.
 */
package net.beltaza.settings.lib.gui;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.settings.lib.sound.Sounds;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

/**
 * Routes clicks to menus.
 */
public final class MenuListener implements Listener {

    /** The Sounds each plugin handed over last, replaced on every reload. / je Plugin die aktuellen Klaenge. */
    private static final Map<Plugin, Sounds> KLAENGE = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(final Plugin plugin) {
        this.plugin = plugin;
        Menu.placeholderApi = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null
                && YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"))
                        .getBoolean("menus.placeholderapi", true);
    }

    /** The sounds whose click cue menus play from now on. */
    public static void useSounds(final Plugin plugin, final Sounds sounds) {
        KLAENGE.put(plugin, sounds);
    }

    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        event.setCancelled(true);
        final Sounds sounds = KLAENGE.get(plugin);
        if (sounds != null && menu.clickedTopInventory(event)) {
            sounds.play(menu.viewer, "click");
        }
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(final InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }
}
