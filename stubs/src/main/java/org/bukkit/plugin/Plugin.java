/*
 * Unlike Bukkit's Plugin, this does not extend TabExecutor.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for the Bukkit API's Plugin. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    FileConfiguration getConfig();

    void saveConfig();

    void reloadConfig();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();

    void onEnable();

    void onDisable();
}
