/*
 * Stand-in for Bukkit's org.bukkit.entity.Entity, with Paper's per-entity scheduler.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {

    EntityScheduler getScheduler();
}
