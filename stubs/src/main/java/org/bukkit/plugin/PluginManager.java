/*
 * Stand-in for Bukkit's org.bukkit.plugin.PluginManager. The stand-in server implements it.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** The loaded plugin of that name, enabled or not, or null. */
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
