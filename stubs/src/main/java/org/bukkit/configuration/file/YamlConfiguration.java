package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Stand-in for the Bukkit API's YamlConfiguration, backed by SnakeYAML. A missing or unreadable
 * file loads as an empty configuration, as in Bukkit.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        return map.isEmpty() ? "" : yaml.dump(toMap());
    }

    /**
     * A top-level value other than a map loads as empty here, whereas Bukkit's throws
     * InvalidConfigurationException; malformed YAML throws SnakeYAML's unchecked exception rather
     * than that checked one.
     */
    public void loadFromString(String text) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        replaceWith(root instanceof Map<?, ?> m ? m : Map.of());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ex) {
            System.err.println("Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        StringBuilder text = new StringBuilder();
        try {
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) {
                text.append(buf, 0, n);
            }
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException ex) {
            System.err.println("Cannot load configuration: " + ex.getMessage());
        }
        return config;
    }
}
