/*
 * Stand-in for Bukkit's org.bukkit.Material: a few item types a menu is made of, plus AIR and
 * one block that is no item, so the checks a menu makes have something to tell apart.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, WATER, ARROW, BOOK, CLOCK, ENDER_PEARL, GRAY_DYE, GRAY_STAINED_GLASS_PANE, LIME_DYE, OAK_DOOR,
    PAPER, SKELETON_SKULL, STONE;

    /** By name, any case, with or without the minecraft: namespace; null when there is none. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != WATER;
    }
}
