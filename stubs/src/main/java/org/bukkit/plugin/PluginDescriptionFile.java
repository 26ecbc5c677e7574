/*
 * Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: a plugin.yml read through the
 * YAML stand-in (name, version, main, commands with their aliases).
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        name = yaml.getString("name");
        version = yaml.getString("version");
        main = yaml.getString("main");
        if (name == null || version == null || main == null) {
            // Bukkit throws InvalidDescriptionException here instead.
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) {
                commands.put(command, section.getStringList(command + ".aliases"));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name to its aliases. */
    public Map<String, List<String>> getCommands() {
        // Bukkit maps each command to all of its plugin.yml attributes, not only the aliases.
        return commands;
    }
}
