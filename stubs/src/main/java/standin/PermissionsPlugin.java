/*
 * Stand-in for a permission plugin (LuckPerms' console command only): 
 *   lp user <uuid|name> permission set <node> [true|false]
 *   lp user <uuid|name> permission unset <node>
 * change the server's permission table for that player and keep it in permissions.yml
 * (per player a list of node=value lines, since nodes hold dots).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PermissionsPlugin extends JavaPlugin {

    private StandInServer server() {
        return (StandInServer) getServer();
    }

    private File file() {
        return new File(getDataFolder(), "permissions.yml");
    }

    @Override
    public void onEnable() {
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file());
        for (String player : saved.getKeys(false)) {
            Map<String, Boolean> table = server().permissions(UUID.fromString(player));
            for (String line : saved.getStringList(player)) {
                int is = line.lastIndexOf('=');
                table.put(line.substring(0, is), Boolean.parseBoolean(line.substring(is + 1)));
            }
        }
    }

    /**
     * Any sender may run it with no permission check, and only user permission set and unset are
     * understood; the real command checks the sender's permission and has many more subcommands.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean set = args.length >= 5 && args[3].equalsIgnoreCase("set");
        if (args.length < 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("permission")
                || !(set || args[3].equalsIgnoreCase("unset"))) {
            sender.sendMessage("Usage: lp user <uuid|name> permission set <node> [true|false] | unset <node>");
            return true;
        }
        UUID player;
        try {
            player = UUID.fromString(args[1]);
        } catch (IllegalArgumentException name) {
            player = StandInPlayer.offlineId(args[1]);
        }
        String node = args[4];
        Map<String, Boolean> table = server().permissions(player);
        if (set) table.put(node, args.length < 6 || Boolean.parseBoolean(args[5]));
        else table.remove(node);
        sender.sendMessage("[LP] " + (set ? "Set " + node + " to " + table.get(node) : "Unset " + node) + " for " + args[1] + ".");
        save();
        return true;
    }

    private void save() {
        YamlConfiguration out = new YamlConfiguration();
        server().allPermissions().forEach((player, table) -> out.set(player.toString(),
                table.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).toList()));
        try {
            out.save(file());
        } catch (IOException e) {
            getLogger().warning("Could not save permissions.yml: " + e);
        }
    }
}
