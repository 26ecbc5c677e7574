/*
 * Rewrites a LuckPerms user command that names the player by %player% so that it names them by
 * %uuid% instead: a name may change or be unknown to LuckPerms, the id is not. Every other command
 * comes back as it is.
 */
package net.beltaza.settings.lib.text;

import java.util.regex.Pattern;

/**
 * LuckPerms commands that reach a player by id.
 */
public final class LuckPermsCommands {

    /** "lp user %player% ...", also "/lp" and "luckperms", any case. / der Benutzer-Platz im Befehl. */
    private static final Pattern NUTZER = Pattern.compile("(?i)^(\\s*/?(?:lp|luckperms)\\s+user\\s+)%player%(?=\\s|$)");

    private LuckPermsCommands() {
    }

    /** The command with %uuid% in the user place, or unchanged when it is no such command. */
    public static String useUuid(final String command) {
        return NUTZER.matcher(command).replaceFirst("$1%uuid%");
    }
}
