/*
 * Turns each section of menu-settings.yml into a SwitchLook keyed by the switch's action name, so
 * a menu can ask, per state, which material to show and whether the item should glint. read walks
 * the sections once, material checks each material name and logs the unusable ones, and entries
 * that set nothing are dropped. A null material in a look means the icon keeps whatever material
 * it already has in that state.
 */
package net.beltaza.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * What a single switch looks like in the menus, as set in {@code menu-settings.yml}.
 *
 * <p>Each entry is a section with the optional keys {@code material-on},
 * {@code material-off} and {@code glow-on}. {@code action} names the switch
 * the look belongs to and defaults to the section's own name. {@code glow-on}
 * colours nothing, it only lets the item that is there shine while on.
 *
 * @param on       the material shown while on - {@code null}: keep it
 * @param off      the material shown while off - {@code null}: keep it
 * @param glowOn   whether the item glints while on
 */
record SwitchLook(Material on, Material off, boolean glowOn) {

    /** The material to show for the given state / das Material fuer den Zustand */
    Material material(boolean on) {
        // Either side may be null, in which case the caller keeps the item's own material for that
        // state.
        return on ? this.on : off;
    }

    /** Whether the item glints in the given state / ob das Item im Zustand glaenzt */
    boolean glow(boolean on) {
        // Glint only ever applies to the on side; the off side is always false, whatever glow-on
        // says.
        return on && glowOn;
    }

    /**
     * Reads the whole file once. Every entry is checked here, so nothing has
     * to be checked again per icon.
     *
     * @param section {@code menu-settings.yml}, or {@code null} if it is missing
     * @param logger  unusable materials are reported here
     * @return for each action that has a look, that look / pro Aktion das Aussehen
     */
    static Map<String, SwitchLook> read(ConfigurationSection section, Logger logger) {
        // A missing file yields an empty, unmodifiable map rather than null, so callers can look
        // up without a null check.
        if (section == null) {
            return Map.of();
        }
        final Map<String, SwitchLook> looks = new HashMap<>();
        for (final String key : section.getKeys(false)) {
            final ConfigurationSection look = section.getConfigurationSection(key);
            if (look == null) {
                continue; // not a section, nothing to read
            }
            final Material on = material(look, key, "material-on", logger);
            final Material off = material(look, key, "material-off", logger);
            final boolean glow = look.getBoolean("glow-on", false);
            // A section with no usable material and no glint is left out, so a missing entry and
            // an all-default look behave the same.
            if (on == null && off == null && !glow) {
                continue;
            }
            // The look is keyed by action, falling back to the section name; if two sections name
            // the same action, the one read later replaces the earlier one.
            looks.put(look.getString("action", key), new SwitchLook(on, off, glow));
        }
        return Map.copyOf(looks);
    }

    /**
     * A material name, checked.
     *
     * @return {@code null} if none is set or it cannot be shown in a menu
     */
    private static Material material(final ConfigurationSection look, final String key, final String setting,
            final Logger logger) {
        final String name = look.getString(setting, "");
        // An unset or blank name is not an error and logs nothing; only a name that is set but
        // unusable is reported below.
        if (name == null || name.isBlank()) {
            return null;
        }
        final Material material = Material.matchMaterial(name.trim());
        if (material != null && !material.isAir() && material.isItem()) {
            return material;
        }
        // Unknown on this server, air, or not an item.
        logger.warning("menu-settings.yml: " + setting + " '" + name + "' under '" + key
                + "' cannot be shown in a menu on this server - that switch keeps its material: in that state.");
        return null;
    }
}
