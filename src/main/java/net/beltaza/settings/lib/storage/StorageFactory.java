/*
 * Opens the storage that the storage section of the settings asks for. There is one kind: a YAML
 * file in the plugin's data folder, named by storage.file.
 */
package net.beltaza.settings.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds the configured storage.
 */
public final class StorageFactory {

    /** Where the records go when storage.file is unset. / der Rueckfall fuer storage.file. */
    private static final String STANDARD_DATEI = "data/storage.yml";

    private StorageFactory() {
    }

    /**
     * @param section the storage section, may be {@code null}
     * @return the opened storage / die geoeffnete Ablage
     */
    public static Storage baue(final Plugin plugin, final ConfigurationSection section) {
        final String datei = section == null ? STANDARD_DATEI : section.getString("file", STANDARD_DATEI);
        return new YamlStorage(new File(plugin.getDataFolder(), datei));
    }
}
