/*
 * Holds each player's own switch values in memory and persists them under the settings namespace
 * of a Storage. Every change marks the player dirty. A save copies the dirty players, or all of
 * them, into plain string maps on the calling thread. It then writes those maps either on that
 * thread or on a single writer thread. A failed write sets writeFailed, so the next save writes
 * everything. load first moves the old settingsdata.yml into the storage, and shutdown does a last
 * synchronous full save before closing the storage.
 */
package net.beltaza.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.settings.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * What players have set for themselves, kept in memory and written to the
 * storage either on a single writer thread or right away.
 */
public final class SettingsStore {

    private static final String NS = "settings";

    private final Plugin plugin;
    private final Storage storage;

    /**
     * Maps player to switch id to value. A player's map can end up empty after forget, and the
     * next save then deletes that player's entry.
     */
    private final Map<UUID, Map<String, Boolean>> byPlayer = new HashMap<>();
    private final Set<UUID> dirty = new HashSet<>(); // changed since the last save
    /**
     * A single thread means queued saves reach the storage in the order they were submitted.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKSettings-Save"));
    /** True when the last save failed - the next one then writes everything. */
    private volatile boolean writeFailed;

    public SettingsStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public int size() {
        return byPlayer.size();
    }

    public Boolean find(UUID player, String toggle) {
        Map<String, Boolean> own = byPlayer.get(player);
        return own == null ? null : own.get(toggle);
    }

    public boolean state(UUID player, String toggle, boolean fallback) {
        Boolean saved = find(player, toggle);
        return saved == null ? fallback : saved;
    }

    public void set(UUID player, String toggle, boolean on) {
        // A LinkedHashMap keeps each player's switches in the order they were first set, and that
        // is the order they are written in.
        byPlayer.computeIfAbsent(player, id -> new LinkedHashMap<>()).put(toggle, on);
        dirty.add(player);
    }

    /** Only the players that have a stored value for this switch. */
    public Map<UUID, Boolean> all(String toggle) {
        Map<UUID, Boolean> out = new LinkedHashMap<>();
        byPlayer.forEach((player, own) -> {
            Boolean state = own.get(toggle);
            if (state != null) out.put(player, state);
        });
        return out;
    }

    /** Drops the stored value of one switch. */
    public void forget(UUID player, String toggle) {
        Map<String, Boolean> own = byPlayer.get(player);
        // The player is marked dirty only when a value was actually removed.
        if (own != null && own.remove(toggle) != null) dirty.add(player);
    }

    /**
     * Reads all stored settings, after moving the old settingsdata.yml into
     * the storage.
     */
    public void load() {
        byPlayer.clear();
        dirty.clear();

        // The old file is migrated before readAll, so the moved players are loaded in the same
        // pass.
        uebernehmeAlteDatei();

        int rejected = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            final UUID player;
            try {
                // Keys that are not UUIDs are counted and skipped, so one bad entry never stops
                // the load.
                player = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException keineUuid) {
                rejected++;
                continue;
            }
            Map<String, Boolean> own = new LinkedHashMap<>();
            for (Map.Entry<String, String> option : entry.getValue().entrySet()) {
                // Boolean.parseBoolean reads anything other than "true", ignoring case, as false.
                own.put(option.getKey(), Boolean.parseBoolean(option.getValue()));
            }
            if (!own.isEmpty()) byPlayer.put(player, own);
        }
        plugin.getLogger().info("Loaded settings for " + byPlayer.size() + " players"
                + (rejected > 0 ? " (" + rejected + " unreadable entries skipped)" : "") + ".");
    }

    /**
     * Writes changed players, or all of them; players without settings are deleted.
     *
     * @param full true = write every player, not just the changed ones
     * @param sync true = write on this thread, false = on the writer thread
     */
    public void save(boolean full, boolean sync) {
        if (writeFailed) full = true; // last save failed - write everything
        if (!full && dirty.isEmpty()) return;

        Map<String, Map<String, String>> write = new LinkedHashMap<>();
        List<String> empty = new ArrayList<>();
        // The snapshot is built here on the caller's thread, so the writer thread works only on
        // these fresh string maps and never touches byPlayer.
        for (Map.Entry<UUID, Map<String, Boolean>> entry : byPlayer.entrySet()) {
            if (!full && !dirty.contains(entry.getKey())) continue;
            final String key = entry.getKey().toString();
            if (entry.getValue().isEmpty()) {
                empty.add(key);
            } else {
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                entry.getValue().forEach((toggle, on) -> fields.put(toggle, String.valueOf(on)));
                write.put(key, fields);
            }
        }
        // Dirty is cleared before the write finishes. If that write fails, writeFailed turns the
        // next save into a full one, so no change is lost.
        dirty.clear();

        Runnable task = () -> schreibe(write, empty);
        if (sync) task.run();
        else writer.execute(task);
    }

    private void schreibe(Map<String, Map<String, String>> write, List<String> empty) {
        try {
            write.forEach((key, fields) -> storage.write(NS, key, fields));
            empty.forEach(key -> storage.delete(NS, key));
            storage.flush();
            // Only a fully successful write, including the flush, clears the flag.
            writeFailed = false;
        } catch (RuntimeException fehler) {
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save player settings - will retry on the next save", fehler);
        }
    }

    public void shutdown() {
        // Already queued writes get up to 10 seconds to finish first, so none of their older
        // snapshots lands after the final save, which then runs synchronously before the storage
        // is closed.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Settings save did not finish within 10s.");
            }
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        save(true, true);
        storage.close();
    }

    /**
     * Moves the players of the old data/settingsdata.yml into the storage and
     * renames the file afterwards.
     */
    private void uebernehmeAlteDatei() {
        File old = new File(plugin.getDataFolder(), "data/settingsdata.yml");
        if (!old.exists()) return;
        ConfigurationSection players = YamlConfiguration.loadConfiguration(old).getConfigurationSection("players");
        int moved = 0;
        if (players != null) {
            for (String id : players.getKeys(false)) {
                ConfigurationSection own = players.getConfigurationSection(id);
                if (own == null) continue;
                try {
                    // Entries that are not UUIDs are left out of the migration.
                    UUID.fromString(id);
                } catch (IllegalArgumentException keineUuid) {
                    continue;
                }
                Map<String, String> fields = new LinkedHashMap<>();
                // Values go through getBoolean, so anything that is not a boolean is moved as
                // false.
                for (String toggle : own.getKeys(false)) fields.put(toggle, String.valueOf(own.getBoolean(toggle)));
                if (fields.isEmpty()) continue;
                storage.write(NS, id, fields);
                moved++;
            }
        }
        // The storage is flushed before the rename, so the file is marked as moved only after its
        // players were written.
        storage.flush();
        // Renamed so the move does not run again on the next start.
        if (!old.renameTo(new File(old.getParentFile(), "settingsdata.yml.migrated"))) {
            plugin.getLogger().warning("settingsdata.yml konnte nicht umbenannt werden - der Umzug liefe beim naechsten Start noch einmal.");
        }
        plugin.getLogger().info("Moved " + moved + " player records out of the old settingsdata.yml.");
    }
}
