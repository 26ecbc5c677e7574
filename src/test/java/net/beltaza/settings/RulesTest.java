/*
 * The rules the jobs rest on: how a switch is read from its section, how a placeholder's text
 * becomes a state, and that a failed save is made good by the next.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.settings.lib.storage.Storage;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RulesTest extends PluginTest {

    private final List<String> warnings = new ArrayList<>();

    private Toggle toggle(String section) throws Exception {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString("t:\n" + section);
        return Toggle.from(yaml.getConfigurationSection("t"), "night_vision", logger);
    }

    @Test
    void brokenSwitchSectionsAreSkippedWithTheirReason() throws Exception {
        assertNull(toggle("  type: stored\n"));
        assertNull(toggle("  symbol: n\n  type: misspelt\n"));
        assertNull(toggle("  symbol: n\n  type: command\n  command: ' '\n"));
        assertNull(toggle("  symbol: n\n  type: command\n  command-off: nv off\n"));
        assertEquals(List.of(
                "Toggle 'night_vision' has no symbol - it cannot be placed in the menu. Skipped.",
                "Toggle 'night_vision' is permission-typed but names no permission. Skipped.",
                "Toggle 'night_vision' is command-typed but names no command. Skipped.",
                "Toggle 'night_vision' has command-off but no command-on, and no command: to fall back on. Skipped."), warnings);
    }

    @Test
    void commandSidesFallBackOnTheCommandKey() throws Exception {
        Toggle both = toggle("  symbol: n\n  type: COMMAND\n  command: [Nv on, '', nv extra]\n");
        assertEquals(List.of("Nv on", "nv extra"), both.commands(false));
        assertEquals(both.commands(true), both.commands(false));
        Toggle split = toggle("  symbol: nv\n  type: command\n  command-on: fly on\n  command: Nv off\n  requires: SKTpa  1.0.7\n");
        assertEquals(List.of("fly on"), split.commands(true));
        assertEquals(List.of("Nv off"), split.commands(false));
        assertEquals(java.util.Set.of("fly", "nv"), split.commandWords());
        assertEquals("SKTpa|1.0.7|night vision|n", split.requiresPlugin() + "|" + split.requiresVersion() + "|"
                + split.messageValues().get("label") + "|" + split.symbol());
    }

    @Test
    void onlyClearAnswersOfAPlaceholderAreAState() {
        PlaceholderAPI.registerExpansion(new PlaceholderExpansion() {
            @Override
            public String getIdentifier() {
                return "echo";
            }

            @Override
            public String getAuthor() {
                return "test";
            }

            @Override
            public String getVersion() {
                return "1";
            }

            @Override
            public String onRequest(OfflinePlayer player, String params) {
                if (params.equals("boom")) throw new IllegalStateException(params);
                return params;
            }
        });
        assertEquals(Boolean.TRUE, PapiState.read(null, "%echo_ &aYes %"));
        assertEquals(Boolean.FALSE, PapiState.read(null, "%echo_Disabled%"));
        assertNull(PapiState.read(null, "%echo_level 3%"));
        assertNull(PapiState.read(null, "%echo_boom%"));
    }

    @Test
    void aFailedWriteMakesTheNextSaveAFullOne() {
        start();
        Map<String, Map<String, String>> written = new LinkedHashMap<>();
        boolean[] fail = {true};
        SettingsStore store = new SettingsStore(plugin(), new Storage() {
            @Override
            public Map<String, Map<String, String>> readAll(String ns) {
                return Map.of();
            }

            @Override
            public void write(String ns, String key, Map<String, String> fields) {
                written.put(key, fields);
            }

            @Override
            public void delete(String ns, String key) {
            }

            @Override
            public void flush() {
                if (fail[0]) throw new IllegalStateException("disk full");
            }

            @Override
            public void close() {
            }
        });
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        store.set(first, "night", true);
        store.save(false, true);
        assertTrue(logged("Could not save player settings - will retry on the next save"));
        written.clear();
        fail[0] = false;
        store.set(second, "night", false);
        store.save(false, true);
        assertEquals(java.util.Set.of(first.toString(), second.toString()), written.keySet());
    }
}
