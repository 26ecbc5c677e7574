/*
 * The command guard, and the plugin's own placeholders.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class GuardTest extends PluginTest {

    @Test
    void typedCommandsOfMenuOnlySwitchesAreStopped() throws IOException {
        // owned has console: true with block-direct-use, loose has block-direct-use without it, so
        // only owned's command is guarded and loose is logged as ignored.
        switches("  owned:\n    symbol: o\n    type: command\n    console: true\n    block-direct-use: true\n    command: tpatoggle\n"
                + "  loose:\n    symbol: l\n    type: command\n    block-direct-use: true\n    command: tpaheretoggle\n");
        start("LuckPerms", "SKTpa");
        assertTrue(logged("Toggle 'loose' has block-direct-use without console: true. Ignored"));
        StandInPlayer alex = join("Alex");
        // A differently cased command and a namespaced command with an argument both hit the
        // guard, which gives the two refusal lines counted below; the third command is not guarded
        // and reaches SKTpa.
        type("chat Alex /TpaToggle", "chat Alex /sktpa:tpatoggle now", "chat Alex /tpaheretoggle");
        assertEquals(2, alex.seen().stream().filter(line -> line.equals("chat: [Settings] /tpatoggle is switched in /settings (owned).")).count());
        assertFalse(saw(alex, "chat: [TPA] accept-tpa: false"));
        assertTrue(saw(alex, "chat: [TPA] accept-tpahere: false"));

        // After the bypass permission is granted through LuckPerms, the same typed command is no
        // longer stopped.
        type("console lp user Alex permission set sksettings.command-bypass true", "chat Alex /tpatoggle");
        assertTrue(saw(alex, "chat: [TPA] accept-tpa: false"));
    }

    @Test
    void placeholdersTellSwitchesAndCounts() {
        start("PlaceholderAPI", "LuckPerms");
        join("Alex");
        // Answers are joined by |, so a single reply line carries every placeholder result,
        // including the literal one left for the unknown name nope.
        type("console lp user Alex permission set skwelcome.mute true",
                "papi Alex %sksettings_join_messages%|%sksettings_KILL_MESSAGES_status%|%sksettings_toggles%|%sksettings_players%|%sksettings_tpa_requests%|%sksettings_nope%");
        // Only the last output line is checked, and it is the papi reply: join_messages false
        // after the mute grant, a status key written in upper case still answers ON, 6 toggles, 0
        // players and an empty tpa_requests.
        assertEquals("[papi] false|ON|6|0||%sksettings_nope%", server.output().get(server.output().size() - 1));
    }
}
