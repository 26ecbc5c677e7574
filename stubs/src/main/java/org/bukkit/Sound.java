/*
 * Stand-in for Bukkit's org.bukkit.Sound: the sounds a menu plays, by their Bukkit names.
 */
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN,
    ENTITY_VILLAGER_NO,
    UI_BUTTON_CLICK
}
