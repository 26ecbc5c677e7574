/*
 * Stand-in for Bukkit's org.bukkit.command.CommandSender: whoever runs a command.
 */
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}
