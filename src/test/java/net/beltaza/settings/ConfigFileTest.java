/*
 * The settings files: the old layout moves into lang/EN/, new packaged keys are added around what
 * the user set, and a file with a YAML error is left as it is.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigFileTest extends PluginTest {

    @Test
    void anOldFileMovesAndGetsTheNewKeysAroundTheUsersValues() throws IOException {
        // The old file sits at the data folder root and defines one stored switch of its own,
        // night, so the count of one toggle logged below comes from the user's toggles, not the
        // packaged ones.
        write("settings.yml", "prefix: '> '\ntoggles:\n  night:\n    symbol: z\n    type: stored\n");
        start();
        assertFalse(Files.exists(file("settings.yml")));
        String moved = read("lang/EN/settings.yml");
        // The user's prefix is still the first line, so the packaged keys are added after and
        // around what the user wrote rather than replacing it.
        assertTrue(moved.startsWith("prefix: '> '\n"));
        assertTrue(moved.contains("  # %toggles% - how many switches were read\n  reloaded:"), "with its comment");
        assertFalse(moved.contains("join_messages"), "the user's own toggles stay theirs");
        assertTrue(logged("Settings menu: 1 toggles."));
    }

    @Test
    void aFileWithAYamlErrorIsLeftUntouched() throws IOException {
        // The unclosed bracket makes the YAML unparseable; the assertEquals below checks that the
        // file keeps exactly these characters.
        String broken = "prefix: '> '\ntoggles: [\n";
        write("lang/EN/settings.yml", broken);
        start();
        assertTrue(logged("lang/EN/settings.yml has a YAML error and was NOT loaded"));
        assertEquals(broken, read("lang/EN/settings.yml"));
        // Six toggles is the packaged count, because the broken user file was never loaded.
        assertTrue(logged("Settings menu: 6 toggles."), "it runs on the packaged copy");

        write("lang/EN/settings.yml", "prefix: '> '\n");
        // Once the file parses again, loading and saving it adds the missing packaged keys, such
        // as reloaded.
        plugin().config().load(true, "toggles").save();
        assertTrue(read("lang/EN/settings.yml").contains("reloaded:"), "fixed and loaded again, it is topped up and saved");
    }
}
