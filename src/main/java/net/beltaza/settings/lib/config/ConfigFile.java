/*
 * Places, creates, loads and tops up one YAML file of a plugin. The constructor fixes where the
 * file lives, under lang/<LANG>/ unless it is shared; that needs the language, which language
 * reads once per plugin name from config.yml and caches for the rest of the run. load then moves a
 * file left by an older layout, copies a packaged default if the file is missing, parses it and,
 * when asked, merges in packaged keys that are missing; yaml and save only work after load. Static
 * sets make each warning and each merge save happen at most once per run, and a broken file is
 * flagged so that save never overwrites it.
 */
package net.beltaza.settings.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML file in the plugin folder, with packaged defaults merged in.
 *
 * <p>Configs that ship per language live in {@code lang/<LANG>/}, with {@code EN} as the
 * fallback. The active language is read once, from {@code config.yml}. A file missing from
 * the chosen language is copied from English and reported; a file missing from EN as well
 * is copied from the classpath root.</p>
 *
 * <p>On load, packaged leaf keys the file does not hold yet are added, leaving the values
 * already there untouched. Keys under the sections passed to
 * {@link #load(boolean, String...)} are left out while those sections hold values.</p>
 */
public class ConfigFile {

    /** The fallback folder and the safe default, / der Ordner und Wert des Rueckfalls. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The file the language is read from. / Die Datei, aus der die Sprache gelesen wird. */
    private static final String CONFIG = "config.yml";

    /** Languages as they were read, by plugin NAME, so the file is read only once. / Gelesene Sprachen je Plugin-Name. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Once per plugin+language, so one missing translation does not nag on every reload. / Je Plugin und Sprache einmal. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /** Old top-level files already pointed out, once is enough. / Alte Dateien, die schon gemeldet sind. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    /** The name code refers to, the language folder stripped off. / Der Name, mit dem der Code die Datei anspricht. */
    private final String path;
    /** Where the file lies inside the plugin folder. / Wo die Bytes liegen. */
    private final String realPath;
    private final File file;
    /** Set when the file on disk is not valid YAML. It is then left untouched, so a
     *  save cannot replace the user's broken-but-fixable file. / Das Ding auf der Platte ist kein gueltiges YAML. */
    private boolean kaputt;
    /**
     * Null until the first load, which yaml checks; every load replaces it with a fresh object, so
     * references taken earlier keep the old content.
     */
    private YamlConfiguration config;

    /**
     * A file that lives in the language folder.
     *
     * @param plugin     der Besitzer
     * @param path the name as code refers to it, no language folder / der Name im Code, ohne Sprachordner
     */
    public ConfigFile(final Plugin plugin, final String path) {
        // Public construction always localizes; shared is the only way to reach a file outside
        // lang/.
        this(plugin, path, true);
    }

    private ConfigFile(final Plugin plugin, final String path, final boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // The language is looked up here, so building a ConfigFile may already create config.yml;
        // with language DE, path "menus.yml" lies at lang/DE/menus.yml.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * A file that is kept without a {@code lang/} folder.
     *
     * @param plugin whose data folder owns the file
     * @param path   the name as code refers to it AND the path it is kept under
     * @return the file, not loaded yet
     */
    public static ConfigFile shared(final Plugin plugin, final String path) {
        return new ConfigFile(plugin, path, false);
    }

    /**
     * The configured language, read from {@code config.yml} the first time it
     * is asked for and remembered per plugin name.
     */
    public static String language(final Plugin plugin) {
        // The cache is never cleared, so a changed language value is picked up only once this
        // class is loaded again. liesSprache must not build a ConfigFile, since the constructor
        // calls this method and would re-enter computeIfAbsent for the same key, which
        // ConcurrentHashMap does not allow.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    /** Reads {@code config.yml}, creating it first. Never via {@link #load(boolean)}, which asks the language question to place the file. */
    private static String liesSprache(final Plugin plugin) {
        final File file = new File(plugin.getDataFolder(), CONFIG);
        // Only a missing config.yml is created and patched; an existing one is read as it is, so
        // an old settings.yml language is carried over just once.
        if (!file.exists()) {
            plugin.getDataFolder().mkdirs();
            final String altSprache = alteSprache(plugin);

            // The plugin's own packaged config.yml wins; the built-in default below is written
            // only when none ships.
            if (plugin.getResource(CONFIG) != null) {
                plugin.saveResource(CONFIG, false);
                if (altSprache != null) {
                    setzeSprache(plugin, file, altSprache);
                }
            } else {
                // The plugin ships no config.yml of its own, so write the default one.
                schreibeStandardConfig(plugin, file);
                if (altSprache != null) {
                    setzeSprache(plugin, file, altSprache);
                }
            }
        }
        final String language = YamlConfiguration.loadConfiguration(file).getString("language", DEFAULT_LANGUAGE);
        // The value is trimmed and upper-cased, so " de " selects lang/DE/; a missing or blank
        // value, or a config.yml that could not be written, gives EN.
        return language == null || language.isBlank() ? DEFAULT_LANGUAGE : language.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * A language set in an old {@code settings.yml}, so it is not lost;
     * {@code null} if there is none or it is English.
     */
    private static String alteSprache(final Plugin plugin) {
        final File alt = new File(plugin.getDataFolder(), "settings.yml");
        // is a file, not anything that can be read / ist eine Datei, nicht irgendwas, das sich lesen laesst
        if (!alt.isFile()) {
            return null;
        }
        final String wert = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (wert == null || wert.isBlank()) {
            return null;
        }
        final String sprache = wert.trim().toUpperCase(Locale.ROOT);
        // EN comes back as null because the freshly written config.yml already says EN and needs
        // no change.
        return sprache.equals(DEFAULT_LANGUAGE) ? null : sprache;
    }

    private static void setzeSprache(final Plugin plugin, final File file, final String sprache) {
        try {
            final String inhalt = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // A plain text replacement rather than a YAML save, so the comments in config.yml
            // survive; it changes every occurrence of the exact text "language: EN".
            Files.writeString(file.toPath(), inhalt.replace("language: " + DEFAULT_LANGUAGE,
                    "language: " + sprache), StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache + ") over into " + CONFIG + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + sprache + " in " + CONFIG + " yourself.");
        }
    }

    /**
     * Writes the default config.yml for plugins that ship none.
     */
    private static void schreibeStandardConfig(Plugin plugin, File file) {
        // Kept as literal text rather than built through YamlConfiguration, so the explanatory
        // comments land in the file; it holds the exact line language: EN that setzeSprache looks
        // for.
        final String standard = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(file.toPath(), standard, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On failure no file exists, the later read finds no value, and the language becomes
            // EN.
            plugin.getLogger().warning(CONFIG + " liess sich nicht anlegen: " + e + " - ich bleibe auf EN.");
        }
    }

    /**
     * Loads like {@link #load(boolean)}, with root sections the buyer owns.
     *
     * <p>Packaged keys under those sections are not merged in while the
     * section holds values of its own.</p>
     *
     * @param addMissing   merge missing packaged keys into the file
     * @param sections     the buyer's own root sections, may be {@code null}
     * @return this object / dieses Objekt selbst
     */
    public ConfigFile load(final boolean addMissing, final String... sections) {
        // Remembered HERE and not as a parameter of load(addMissing), which is
        // also called by plugins without sections of their own.
        eigeneAbschnitte = sections == null ? new String[0] : sections;
        // load(boolean) itself takes no sections; the owned sections stay set on this object for
        // every later load(boolean) call as well, until replaced here.
        return load(addMissing);
    }

    /**
     * Root paths the buyer owns; empty by default, so a plain load(boolean) merges everything.
     */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Whether a key belongs to a section the buyer owns: the section itself
     * or anything below it.
     */
    private static boolean gehoertDemKaeufer(final String key, final Set<String> abschnitte) {
        for (final String a : abschnitte) {
            // The dot check keeps prefixes apart: with section "menus", both "menus" and
            // "menus.main" match, but "menusx" does not.
            if (key.equals(a) || key.startsWith(a + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Files already saved after a merge, once per file and run. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Whether the buyer has put their own values into a section.
     */
    private boolean istBelegt(final String key) {
        if (!config.contains(key)) {
            return false;
        }
        // A section is occupied only when it lists keys; a leaf is, once contains() holds.
        final ConfigurationSection sektion = config.getConfigurationSection(key);
        // Worked: a leaf "title: x" counts, "menus: {}" does not, and a missing key never does.
        return sektion == null || !sektion.getKeys(false).isEmpty();
    }

    /**
     * The buyer's own root sections that really hold values. An empty
     * section claims nothing.
     */
    private Set<String> vorhandeneEigeneAbschnitte() {
        final Set<String> gefuellt = new HashSet<>();
        for (final String a : eigeneAbschnitte) {
            // An owned section that exists but is empty is not protected, so packaged keys are
            // merged into it.
            if (istBelegt(a)) {
                gefuellt.add(a);
            }
        }
        return gefuellt;
    }

    /**
     * Loads the file, creating it from the packaged copy first if it is
     * missing. Never overwrites what the buyer has configured.
     *
     * @param addMissing   merge missing packaged keys into the file
     * @return this object / dieses Objekt selbst
     */
    public ConfigFile load(final boolean addMissing) {
        // The move runs first so that the exists check below sees a file carried over from the old
        // layout instead of writing a fresh copy.
        holeAlteDatei();

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            final String source = quelle();
            // With no packaged copy anywhere, no file is made and the configuration below stays
            // empty.
            if (source != null) {
                schreibe(source);
            }
        }
        // A fresh object and flag on every load, so keys removed from the file, or a YAML error
        // fixed since, do not linger from a previous load.
        config = new YamlConfiguration();
        kaputt = false;
        try {
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException e) {
            // Blocks save and the merge below for this object.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // Run on the packaged copy instead. Not saved, because addMissing
            // is skipped below for a kaputt file. / liest die Vorlage als Rueckfall, speichert nicht.
            final String source = quelle();
            // Errors in this fallback read are dropped; the file is reported broken either way.
            if (source != null) {
                try (InputStream in = plugin.getResource(source)) {
                    if (in != null) {
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignored) {
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // Merging into a broken file is skipped, since the in-memory copy is not the user's file.
        if (addMissing && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /**
     * Which packaged copy belongs to this file.
     *
     * <p>The active language comes first, English second, the classpath root
     * last.</p>
     *
     * @return the classpath path of a copy of this file that can be found, or {@code null}
     */
    private String quelle() {
        // Worked: with language DE and path menus.yml, the order is lang/DE/menus.yml,
        // lang/EN/menus.yml, then menus.yml at the classpath root.
        if (plugin.getResource(realPath) != null) {
            return realPath;
        }
        final String englisch = "lang/" + ConfigFile.DEFAULT_LANGUAGE + "/" + path;
        // The equals check skips the English step when the language already is EN, where it would
        // only repeat the first lookup.
        if (!realPath.equals(englisch) && plugin.getResource(englisch) != null) {
            final String gemerkt = plugin.getName() + "/" + language(plugin);
            // The warning is keyed by plugin and language, so it appears once per run even across
            // many files.
            if (gewarnt.add(gemerkt)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin - using English."
                        + " Set language: " + ConfigFile.DEFAULT_LANGUAGE + " in " + CONFIG + " to silence this.");
            }
            return englisch;
        }
        if (plugin.getResource(path) != null) {
            return path;
        }
        return null;
    }

    /**
     * Copies a shipped file to its real place.
     *
     * @param source   where the bytes come from - may be the English folder
     */
    private void schreibe(final String source) {
        // A resource at the same path can be saved by Bukkit directly; replace is false, and this
        // only runs for a missing file.
        if (source.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(source)) {
            if (in != null) {
                // Here the bytes come from another language folder, so saveResource, which keeps
                // the resource's own path, cannot be used; the stream is copied to this file's
                // place instead.
                Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Adds every key that is new - from the packaged copy first, then from
     * the English one.
     */
    private void ergaenze() {
        // Merging from quelle() first lets the active language's text win; English only fills keys
        // that are still missing after that.
        boolean ergaenzt = ergaenzeAus(quelle());
        // Keys that so far only ship in lang/EN/. / fehlende Schluessel kommen aus lang/EN/ dazu.
        final String eng = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // When the language copy already is the English one, a second pass would add nothing and
        // is skipped.
        if (!eng.equals(quelle())) {
            ergaenzt |= ergaenzeAus(eng);
        }

        // Once per file and run.
        final boolean erstesMal = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        // Saving at most once per file per run keeps repeated reloads from rewriting the file each
        // time.
        if (ergaenzt && erstesMal) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /**
     * Merges the leaves one copy knows and this file does not.
     *
     * @return whether anything was added
     */
    private boolean ergaenzeAus(final String source) {
        if (source == null) {
            return false;
        }
        final InputStream in = plugin.getResource(source);
        if (in == null) {
            return false;
        }
        final YamlConfiguration bereitgestellt = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Worked out before the loop, from the file as loaded, so keys merged during this pass do
        // not change which sections count as owned.
        final Set<String> eigene = vorhandeneEigeneAbschnitte();
        boolean changed = false;
        // Only leaf keys: sections are created along with their leaves.
        for (String key : bereitgestellt.getKeys(true)) {
            // Only leaves are copied, each with its comments; a packaged "menus.placeholderapi" is
            // added when the file lacks that path, never over any value already there, and nothing
            // under an occupied owned section.
            if (!bereitgestellt.isConfigurationSection(key) && !config.contains(key)
                    && !gehoertDemKaeufer(key, eigene)) {
                config.set(key, bereitgestellt.get(key));
                config.setComments(key, bereitgestellt.getComments(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Moves a file that an older version kept in the plugin folder into
     * {@code lang/EN/} before anything is read or written.
     *
     * <p>Without this the old copy would stay next to the new file and
     * whatever the buyer edits there would be ignored.</p>
     */
    private void holeAlteDatei() {
        // Shared files have no older layout to migrate.
        if (realPath.equals(this.path)) {
            return;
        }
        final File alt = new File(plugin.getDataFolder(), this.path);
        if (!alt.isFile()) {
            return;
        }
        final File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + this.path);
        // If both copies exist, the old one is left where it is and only pointed out, so neither
        // file is overwritten.
        if (neu.exists()) {
            // Once, not on every load.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + this.path)) {
                plugin.getLogger().warning(this.path + " in the plugin folder is NOT read any more."
                        + " Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            neu.getParentFile().mkdirs();
            // ATOMIC_MOVE makes the move all or nothing; a failure, including a file system that
            // cannot move atomically, leaves the old file where it was and is logged.
            Files.move(alt.toPath(), neu.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + this.path + " to lang/" + DEFAULT_LANGUAGE + "/" + this.path
                    + " - that is where anything with text in it lives now.");
            // The old file always goes to lang/EN/; with another language the active file is a
            // different path, which load then creates from the packaged copy.
            if (!language(plugin).equals(DEFAULT_LANGUAGE)) {
                plugin.getLogger().warning("You run language: " + language(plugin)
                        + ", so " + realPath + " was created fresh from the plugin. Anything you had changed is kept in"
                        + " lang/" + DEFAULT_LANGUAGE + "/" + this.path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + this.path + ": " + e + " - starting from the packaged defaults.");
        }
    }

    /** @return the loaded configuration / die geladene Konfiguration */
    public YamlConfiguration yaml() {
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    /** Writes the configuration to its file, unless the file on disk is broken. / speichert die Konfiguration. */
    public void save() {
        if (kaputt) {
            // Never overwrite a file the buyer can still fix. / niemals ein reparierbares File ueberschreiben.
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            // Writes the whole in-memory configuration, so values callers set since load are saved
            // along with any merged keys.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /**
     * The name this file is addressed by in code.
     *
     * <p>Never carries a language folder.</p>
     */
    public String path() {
        return path;
    }

    /**
     * Where the file sits inside the plugin folder.
     *
     * @return lang-prefixed unless the file is shared
     */
    public String realPath() {
        return realPath;
    }
}
