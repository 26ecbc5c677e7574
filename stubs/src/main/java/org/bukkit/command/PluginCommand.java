/*
 * Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command a plugin registered in its
 * plugin.yml. The plugin itself is its executor and tab completer.
 */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private final List<String> aliases;

    public PluginCommand(String name, List<String> aliases, Plugin owner) {
        super(name);
        this.aliases = aliases;
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
