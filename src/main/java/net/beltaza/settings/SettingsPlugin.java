/*
 * Runs the /settings menu of per-player toggles. start reads config.yml and menu-settings.yml into
 * read-only toggle maps and a MenuSetup, opens the SettingsStore, hands over TPA choices, starts
 * the autosave and registers the menu and command-guard listeners. The config pass first applies
 * one-time rewrites of shipped defaults (revoke command, mute nodes, TPA switches, confirm-menu
 * text), so the toggles parsed afterwards already reflect them. reload repeats that pass and the
 * hand-over, then closes open SettingsMenu views. While running, menus call state, available,
 * cooldownLeft and the per-state texts, and state dispatches on the toggle kind to a permission
 * check, the store, or a placeholder read that also resyncs the store.
 */
package net.beltaza.settings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.settings.lib.config.ConfigFile;
import net.beltaza.settings.lib.gui.ItemSpec;
import net.beltaza.settings.lib.gui.MenuConfig;
import net.beltaza.settings.lib.gui.MenuListener;
import net.beltaza.settings.lib.gui.Menus;
import net.beltaza.settings.lib.platform.Scheduler;
import net.beltaza.settings.lib.sound.Sounds;
import net.beltaza.settings.lib.storage.StorageFactory;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * /settings — an inventory menu of per-player toggles.
 *
 * <p>Keys may be different plugins' command words (switches for the rest of
 * this server). {@code block-direct-use} leaves only the menu path open.
 */
public final class SettingsPlugin extends SettingsBase {

    /**
     * Checked in both onCommand and onTabComplete, so reload is neither run nor suggested to a
     * sender without this node.
     */
    private static final String RELOAD_PERMISSION = "sksettings.reload";

    /**
     * Keyed by toggle id in config order. Each load replaces the whole map and never changes it in
     * place, so a volatile read always gets a complete map.
     */
    private volatile Map<String, Toggle> toggles = Map.of();
    /**
     * Maps a command word to the block-direct-use toggle that owns it. Only toggles with console:
     * true are added, and a word listed by two toggles maps to the later one.
     */
    private volatile Map<String, Toggle> eigeneBefehle = Map.of();
    /** menu-settings.yml and everything read from it, swapped as one. */
    private volatile MenuSetup menu;

    /** Menu layout, content symbol and the look of each switch, read once at load. */
    record MenuSetup(MenuConfig config, char content, Map<String, SwitchLook> looks) {
    }

    /**
     * Created once in start and not replaced on reload. It is null before start, which
     * uebertrageTpaStellungen and stop both check for.
     */
    private SettingsStore store;
    private String permissionGrantCommand;
    private String permissionRevokeCommand;
    private boolean papi;
    /**
     * Null when the save interval is zero or negative, and cleared in stop after it is cancelled.
     */
    private Scheduler.Task saveTask;
    private Sounds sounds;
    /**
     * Zero means no cooldown: cooldownLeft then returns 0 and markCooldown records nothing.
     */
    private long cooldownMillis;
    /** Per player, when their last click was. */
    private final Map<UUID, Long> letzterKlick = new ConcurrentHashMap<>();
    /** TPA switches moved over to SKTpa whose stored choices still have to be handed over. */
    private final Set<String> tpaUmgestellt = new LinkedHashSet<>();
    /**
     * Compared with the trimmed revoke value, and only this exact text is swapped for
     * NEUES_REVOKE.
     */
    private static final String ALTES_REVOKE = "lp user %player% permission unset %permission%";
    private static final String NEUES_REVOKE = "lp user %uuid% permission set %permission% false";

    /** The block-direct-use toggle that owns this command word, or null. */
    Toggle toggleOwning(String commandWord) {
        // Null for any word no toggle owns, including the words of block-direct toggles without
        // console: true, which leseKonfiguration skipped.
        return eigeneBefehle.get(commandWord);
    }

    /** The permission that lets someone with a switch off run other plugins' commands anyway. */
    String commandBypassPermission() {
        // Read from the live config on every call, so a reload takes effect at once. The default
        // node applies while the key is absent.
        return config().yaml().getString("permissions.command-bypass", "sksettings.command-bypass");
    }

