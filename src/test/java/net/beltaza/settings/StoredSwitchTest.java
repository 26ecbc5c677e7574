/*
 * A stored switch flips on a click, is saved by the autosave and on stop, and is
 * there again after a restart.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Stored-switch round trip, with the cooldown off so clicks need no waiting and a one-second save
 * interval.
 */
class StoredSwitchTest extends PluginTest {

    @Test
    void aClickFlipsTheSavedValueWhichLastsThroughARestart() throws Exception {
        write("lang/EN/settings.yml", """
                cooldown:
                  enabled: false
                data:
                  save-interval-seconds: 1
                toggles:
                  night:
                    symbol: z
                    type: stored
                    default: false
                """);
        items("  night:\n    symbol: z\n    material: STONE\n    name: Night\n");
        start();
        StandInPlayer alex = join("Alex");
        type("chat Alex /settings");
        // The item gives no lore of its own, so the lore is an empty line followed by the status
        // line.
        assertEquals("STONE Night [, Status: OFF]", slot(alex, 27));

        type("click Alex 27");
        assertTrue(saw(alex, "chat: [Settings] night enabled."));
        assertTrue(saw(alex, "action bar: night: on"));
        assertEquals("STONE Night [, Status: ON]", slot(alex, 27));

        // Twenty ticks reach the autosave. The file is then written away from the ticking thread,
        // so the test polls it for about a second.
        server.tick(20);
        for (int wait = 0; wait < 50 && !storage().contains("night: 'true'"); wait++) Thread.sleep(20);
        assertTrue(storage().contains("night: 'true'"), "the autosave wrote it");

        // Emptying the file before the stop shows that the value comes back from the save on stop,
        // not from the earlier autosave.
        write("data/storage.yml", "");
        server.stop();
        assertTrue(storage().contains("night: 'true'"), "the stop wrote it");
        start();
        alex = join("Alex");
        type("chat Alex /settings");
        assertEquals("STONE Night [, Status: ON]", slot(alex, 27));
    }

    /**
     * Returns the contents of data/storage.yml, or "" before any save has created it.
     */
    private String storage() throws IOException {
        return java.nio.file.Files.exists(file("data/storage.yml")) ? read("data/storage.yml") : "";
    }
}
