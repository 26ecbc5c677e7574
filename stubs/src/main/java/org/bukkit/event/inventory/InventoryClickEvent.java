/*
 * Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent. The raw slot counts the
 * top inventory first, then the player's own.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    private boolean top() {
        return rawSlot < getInventory().getSize();
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return top() ? rawSlot : rawSlot - getInventory().getSize();
    }

    public Inventory getClickedInventory() {
        return top() ? getInventory() : getView().getBottomInventory();
    }
}
