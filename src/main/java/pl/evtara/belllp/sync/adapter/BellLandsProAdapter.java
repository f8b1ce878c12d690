/*
 * Writes a group's claim and home limits under groups.<name> in BellLandsPro's config.yml and
 * reloads the plugin's in-memory config. apply saves first, then sets an import-suppressed flag on
 * BellLandsPro's integration class, reloads and clears the flag in finally. Both calls go through
 * reflection.
 */
package pl.evtara.belllp.sync.adapter;

import java.io.File;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;

public final class BellLandsProAdapter {

    private final BellLP plugin;

    public BellLandsProAdapter(BellLP plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("BellLandsPro") != null;
    }

    public void apply(BellGroupDefinition def) {
        if (!isAvailable()) return;
        Plugin blp = Bukkit.getPluginManager().getPlugin("BellLandsPro");
        File configFile = new File(blp.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.getLogger().warning("BellLandsPro config.yml missing — skip sync for " + def.name());
            return;
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
        // The key is lower-cased, so "VIP" and "vip" write the same section.
        String key = def.name().toLowerCase(Locale.ROOT);
        BellGroupDefinition.BellLandsProEffects effects = def.bellLandsPro();
        // All four values overwrite any existing entries as-is, with no range check here.
        cfg.set("groups." + key + ".max-chunks", effects.maxChunks());
        cfg.set("groups." + key + ".max-named-claims", effects.maxNamedClaims());
        cfg.set("groups." + key + ".max-claim-groups", effects.maxClaimGroups());
        cfg.set("groups." + key + ".max-homes", effects.maxHomes());
        try {
            cfg.save(configFile);
            // The file is saved before the flag is raised, so the reload reads the new values.
            setBellLandsProImportSuppressed(blp, true);
            try {
                reloadInMemoryConfig(blp);
            } finally {
                setBellLandsProImportSuppressed(blp, false);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to write BellLandsPro config: " + ex.getMessage());
        }
    }

    /**
     * Reload Bukkit in-memory config so it matches the file immediately.
     */
    private void reloadInMemoryConfig(Plugin bellLandsPro) {
        try {
            bellLandsPro.getClass().getMethod("reloadConfig").invoke(bellLandsPro);
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().warning("BellLandsPro reloadConfig failed: " + ex.getMessage());
        }
    }

    private void setBellLandsProImportSuppressed(Plugin bellLandsPro, boolean suppressed) {
        try {
            Class<?> guard = Class.forName("pl.evtara.lands.pro.integration.BellLPIntegration", true,
                bellLandsPro.getClass().getClassLoader());
            guard.getMethod("setImportSuppressed", boolean.class).invoke(null, suppressed);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
