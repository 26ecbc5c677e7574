/*
 * One entry under items in a menu file: the layout symbol it stands on, what a click on it means
 * (action, by default the entry's key), its material, name and lore. build turns it into an item
 * with the %placeholders% filled in and the colours applied. from logs and skips an entry that
 * cannot be shown, the way Toggle.from does.
 */
package net.beltaza.settings.lib.gui;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.settings.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A menu item as configured.
 */
public final class ItemSpec {

    private final char symbol;
    private final String action;
    private final Material material;
    private final String name;
    private final List<String> lore;

    private ItemSpec(final char symbol, final String action, final Material material, final String name,
            final List<String> lore) {
        this.symbol = symbol;
        this.action = action;
        this.material = material;
        this.name = name;
        this.lore = lore;
    }

    /** Reads an item, or returns {@code null} (with a warning) if it has no symbol or no usable material. */
    static ItemSpec from(final ConfigurationSection s, final String key, final Logger logger) {
        final String symbol = s.getString("symbol", "");
        if (symbol.isEmpty()) {
            logger.warning("Menu item '" + key + "' has no symbol - it cannot be placed. Skipped.");
            return null;
        }
        final String materialName = s.getString("material", "");
        final Material material = materialName.isBlank() ? null : Material.matchMaterial(materialName);
        if (material == null || material.isAir() || !material.isItem()) {
            logger.warning("Menu item '" + key + "' has no material that can be shown in a menu ('"
                    + materialName + "'). Skipped.");
            return null;
        }
        return new ItemSpec(symbol.charAt(0), s.getString("action", key), material, s.getString("name"),
                List.copyOf(s.getStringList("lore")));
    }

    public char symbol() {
        return symbol;
    }

    public String action() {
        return action;
    }

    /**
     * The item, with each %key% of name and lore filled in and coloured.
     *
     * @param vars     the placeholder values / die Platzhalterwerte
     * @param amount   how many, {@code null} for one
     * @param material replaces the configured material when not {@code null}
     */
    public ItemStack build(final Map<String, String> vars, final Integer amount, final Material material) {
        final ItemStack item = new ItemStack(material != null ? material : this.material, amount == null ? 1 : amount);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (name != null) {
                meta.setDisplayName(Text.chat(Text.apply(name, vars)));
            }
            if (!lore.isEmpty()) {
                meta.setLore(Text.lore(lore.stream().map(line -> Text.apply(line, vars)).toList()));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Whether the name or a lore line holds this text, such as "%status%". */
    public boolean uses(final String token) {
        return (name != null && name.contains(token)) || lore.stream().anyMatch(line -> line.contains(token));
    }
}
