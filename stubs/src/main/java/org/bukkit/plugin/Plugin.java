/*
 * Stand-in for Bukkit's org.bukkit.plugin.Plugin, with only the members the plugin calls.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.TabExecutor;

public interface Plugin extends TabExecutor {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    /** A file packaged with the plugin, or null. */
    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
