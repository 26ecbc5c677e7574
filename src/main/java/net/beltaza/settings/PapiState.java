/*
 * Expands a PlaceholderAPI placeholder for a player and turns the text into a three-way answer:
 * TRUE, FALSE, or null when the expansion throws or the text is not a recognised yes/no word.
 */
package net.beltaza.settings;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.settings.lib.text.Text;

import org.bukkit.entity.Player;

/**
 * Reads switch states from PlaceholderAPI placeholders.
 */
final class PapiState {

    private PapiState() {}

    /**
     * Reads a placeholder as an on/off answer. Only clear yes/no values count;
     * anything else gives null.
     */
    static Boolean read(Player player, String placeholder) {
        String value;
        try {
            value = PlaceholderAPI.setPlaceholders(player, placeholder);
        } catch (RuntimeException unknown) {
            // An unusable placeholder means an unknown state, not a crash.
            return null;
        }
        if (value == null) return null;
        // Matching happens after Text.strip, trimming and lower-casing, so " Yes " and "ON" both
        // match their cases.
        String state = Text.strip(value).trim().toLowerCase(Locale.ROOT);
        return switch (state) {
            case "true", "yes", "on", "enabled", "1" -> Boolean.TRUE;
            case "false", "no", "off", "disabled", "0" -> Boolean.FALSE;
            default -> null; // some value, not an answer (a job name, a level, a group)
        };
    }
}
