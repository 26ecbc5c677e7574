/*
 * Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta, as a plain class: display name, lore
 * and Paper's enchantment glint override.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private Boolean glint;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    /** A copy, or null when there is none. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /**
     * Gives null when no override is set; Bukkit's returns non-null and wants
     * hasEnchantmentGlintOverride checked first.
     */
    public Boolean getEnchantmentGlintOverride() {
        return glint;
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
