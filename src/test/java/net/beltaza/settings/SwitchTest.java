/*
 * Command and permission switches, and command switches that read their state
 * from another plugin's placeholder.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Each test replaces settings.yml with its own switches and places the switch keyed "both" through
 * ITEMS, which puts it in slot 27.
 */
class SwitchTest extends PluginTest {

    private static final String ITEMS = "  both:\n    symbol: b\n    material: STONE\n";

    @Test
    void aCommandSwitchRunsTheCommandsOfTheNewSideInOrder() throws IOException {
        switches("  both:\n    symbol: b\n    type: command\n    command-on: [tpatoggle, tpaheretoggle]\n    command-off: tpatoggle\n");
        items(ITEMS);
        start("SKTpa");
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings", "click Alex 27");
        // The first click reports "switched off" and runs command-off, and the store keeps false.
        assertTrue(saw(alex, "chat: [Settings] both switched off."));
        assertEquals(false, plugin().store().find(alex.getUniqueId(), "both"));
        // The item is redrawn a few ticks after the click, not within it.
        server.tick(3);
        assertTrue(slot(alex, 27).contains("Status: OFF"), "redrawn");

        type("click Alex 27");
        // Switching on runs the command-on entries in order: tpatoggle's reply is followed
        // directly by tpaheretoggle's.
        int at = alex.seen().indexOf("chat: [TPA] accept-tpa: true");
        assertEquals("chat: [TPA] accept-tpahere: false", alex.seen().get(at + 1));
        assertEquals(true, plugin().store().find(alex.getUniqueId(), "both"));
    }

    @Test
    void aConsoleSwitchReachesThePlayerByUuid() throws IOException {
        // With console: true the command runs from the console. %player% is replaced by the
        // player's UUID, as the LuckPerms line in the log shows.
        switches("  both:\n    symbol: b\n    type: command\n    console: true\n"
                + "    command: lp user %player% permission set demo.node true\n");
        items(ITEMS);
        start("LuckPerms");
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings", "click Alex 27");
        assertTrue(logged("[console] [LP] Set demo.node to true for " + alex.getUniqueId() + "."));
        assertTrue(saw(alex, "chat: [Settings] both switched off."));
    }

    @Test
    void aRefusedCommandSavesNothing() throws IOException {
        // tpatoggle runs but nosuchcommand is refused, so the whole switch reports failure and
        // nothing is stored.
        switches("  both:\n    symbol: b\n    type: command\n    command: [tpatoggle, nosuchcommand]\n");
        items(ITEMS);
        start("SKTpa");
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings", "click Alex 27");
        assertTrue(saw(alex, "chat: [Settings] both could not be switched - try again later."));
        assertTrue(logged("[SKSettings] Settings: /nosuchcommand was refused."));
        assertNull(plugin().store().find(alex.getUniqueId(), "both"));
    }

    @Test
    void aPermissionSwitchGrantsAndRevokesHonouringInverted() throws IOException {
        // With inverted: true, ON means the node is not set. The first click therefore sets
        // skwelcome.mute true and says disabled, and the next click sets it false and says
        // enabled.
        switches("  join_messages:\n    symbol: j\n    permission: skwelcome.mute\n    inverted: true\n");
        start("LuckPerms");
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings", "click Alex 10");
        assertEquals(true, server.permissions(alex.getUniqueId()).get("skwelcome.mute"));
        assertTrue(saw(alex, "chat: [Settings] join messages disabled."));
        server.tick(3);
        assertTrue(slot(alex, 10).startsWith("GRAY_DYE"));

        type("click Alex 10");
        assertEquals(false, server.permissions(alex.getUniqueId()).get("skwelcome.mute"));
        assertTrue(saw(alex, "chat: [Settings] join messages enabled."));
    }

    @Test
    void aPermissionSwitchWithoutPermissionPluginFails() {
        // Without LuckPerms the lp command is refused, and the log gives the full command line
        // with the player's UUID.
        start();
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings", "click Alex 10");
        assertTrue(saw(alex, "chat: [Settings] join messages could not be switched - try again later."));
        assertTrue(logged("the server refused `lp user " + alex.getUniqueId() + " permission set skwelcome.mute true`"));
    }

    @Test
    void theStatePlaceholderDecidesAndTheStoreFollows() throws IOException {
        // Both switches read %sktpa_accept_tpa%, and flipped also has state-inverted. After
        // /tpatoggle turns accepting off, the plugin's own placeholders give false for tpa and
        // true for flipped, and the store follows with false.
        switches("  tpa:\n    symbol: a\n    type: command\n    command: tpatoggle\n    state-placeholder: '%sktpa_accept_tpa%'\n"
                + "  flipped:\n    symbol: f\n    type: command\n    command: tpatoggle\n"
                + "    state-placeholder: '%sktpa_accept_tpa%'\n    state-inverted: true\n");
        start("PlaceholderAPI", "SKTpa");
        StandInPlayer alex = join("Alex");
        type("chat Alex /tpatoggle", "papi Alex %sksettings_tpa% %sksettings_flipped%");
        assertEquals("[papi] false true", server.output().get(server.output().size() - 1));
        assertEquals(false, plugin().store().find(alex.getUniqueId(), "tpa"));
    }
}
