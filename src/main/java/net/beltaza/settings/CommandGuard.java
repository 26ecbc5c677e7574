/*
 * Cancels a player's command before other listeners act on it when its bare, lower-cased name is
 * owned by a configured switch, and sends the command-owned message with that switch's values plus
 * the command name. Players holding the configured bypass permission skip the whole check, and
 * commands another listener already cancelled are never looked at.
 */
package net.beltaza.settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Blocks typed commands that belong to a menu switch, so that setting is only
 * changed through the menu. Players with the bypass permission are let through.
 */
public final class CommandGuard implements Listener {

    private final SettingsPlugin plugin;

    public CommandGuard(SettingsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes this run ahead of other listeners, so a blocked command is cancelled
     * before anything else reacts to it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(plugin.commandBypassPermission())) return;

        String message = event.getMessage();
        int space = message.indexOf(' ');
        // Only the first word counts: "/Plugin:Fly on" becomes "/Plugin:Fly", then "Plugin:Fly"
        // once the slash is dropped, then "Fly" once the namespace is dropped, and finally "fly".
        String typed = space < 0 ? message : message.substring(0, space);
        if (typed.startsWith("/")) typed = typed.substring(1);
        int colon = typed.indexOf(':');
        if (colon >= 0) typed = typed.substring(colon + 1); // plugin:command counts as command
        String command = typed.toLowerCase(Locale.ROOT);
        // A null result means no switch owns the command, so it runs normally.
        Toggle toggle = plugin.toggleOwning(command);
        if (toggle == null) return;

        // Cancelled before it runs, so it never changes the setting.
        event.setCancelled(true);
        Map<String, String> values = new HashMap<>(toggle.messageValues());
        values.put("command", command);
        plugin.send(player, "command-owned", values);
    }
}
