/*
 * Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection, as a plain class: keys in
 * file order, values or child sections, addressed by dotted paths, and the comment lines above
 * each key (null stands for a blank line).
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();

    /** The section that holds the last part of the path, or null; create makes missing ones. */
    private ConfigurationSection parentOf(String path, boolean create) {
        int dot = path.indexOf('.');
        if (dot < 0) return this;
        String head = path.substring(0, dot);
        Object child = values.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (!create) return null;
            child = new ConfigurationSection();
            values.put(head, child);
        }
        return ((ConfigurationSection) child).parentOf(path.substring(dot + 1), create);
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                for (String sub : section.getKeys(true)) keys.add(key + "." + sub);
            }
        });
        return keys;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        ConfigurationSection parent = parentOf(path, false);
        Object value = parent == null ? null : parent.values.get(last(path));
        return value == null ? def : value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Null removes the key; a Map becomes a section. */
    public void set(String path, Object value) {
        ConfigurationSection parent = parentOf(path, value != null);
        if (parent == null) return;
        String key = last(path);
        if (value == null) {
            parent.values.remove(key);
            parent.comments.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((k, v) -> section.set(String.valueOf(k), v));
            parent.values.put(key, section);
        } else {
            parent.values.put(key, value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Any plain value as text, as Bukkit does. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    /** The strings, numbers and booleans of a list, as text; empty when it is no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean) out.add(String.valueOf(entry));
            }
        }
        return out;
    }

    public List<String> getComments(String path) {
        ConfigurationSection parent = parentOf(path, false);
        List<String> lines = parent == null ? null : parent.comments.get(last(path));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    /** Only for a key that is there, as in Bukkit. */
    public void setComments(String path, List<String> lines) {
        ConfigurationSection parent = parentOf(path, false);
        if (parent == null || !parent.values.containsKey(last(path))) return;
        parent.comments.put(last(path), lines == null ? new ArrayList<>() : new ArrayList<>(lines));
    }

    /** The values as plain maps, for writing. */
    protected Map<String, Object> asMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key, value instanceof ConfigurationSection section ? section.asMap() : value));
        return out;
    }

    protected void clear() {
        values.clear();
        comments.clear();
    }
}
