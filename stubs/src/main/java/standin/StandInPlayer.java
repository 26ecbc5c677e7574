/*
 * Part of the stand-in game server: a player who typed "join". What the player would see (chat,
 * action bar, sounds, completions) is printed and kept in seen(), with colour codes dropped.
 * Permissions come from the server's table, which the permission stand-in fills.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Inventory own;
    private final List<String> seen = new ArrayList<>();
    private InventoryView open;
    boolean online = true;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.own = new Inventory(null, 36, name);
        this.open = new InventoryView(own, own);
    }

    /** The id an offline-mode server gives a name, the same on every run. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Everything shown to this player so far, one line each. */
    public List<String> seen() {
        return seen;
    }

    void see(String line) {
        seen.add(StandInServer.plain(line));
        server.print("[" + name + "] " + StandInServer.plain(line));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        see("chat: " + message);
    }

    @Override
    public void sendActionBar(String message) {
        see("action bar: " + message);
    }

    @Override
    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
        see("sound: " + sound);
    }

    @Override
    public boolean hasPermission(String node) {
        return Boolean.TRUE.equals(server.permissions(id).get(node));
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        inventory.getViewers().add(this);
        open = new InventoryView(inventory, own);
        return open;
    }

    @Override
    public void closeInventory() {
        open.getTopInventory().getViewers().remove(this);
        open = new InventoryView(own, own);
    }

    @Override
    public InventoryView getOpenInventory() {
        return open;
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> !online ? null : server.tasks().schedule(plugin, t -> {
            if (online) task.accept(t);
            else if (retired != null) retired.run();
        }, 1, 0);
    }
}