    /**
     * Order matters here. The config pass runs before the store exists because StorageFactory
     * reads the storage section. The TPA hand-over needs both the loaded store and the
     * tpaUmgestellt set that this pass fills.
     */
    @Override
    protected void start() {
        leseKonfiguration();

        store = new SettingsStore(this, StorageFactory.baue(this,
                config().yaml().getConfigurationSection("storage")));
        // Loaded before the hand-over, so store.all sees the stored choices of any TPA toggles
        // that were just switched over.
        store.load();
        uebertrageTpaStellungen();
        startSaveTask();

        // Only presence is checked, not whether the plugin is enabled. fremderZustand reads state
        // placeholders only while this flag is true.
        papi = getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (papi) {
            if (SettingsPlaceholders.register(this))
                getLogger().info("PlaceholderAPI hooked: %sksettings_<toggle>% is available.");
            else
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
        }

        // Counts every parsed toggle, including ones that available later hides.
        getLogger().info("Settings menu: " + toggles.size() + " toggles.");

        // Listeners are registered only here, and reload does not register them again.
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandGuard(this), this);
    }

    /** Parse config.yml and menu-settings.yml into the live fields. */
    private void leseKonfiguration() {
        // The grant default applies only when the key is absent. The revoke value goes through
        // upgradeRevoke, which may save config.yml.
        permissionGrantCommand = config().yaml().getString("permission-commands.grant",
                "lp user %uuid% permission set %permission% true");
        permissionRevokeCommand = upgradeRevoke();
        // Both rewrites edit the in-memory config and may save it, so they run before the toggles
        // section is read below.
        stelleStummrechteUm();
        stelleTpaSchalterUm();

        // Fixes the tpa_confirm_menu text in menu-settings.yml first, then reloads the file if it changed.
        ConfigFile menuFile = new ConfigFile(this, "menu-settings.yml").load(true, "items");
        // A second ConfigFile is loaded only when the text fix rewrote the file on disk, so the
        // YAML parsed next matches what was written.
        if (berichtigeBestaetigungsText(menuFile.file()))
            menuFile = new ConfigFile(this, "menu-settings.yml").load(true, "items");
        MenuConfig menuConfig = MenuConfig.load(menuFile.yaml(), "menu.layout", getLogger());
        // The content symbol is checked against the layout just parsed; inhaltsSymbol returns 0
        // for a single-page menu.
        MenuSetup neuesMenu = new MenuSetup(menuConfig,
                inhaltsSymbol(menuFile.yaml().getString("menu.content-symbol", "#"), menuConfig),
                SwitchLook.read(menuFile.yaml().getConfigurationSection("items"), getLogger()));

        // Built locally and published only after the loop, so a skipped or faulty entry never
        // shows up in a half-filled live map.
        Map<String, Toggle> neueToggles = new LinkedHashMap<>();
        Map<String, Toggle> neueEigene = new LinkedHashMap<>();
        ConfigurationSection section = config().yaml().getConfigurationSection("toggles");
        if (section != null) {
            // getKeys(false) keeps the file order, and the LinkedHashMap carries that order into
            // the menu.
            for (String id : section.getKeys(false)) {
                Toggle t = Toggle.from(section.getConfigurationSection(id), id, getLogger());
                // When Toggle.from returns null, only this entry is skipped and the other toggles
                // still load.
                if (t == null) continue;
                // A block-direct toggle without console is still put into toggles and shown in the
                // menu; only its command-word blocking is dropped below.
                neueToggles.put(id, t);
                if (t.blockDirect()) {
                    if (!t.console()) {
                        getLogger().warning("Toggle '" + id
                                + "' has block-direct-use without console: true. Ignored - it would block its own menu button. Set console: true to use it.");
                        continue;
                    }
                    // Every command word of the toggle is claimed. A later toggle with the same
                    // word overwrites the earlier entry.
                    for (String word : t.commandWords()) neueEigene.put(word, t);
                }
            }
        }
        // Swapped in at once, so readers never see a half-built map.
        toggles = Collections.unmodifiableMap(neueToggles);
        eigeneBefehle = Collections.unmodifiableMap(neueEigene);
        // The menu is published after the toggle maps. The three fields are separate volatiles, so
        // a reader between these writes can see the new toggles with the old menu.
        menu = neuesMenu;
        // Both reports read the fields just published, so they must run after the swap.
        meldeVerborgene();
        meldeSeiten(neuesMenu);
        // A new Sounds instance is built on every pass and handed to MenuListener, so the listener
        // and cue use the same sounds.
        sounds = new Sounds(config().yaml().getConfigurationSection("sounds"));
        MenuListener.useSounds(this, sounds);
        // Negative seconds are clamped to 0. For example, seconds: 2 gives 2000 ms, and enabled:
        // false gives 0 whatever the seconds value is.
        cooldownMillis = config().yaml().getBoolean("cooldown.enabled", true)
                ? Math.max(0, config().yaml().getLong("cooldown.seconds", 1)) * 1000L
                : 0;
    }

    /** Re-read config.yml and menu-settings.yml, then close every open menu. */
    public void reload() {
        // The file is re-read first, so leseKonfiguration and its one-time rewrites work on the
        // current disk contents.
        reloadConfigFile();
        leseKonfiguration();
        // Hands over the choices of switches rewritten during this reload; with none rewritten it
        // returns at once.
        uebertrageTpaStellungen();
        // Open settings menus are closed because they were built from the old toggles and layout.
        Menus.closeAll(this, holder -> holder instanceof SettingsMenu);
    }

    /** Stop the autosave task and shut the store down. */
    @Override
    protected void stop() {
        // Cancelled before the store shuts down, so no timer flush runs against a store that has
        // already been shut down.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        // The store is still null if start did not get as far as creating it.
        if (store != null) store.shutdown();
    }

    /** Periodic autosave so a hard crash doesn't lose much progress. */
    private void startSaveTask() {
        // The default is 300 seconds when the key is absent.
        long seconds = config().yaml().getLong("data.save-interval-seconds", 300);
        if (seconds <= 0) return; // 0 disables the periodic save
        // Bukkit runs 20 ticks per second, so 300 s becomes 6000 ticks. That value is used both as
        // the first delay and as the period.
        long ticks = seconds * 20L;
        // The timer task only flushes the store.
        saveTask = Scheduler.timer(this, () -> store.save(false, false), ticks, ticks);
    }

    /**
     * Read the revoke command, upgrading the old {@code unset} default in place.
     *
     * <p>Only this exact old default is rewritten; any other value is left as it is.
     */
    private String upgradeRevoke() {
        String raw = config().yaml().getString("permission-commands.revoke", NEUES_REVOKE);
        // Surrounding whitespace is ignored in the comparison, so the old text with stray spaces
        // is upgraded too.
        if (raw != null && ALTES_REVOKE.equals(raw.trim())) {
            // Written back and saved so the upgrade persists, which means the log line appears
            // only on the first load.
            config().yaml().set("permission-commands.revoke", NEUES_REVOKE);
            config().save();
            getLogger().info("permission-commands.revoke was still the old `unset` form, which cannot switch a toggle off when the permission comes from a group or from op. Updated to `set ... false`.");
            return NEUES_REVOKE;
        }
        // A null or empty value falls back to NEUES_REVOKE. A value made only of spaces is
        // returned as it is.
        return raw != null && !raw.isEmpty() ? raw : NEUES_REVOKE;
    }

    /** Per toggle: the old mute permission node and the node it is switched to. */
    private static final String[][] ALTE_STUMMRECHTE = {
            {"join_messages", "skannounce.mute-join", "skwelcome.mute"},
            {"kill_messages", "skannounce.mute-kill", "skdeathmessages.mute"},};

    /** The core plugin that can host other plugins as modules. */
    private static final String CORE = "SKEconomy";

    /**
     * For each pair in ALTE_STUMMRECHTE, replaces a toggle's permission only when it equals the
     * old node after trimming. For example, kill_messages holding the old kill node gets the new
     * one, while any other node is kept.
     */
    private void stelleStummrechteUm() {
        // Nothing is changed while the plugin looked up here is loaded, or when config.yml has no
        // toggles section.
        if (getServer().getPluginManager().getPlugin("SKAnnounce") != null) return;
        ConfigurationSection section = config().yaml().getConfigurationSection("toggles");
        if (section == null) return;

        List<String> geaendert = new ArrayList<>();
        for (String[] paar : ALTE_STUMMRECHTE) {
            ConfigurationSection toggle = section.getConfigurationSection(paar[0]);
            String gelesen = toggle == null ? null : toggle.getString("permission");
            // EXACTLY this node: an own value is never replaced.
            if (gelesen == null || !paar[1].equals(gelesen.trim())) continue;
            toggle.set("permission", paar[2]);
            geaendert.add(paar[0] + " -> " + paar[2]);
        }
        // The save is skipped when nothing changed or when the file on disk does not parse as
        // YAML; the in-memory change still applies for this run.
        if (geaendert.isEmpty() || !lesbar(config().file())) return;
        config().save();
        getLogger().info("Switched " + String.join(", ", geaendert) + " in "
                + config().realPath() + ". The old skannounce.mute-* nodes belong to the"
                + " EconomySMP setup - no standalone plugin reads them, so those switches changed nothing.");
    }


    /**
     * Whether this toggle is shown.
     *
     * <p>It is when it has no requirement, when the required plugin is enabled in a high
     * enough version, or when SKEconomy hosts the required plugin as an enabled module.
     */
    public boolean available(Toggle toggle) {
        if (toggle.requiresPlugin().isEmpty()) return true;

        // The required plugin must be enabled and pass mindestens. For example, requiring 1.2 with
        // 1.10 installed passes, because the parts compare as numbers, not as text.
        Plugin plugin = getServer().getPluginManager().getPlugin(toggle.requiresPlugin());
        if (plugin != null && plugin.isEnabled()
                && mindestens(plugin.getDescription().getVersion(), toggle.requiresVersion()))
            return true;

        // Falls back to the core-module check, which covers a required plugin that is missing,
        // disabled or too old.
        return imCore(toggle);
    }

    /** Whether SKEconomy owns this toggle's plugin and counts it as enabled. */
    private boolean imCore(Toggle toggle) {
        Plugin core = getServer().getPluginManager().getPlugin(CORE);
        if (core == null || !core.isEnabled()) return false;
        // Looked up by name through reflection; any failure counts as "not there".
        Object module;
        try {
            // Calls a static module(String) on the core's class with a null receiver. A missing
            // method, an instance method or a thrown exception all end in false.
            module = core.getClass().getMethod("module", String.class).invoke(null, toggle.requiresPlugin());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
        // A non-null module that is a Plugin must be enabled; any other non-null object counts as
        // present.
        if (module == null || module instanceof Plugin p && !p.isEnabled()) return false;
        // Non-command toggles need only the module. Command toggles also need their command to be
        // owned by the core.
        if (toggle.kind() != Toggle.Kind.COMMAND) return true;

        // The module exists - is the core also the one running this command?
        PluginCommand command = getServer().getPluginCommand(toggle.commandWord());
        // Compared by identity with the core instance, so a command word registered by another
        // plugin gives false.
        return command != null && command.getPlugin() == core;
    }

    /** Logs one line for each toggle that is hidden because its required plugin is missing or too old. */
    private void meldeVerborgene() {
        for (Toggle toggle : toggles.values()) {
            if (toggle.requiresPlugin().isEmpty()) continue;
            Plugin other = getServer().getPluginManager().getPlugin(toggle.requiresPlugin());
            String installed = other == null ? null : other.getDescription().getVersion();
            // A toggle that passes the version check or is hosted by the core is not reported. The
            // message names the installed version, or says the plugin is not installed.
            if ((other != null && mindestens(installed, toggle.requiresVersion()))
                    || imCore(toggle)) continue;
            getLogger().info("Toggle '" + toggle.id() + "' is hidden from /settings: it needs "
                    + toggle.requiresPlugin()
                    + (toggle.requiresVersion().isEmpty() ? "" : " " + toggle.requiresVersion() + " or newer")
                    + (other == null ? ", which is not installed." : ", this server has " + installed + "."));
        }
    }

    /**
     * Whether {@code installed} is at least {@code required}.
     *
     * <p>Both are read as plain version numbers (see {@link #zahlen}). A missing numeric part
     * counts as zero, so {@code "1.0"} satisfies {@code "1.0.0"}. No requirement always passes;
     * an unknown installed version never does.
     */
    static boolean mindestens(String installed, String required) {
        if (required == null || required.isEmpty()) return true;
        if (installed == null) return false;

        int[] has = zahlen(installed);
        int[] need = zahlen(required);
        // Walks the longer of the two arrays, treating missing parts as zero, and the first
        // differing part decides. For example, 1.0.10 against 1.0.9 compares 10 with 9 and passes,
        // while 1.0 against 1.0.0 ends equal.
        for (int i = 0; i < Math.max(has.length, need.length); i++) {
            int a = i < has.length ? has[i] : 0;
            int b = i < need.length ? need[i] : 0;
            if (a != b) return a > b;
        }
        // All parts equal counts as satisfied.
        return true;
    }

    /**
     * The numeric parts of a version string: leading non-digits are skipped, and reading
     * stops at the first character that is neither a digit nor a dot.
     */
    private static int[] zahlen(String version) {
        // For example, v1.2.3-SNAPSHOT becomes 1.2.3-SNAPSHOT here, and the loop below stops at
        // the dash, leaving 1.2.3.
        String s = version.trim().replaceFirst("^[^0-9]+", "");
        int ende = 0;
        while (ende < s.length() && (Character.isDigit(s.charAt(ende)) || s.charAt(ende) == '.')) ende++;

        List<Integer> teile = new ArrayList<>();
        // Empty pieces from doubled dots are skipped and split drops trailing ones, so 1..2. reads
        // as [1, 2].
        for (String stueck : s.substring(0, ende).split("\\.")) {
            if (stueck.isEmpty()) continue;
            try {
                teile.add(Integer.parseInt(stueck));
            } catch (NumberFormatException zuLang) {
                // A piece too large for an int ends the parse, keeping the parts read so far.
                break;
            }
        }
        // A string with no digits gives an empty array, which mindestens treats as all zeros.
        return teile.stream().mapToInt(Integer::intValue).toArray();
    }


    /** A TPA switch that is moved from a stored toggle over to SKTpa's command. */
    private record TpaSchalter(String id, String symbol, String befehl, String platzhalter,
                               String option, String typ, boolean umgekehrt) {
    }

    /** tpa_auto_accept is not listed: it is already a command toggle and only gets its state placeholder. */
    private static final List<TpaSchalter> TPA_SCHALTER = List.of(
            new TpaSchalter("tpa_requests", "r", "tpatoggle",
                    "%sktpa_accept_tpa%", "accept-tpa", "TPA", false),
            new TpaSchalter("tpa_here_requests", "s", "tpaheretoggle",
                    "%sktpa_accept_tpahere%", "accept-tpahere", "TPAHERE", false),
            new TpaSchalter("tpa_confirm_menu", "u", "tpaconfirm",
                    "%sktpa_confirm_menu%", "skip-confirm-menu", null, true));

    /**
     * The plugin whose commands and player storage the TPA switches are moved to.
     */
    private static final String TPA_PLUGIN = "SKTpa";
    /**
     * The minimum version used both in the rewritten requires line and by tpaZugang before any
     * reflective access.
     */
    private static final String TPA_FASSUNG = "1.0.7";
    private static final String AUTO_ID = "tpa_auto_accept";
    private static final String AUTO_PLATZHALTER = "%sktpa_auto_accept%";

    /**
     * Moves the TPA switches over to SKTpa's commands - once per config file path.
     *
     * <p>Only switches still exactly as shipped are rewritten; changed stored switches are
     * reported with what to set by hand and left alone.
     */
    private void stelleTpaSchalterUm() {
        // The marker includes the resolved config path, so a config at a different path gets this
        // update once of its own.
        String marker = "1.0.6-tpa-switches " + config().realPath();
        File uebernahmen = new File(getDataFolder(), "data/config-updates.yml");
        // A missing file loads as an empty configuration, so the first run starts with an empty
        // done list.
        YamlConfiguration erledigt = YamlConfiguration.loadConfiguration(uebernahmen);
        List<String> geleistet = new ArrayList<>(erledigt.getStringList("done"));
        // A config that does not parse is neither changed nor marked, so the update is tried again
        // on a later load.
        if (geleistet.contains(marker) || !lesbar(config().file())) return;

        // Marked done first: if the marker cannot be written, nothing is changed this time.
        geleistet.add(marker);
        erledigt.set("done", geleistet);
        erledigt.options().setHeader(List.of(
                "Which one-time updates SKSettings has already made to your settings files.",
                "Each one runs once per file: change the result afterwards and it is kept."));
        try {
            // The result of mkdirs is not checked; if the folder cannot be made, save fails and
            // the method returns.
            uebernahmen.getParentFile().mkdirs();
            erledigt.save(uebernahmen);
        } catch (IOException fehler) {
            getLogger().warning("Could not write data/config-updates.yml (" + fehler + ") - the TPA"
                    + " switches are not switched over this time.");
            return;
        }

        // The marker is already saved at this point, so a config without a toggles section never
        // gets this update for this path.
        ConfigurationSection toggles = config().yaml().getConfigurationSection("toggles");
        if (toggles == null) return;
        // The language only chooses the text of the comments added to each rewritten switch.
        boolean deutsch = "DE".equals(ConfigFile.language(this));
        List<String> geaendert = new ArrayList<>();
        for (TpaSchalter schalter : TPA_SCHALTER) {
            ConfigurationSection abschnitt = toggles.getConfigurationSection(schalter.id());
            if (abschnitt == null) continue;
            // Only a switch still exactly as shipped is rewritten.
            if (!wieAusgeliefert(abschnitt, schalter.symbol())) {
                // A changed stored switch is reported with what to set by hand.
                if ("stored".equalsIgnoreCase(abschnitt.getString("type", ""))) {
                    getLogger().info("Toggle '" + schalter.id() + "' is still a stored switch,"
                            + " which SKTpa never reads. You changed it, so it was left as it is."
                            + " To make it switch SKTpa: type: command, command: '"
                            + schalter.befehl() + "', state-placeholder: '" + schalter.platzhalter()
                            + "', requires: '" + TPA_PLUGIN + ' ' + TPA_FASSUNG + "'.");
                }
                continue;
            }

            // Setting default to null removes the key. The switch is left with its symbol plus
            // type, command, state-placeholder and requires.
            abschnitt.set("default", null);
            abschnitt.set("type", "command");
            abschnitt.set("command", schalter.befehl());
            abschnitt.set("state-placeholder", schalter.platzhalter());
            abschnitt.set("requires", TPA_PLUGIN + " " + TPA_FASSUNG);
            // The toggle's existing comments are kept and extended.
            List<String> hinweise = new ArrayList<>(toggles.getComments(schalter.id()));
            // The running plugin's own version is written into the added note.
            String ausgabe = getDescription().getVersion();
            if (deutsch) {
                hinweise.add("Seit SKSettings " + ausgabe + " fuehrt dieser Schalter den Befehl"
                        + " von SKTpa aus.");
                hinweise.add("Vorher war er ein gespeicherter Schalter, den SKTpa nie gelesen hat.");
            } else {
                hinweise.add("Since SKSettings " + ausgabe + " this switch runs SKTpa's command. Before, it was");
                hinweise.add("a stored switch that SKTpa never read - it changed nothing.");
            }
            toggles.setComments(schalter.id(), hinweise);
            // Recorded so that uebertrageTpaStellungen hands over the stored choices under this
            // id; the set is emptied after each hand-over.
            tpaUmgestellt.add(schalter.id());
            geaendert.add(schalter.id() + " (/" + schalter.befehl() + ")");
        }

        // tpa_auto_accept only gets its state placeholder, if it is still as shipped.
        ConfigurationSection auto = toggles.getConfigurationSection(AUTO_ID);
        boolean autoGeaendert = false;
        // Only the shipped three keys, or those plus an empty state-placeholder, count as
        // unchanged.
        if (auto != null && autoWieAusgeliefert(auto)) {
            auto.set("state-placeholder", AUTO_PLATZHALTER);
            autoGeaendert = true;
        }

        // One save covers all rewritten switches, and nothing is saved when nothing matched.
        if (!geaendert.isEmpty() || autoGeaendert) config().save();
        if (!geaendert.isEmpty()) {
            getLogger().info("Switched " + String.join(", ", geaendert)
                    + " over to SKTpa in " + config().realPath()
                    + ". Stored switches never reached SKTpa.");
        }
        if (autoGeaendert) {
            getLogger().info("tpa_auto_accept now reads its state from " + AUTO_PLATZHALTER
                    + " in " + config().realPath() + ".");
        }
    }

    /**
     * Key sets are compared exactly, so any extra key such as default makes the switch count as
     * changed and leaves it alone.
     */
    private static boolean autoWieAusgeliefert(ConfigurationSection abschnitt) {
        // As shipped: either without a state-placeholder or with an empty one.
        Set<String> keys = abschnitt.getKeys(false);
        boolean vorUpdate = keys.equals(Set.of("symbol", "type", "command"));
        boolean nachBackport = keys.equals(Set.of("symbol", "type", "command", "state-placeholder"))
                && "".equals(abschnitt.getString("state-placeholder"));
        return (vorUpdate || nachBackport)
                && "t".equals(abschnitt.getString("symbol"))
                && "command".equals(abschnitt.getString("type"))
                && "tpauto".equals(abschnitt.getString("command"));
    }

    /** Per language: the two old description lines, then the two new ones. */
    private static final String[][] BESTAETIGUNG_ALT_NEU = {
            {"&fA screen to accept from,", "&finstead of a line in chat.",
                    "&fA screen to check the player", "&fbefore your request goes out."},
            {"&fEin Fenster zum Annehmen", "&fstatt einer Zeile im Chat.",
                    "&fEin Fenster zur Kontrolle,", "&fbevor deine Anfrage rausgeht."}};

    /**
     * Corrects the two description lines under tpa_confirm_menu in menu-settings.yml,
     * which promised a screen to accept requests from.
     *
     * <p>Only the two lines still as shipped are replaced; anything else is left alone.
     *
     * @return whether the file was written
     */
    private boolean berichtigeBestaetigungsText(File datei) {
        // Runs only when config.yml's tpa_confirm_menu toggle uses the tpaconfirm command and the
        // menu file exists; otherwise it returns false without reading the file.
        ConfigurationSection abschnitt = config().yaml().getConfigurationSection("toggles.tpa_confirm_menu");
        if (abschnitt == null
                || !"tpaconfirm".equalsIgnoreCase(abschnitt.getString("command", "").trim())
                || !datei.isFile()) return false;

        try {
            // The file is edited as raw text rather than as YAML, so its comments and layout are
            // kept.
            String vorher = Files.readString(datei.toPath(), StandardCharsets.UTF_8);
            String nachher = vorher;
            for (String[] altNeu : BESTAETIGUNG_ALT_NEU) {
                // Matches two consecutive quoted list lines, capturing the leading list marker as
                // $1 and the line break plus next marker as $2, so indentation and line endings
                // are kept. Only the first match per language pair is replaced.
                nachher = Pattern.compile("(?m)^(\\s*-\\s*)'" + Pattern.quote(altNeu[0])
                                + "'(\\s*\\r?\\n\\s*-\\s*)'" + Pattern.quote(altNeu[1]) + "'")
                        .matcher(nachher)
                        .replaceFirst("$1'" + Matcher.quoteReplacement(altNeu[2]) + "'$2'"
                                + Matcher.quoteReplacement(altNeu[3]) + "'");
            }
            // Unchanged text means neither language pair was found, and the file is not written.
            if (nachher.equals(vorher)) return false;
            Files.writeString(datei.toPath(), nachher, StandardCharsets.UTF_8);
            getLogger().info("menu-settings.yml: the description under tpa_confirm_menu promised a"
                    + " screen to accept from. SKTpa's menu comes before you SEND a request -"
                    + " the two lines now say so.");
            return true;
        } catch (IOException | RuntimeException fehler) {
            getLogger().warning("Could not update the tpa_confirm_menu text in menu-settings.yml: "
                    + fehler);
            return false;
        }
    }

    /** Whether the file can be parsed as YAML at all. */
    private static boolean lesbar(File datei) {
        // Parses into a throwaway configuration whose contents are discarded; only success or
        // failure matters.
        try {
            new YamlConfiguration().load(datei);
            return true;
        } catch (IOException | InvalidConfigurationException ignored) {
            return false;
        }
    }

    /** Still exactly the three keys as shipped, with the given symbol. */
    private static boolean wieAusgeliefert(ConfigurationSection abschnitt, String symbol) {
        // The default must be the Boolean true itself. A string value or any other key set counts
        // as changed.
        return abschnitt.getKeys(false).equals(Set.of("symbol", "type", "default"))
                && symbol.equals(abschnitt.getString("symbol"))
                && "stored".equals(abschnitt.getString("type"))
                && Boolean.TRUE.equals(abschnitt.get("default"));
    }

    /**
     * Hands the stored player choices of the switches just moved over to SKTpa, if SKTpa 1.0.7
     * or newer is running. Choices that cannot be handed over are dropped from the store.
     */
    private void uebertrageTpaStellungen() {
        // Nothing to do before the store exists, or when no switch was rewritten in this pass.
        if (store == null || tpaUmgestellt.isEmpty()) return;

        // Null when the TPA plugin is missing, disabled or too old, or its storage cannot be
        // reached; every stored choice below is then dropped.
        TpaZugang zugang = tpaZugang();
        boolean geschrieben = false;
        for (TpaSchalter schalter : TPA_SCHALTER) {
            if (!tpaUmgestellt.contains(schalter.id())) continue;
            int uebernommen = 0;
            int geloescht = 0;
            // Each stored entry is either handed over or forgotten. For example, five entries with
            // one failed call give uebernommen 4 and geloescht 1.
            for (Map.Entry<UUID, Boolean> wahl : store.all(schalter.id()).entrySet()) {
                if (zugang != null && zugang.setze(wahl.getKey(), schalter, wahl.getValue())) {
                    uebernommen++;
                    geschrieben = true;
                } else {
                    store.forget(wahl.getKey(), schalter.id());
                    geloescht++;
                }
            }
            // No log line is written for a switch that had no stored choices.
            if (uebernommen + geloescht == 0) continue;
            getLogger().info(schalter.id() + ": " + (zugang != null
                    ? uebernommen + " player choice(s) carried over to SKTpa"
                      + (geloescht > 0 ? ", " + geloescht
                            + " could not be and were dropped" : "")
                    : geloescht + " old player choice(s) dropped - " + TPA_PLUGIN + ' '
                      + TPA_FASSUNG + " or newer is not running, so they had nowhere to go")
                    + ".");
        }
        // Cleared even when choices were dropped, so each rewrite is handed over only once.
        tpaUmgestellt.clear();
        // geschrieben only becomes true when zugang is non-null, so speichere is never reached on
        // a null zugang.
        if (geschrieben) {
            zugang.speichere();
        }
        // Flushed in every case, which also persists the entries removed by forget.
        store.save(false, false);
    }

    /** Reflective access to the player storage of a loaded SKTpa 1.0.7 or newer. */
    private record TpaZugang(
            SettingsPlugin sksettings,
            Object speicher,
            Method nimmtAn,
            Method ueberspringt,
            Method setzen,
            Method sichern,
            Object[] typen) {

        /** Writes a stored choice into SKTpa, unless SKTpa already has it. */
        boolean setze(UUID spieler, TpaSchalter schalter, boolean gespeichert) {
            try {
                boolean angenommen;
                // A null typ marks the confirm-menu switch, which is read through skipConfirmMenu.
                // The other switches look up the enum constant whose name matches typ in typen.
                if (schalter.typ() == null) {
                    // The confirm menu is on when it is not skipped.
                    angenommen = !(boolean) ueberspringt.invoke(speicher, spieler);
                } else {
                    Object anfrageTyp = null;
                    for (Object eintrag : typen)
                        if (((Enum<?>) eintrag).name().equals(schalter.typ())) anfrageTyp = eintrag;
                    // A type name missing from the loaded enum counts as a failed hand-over, so
                    // the caller drops that choice.
                    if (anfrageTyp == null) return false;
                    angenommen = (boolean) nimmtAn.invoke(speicher, spieler, anfrageTyp);
                }
                // When the stored toggle value already equals the TPA plugin's current state,
                // nothing is written.
                if (angenommen == gespeichert) return true; // already matches
                // The option is written as the stored value, flipped when umgekehrt is set. For
                // example, tpa_confirm_menu stored true writes skip-confirm-menu false, and
                // tpa_requests stored false writes accept-tpa false.
                setzen.invoke(speicher, spieler, schalter.option(), schalter.umgekehrt() != gespeichert);
                return true;
            } catch (ReflectiveOperationException | RuntimeException fehler) {
                sksettings.getLogger().warning("Could not hand " + schalter.id() + " for "
                        + spieler + " to SKTpa: " + fehler);
                return false;
            }
        }

        /** Flushes SKTpa's storage - it would save on its own, just later. */
        void speichere() {
            try {
                // Calls save(false, false) on the TPA storage; a failure is only logged.
                sichern.invoke(speicher, false, false);
            } catch (ReflectiveOperationException | RuntimeException fehler) {
                sksettings.getLogger().warning(TPA_PLUGIN + " did not save right away ("
                        + fehler + ") - it will on its next save.");
            }
        }
    }

    /** Access to SKTpa's storage through its {@code store()} getter, or null if SKTpa 1.0.7 or newer is not running. */
    private TpaZugang tpaZugang() {
        Plugin sktpa = getServer().getPluginManager().getPlugin(TPA_PLUGIN);
        // Checked before any reflection, so a missing, disabled or older plugin never reaches the
        // lookups below.
        if (sktpa == null || !sktpa.isEnabled()
                || !mindestens(sktpa.getDescription().getVersion(), TPA_FASSUNG)) {
            return null;
        }
        try {
            // getMethod finds only public methods, so store() must be a public no-argument method
            // on the plugin's class.
            Object speicher = sktpa.getClass().getMethod("store").invoke(sktpa);
            if (speicher == null) return null;
            // Resolved through the TPA plugin's own class loader; the false argument loads the
            // class without running its static initialisers.
            Class<?> anfrageTyp = Class.forName("net.beltaza.tpa.RequestType", false,
                    sktpa.getClass().getClassLoader());
            Class<?> klasse = speicher.getClass();
            // All four methods must exist with exactly these parameter types, or the lookup throws
            // and null is returned.
            return new TpaZugang(this, speicher,
                    klasse.getMethod("accepts", UUID.class, anfrageTyp),
                    klasse.getMethod("skipConfirmMenu", UUID.class),
                    klasse.getMethod("set", UUID.class, String.class, boolean.class),
                    klasse.getMethod("save", boolean.class, boolean.class),
                    anfrageTyp.getEnumConstants());
        } catch (ReflectiveOperationException | RuntimeException fehler) {
            getLogger().warning("Could not reach SKTpa's storage (" + fehler + ")"
                    + " - old TPA switch positions are dropped instead of carried over.");
            return null;
        }
    }

    /** The menu layout and its items, as the plugin currently sees them. */
    public MenuConfig menuConfig() {
        // Reads the current MenuSetup, so the result changes on reload. menu is unset until the
        // first config pass, so this must not be called before start.
        return menu.config();
    }

    /** The menu with the look of every switch. */
    MenuSetup menuSetup() {
        return menu;
    }

    /**
     * The content symbol the switches are paged over, or 0 for a single page.
     *
     * <p>It is 0 when the symbol is empty, is not in the layout, or is also an item's symbol.
     */
    private char inhaltsSymbol(String rohwert, MenuConfig menu) {
        // Only the first character counts; for example, #x uses #.
        if (rohwert == null || rohwert.isEmpty()) return 0;
        char symbol = rohwert.charAt(0);
        List<Integer> slots = menu.layout().slotsOf(symbol);
        // A symbol that appears nowhere in the layout gives 0, a single page.
        if (slots.isEmpty()) return 0;
        // Only the first slot of the symbol is checked for an item action.
        String besetzt = menu.actionAt(slots.get(0));
        if (besetzt != null) {
            getLogger().info("menu-settings.yml: content-symbol '" + symbol + "' is also the symbol"
                    + " of the item '" + besetzt + "', so those slots stay that item and the menu has one page."
                    + " For pages, set content-symbol to a character no item uses.");
            return 0;
        }
        return symbol;
    }

    /** Is there anything in the layout with which the player can get to the next page? */
    static boolean hasNextButton(MenuConfig menu) {
        // Either action name counts as a way to the next page.
        return !menu.slotsOfAction("next").isEmpty()
                || !menu.slotsOfAction("page_next").isEmpty();
    }

    /** Warns if more switches need content slots than one page has and the layout has no next button. */
    private void meldeSeiten(MenuSetup menu) {
        // Without a content symbol there is no paging, so there is nothing to check.
        if (menu.content() == 0) return;
        MenuConfig config = menu.config();
        // The page size is the number of content-symbol slots in the layout.
        int proSeite = config.layout().slotsOf(menu.content()).size();
        int sichtbar = 0;
        for (Toggle toggle : toggles.values()) {
            ItemSpec item = config.item(toggle.id());
            // Counts toggles that have an item whose own symbol is not placed in the layout, so
            // they need content slots. For example, 12 such toggles over 9 slots with no next
            // button triggers the warning.
            if (item != null && config.layout().slotsOf(item.symbol()).isEmpty()) sichtbar++;
        }
        if (sichtbar > proSeite && !hasNextButton(config)) {
            getLogger().warning("menu-settings.yml: " + sichtbar + " switches share " + proSeite
                    + " '" + menu.content() + "' slots, and the layout has no next-page button"
                    + " - only the first " + proSeite + " are shown."
                    + " Put the symbols of the items 'previous' and 'next' into the layout.");
        }
    }

    public Map<String, Toggle> toggles() {
        return toggles;
    }

    public SettingsStore store() {
        return store;
    }

    public boolean papi() {
        return papi;
    }

    public String grantCommand() {
        return permissionGrantCommand;
    }

    public String revokeCommand() {
        return permissionRevokeCommand;
    }

    /** Sends a message with the given placeholder values. */
    public void send(Player player, String path, Map<String, String> repl) {
        message(player, path, repl);
    }

    /** Tells the player a toggle was flipped, in chat and in the action bar. */
    void meldeUmgelegt(Player player, Toggle toggle, boolean on) {
        String state = on ? "enabled" : "disabled";
        var values = toggle.messageValues();
        // Command toggles use the command-enabled or command-disabled message and all others plain
        // enabled or disabled; the action bar uses actionbar- keys for every kind.
        message(player, toggle.kind() == Toggle.Kind.COMMAND ? "command-" + state : state, values);
        actionBar(player, "actionbar-" + state, values);
    }

    /** Plays the configured sound for this cue, if sounds are set up. */
    public void cue(Player player, String path) {
        // sounds stays null until the first config pass has run.
        if (sounds != null) sounds.play(player, path);
    }

    /** Seconds until this player may flip another toggle. */
    public long cooldownLeft(Player player) {
        if (cooldownMillis <= 0) return 0;
        Long last = letzterKlick.get(player.getUniqueId());
        if (last == null) return 0;
        long left = cooldownMillis - (System.currentTimeMillis() - last);
        // For example, with a 1000 ms cooldown and a click 200 ms ago, 800 ms are left and (800 +
        // 999) / 1000 gives 1 second; exactly 1000 ms left also gives 1.
        return left <= 0 ? 0 : (left + 999L) / 1000L; // rounded up
    }

    /** Remember this click for the cooldown. */
    public void markCooldown(Player player) {
        // Nothing is recorded while the cooldown is off, and entries are never removed here, so
        // the map keeps one entry for each player who has clicked.
        if (cooldownMillis > 0) letzterKlick.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /** The current state of a toggle for a player. */
    public boolean state(Toggle t, Player p) {
        // The switch covers every Toggle.Kind. A STORED toggle falls back to defaultOn when the
        // store has no value for the player.
        return switch (t.kind()) {
            case PERMISSION -> t.isOn(p);
            case STORED -> store.state(p.getUniqueId(), t.id(), t.defaultOn());
            case COMMAND -> fremderZustand(t, p);
        };
    }

    /**
     * The state of a command toggle - read from its state placeholder when possible,
     * with the stored value updated to match; otherwise the stored value.
     */
    private boolean fremderZustand(Toggle t, Player p) {
        // Read first, so the stored value is the fallback for every early return below.
        boolean gespeichert = store.state(p.getUniqueId(), t.id(), t.defaultOn());
        if (!papi || t.statePlaceholder().isEmpty()) return gespeichert;

        // A null result means the placeholder gave no usable true or false, and the stored value
        // is kept.
        Boolean gelesen = PapiState.read(p, t.statePlaceholder());
        if (gelesen == null) return gespeichert;
        // XOR applies stateInverted; for example, a placeholder reading true on an inverted toggle
        // gives off.
        boolean actual = gelesen ^ t.stateInverted();
        // The store is written only on a mismatch, which keeps it in step with the other plugin's
        // actual state.
        if (actual != gespeichert) store.set(p.getUniqueId(), t.id(), actual);
        return actual;
    }

    /** Lore lines for a toggle state, with the "true"/"false" spelling as fallback. */
    public List<String> stateLore(boolean on) {
        String key = on ? "on" : "off";
        List<String> lines = config().yaml().getStringList("state-lore." + key);
        // The on and off keys win; the true and false spelling is read only when those are empty
        // or missing.
        if (lines.isEmpty()) lines = config().yaml().getStringList("state-lore." + (on ? "true" : "false"));
        return lines;
    }

    /** The status text of a toggle state. */
    public String status(boolean on) {
        return jeStellung("status", on);
    }

    /** The status color code of a toggle state. */
    public String statusColor(boolean on) {
        return jeStellung("status-color", on);
    }

    /** The action prompt for a toggle state. */
    public String action(boolean on) {
        return jeStellung("action", on);
    }

    /** "status.on" resp. "status.off", with the "true"/"false" spelling fallback. */
    private String jeStellung(String basis, boolean on) {
        String wert = config().yaml().getString(basis + "." + (on ? "on" : "off"));
        if (wert == null || wert.isEmpty()) {
            // When neither spelling is set, the empty-string default is used, so callers never get
            // null.
            wert = config().yaml().getString(basis + "." + (on ? "true" : "false"), "");
        }
        return wert == null ? "" : wert;
    }

    // ------------------------------------------------------------------
    //  /settings command
    // ------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The reload check comes before the player check, so the console can reload.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission(RELOAD_PERMISSION)) {
                message(sender, "reload-denied");
                return true;
            }
            reload();
            // The count comes from the freshly reloaded toggle map.
            message(sender, "reloaded", Map.of("toggles", String.valueOf(toggles.size())));
            return true;
        }

        if (!(sender instanceof Player player)) {
            message(sender, "only-players");
            return true;
        }

        cue(player, "menu-open");
        // A new SettingsMenu is built for every open from the current toggles and MenuSetup.
        new SettingsMenu(player, this).open();
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggests reload for any case-insensitive prefix of it, including an empty first
        // argument, and only to senders holding the reload node; everyone else gets no
        // suggestions.
        if (args.length == 1 && sender.hasPermission(RELOAD_PERMISSION)
                && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("reload");
        }
        return List.of();
    }
}
