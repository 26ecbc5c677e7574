/*
 * Serves sksettings placeholders to PlaceholderAPI. The toggles and players placeholders are
 * answered without a player, from the switch map and the store. Any other request names a switch,
 * optionally with a _status suffix. It is resolved by id, exactly first and then ignoring case. It
 * answers empty for an unavailable switch. Otherwise it returns the true/false state, or the
 * coloured status text when the suffix is present.
 */
package net.beltaza.settings;

import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.settings.lib.text.Text;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Switch states for other plugins.
 *
 * <pre>
 * %sksettings_&lt;group&gt;_status%      -> the status text, colored
 * %sksettings_&lt;group&gt;%             -> true / false
 * %sksettings_toggles%                -> the number of groups
 * %sksettings_players%                -> the number of players with stored settings
 * </pre>
 */
final class SettingsPlaceholders extends PlaceholderExpansion {

    private static final String STATUS = "_status";

    private final SettingsPlugin plugin;

    private SettingsPlaceholders(SettingsPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(SettingsPlugin plugin) {
        return new SettingsPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "sksettings";
    }

    @Override
    public String getAuthor() {
        return "Northwind Labs";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Because these names are checked first, a switch whose id is toggles or players can never
        // be reached here.
        String raw = params.toLowerCase(Locale.ROOT);
        // Server-wide values, no player needed.
        if (raw.equals("toggles")) return String.valueOf(plugin.toggles().size());
        if (raw.equals("players")) return String.valueOf(plugin.store().size());

        boolean asText = raw.endsWith(STATUS);
        // For example, "chat_status" sets asText and leaves the key "chat".
        String key = asText ? raw.substring(0, raw.length() - STATUS.length()) : raw;

        // The params were lower-cased, so a switch id with capitals is found only by the
        // case-insensitive pass in finde.
        Toggle toggle = finde(key);
        if (toggle == null) return null; // unknown: PlaceholderAPI leaves the placeholder as it is
        // Not available on this server: empty.
        if (!plugin.available(toggle)) return "";

        Boolean state = zustand(toggle, offline);
        // A missing player gives a null state, which shows as the off status text.
        if (asText) return Text.chat(plugin.status(Boolean.TRUE.equals(state)));
        return state == null ? "" : String.valueOf(state);
    }

    private Toggle finde(String key) {
        Toggle toggle = plugin.toggles().get(key);
        if (toggle != null) return toggle;
        for (Map.Entry<String, Toggle> entry : plugin.toggles().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) return entry.getValue();
        }
        return null;
    }

    /** Null when there is no player. */
    private Boolean zustand(Toggle toggle, OfflinePlayer offline) {
        if (offline == null) return null;
        if (toggle.kind() == Toggle.Kind.STORED) {
            return plugin.store().state(offline.getUniqueId(), toggle.id(), toggle.defaultOn());
        }
        // Online players get the live state, offline ones the stored value.
        if (offline instanceof Player online) return plugin.state(toggle, online);
        return plugin.store().state(offline.getUniqueId(), toggle.id(), toggle.defaultOn());
    }
}
