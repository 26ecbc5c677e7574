/*
 * Base for a JavaPlugin that adds two helpers: disabling itself through the server's plugin
 * manager, and telling whether a command object was registered by this very plugin instance.
 */
package net.beltaza.settings.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lifecycle helpers for plugins.
 */
public abstract class SKModule extends JavaPlugin {

    /** Switches this plugin off right away. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether this plugin registered the command.
     *
     * @param command whatever {@link PluginCommand} the server hands over, may be
     *                {@code null}
     * @return whether it is ours
     */
    protected final boolean owns(final PluginCommand command) {
        // The null check comes first, so an unregistered command simply counts as not ours.
        return command != null && this.equals(command.getPlugin());
    }
}
