/*
 * A menu file read once: the title, the layout (one string a row, one character a slot) and the
 * items, each placed on every slot that shows its symbol. It answers which action a slot has and
 * which slots an action has, and fills an inventory: render puts every placed item in, paging
 * hides the page buttons that lead nowhere, fill covers an item's slots with the filler (the item
 * whose action is "filler"), or empties them when there is none.
 */
package net.beltaza.settings.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Layout, title and items of a menu.
 */
public final class MenuConfig {

    /** The most rows a chest menu has. / die meisten Reihen einer Truhe. */
    private static final int MAX_REIHEN = 6;

    /** The rows of symbols, each exactly nine long. */
    public record Layout(List<String> zeilen) {

        /** Every slot that shows this symbol, in slot order. */
        public List<Integer> slotsOf(final char symbol) {
            final List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < zeilen.size() * 9; slot++) {
                if (at(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        char at(final int slot) {
            return slot < 0 || slot >= zeilen.size() * 9 ? ' ' : zeilen.get(slot / 9).charAt(slot % 9);
        }
    }

    private final String title;
    private final Layout layout;
    private final Map<String, ItemSpec> byAction;
    private final Map<Character, ItemSpec> bySymbol;

    private MenuConfig(final String title, final Layout layout, final Map<String, ItemSpec> byAction,
            final Map<Character, ItemSpec> bySymbol) {
        this.title = title;
        this.layout = layout;
        this.byAction = byAction;
        this.bySymbol = bySymbol;
    }

    /**
     * Reads a menu file.
     *
     * @param yaml       the file
     * @param layoutPath where the layout is; the title is beside it, the items under {@code items}
     * @param logger     broken entries are reported here
     */
    public static MenuConfig load(final YamlConfiguration yaml, final String layoutPath, final Logger logger) {
        final int punkt = layoutPath.lastIndexOf('.');
        final String title = yaml.getString((punkt < 0 ? "" : layoutPath.substring(0, punkt + 1)) + "title", "");
        final List<String> zeilen = new ArrayList<>();
        for (final String zeile : yaml.getStringList(layoutPath)) {
            if (zeile.length() > 9) {
                logger.warning("Menu layout row '" + zeile + "' is longer than 9 slots - the rest is cut off.");
            }
            zeilen.add(String.format("%-9.9s", zeile));
        }
        if (zeilen.size() > MAX_REIHEN) {
            logger.warning("The menu layout has " + zeilen.size() + " rows - only the first " + MAX_REIHEN + " are used.");
            zeilen.subList(MAX_REIHEN, zeilen.size()).clear();
        }
        if (zeilen.isEmpty()) {
            logger.warning("The menu has no " + layoutPath + " - it shows one empty row.");
            zeilen.add(" ".repeat(9));
        }

        final Map<String, ItemSpec> byAction = new HashMap<>();
        final Map<Character, ItemSpec> bySymbol = new HashMap<>();
        final ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items != null) {
            for (final String key : items.getKeys(false)) {
                final ConfigurationSection section = items.getConfigurationSection(key);
                final ItemSpec spec = section == null ? null : ItemSpec.from(section, key, logger);
                if (spec == null) {
                    continue;
                }
                byAction.put(spec.action(), spec);
                bySymbol.put(spec.symbol(), spec);
            }
        }
        return new MenuConfig(title, new Layout(List.copyOf(zeilen)), byAction, bySymbol);
    }

    public Layout layout() {
        return layout;
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.zeilen().size();
    }

    /** The action of the item placed on this slot, or {@code null}. */
    public String actionAt(final int slot) {
        final ItemSpec spec = bySymbol.get(layout.at(slot));
        return spec == null ? null : spec.action();
    }

    /** The slots of the item with this action; empty when there is none or it is not placed. */
    public List<Integer> slotsOfAction(final String action) {
        final ItemSpec spec = item(action);
        return spec == null ? List.of() : layout.slotsOf(spec.symbol());
    }

    /** The item with this action, or {@code null}. */
    public ItemSpec item(final String action) {
        return byAction.get(action);
    }

    /** Every slot gets the item whose symbol it shows, built with the vars; the others are emptied. */
    public void render(final Inventory inventory, final Map<String, String> vars) {
        for (int slot = 0; slot < rows() * 9; slot++) {
            final ItemSpec spec = bySymbol.get(layout.at(slot));
            inventory.setItem(slot, spec == null ? null : spec.build(vars, null, null));
        }
    }

    /** No previous button on the first page, no next button on the last. */
    public void paging(final Inventory inventory, final int page, final int pages) {
        if (page <= 0) {
            fill(inventory, "previous");
            fill(inventory, "page_previous");
        }
        if (page >= pages - 1) {
            fill(inventory, "next");
            fill(inventory, "page_next");
        }
    }

    /** The slots of the item with this action get the filler instead. */
    public void fill(final Inventory inventory, final String action) {
        final ItemSpec filler = item("filler");
        final ItemStack item = filler == null ? null : filler.build(Map.of(), null, null);
        for (final int slot : slotsOfAction(action)) {
            inventory.setItem(slot, item == null ? null : item.clone());
        }
    }
}
