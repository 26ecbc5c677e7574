/*
 * Thin static wrapper that asks the server's plugin manager for a plugin by its registered name;
 * it keeps no state.
 */
package net.beltaza.settings.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds another plugin by the name it was registered under.
 */
public final class SKLookup {

    private SKLookup() {
    }

    /**
     * The plugin of that name, or {@code null} when it is not installed.
     */
    public static Plugin find(final String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
