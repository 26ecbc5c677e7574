/*
 * A per-player inventory menu of switches. Switches with layout slots of their own are drawn
 * there. The rest flow through the content slots, one page at a time, and the flowed map records
 * which switch landed in which slot. A click resolves a switch through flowed or the layout
 * action, applies the shared cooldown, and then flips the switch according to its kind. Stored
 * switches change at once. Command and permission switches dispatch commands, possibly on another
 * thread under Folia. They save, announce and redraw only after every command was accepted.
 */
package net.beltaza.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.beltaza.settings.lib.gui.ItemSpec;
import net.beltaza.settings.lib.gui.Menu;
import net.beltaza.settings.lib.gui.MenuConfig;
import net.beltaza.settings.lib.platform.Scheduler;
import net.beltaza.settings.lib.text.LuckPermsCommands;
import net.beltaza.settings.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The settings menu: every available switch in its own slots, and switches
 * without slots of their own flowing through the content slots, page by page.
 * A click runs the switch's work and only changes its look once that worked.
 */
public final class SettingsMenu extends Menu {

    private final SettingsPlugin plugin;
    private final MenuConfig config;
    /**
     * These are the slots of the configured content symbol. The list is empty when that symbol is
     * 0, which turns off both flowing and paging.
     */
    private final List<Integer> contentSlots;
    /**
     * Keyed by an item's action; gives the material and glow to use for each on/off state.
     */
    private final Map<String, SwitchLook> looks;
    /**
     * Zero-based; draw clamps it into the current page count, so it stays valid when switches
     * become unavailable and the page count shrinks.
     */
    private int page;

    /** Content slot -> id of the switch that flowed into it on this page. */
    private final Map<Integer, String> flowed = new HashMap<>();

    public SettingsMenu(Player viewer, SettingsPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        SettingsPlugin.MenuSetup setup = plugin.menuSetup();
        this.config = setup.config();
        this.contentSlots = setup.content() == 0 ? List.of() : config.layout().slotsOf(setup.content());
        this.looks = setup.looks();
    }

