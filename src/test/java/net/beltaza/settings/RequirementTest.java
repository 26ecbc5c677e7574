/*
 * Switches that need another plugin, and the version rule they rest on.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * These tests cover switches that name a required plugin with a lowest version, and the version
 * comparison itself.
 */
class RequirementTest extends PluginTest {

    /** A core plugin that hosts SKTpa as a module, the way the plugin asks for one. */
    public static final class Core extends JavaPlugin {
        public static Object module(String name) {
            return name.equals("SKTpa") ? "hosted" : null;
        }
    }

    /**
     * Loads a plugin from plugin.yml text, resolving its main class through the test class loader.
     */
    private void load(String pluginYml) {
        server.load(new ByteArrayInputStream(pluginYml.getBytes(StandardCharsets.UTF_8)), getClass().getClassLoader());
    }

    @Test
    void aSwitchIsHiddenUntilItsPluginRunsInThatVersion() {
        start();
        assertTrue(logged("Toggle 'tpa_requests' is hidden from /settings: it needs SKTpa 1.0.7 or newer, which is not installed."));
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings");
        assertTrue(slot(alex, 14).startsWith("GRAY_STAINED_GLASS_PANE"));

        // 1.0.6 is below the required 1.0.7, so the switch stays hidden even with SKTpa running.
        // The menu is reopened so the check runs against the plugin now loaded.
        load("name: SKTpa\nversion: 1.0.6\nmain: net.beltaza.tpa.TpaPlugin\n");
        type("chat Alex /settings");
        assertTrue(slot(alex, 14).startsWith("GRAY_STAINED_GLASS_PANE"), "too old");

        // The old SKTpa is disabled before 1.0.10 is loaded. 1.0.10 passes because parts compare
        // as numbers (10 is greater than 7), not as text.
        server.disablePlugin(server.getPlugin("SKTpa"));
        load("name: SKTpa\nversion: 1.0.10\nmain: net.beltaza.tpa.TpaPlugin\n");
        type("chat Alex /settings");
        assertTrue(slot(alex, 14).startsWith("ENDER_PEARL"));
    }

    @Test
    void aCoreThatHostsThePluginShowsTheSwitchesWhoseCommandItRuns() {
        start();
        load("name: SKEconomy\nversion: '1'\nmain: " + Core.class.getName() + "\ncommands:\n  tpatoggle: {}\n");
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings");
        assertTrue(slot(alex, 14).startsWith("ENDER_PEARL"));
        assertTrue(slot(alex, 16).startsWith("GRAY_STAINED_GLASS_PANE"), "tpaheretoggle is not the core's");
    }

    @Test
    void versionsCompareByTheirNumbers() {
        // "1.10" meets "1.2" because 10 is greater than 2, and missing parts count as zero ("1.0"
        // meets "1.0.0"). A leading v and a -SNAPSHOT suffix are ignored, and empty parts are
        // skipped, so "1..2." reads as 1.2. A null version meets only an empty requirement.
        assertTrue(SettingsPlugin.mindestens("1.10", "1.2"));
        assertTrue(SettingsPlugin.mindestens("1.0", "1.0.0"));
        assertTrue(SettingsPlugin.mindestens("v1.2.3-SNAPSHOT", "1.2.3"));
        assertFalse(SettingsPlugin.mindestens("1.2.3-SNAPSHOT", "1.2.4"));
        assertTrue(SettingsPlugin.mindestens("1..2.", "1.2"));
        assertTrue(SettingsPlugin.mindestens(null, ""));
        assertFalse(SettingsPlugin.mindestens(null, "1"));
        assertEquals(false, SettingsPlugin.mindestens("99999999999", "1"), "a number past int reads as nothing");
    }
}
