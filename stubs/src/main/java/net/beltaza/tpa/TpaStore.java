/*
 * Part of the stand-in TPA plugin: each player's choices (accept-tpa, accept-tpahere,
 * skip-confirm-menu, auto-accept), kept in players.yml in its data folder.
 */
package net.beltaza.tpa;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class TpaStore {

    private final File file;
    private final YamlConfiguration choices;

    TpaStore(File file) {
        this.file = file;
        this.choices = YamlConfiguration.loadConfiguration(file);
    }

    boolean get(UUID player, String option, boolean fallback) {
        return choices.getBoolean(player + "." + option, fallback);
    }

    public boolean accepts(UUID player, RequestType type) {
        return get(player, "accept-" + type.name().toLowerCase(Locale.ROOT), true);
    }

    public boolean skipConfirmMenu(UUID player) {
        return get(player, "skip-confirm-menu", false);
    }

    public void set(UUID player, String option, boolean value) {
        choices.set(player + "." + option, value);
    }

    /** Writes every choice; both flags are taken and make no difference here. */
    public void save(boolean full, boolean sync) {
        try {
            choices.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