    @Override
    protected String title() {
        // The page count is worked out here as well, because the title can be asked before draw
        // clamps page. With page 0 and 2 pages, the title shows 1 and 2.
        List<Toggle> flowing = nachruecker();
        return Text.apply(config.title(), Map.of(
                "page", String.valueOf(Math.min(page, seiten(flowing) - 1) + 1),
                "max_page", String.valueOf(seiten(flowing))));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    /** Available switches that have an item but no slots of their own in the layout. */
    private List<Toggle> nachruecker() {
        // Without content slots nothing can flow, so switches lacking slots of their own are not
        // shown at all.
        if (contentSlots.isEmpty()) return List.of();
        List<Toggle> flowing = new ArrayList<>();
        for (Toggle toggle : plugin.toggles().values()) {
            ItemSpec spec = config.item(toggle.id());
            if (spec != null && plugin.available(toggle) && config.layout().slotsOf(spec.symbol()).isEmpty()) {
                flowing.add(toggle);
            }
        }
        return flowing;
    }

    private int seiten(List<Toggle> flowing) {
        if (contentSlots.isEmpty() || !SettingsPlugin.hasNextButton(config)) return 1;
        // This is ceiling division: 10 flowing switches over 7 content slots give (10+6)/7 = 2
        // pages, and none give at least 1. Without a next button only the first page is reachable,
        // so the count stays 1.
        return Math.max(1, (flowing.size() + contentSlots.size() - 1) / contentSlots.size());
    }

    @Override
    protected void draw() {
        List<Toggle> flowing = nachruecker();
        int seiten = seiten(flowing);
        page = Math.max(0, Math.min(page, seiten - 1));

        Map<String, String> vars = Map.of("player", viewer.getName(), "page", String.valueOf(page + 1), "max_page", String.valueOf(seiten));
        // The layout is rendered first and switch items are set afterwards, so switch items
        // overwrite whatever the layout put in their slots.
        config.render(getInventory(), vars);
        config.paging(getInventory(), page, seiten);

        for (Toggle toggle : plugin.toggles().values()) {
            ItemSpec spec = config.item(toggle.id());
            if (spec == null) continue;
            // Unavailable switches get their slots filled instead of a switch item.
            if (!plugin.available(toggle)) {
                config.fill(getInventory(), toggle.id());
                continue;
            }
            List<Integer> slots = config.layout().slotsOf(spec.symbol());
            if (slots.isEmpty()) continue; // flows through the content slots below
            ItemStack item = schalterBild(toggle, spec);
            // Each slot gets its own clone, so the slots never share one ItemStack instance.
            for (int slot : slots) getInventory().setItem(slot, item.clone());
        }

        // The flowing switches of the current page, one per content slot.
        flowed.clear();
        // With 7 content slots, page 1 starts at flowing index 7 and stops at the end of the list.
        int first = page * contentSlots.size();
        for (int i = 0; i < contentSlots.size() && first + i < flowing.size(); i++) {
            Toggle toggle = flowing.get(first + i);
            int slot = contentSlots.get(i);
            getInventory().setItem(slot, schalterBild(toggle, config.item(toggle.id())));
            flowed.put(slot, toggle.id());
        }
    }

    /**
     * Builds the item from the viewer's live state. It fills %player%, %status%, %color% and
     * %action%, and takes the material from the look registered for the item's action, if there is
     * one.
     */
    private ItemStack schalterBild(Toggle toggle, ItemSpec spec) {
        boolean state = plugin.state(toggle, viewer);
        SwitchLook look = looks.get(spec.action());
        ItemStack item = spec.build(Map.of(
                "player", viewer.getName(),
                "status", plugin.status(state),
                "color", plugin.statusColor(state),
                "action", plugin.action(state)), null,
                look == null ? null : look.material(state));
        // If the item's text does not show %status% itself, the state lore is appended so the
        // state stays visible.
        boolean addLore = !spec.uses("%status%");
        boolean glow = look != null && look.glow(state);
        if (addLore || glow) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (addLore) {
                    List<String> lore = meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.addAll(Text.lore(plugin.stateLore(state)));
                    meta.setLore(lore);
                }
                if (glow) meta.setEnchantmentGlintOverride(true);
                item.setItemMeta(meta);
            }
        }
        return item;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        // Flowed switches are checked first; any other slot falls back to the action the layout
        // assigns to it.
        String id = flowed.get(event.getSlot());
        if (id == null) id = config.actionAt(event.getSlot());
        if (id == null) return;

        Toggle toggle = plugin.toggles().get(id);
        if (toggle == null) {
            blaettere(id); // not a switch: a page button turns the page, anything else does nothing
            return;
        }
        if (!plugin.available(toggle)) return;

        // The cooldown is marked before the switch's work runs, so attempts that the server later
        // refuses still count toward it.
        long cooldown = plugin.cooldownLeft(viewer);
        if (cooldown > 0) {
            plugin.send(viewer, "cooldown", Map.of("time", String.valueOf(cooldown)));
            plugin.cue(viewer, "deny");
            return;
        }
        plugin.markCooldown(viewer);

