/*
 * Builds a player-facing switch from one configuration section and then answers questions about
 * it: whether it shows as on for a player, which commands a click on either side runs, and which
 * command words and message values belong to it. from is the only way to construct one; it checks
 * the section, resolves the command fallbacks, and logs and returns null for sections that cannot
 * work. All fields are final and the command lists are unmodifiable, so a built Toggle never
 * changes.
 */
package net.beltaza.settings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A player-facing switch read from its configuration section.
 *
 * <p>Each switch knows how to answer TWO questions, and keeps them apart on
 * purpose: <em>is it on for this player</em> ({@link #isOn}) and <em>what
 * happens when they click it</em> ({@link #commands}).
 */
public final class Toggle {

	/** What a switch drives, and therefore how its state is determined. / was die Stellschraube ausloest, woraus der Zustand folgt */
	public enum Kind {
		/** Switches a permission. The grant is the state. / Schaltet ein Permission-Recht. Das Recht ist der Zustand. */
		PERMISSION,
		/** Runs a command and tells its state apart by another plugin's placeholder. / Fuehrt einen Befehl aus und erkennt den Zustand an einem Platzhalter eines anderen Plugins. */
		COMMAND,
		/** Switches an option this plugin stores itself. The state can be READ, and is not guessed. / Schaltet eine Option, die dieses Plugin selbst speichert. Der Zustand laesst sich LESEN und wird nicht geraten. */
		STORED
	}

	private final String id;
	private final Kind kind;
	private final char symbol;
	private final String permission;
	private final boolean inverted;
	/**
	 * Not read from the section: the constructor derives it as the first ON command, or "" when
	 * there is none.
	 */
	private final String command;
	/** The commands for switching ON and OFF. Both lists may hold SEVERAL commands, which run in order.
	 * / Die Befehle fuer das Ein- und Ausschalten. Beide Listen duerfen MEHRERE Befehle tragen, die der Reihe nach laufen. */
	private final List<String> commandsOn;
	private final List<String> commandsOff;
	private final boolean console;
	private final boolean blockDirect;
	private final String statePlaceholder;
	/**
	 * Comes from the "default" key and is true when that key is absent.
	 */
	private final boolean defaultOn;

	/** A plugin (and optionally minimum version) this toggle needs - empty = always on.
	 *  Ein Plugin (optional mit Mindestversion), das diese Stellschraube braucht - leer = immer an. */
	private final String requiresPlugin;
	/**
	 * Both hold "" when requires is unset; the version is also "" when only a plugin name is
	 * given.
	 */
	private final String requiresVersion;
	/**
	 * Kept apart from inverted: inverted flips the permission check in isOn, while this one is
	 * only handed out through stateInverted.
	 */
	private final boolean stateInverted;
	private final String label;
	private final String category;

	// Private on purpose: the only way in is {@link #from}, which validates.
	private Toggle(final String id, final Kind kind, final char symbol, final String permission,
			final boolean inverted, final List<String> commandsOn,
			final List<String> commandsOff, final boolean console, final boolean blockDirect,
			final String statePlaceholder, final boolean stateInverted, final boolean defaultOn,
			final String requiresPlugin, final String requiresVersion,
			final String label, final String category) {
		this.id = id;
		this.kind = kind;
		this.symbol = symbol;
		this.permission = permission;
		this.inverted = inverted;
		this.commandsOn = commandsOn;
		this.commandsOff = commandsOff;
		this.command = commandsOn.isEmpty() ? "" : commandsOn.get(0);
		this.console = console;
		this.blockDirect = blockDirect;
		this.statePlaceholder = statePlaceholder;
		this.stateInverted = stateInverted;
		this.defaultOn = defaultOn;
		this.requiresPlugin = requiresPlugin;
		this.requiresVersion = requiresVersion;
		this.label = label;
		this.category = category;
	}

	/** Reads a toggle, or returns {@code null} (with a warning) if its section is broken.
	 *  Liest eine Stellschraube oder liefert {@code null} (mit Meldung), wenn ihr Abschnitt kaputt ist.
	 *
	 * <p>Command toggles need a command <em>for each side</em>; otherwise there
	 * would be a state with no way to reach it.
	 *
	 * @param s         the section of this toggle
	 * @param id        the id it goes into the menu under
	 * @param logger    complaints about broken sections
	 * @return the toggle, or {@code null} if the section will not do
	 */
	public static Toggle from(final ConfigurationSection s, final String id, final Logger logger) {
		// A missing section returns null without logging anything, unlike the broken cases below.
		if (s == null) {
			return null;
		}
		final String symbol = s.getString("symbol", "");
		// Only an empty string is refused; a single space passes, and only the first character is
		// ever kept, so "AB" is placed as 'A'.
		if (symbol.isEmpty()) {
			logger.warning("Toggle '" + id + "' has no symbol - it cannot be placed in the menu. Skipped.");
			return null;
		}
		// The type is matched case-insensitively, and anything unrecognised, including a
		// misspelling, silently becomes PERMISSION, which then needs a permission node.
		final Kind kind = switch (s.getString("type", "permission").toLowerCase(Locale.ROOT)) {
			case "command"                        -> Kind.COMMAND;
			case "stored", "own", "internal" -> Kind.STORED;
			default                               -> Kind.PERMISSION;
		};
		final String permission   = s.getString("permission", "");
		// Each key may be one line in quotes OR a list; an empty result means
		// the side falls back on the plain "command" key.
		final List<String> commandBoth = befehle(s, "command");
		final List<String> commandOn = befehle(s, "command-on");
		final List<String> commandOff = befehle(s, "command-off");
		// Worked cases: with only command: /fly, both sides get ["/fly"]; with command-on: A and
		// command: B, on runs A and off runs B; with command-off alone, the on side stays empty.
		final List<String> commandsOn  = commandOn.isEmpty() ? commandBoth : commandOn;
		final List<String> commandsOff = commandOff.isEmpty() ? commandBoth : commandOff;

		// STORED toggles pass through with no check here; they need neither a permission nor a
		// command.
		if (kind == Kind.PERMISSION && permission.isEmpty()) {
			logger.warning("Toggle '" + id + "' is permission-typed but names no permission. Skipped.");
			return null;
		}
		// Reached only when both lists are empty; the one-side check below would reject this too,
		// but this message names the real cause.
		if (kind == Kind.COMMAND && commandsOn.isEmpty() && commandsOff.isEmpty()) {
			logger.warning("Toggle '" + id + "' is command-typed but names no command. Skipped.");
			return null;
		}
		// A command on one side only is a half-declared switch - it would turn
		// on and never back off.
		if (kind == Kind.COMMAND && (commandsOn.isEmpty() || commandsOff.isEmpty())) {
			logger.warning("Toggle '" + id + "' has " + (commandsOn.isEmpty() ? "command-off" : "command-on")
					+ " but no " + (commandsOn.isEmpty() ? "command-on" : "command-off")
					+ ", and no command: to fall back on. Skipped.");
			return null;
		}

		// "<plugin> [version]"
		final String[] requires = s.getString("requires", "").trim().split("\\s+");
		// A blank label falls back on the id with underscores turned into spaces, so night_vision
		// shows as "night vision".
		final String label = s.getString("label", "");
		return new Toggle(
				id,
				kind,
				symbol.charAt(0),
				permission,
				s.getBoolean("inverted", false),
				commandsOn,
				commandsOff,
				s.getBoolean("console", false),
				s.getBoolean("block-direct-use", false),
				s.getString("state-placeholder", ""),
				s.getBoolean("state-inverted", false),
				s.getBoolean("default", true),
				requires.length > 0 ? requires[0] : "",
				requires.length > 1 ? requires[1] : "",
				(label == null || label.isBlank()) ? id.replace('_', ' ') : label,
				s.getString("category", ""));
	}

	public String id() {
		return id;
	}

	public Kind kind() {
		return kind;
	}

	public char symbol() {
		return symbol;
	}

	/** The permission node. Only useful for {@link Kind#PERMISSION}. */
	public String permission() {
		return permission;
	}

	/**
	 * Reads a command from the settings: one line in quotes OR a list of them.
	 *
	 * <p>Blank entries are dropped, so {@code command: ""} yields no command
	 * at all.
	 */
	private static List<String> befehle(final ConfigurationSection s, final String key) {
		// A list is read line by line in order, dropping blank or null entries; a single string
		// becomes a one-element list, and the returned lists cannot be modified.
		if (s.isList(key)) {
			final List<String> out = new ArrayList<>();
			for (final String line : s.getStringList(key)) {
				if (line != null && !line.isBlank()) {
					out.add(line);
				}
			}
			return List.copyOf(out);
		}
		final String line = s.getString(key, "");
		return line == null || line.isBlank() ? List.of() : List.of(line);
	}

	/** The first ON command, as written, or "" if there is none. */
	public String command() {
		return command;
	}

	/**
	 * The commands that go with the given state.
	 *
	 * @param on      which side of the switch
	 * @return the commands to run, in order / die Befehle in Lesereihenfolge
	 */
	public List<String> commands(final boolean on) {
		// These are the lists built in from, so both are non-empty for COMMAND toggles; for other
		// kinds either may be empty.
		return on ? commandsOn : commandsOff;
	}

	public boolean console() {
		return console;
	}

	public boolean blockDirect() {
		return blockDirect;
	}

	/** The first word of the first ON command, lower-cased. / Das erste Wort des ersten Einschaltbefehls. */
	public String commandWord() {
		// Uses only the first ON command; commandWords covers every command on both sides.
		return erstesWort(command);
	}

	/**
	 * All first command words, lower-cased, of the commands on either side.
	 */
	public Set<String> commandWords() {
		// A LinkedHashSet keeps ON words before OFF words and drops repeats: on "fly on" and off
		// "fly off" give just {"fly"}.
		final Set<String> woerter = new LinkedHashSet<>();
		for (final String befehl : commandsOn) {
			woerter.add(erstesWort(befehl));
		}
		for (final String befehl : commandsOff) {
			woerter.add(erstesWort(befehl));
		}
		// The empty word is never part of the result.
		woerter.remove("");
		return woerter;
	}

	private static String erstesWort(final String command) {
		// Cuts at the first plain space after trimming: "  Fly on" gives "fly"; a command with no
		// space comes back whole, lower-cased; tabs do not count as separators.
		final String befehl = command.trim();
		final int leer = befehl.indexOf(' ');
		return (leer < 0 ? befehl : befehl.substring(0, leer)).toLowerCase(Locale.ROOT);
	}

	/** The placeholder configured under {@code state-placeholder}, or "" / Der Platzhalter unter {@code state-placeholder}, oder "" */
	public String statePlaceholder() {
		return statePlaceholder;
	}

	public boolean stateInverted() {
		return stateInverted;
	}

	/**
	 * The {@code %toggle%} / {@code %label%} / {@code %category%} values a
	 * message of this switch fills in.
	 *
	 * @return the three values a switch message can use / die drei Werte, die eine Schaltermeldung einsetzen kann
	 */
	public Map<String, String> messageValues() {
		// Map.of rejects null values, hence the guard on category; the label is never null once
		// from has built the toggle.
		return Map.of("toggle", id, "label", label, "category", category == null ? "" : category);
	}

	public boolean defaultOn() {
		return defaultOn;
	}

	/** The plugin this toggle depends on, or "" if it needs none. / Das Plugin, von dem diese Stellschraube abhaengt, oder "" wenn keines. */
	public String requiresPlugin() {
		return requiresPlugin;
	}

	public String requiresVersion() {
		return requiresVersion;
	}

	/**
	 * How this toggle stands for that player - regardless of what a click on it does.
	 *
	 * @param player       the player / der Spieler
	 * @return that the switch shows as on / dass der Schalter an steht
	 */
	public boolean isOn(final Player player) {
		// Reads the permission node whatever the kind, then flips it for an inverted toggle:
		// granted and not inverted is on, granted and inverted is off, not granted and inverted is
		// on.
		final boolean granted = player.hasPermission(permission);
		return inverted != granted;
	}

	/**
	 * Whether granting the permission turns this on.
	 *
	 * <p>An inverted toggle's permission removes the thing, so granting it
	 * turns the toggle off.
	 *
	 * @return is this switch ON when the player holds the permission
	 */
	public boolean grantTurnsOn() {
		// The mirror of isOn: granting the permission turns the switch on exactly when inverted is
		// false.
		return !inverted;
	}
}
