/*
 * Stand-in for Bukkit's org.bukkit.inventory.Inventory, as a plain class: slots, holder, viewers.
 * It also keeps its title and counts its changes, so the stand-in server can show what changed.
 */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();
    private int changes;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
        changes++;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Who has it open; the stand-in server keeps this list. */
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    /** Stand-in only: the title it was created with. */
    public String getTitle() {
        return title;
    }

    /** Stand-in only: how often a slot was set. */
    public int changes() {
        return changes;
    }
}
