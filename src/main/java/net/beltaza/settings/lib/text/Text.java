/*
 * Text helpers shared by messages and menus: '&' colour codes to the section sign, dropping colour
 * codes, filling %key% placeholders, colouring lore lines, and the action bar. All are static and
 * take null as empty text.
 */
package net.beltaza.settings.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Coloured text for chat, items and the action bar.
 */
public final class Text {

    /** An '&' colour or format code, as typed in the settings files. / ein Farbcode mit '&'. */
    private static final Pattern FARBE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /** A colour or format code in either spelling. / ein Farbcode, egal wie geschrieben. */
    private static final Pattern JEDE_FARBE = Pattern.compile("[&\u00a7][0-9a-fk-orA-FK-OR]");

    private Text() {
    }

    /** "&aOn" becomes "§aOn". */
    public static String chat(final String text) {
        return text == null ? "" : FARBE.matcher(text).replaceAll("\u00a7$1");
    }

    /** The text without colour codes, '&' or '§'. */
    public static String strip(final String text) {
        return text == null ? "" : JEDE_FARBE.matcher(text).replaceAll("");
    }

    /** Each %key% becomes its value. */
    public static String apply(final String text, final Map<String, String> vars) {
        if (text == null) {
            return "";
        }
        String out = text;
        for (final Map.Entry<String, String> var : vars.entrySet()) {
            out = out.replace("%" + var.getKey() + "%", var.getValue());
        }
        return out;
    }

    /** Each line through {@link #chat}. */
    public static List<String> lore(final List<String> lines) {
        final List<String> out = new ArrayList<>();
        for (final String line : lines) {
            out.add(chat(line));
        }
        return out;
    }

    /** Shows the text, coloured, above the player's hotbar. */
    public static void actionBar(final Player player, final String text) {
        player.sendActionBar(chat(text));
    }
}
