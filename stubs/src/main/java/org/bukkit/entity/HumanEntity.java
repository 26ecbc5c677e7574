/*
 * Stand-in for Bukkit's org.bukkit.entity.HumanEntity: an entity that can look into inventories.
 */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** Never null: with no inventory open, the top one is the player's own. */
    InventoryView getOpenInventory();
}
