/*
 * Base class for the plugin's main class. On enable it loads settings.yml with its toggles
 * section, caches the prefix, and then runs the subclass's start. Any exception from start is
 * logged together with the config path, and the plugin disables itself. Subclasses then read
 * config() and send configured texts through message and actionBar. Both look up messages.<key>,
 * fill in the variables, and stay silent when the key is missing or empty.
 */
package net.beltaza.settings;

import java.util.Map;

import net.beltaza.settings.lib.SKModule;
import net.beltaza.settings.lib.config.ConfigFile;
import net.beltaza.settings.lib.platform.Startup;
import net.beltaza.settings.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public abstract class SettingsBase extends SKModule {

    private ConfigFile config;
    private String prefix = "";

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true, "toggles");
        prefix = config.yaml().getString("prefix", "");
        try {
            // Startup.melde is reached only when start returned without throwing.
            start();
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected abstract void start() throws Exception;

    protected void stop() {}

    protected ConfigFile config() {
        return config;
    }

    /**
     * The prefix must be re-read along with the config, because message uses the cached prefix and
     * not the YAML.
     */
    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true, "toggles");
        prefix = config.yaml().getString("prefix", "");
    }

    protected String prefix() {
        return prefix;
    }

    protected void message(CommandSender to, String key, Map<String, String> vars) {
        String message = config.yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) return;
        to.sendMessage(Text.chat(Text.apply(prefix + message, vars)));
    }

    protected void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    protected void actionBar(Player player, String key, Map<String, String> vars) {
        String message = config.yaml().getString("messages." + key, "");
        if (message == null || message.isEmpty()) return;
        // Unlike chat messages, action bar texts get no prefix.
        Text.actionBar(player, Text.apply(message, vars));
    }
}
