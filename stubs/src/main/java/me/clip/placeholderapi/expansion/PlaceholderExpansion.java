/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %identifier_params% for a player.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether it stays registered across a reload of PlaceholderAPI. */
    public boolean persist() {
        return false;
    }

    /** The value, or null to leave the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
