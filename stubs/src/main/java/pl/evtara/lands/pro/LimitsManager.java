package pl.evtara.lands.pro;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for BellLandsPro's limits manager: logs each refresh BellLP asks for. */
public final class LimitsManager {

    private final BellLandsPro plugin;

    LimitsManager(BellLandsPro plugin) {
        this.plugin = plugin;
    }

    public void reconcileOverrides(Player player) {
        plugin.getLogger().info("reconcileOverrides " + player.getName());
    }

    public void evictPlayerLimits(UUID uuid) {
        plugin.getLogger().info("evictPlayerLimits " + uuid);
    }

    public void cachePlayerLimits(Player player) {
        plugin.getLogger().info("cachePlayerLimits " + player.getName());
    }

    public void reconcileOverridesForUuid(UUID uuid) {
        plugin.getLogger().info("reconcileOverridesForUuid " + uuid);
    }
}
