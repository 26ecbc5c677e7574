/*
 * The language: in a class of its own, because the language is read once per run.
 */
package net.beltaza.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class LanguageTest extends PluginTest {

    @Test
    void aLanguageThatIsNotShippedGetsEnglishCopiesAndAWarning() throws IOException {
        write("config.yml", "language: de\n");
        start();
        assertTrue(logged("No DE translation shipped with this plugin - using English."));
        assertTrue(read("lang/DE/settings.yml").contains("reload-denied:"));
        assertTrue(read("lang/DE/menu-settings.yml").contains("content-symbol:"));
    }
}
