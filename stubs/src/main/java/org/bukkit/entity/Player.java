package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

/** Stand-in for the Bukkit API's Player. */
public interface Player extends HumanEntity, OfflinePlayer {
}
