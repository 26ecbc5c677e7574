/*
 * The menu as players and the console meet it.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Each test starts the server with the named plugins, joins a player and drives the menu through
 * typed lines such as "chat Alex /settings" and "click Alex 10". It then reads the open inventory
 * slot by slot, with colour codes stripped.
 */
class MenuTest extends PluginTest {

    @Test
    void eachAvailableSwitchShowsItsStateForThePlayer() {
        // LuckPerms, PlaceholderAPI and SKTpa are all started so that the permission switches and
        // the TPA switches are offered. Without SKTpa, slot 14 stays a filler pane, as
        // RequirementTest shows.
        start("PlaceholderAPI", "LuckPerms", "SKTpa");
        StandInPlayer alex = join("Alex");
        // Setting skwelcome.mute before the menu opens makes the join-message switch read OFF.
        // Kill messages, whose node is unset, read ON, so one menu shows both states.
        type("console lp user Alex permission set skwelcome.mute true", "chat Alex /settings");
        assertTrue(saw(alex, "sound: BLOCK_CHEST_OPEN"));
        assertEquals("Settings (1/1)", title(alex));
        assertEquals("GRAY_DYE Join messages [See who joins and leaves., , Status: OFF, Click to switch on]", slot(alex, 10));
        assertEquals("LIME_DYE Kill messages [See who killed whom., , Status: ON, Click to switch off]", slot(alex, 12));
        // Unlike the dye items, the TPA item shows its status with a glint and no click hint; the
        // assertion pins that exact text.
        assertEquals("ENDER_PEARL TPA requests [Let others ask to come to you., , Status: ON] glint", slot(alex, 14));
        assertEquals("CLOCK Auto-accept [Accept requests from friends at once., , Status: OFF]", slot(alex, 22));
        // Clicking a filler slot must leave the pane where it was, so the menu takes clicks
        // without letting items move out of it.
        type("click Alex 0");
        assertTrue(slot(alex, 0).startsWith("GRAY_STAINED_GLASS_PANE"), "no item leaves the menu");
    }

    @Test
    void theConsoleGetsNoMenu() {
        start();
        type("console settings");
        // The reply reaches the server output with the console prefix, since the console has no
        // menu to open.
        assertTrue(logged("[console] [Settings] Only players have settings."));
    }

    @Test
    void reloadNeedsItsNodeReadsBothFilesAndClosesMenus() throws IOException {
        start("LuckPerms");
        StandInPlayer alex = join("Alex");
        // Before the node is granted the reload is refused, so the files written below have not
        // been read yet.
        type("chat Alex /settings reload");
        assertTrue(saw(alex, "chat: [Settings] You may not reload the settings."));

        // settings.yml is cut down to one stored switch and the menu title is replaced. A reload
        // that reads both files therefore shows as "1 switches" and the new title "Options".
        switches("  night:\n    symbol: z\n    type: stored\n");
        write("lang/EN/menu-settings.yml", read("lang/EN/menu-settings.yml").replace("&8Settings", "Options"));
        // The menu is opened before the reload so that the test can see it closed afterwards.
        type("console lp user Alex permission set sksettings.reload true", "chat Alex /settings", "chat Alex /settings reload");
        assertTrue(saw(alex, "chat: [Settings] Reloaded - 1 switches."));
        // The closing of open menus is checked only after one server tick, while the reply line is
        // already there before it.
        server.tick(1);
        assertTrue(saw(alex, "inventory closed"));
        type("chat Alex /settings");
        assertEquals("Options (1/1)", title(alex));
    }

    @Test
    void reloadIsOfferedOnlyToHoldersOfItsNode() {
        start("LuckPerms");
        StandInPlayer alex = join("Alex");
        type("tab Alex /settings ", "console lp user Alex permission set sksettings.reload true", "tab Alex /settings R", "tab Alex /settings x");
        assertEquals(java.util.List.of("tab: (nothing)", "tab: reload", "tab: (nothing)"), alex.seen());
    }

    @Test
    void aSecondClickWithinTheCooldownIsRefused() {
        start("LuckPerms");
        StandInPlayer alex = join("Alex");
        // The first click, on slot 10, goes through and sets skwelcome.mute. The second, on slot
        // 12, falls within the packaged cooldown, so kill messages keep their node unset.
        type("chat Alex /settings", "click Alex 10", "click Alex 12");
        assertTrue(saw(alex, "chat: [Settings] Wait 1s before the next switch."));
        assertTrue(saw(alex, "sound: ENTITY_VILLAGER_NO"));
        assertTrue(server.permissions(alex.getUniqueId()).containsKey("skwelcome.mute"));
        assertFalse(server.permissions(alex.getUniqueId()).containsKey("skdeathmessages.mute"));
    }

    @Test
    void switchesWithoutSlotsOfTheirOwnTurnPages() throws IOException {
        StringBuilder toggles = new StringBuilder();
        StringBuilder items = new StringBuilder("  previous:\n    symbol: p\n    material: ARROW\n"
                + "  next:\n    symbol: n\n    material: ARROW\n");
        for (int i = 0; i < 10; i++) {
            toggles.append("  s").append(i).append(":\n    symbol: ").append(i).append("\n    type: stored\n");
            items.append("  s").append(i).append(":\n    symbol: '").append(i).append("'\n    material: PAPER\n    name: S").append(i).append('\n');
        }
        switches(toggles.toString());
        items(items.toString());
        start();
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings");
        assertEquals("Settings (1/2)", title(alex));
        assertTrue(slot(alex, 35).startsWith("PAPER S8 "));
        assertEquals("", slot(alex, 39), "no previous page on the first");

        type("click Alex 41");
        assertEquals("Settings (2/2)", title(alex));
        assertTrue(slot(alex, 27).startsWith("PAPER S9 "));
        assertEquals("", slot(alex, 28));
        assertEquals("", slot(alex, 41), "no next page on the last");

        type("click Alex 39");
        assertEquals("Settings (1/2)", title(alex));
    }

    @Test
    void otherPluginsPlaceholdersShowInTheMenu() throws IOException {
        // Two SKTpa placeholders and the plugin's own %status% are filled in for the viewing
        // player. The lore reads null because no lore is given.
        items("""
                  info:
                    symbol: x
                    material: PAPER
                    name: 'Auto: %sktpa_auto_accept%'
                  tpa_requests:
                    symbol: r
                    material: ENDER_PEARL
                    name: 'Requests %status% (%sktpa_accept_tpa%)'
                """);
        start("PlaceholderAPI", "SKTpa");
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings");
        assertEquals("PAPER Auto: false null", slot(alex, 0));
        assertEquals("ENDER_PEARL Requests ON (true) null", slot(alex, 14));
    }

    @Test
    void withPlaceholderApiSwitchedOffMenusKeepTheirText() throws IOException {
        // With menus.placeholderapi set to false, %sktpa_auto_accept% stays as written even though
        // PlaceholderAPI and SKTpa are both running.
        write("config.yml", "language: EN\nmenus:\n  placeholderapi: false\n");
        items("  info:\n    symbol: x\n    material: PAPER\n    name: 'Auto: %sktpa_auto_accept%'\n");
        start("PlaceholderAPI", "SKTpa");
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings");
        assertEquals("PAPER Auto: %sktpa_auto_accept% null", slot(alex, 0));
    }
}
