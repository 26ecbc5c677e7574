/*
 * The one-time updates of older settings, the hand-over of moved TPA choices,
 * and the move of the old data file into the storage.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Each test writes files in an older form before the start, then checks what the plugin rewrote.
 */
class UpdateTest extends PluginTest {

    /**
     * A fixed UUID, so the player key in the written data files is known in advance.
     */
    private static final String ID = "00000000-0000-0000-0000-00000000000a";

    /**
     * Settings in the older form: a revoke command built on unset with %player%, an old
     * join-message node, and TPA switches of the stored type. tpa_auto_accept has no state
     * placeholder, and a comment sits above tpa_requests so the test can check that comments
     * survive.
     */
    private static final String OLD_SETTINGS = """
            permission-commands:
              revoke: 'lp user %player% permission unset %permission% '
            toggles:
              join_messages:
                symbol: j
                permission: skannounce.mute-join
                inverted: true
              kill_messages:
                symbol: k
                permission: own.node
              # Requests from others.
              tpa_requests:
                symbol: r
                type: stored
                default: true
              tpa_here_requests:
                symbol: s
                type: stored
                default: false
              tpa_confirm_menu:
                symbol: u
                type: stored
                default: true
              tpa_auto_accept:
                symbol: t
                type: command
                command: tpauto
            """;

    private YamlConfiguration settings() throws IOException {
        return YamlConfiguration.loadConfiguration(file("lang/EN/settings.yml").toFile());
    }

    @Test
    void shippedOldSettingsAreUpdatedOncePerFile() throws IOException {
        write("lang/EN/settings.yml", OLD_SETTINGS);
        // An older confirm-menu lore whose two lines the update replaces.
        write("lang/EN/menu-settings.yml", "items:\n  tpa_confirm_menu:\n    symbol: u\n    material: BOOK\n"
                + "    lore:\n    - '&fA screen to accept from,'\n    - '&finstead of a line in chat.'\n");
        // A stored false choice for tpa_requests. Without SKTpa it cannot be handed on, so it is
        // dropped.
        write("data/storage.yml", "settings:\n  " + ID + ":\n    tpa_requests: 'false'\n");
        start();
        YamlConfiguration yaml = settings();
        // The revoke line becomes a set-to-false with %uuid%. The join node is renamed because it
        // held the old name, while kill_messages keeps own.node.
        assertEquals("lp user %uuid% permission set %permission% false", yaml.getString("permission-commands.revoke"));
        assertEquals("skwelcome.mute", yaml.getString("toggles.join_messages.permission"));
        assertEquals("own.node", yaml.getString("toggles.kill_messages.permission"));
        // tpa_requests becomes a command switch with a placeholder and a requirement, and its
        // default is removed, so it reads as null.
        assertEquals("command|tpatoggle|%sktpa_accept_tpa%|SKTpa 1.0.7|null", String.join("|",
                yaml.getString("toggles.tpa_requests.type"), yaml.getString("toggles.tpa_requests.command"),
                yaml.getString("toggles.tpa_requests.state-placeholder"), yaml.getString("toggles.tpa_requests.requires"),
                String.valueOf(yaml.get("toggles.tpa_requests.default"))));
        // The existing comment stays first, and the update's note is added after it.
        assertEquals("Requests from others.", yaml.getComments("toggles.tpa_requests").get(0));
        assertTrue(yaml.getComments("toggles.tpa_requests").get(1).startsWith("Since SKSettings 1.0.6 this switch runs SKTpa's command."));
        assertEquals("tpaconfirm", yaml.getString("toggles.tpa_confirm_menu.command"));
        // tpa_here_requests is left as a stored switch, and a log line says so.
        assertEquals("stored", yaml.getString("toggles.tpa_here_requests.type"));
        assertTrue(logged("Toggle 'tpa_here_requests' is still a stored switch"));
        assertEquals("%sktpa_auto_accept%", yaml.getString("toggles.tpa_auto_accept.state-placeholder"));
        assertTrue(read("lang/EN/menu-settings.yml").contains("- '&fA screen to check the player'\n    - '&fbefore your request goes out.'"));
        assertTrue(read("data/config-updates.yml").startsWith("# Which one-time updates SKSettings has already made"));
        assertTrue(logged("tpa_requests: 1 old player choice(s) dropped"));
        assertNull(plugin().store().find(java.util.UUID.fromString(ID), "tpa_requests"));

        // On a restart with the old settings written again, the record in config-updates.yml stops
        // the update from running twice, so the type stays stored.
        server.stop();
        write("lang/EN/settings.yml", OLD_SETTINGS);
        start();
        assertEquals("stored", settings().getString("toggles.tpa_requests.type"), "once per file");
    }

    @Test
    void movedChoicesAreHandedToTheTpaPlugin() throws IOException {
        write("lang/EN/settings.yml", OLD_SETTINGS);
        // With SKTpa running, tpa_requests false becomes accept-tpa false in SKTpa's players.yml.
        // tpa_confirm_menu false becomes skip-confirm-menu true, so that value flips.
        write("data/storage.yml", "settings:\n  " + ID + ":\n    tpa_requests: 'false'\n    tpa_confirm_menu: 'false'\n");
        start("SKTpa");
        assertTrue(logged("tpa_requests: 1 player choice(s) carried over to SKTpa."));
        YamlConfiguration tpa = YamlConfiguration.loadConfiguration(dir.resolve("plugins/SKTpa/players.yml").toFile());
        assertFalse(tpa.getBoolean(ID + ".accept-tpa", true));
        assertTrue(tpa.getBoolean(ID + ".skip-confirm-menu", false));
    }

    @Test
    void theOldDataFileMovesIntoTheStorageOnce() throws IOException {
        // Only keys that parse as UUIDs are moved, so "not-a-player" is left out and the log
        // counts 1 record. The old file is renamed with .migrated, which makes the move run only
        // once.
        write("data/settingsdata.yml", "players:\n  " + ID + ":\n    night: true\n  not-a-player:\n    night: true\n");
        start();
        assertTrue(logged("Moved 1 player records out of the old settingsdata.yml."));
        assertTrue(read("data/storage.yml").contains(ID + ":\n    night: 'true'"));
        assertFalse(Files.exists(file("data/settingsdata.yml")));
        assertTrue(Files.exists(file("data/settingsdata.yml.migrated")));
    }
}
