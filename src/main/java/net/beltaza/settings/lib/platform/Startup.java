/*
 * Writes the one log line that says the plugin is up, with its name and version.
 */
package net.beltaza.settings.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The start message.
 */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plugin started. / meldet den Start. */
    public static void melde(final Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }
}
