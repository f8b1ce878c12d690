package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Stand-in for the Bukkit API's PluginDescriptionFile: what a plugin.yml declares. */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final List<String> softDepend;
    private final Set<String> commands;

    /**
     * A missing name or main gives null and a missing version gives an empty string here, whereas
     * Bukkit's constructor throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream stream) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        this.name = yml.getString("name");
        this.main = yml.getString("main");
        this.version = yml.getString("version", "");
        this.softDepend = yml.getStringList("softdepend");
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        this.commands = cmds == null ? Set.of() : cmds.getKeys(false);
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command names only; their usage texts and aliases are not modelled. */
    public Set<String> getCommands() {
        return commands;
    }
}
