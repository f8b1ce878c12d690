/*
 * Copies the configured VIP group's permissions from the BellLP registry into BellGate's
 * config.yml under vip.group and vip.ecosystem-permissions, then reloads BellGate through
 * reflection. Nothing is written while the push flag is off, BellGate is absent, the group is
 * missing from the registry, the file is absent or the permission list is empty.
 */
package pl.evtara.belllp.sync.adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;

public final class BellGateAdapter {

    private final BellLP plugin;

    public BellGateAdapter(BellLP plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("BellGate") != null;
    }

    /**
     * Write VIP perms + granted group from BellLP registry into BellGate config.
     */
    public void applyVipTier() {
        if (!plugin.getConfig().getBoolean("sync.push-to-bellgate-config", true)) return;
        if (!isAvailable()) return;

        String vipGroup = plugin.getConfig().getString("bellgate-vip-group", "vip");
        // The lookup uses the configured value as written, with no trimming or lower-casing here.
        BellGroupDefinition def = plugin.getGroupRegistry().get(vipGroup).orElse(null);
        if (def == null) {
            plugin.getLogger().warning("BellGate VIP group '" + vipGroup + "' not in BellLP registry.");
            return;
        }

        Plugin bellGate = Bukkit.getPluginManager().getPlugin("BellGate");
        File configFile = new File(bellGate.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.getLogger().warning("BellGate config.yml missing — skip VIP permission sync.");
            return;
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
        // The regular permissions list is used, not lpPermissions.
        List<String> perms = new ArrayList<>(def.permissions());
        // An empty list returns before any write, so BellGate keeps whatever vip entries it
        // already had.
        if (perms.isEmpty()) return;

        cfg.set("vip.group", vipGroup);
        cfg.set("vip.ecosystem-permissions", perms);
        try {
            cfg.save(configFile);
            // A failure in either the save or the reflective reload is caught and logged by the
            // same warning.
            bellGate.getClass().getMethod("reloadConfig").invoke(bellGate);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to sync BellGate VIP permissions: " + ex.getMessage());
        }
    }
}
