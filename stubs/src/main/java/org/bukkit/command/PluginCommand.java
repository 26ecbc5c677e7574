/*
 * Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command a plugin registered in its
 * plugin.yml. The plugin itself is its executor and tab completer.
 */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }
}
