/*
 * Stand-in for Bukkit's org.bukkit.entity.Player, with only the members the plugin calls.
 * standin.StandInPlayer implements it.
 */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    /** Runs a command as this player, without PlayerCommandPreprocessEvent; false if unknown. */
    boolean performCommand(String command);

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    /** Paper's plain action bar call, with legacy colour codes. */
    void sendActionBar(String message);
}
