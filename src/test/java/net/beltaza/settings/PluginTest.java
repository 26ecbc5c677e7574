/*
 * Base of the tests: the plugin, loaded from the test class path, in the stand-in server in a
 * temporary folder, driven by typed lines and ticks as a player would drive it.
 */
package net.beltaza.settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

abstract class PluginTest {

    @TempDir
    Path dir;
    StandInServer server;

    /** The server with these stand-in plugins, then the plugin. */
    void start(String... standIns) {
        server = StandInServer.start(dir.toFile(), standIns);
        server.load(getClass().getClassLoader().getResourceAsStream("plugin.yml"), getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    SettingsPlugin plugin() {
        return (SettingsPlugin) server.getPlugin("SKSettings");
    }

    Path file(String path) {
        return dir.resolve("plugins/SKSettings/" + path);
    }

    void write(String path, String text) throws IOException {
        Files.createDirectories(file(path).getParent());
        Files.writeString(file(path), text, StandardCharsets.UTF_8);
    }

    String read(String path) throws IOException {
        return Files.readString(file(path), StandardCharsets.UTF_8);
    }

    /** settings.yml with only these switches and no cooldown; the rest comes from the packaged file. */
    void switches(String toggles) throws IOException {
        write("lang/EN/settings.yml", "cooldown:\n  enabled: false\ntoggles:\n" + toggles);
    }

    /** menu-settings.yml with only these items; layout and title come from the packaged file. */
    void items(String items) throws IOException {
        write("lang/EN/menu-settings.yml", "items:\n" + items);
    }

    StandInPlayer join(String name) {
        server.type("join " + name);
        return server.player(name);
    }

    void type(String... lines) {
        for (String line : lines) server.type(line);
    }

    /** Material, name and lore of a slot in what the player has open, colour codes dropped; "" when empty. */
    static String slot(StandInPlayer player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null) return "";
        return (item.getType() + " " + item.getItemMeta().getDisplayName() + " " + item.getItemMeta().getLore()
                + (Boolean.TRUE.equals(item.getItemMeta().getEnchantmentGlintOverride()) ? " glint" : ""))
                .replaceAll("§.", "");
    }

    /** The title of what the player has open. */
    static String title(StandInPlayer player) {
        return player.getOpenInventory().getTitle().replaceAll("§.", "");
    }

    boolean logged(String text) {
        return server.output().stream().anyMatch(line -> line.contains(text));
    }

    /** Whether the player saw this line, colour codes dropped. */
    static boolean saw(StandInPlayer player, String line) {
        return player.seen().contains(line);
    }
}