        switch (toggle.kind()) {
            case COMMAND -> {
                boolean state = plugin.state(toggle, viewer);
                List<String> commands = new ArrayList<>();
                // The state is read once here, and the commands chosen are those for the opposite,
                // new state.
                for (String raw : toggle.commands(!state)) {
                    commands.add(Text.apply(LuckPermsCommands.useUuid(raw), Map.of(
                            "player", viewer.getName(),
                            "uuid", viewer.getUniqueId().toString())));
                }
                // The new state is stored and announced only when no command was refused.
                // Otherwise the player gets toggle-failed, each refused command is logged, and
                // nothing is stored.
                Consumer<List<String>> result = failed -> {
                    if (!failed.isEmpty()) {
                        plugin.send(viewer, "toggle-failed", toggle.messageValues());
                        for (String command : failed) {
                            plugin.getLogger().warning("Settings: /" + command + " was refused. Is the plugin that owns this switch installed?");
                        }
                        return;
                    }
                    plugin.store().set(viewer.getUniqueId(), toggle.id(), !state);
                    plugin.meldeUmgelegt(viewer, toggle, !state);
                    redrawShortly();
                };
                // Console switches run their commands as the console, the rest as the player.
                if (toggle.console()) konsoleAlle(commands, result);
                else {
                    List<String> failed = new ArrayList<>();
                    // Player commands run right away on this thread, so the result is handled
                    // before onClick returns.
                    for (String command : commands) if (!viewer.performCommand(command)) failed.add(command);
                    result.accept(failed);
                }
            }
            case STORED -> {
                // Stored switches flip their saved value, or the default when nothing is saved. No
                // command is involved, so the menu is refreshed at once.
                boolean on = !plugin.store().state(viewer.getUniqueId(), toggle.id(), toggle.defaultOn());
                plugin.store().set(viewer.getUniqueId(), toggle.id(), on);
                plugin.meldeUmgelegt(viewer, toggle, on);
                refresh();
            }
            case PERMISSION -> {
                boolean on = !toggle.isOn(viewer);
                // Turning on grants the permission only when granting turns the switch on. For a
                // switch that granting turns off, turning it on revokes instead.
                boolean add = on == toggle.grantTurnsOn();
                String command = Text.apply(LuckPermsCommands.useUuid(add ? plugin.grantCommand() : plugin.revokeCommand()), Map.of(
                        "player", viewer.getName(),
                        "uuid", viewer.getUniqueId().toString(),
                        "permission", toggle.permission()));
                konsole(command, ok -> {
                    if (!ok) {
                        plugin.send(viewer, "toggle-failed", toggle.messageValues());
                        plugin.getLogger().warning("Settings: the server refused `" + command + "`. Permission toggles need a permission plugin; which command they use is permission-commands.grant in settings.yml.");
                        return;
                    }
                    plugin.meldeUmgelegt(viewer, toggle, on);
                    redrawShortly();
                });
            }
        }
    }

    private boolean blaettere(String action) {
        // Returns true for any paging action, even at the first or last page, so those clicks are
        // consumed without moving.
        int by = switch (action) {
            case "next", "page_next" -> 1;
            case "previous", "page_previous" -> -1;
            default -> 0;
        };
        if (by == 0) return false;
        int seiten = seiten(nachruecker());
        int page = this.page + by;
        if (page >= 0 && page < seiten) {
            this.page = page;
            refresh();
        }
        return true;
    }

    private void konsole(String command, Consumer<Boolean> result) {
        // Wraps a single command; ok is true when nothing was refused.
        konsoleAlle(List.of(command), list -> result.accept(list.isEmpty()));
    }

    /**
     * Runs the commands as the console in the given order and hands the refused
     * ones to {@code result}.
     */
    private void konsoleAlle(List<String> commands, Consumer<List<String>> result) {
        // On Folia the commands run on the global region; the result comes back on the player's thread.
        if (!Scheduler.folia()) {
            // Off Folia the commands run and report back on the current thread.
            result.accept(ausfuehren(commands));
            return;
        }
        Scheduler.global(plugin, () -> {
            List<String> failed = ausfuehren(commands);
            Scheduler.atEntity(plugin, viewer, () -> result.accept(failed));
        });
    }

    /** Returns the commands the server refused. */
    private static List<String> ausfuehren(List<String> commands) {
        List<String> failed = new ArrayList<>();
        for (String command : commands) {
            // A false result from dispatchCommand is treated as refused, whether or not the
            // command exists.
            if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) failed.add(command);
        }
        return failed;
    }

    private void redrawShortly() {
        // Two ticks later, on the viewer's entity thread, the menu redraws only if the player is
        // still online and still viewing this inventory.
        Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, viewer, () -> {
            if (viewer.isOnline() && getInventory().getViewers().contains(viewer)) refresh();
        }), 2L);
    }
}
