/*
 * Stand-in for the PlaceholderAPI plugin itself: present on the stand-in server only when it is
 * chosen at start. Enabling it starts an empty expansion registry.
 */
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        PlaceholderAPI.unregisterAll();
    }
}
