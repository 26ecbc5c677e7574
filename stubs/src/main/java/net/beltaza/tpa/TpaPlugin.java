/*
 * Stand-in for the TPA plugin that the settings plugin reaches by reflection: store() with the
 * player choices, the commands tpatoggle, tpaheretoggle, tpaconfirm and tpauto that flip the
 * sender's choice, and the placeholders %sktpa_accept_tpa%, %sktpa_accept_tpahere%,
 * %sktpa_confirm_menu% and %sktpa_auto_accept% that tell it as true/false.
 */
package net.beltaza.tpa;

import java.io.File;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TpaPlugin extends JavaPlugin {

    /** Command to the option it flips, and the placeholder that tells it, inverted or not. */
    private record Choice(String option, boolean fallback, String placeholder, boolean shownInverted) {
    }

    private static final Map<String, Choice> CHOICES = Map.of(
            "tpatoggle", new Choice("accept-tpa", true, "accept_tpa", false),
            "tpaheretoggle", new Choice("accept-tpahere", true, "accept_tpahere", false),
            "tpaconfirm", new Choice("skip-confirm-menu", false, "confirm_menu", true),
            "tpauto", new Choice("auto-accept", false, "auto_accept", false));

    private TpaStore store;

    public TpaStore store() {
        return store;
    }

    @Override
    public void onEnable() {
        store = new TpaStore(new File(getDataFolder(), "players.yml"));
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PlaceholderExpansion() {
                @Override
                public String getIdentifier() {
                    return "sktpa";
                }

                @Override
                public String getAuthor() {
                    return "stand-in";
                }

                @Override
                public String getVersion() {
                    return getDescription().getVersion();
                }

                @Override
                public String onRequest(OfflinePlayer player, String params) {
                    for (Choice choice : CHOICES.values()) {
                        if (player != null && choice.placeholder().equals(params)) {
                            return String.valueOf(store.get(player.getUniqueId(), choice.option(), choice.fallback()) != choice.shownInverted());
                        }
                    }
                    return null;
                }
            }.register();
        }
    }

    @Override
    public void onDisable() {
        store.save(true, true);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players have TPA choices.");
            return true;
        }
        Choice choice = CHOICES.get(command.getName());
        boolean now = !store.get(player.getUniqueId(), choice.option(), choice.fallback());
        store.set(player.getUniqueId(), choice.option(), now);
        player.sendMessage("[TPA] " + choice.option() + ": " + now);
        return true;
    }
}
