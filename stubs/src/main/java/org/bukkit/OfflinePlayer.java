package org.bukkit;

import java.util.UUID;

/** Stand-in for the Bukkit API's OfflinePlayer. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
