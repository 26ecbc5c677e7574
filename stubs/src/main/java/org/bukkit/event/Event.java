/*
 * Stand-in for Bukkit's org.bukkit.event.Event. The stand-in server finds listeners by their
 * parameter type, so no HandlerList is needed.
 */
package org.bukkit.event;

public abstract class Event {
}
