/*
 * The first start lays out its files, hooks PlaceholderAPI and reports what it loaded. In a
 * class of its own, because the language (and with it config.yml) is read once per run.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void firstStartLaysOutTheFilesAndHooksIn() throws IOException {
        start("PlaceholderAPI");
        assertTrue(read("config.yml").contains("language: EN"));
        assertTrue(read("lang/EN/settings.yml").contains("tpa_auto_accept:"));
        assertTrue(Files.isRegularFile(file("lang/EN/menu-settings.yml")));
        assertTrue(logged("[SKSettings] PlaceholderAPI hooked"));
        assertTrue(logged("[SKSettings] Settings menu: 6 toggles."));
        assertTrue(logged("[SKSettings] SKSettings v1.0.6 enabled."));
    }
}
