/*
 * The sounds of the settings file's sounds section, by cue: each key is a cue the code plays
 * (menu-open, click, deny), each value a sound name. The names are checked once, when built; an
 * unknown name is left out, so that cue stays silent like an unset one.
 */
package net.beltaza.settings.lib.sound;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Plays the sound set for a cue.
 */
public final class Sounds {

    private final Map<String, Sound> klaenge = new HashMap<>();

    /** @param sounds the sounds section, may be {@code null} / der Abschnitt, darf fehlen */
    public Sounds(final ConfigurationSection sounds) {
        if (sounds == null) {
            return;
        }
        for (final String cue : sounds.getKeys(false)) {
            final String name = sounds.getString(cue, "");
            try {
                klaenge.put(cue, Sound.valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException unbekannt) {
                // unset or unknown: this cue plays nothing
            }
        }
    }

    /** Plays the cue's sound to the player, if one is set. */
    public void play(final Player player, final String cue) {
        final Sound sound = klaenge.get(cue);
        if (sound != null) {
            player.playSound(player, sound, 1f, 1f);
        }
    }
}
