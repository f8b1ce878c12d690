/*
 * Deletes a group's groups.<group> section from the BellLands, BellTrade and BellMarket config
 * files. A plugin's file is saved and the plugin reloaded only when the section actually existed.
 * cleanupGroup normalises the name and checks each plugin in turn.
 */
package pl.evtara.belllp.sync.adapter;

import java.io.File;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import pl.evtara.belllp.BellLP;

/**
 * Removes stale groups.&lt;group&gt; blocks from BellLands / BellTrade / BellMarket configs.
 */
public final class LegacyPluginYamlCleanup {

    private final BellLP plugin;

    public LegacyPluginYamlCleanup(BellLP plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("sync.cleanup-legacy-plugin-yaml", true);
    }

    public void cleanupGroup(String groupName) {
        // The cleanup is on unless the flag is false, and null or blank names skip it entirely.
        if (!isEnabled() || groupName == null || groupName.isBlank()) return;
        // " VIP" becomes "vip", matching the lower-case keys written by the other adapters.
        String key = groupName.trim().toLowerCase(Locale.ROOT);
        cleanupInPlugin("BellLands", key, "max-warps");
        cleanupInPlugin("BellTrade", key, "market-limit");
        cleanupInPlugin("BellMarket", key, "market-limit");
    }

    /**
     * fieldHint appears only in the log message.
     */
    private void cleanupInPlugin(String pluginName, String groupKey, String fieldHint) {
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);
        if (target == null) return;

        File configFile = new File(target.getDataFolder(), "config.yml");
        if (!configFile.exists()) return;

        String path = "groups." + groupKey;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
        // An absent path stops before any write or reload, so repeated calls on a cleaned file do
        // nothing.
        if (!cfg.contains(path)) return;

        cfg.set(path, null);
        // Removing the last group also removes the then-empty top-level groups section.
        pruneEmptyGroupsSection(cfg);

        try {
            cfg.save(configFile);
            target.getClass().getMethod("reloadConfig").invoke(target);
            plugin.getLogger().info("Removed stale " + path + " from " + pluginName
                + " config (" + fieldHint + " is synced via LuckPerms only).");
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to clean " + pluginName + " config: " + ex.getMessage());
        }
    }

    private static void pruneEmptyGroupsSection(FileConfiguration cfg) {
        ConfigurationSection groups = cfg.getConfigurationSection("groups");
        // getKeys(false) checks only direct children, so the section is dropped only when no group
        // keys remain under it.
        if (groups != null && groups.getKeys(false).isEmpty()) {
            cfg.set("groups", null);
        }
    }
}
