/*
 * An inventory menu for one viewer. The subclass says the title, the rows and what goes into the
 * slots, and handles clicks; MenuListener hands them over. The inventory is built in open, not in
 * the constructor, because the subclass's fields are not set while this constructor runs. refresh
 * draws again, and opens a new inventory when the title changed, since a title cannot change in
 * place. With config.yml's menus.placeholderapi on and PlaceholderAPI there, the title and every
 * item name and lore line go through PlaceholderAPI for the viewer after drawing.
 */
package net.beltaza.settings.lib.gui;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.settings.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A menu one player looks at.
 */
public abstract class Menu implements InventoryHolder {

    /** Set by MenuListener at start: PlaceholderAPI is there and menus.placeholderapi is on. */
    static volatile boolean placeholderApi;

    protected final Player viewer;
    private Inventory inventory;
    /** The title the open inventory was built with, before colours. / der Titel des offenen Inventars. */
    private String titel;

    protected Menu(final Player viewer) {
        this.viewer = viewer;
    }

    /** The title, with '&' colour codes. */
    protected abstract String title();

    protected abstract int rows();

    /** Puts the items into {@link #getInventory()}. */
    protected abstract void draw();

    /** A click in this menu's view; it is already cancelled. */
    protected abstract void onClick(InventoryClickEvent event);

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Builds the inventory, draws it and shows it to the viewer. */
    public void open() {
        titel = title();
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(platzhalter(titel)));
        zeichne();
        viewer.openInventory(inventory);
    }

    /** Draws again; a changed title needs a new inventory. */
    public void refresh() {
        if (inventory == null || !title().equals(titel)) {
            open();
        } else {
            zeichne();
        }
    }

    /** Whether the click was in the menu itself, not in the player's own inventory below. */
    protected boolean clickedTopInventory(final InventoryClickEvent event) {
        return event.getClickedInventory() == inventory;
    }

    private void zeichne() {
        draw();
        if (!placeholderApi) {
            return;
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            final ItemStack item = inventory.getItem(slot);
            final ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null) {
                continue;
            }
            if (meta.hasDisplayName()) {
                meta.setDisplayName(platzhalter(meta.getDisplayName()));
            }
            if (meta.getLore() != null) {
                final List<String> lore = new ArrayList<>();
                for (final String line : meta.getLore()) {
                    lore.add(platzhalter(line));
                }
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
        }
    }

    /** Other plugins' placeholders for the viewer, when they are switched on. */
    private String platzhalter(final String text) {
        return placeholderApi ? PlaceholderAPI.setPlaceholders(viewer, text) : text;
    }
}
