/*
 * The rules the jobs rest on: how a switch is read from its section, how a placeholder's text
 * becomes a state, that a failed save is made good by the next, and that the save on stop comes
 * after the queued ones.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.settings.lib.storage.Storage;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Most of these tests call the classes directly: Toggle.from on a parsed section, PapiState.read
 * through a registered expansion, and SettingsStore over a storage that records its writes.
 */
class RulesTest extends PluginTest {

    /**
     * Collects, in order, the messages logged through the logger handed to Toggle.from, so skipped
     * sections can be checked by their reasons.
     */
    private final List<String> warnings = new ArrayList<>();

    /**
     * Parses the section text under the key "t" and reads it as the switch "night_vision". The
     * logger does not pass records to its parents, so warnings land only in the list.
     */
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
        // Four broken sections give four nulls. The first has no symbol, and the unknown type gets
        // the permission-typed message because it names no permission. The third has a blank
        // command, and the last has command-off with neither command-on nor command.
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
        // The type is matched ignoring case and the empty entry of the list is dropped. With only
        // command: given, both sides run the same list.
        Toggle both = toggle("  symbol: n\n  type: COMMAND\n  command: [Nv on, '', nv extra]\n");
        assertEquals(List.of("Nv on", "nv extra"), both.commands(false));
        assertEquals(both.commands(true), both.commands(false));
        // command-on serves the on side and command: fills the off side. commandWords holds each
        // side's first word in lower case ("nv" comes from "Nv off"). The run of spaces in "SKTpa
        // 1.0.7" still splits into plugin and version, and the label is the key with underscores
        // turned to spaces.
        Toggle split = toggle("  symbol: nv\n  type: command\n  command-on: fly on\n  command: Nv off\n  requires: SKTpa  1.0.7\n");
        assertEquals(List.of("fly on"), split.commands(true));
        assertEquals(List.of("Nv off"), split.commands(false));
        assertEquals(java.util.Set.of("fly", "nv"), split.commandWords());
        assertEquals("SKTpa|1.0.7|night vision|n", split.requiresPlugin() + "|" + split.requiresVersion() + "|"
                + split.messageValues().get("label") + "|" + split.symbol());
    }

    @Test
    void onlyClearAnswersOfAPlaceholderAreAState() {
        // The expansion "echo" returns its parameter unchanged, so each read below tests how a
        // given text maps to a state. The parameter "boom" throws instead.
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
        // " &aYes " reads as true once colour codes and spaces are dropped, and "Disabled" reads
        // as false. "level 3" is neither, and a throwing expansion yields null instead of passing
        // the exception up.
        assertEquals(Boolean.TRUE, PapiState.read(null, "%echo_ &aYes %"));
        assertEquals(Boolean.FALSE, PapiState.read(null, "%echo_Disabled%"));
        assertNull(PapiState.read(null, "%echo_level 3%"));
        assertNull(PapiState.read(null, "%echo_boom%"));
    }

    @Test
    void aFailedWriteMakesTheNextSaveAFullOne() {
        start();
        Map<String, Map<String, String>> written = new LinkedHashMap<>();
        // A one-element array lets the anonymous storage read a flag the test changes later.
        boolean[] fail = {true};
        SettingsStore store = new SettingsStore(plugin(), new Records() {
            @Override
            public void write(String ns, String key, Map<String, String> fields) {
                written.put(key, fields);
            }

            @Override
            public void flush() {
                if (fail[0]) throw new IllegalStateException("disk full");
            }
        });
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        store.set(first, "night", true);
        // The first save writes the first player, but its flush throws, so the store logs the
        // retry message.
        store.save(false, true);
        assertTrue(logged("Could not save player settings - will retry on the next save"));
        written.clear();
        fail[0] = false;
        store.set(second, "night", false);
        store.save(false, true);
        // The second save writes both players, not only the one changed since, because the failed
        // flush turned it into a full save.
        assertEquals(java.util.Set.of(first.toString(), second.toString()), written.keySet());
    }

    @Test
    void theSaveOnStopIsNotOverwrittenByAQueuedOne() throws InterruptedException {
        start();
        Map<String, String> night = new ConcurrentHashMap<>();
        // queued tells the test that the first write has begun inside write. later releases that
        // write early, and without it the write waits up to one second.
        CountDownLatch queued = new CountDownLatch(1);
        CountDownLatch later = new CountDownLatch(1);
        SettingsStore store = new SettingsStore(plugin(), new Records() {
            @Override
            public void write(String ns, String key, Map<String, String> fields) {
                // The first write, the queued one, waits a while for a later write to pass it.
                if (queued.getCount() > 0) {
                    queued.countDown();
                    try {
                        later.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException stop) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    later.countDown();
                }
                night.put(key, fields.get("night"));
            }
        });
        UUID player = UUID.randomUUID();
        store.set(player, "night", true);
        // This save runs off the test thread: the test waits on queued while the write is held
        // inside write with night still true.
        store.save(false, false);
        assertTrue(queued.await(5, TimeUnit.SECONDS));
        store.set(player, "night", false);
        // shutdown writes night as false, and the held write carrying true must not land after it,
        // so the recorded value ends as "false".
        store.shutdown();
        assertEquals("false", night.get(player.toString()));
    }

    /** A storage that keeps nothing; each test records what it needs. */
    private abstract static class Records implements Storage {
        /**
         * readAll returns no records, so each store starts with no players.
         */
        @Override
        public Map<String, Map<String, String>> readAll(String ns) {
            return Map.of();
        }

        @Override
        public void delete(String ns, String key) {
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
