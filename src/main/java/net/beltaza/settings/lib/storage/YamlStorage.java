/*
 * The plainest storage: one YAML file, namespace -> key -> fields. It is read once when opened,
 * changed in memory, and written whole on flush. A file that is there but cannot be read stops the
 * opening, so that no flush writes over records it never read.
 */
package net.beltaza.settings.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Records in one YAML file.
 */
final class YamlStorage implements Storage {

    private final File datei;
    private final YamlConfiguration inhalt = new YamlConfiguration();

    YamlStorage(final File datei) {
        this.datei = datei;
        if (datei.isFile()) {
            try {
                inhalt.load(datei);
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException("Cannot read " + datei + ": " + e.getMessage(), e);
            }
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(final String ns) {
        final Map<String, Map<String, String>> alle = new LinkedHashMap<>();
        final ConfigurationSection bereich = inhalt.getConfigurationSection(ns);
        if (bereich == null) {
            return alle;
        }
        for (final String key : bereich.getKeys(false)) {
            final ConfigurationSection satz = bereich.getConfigurationSection(key);
            if (satz == null) {
                continue;
            }
            final Map<String, String> fields = new LinkedHashMap<>();
            for (final String field : satz.getKeys(false)) {
                fields.put(field, satz.getString(field));
            }
            alle.put(key, fields);
        }
        return alle;
    }

    @Override
    public synchronized void write(final String ns, final String key, final Map<String, String> fields) {
        inhalt.set(ns + "." + key, null);
        fields.forEach((field, value) -> inhalt.set(ns + "." + key + "." + field, value));
    }

    @Override
    public synchronized void delete(final String ns, final String key) {
        inhalt.set(ns + "." + key, null);
    }

    @Override
    public synchronized void flush() {
        try {
            inhalt.save(datei);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + datei, e);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
