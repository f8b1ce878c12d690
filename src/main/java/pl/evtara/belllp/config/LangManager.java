package pl.evtara.belllp.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

import pl.evtara.belllp.BellLP;

/**
 * Messages from the jar's lang/messages_&lt;language&gt;.yml, in the language named by config
 * {@code language}. English is always loaded too, so a key missing in another language falls back
 * to it.
 */
public final class LangManager {

    private final BellLP plugin;
    private Map<String, String> english = Map.of();
    private Map<String, String> messages = Map.of();

    public LangManager(BellLP plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reads the language from the current config, so it picks up a change saved by /belllp lang.
     */
    public void reload() {
        english = load("en");
        String language = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        messages = "en".equals(language) ? english : load(language);
    }

    /**
     * The raw text with its &amp; colour codes; an unknown key comes back as itself, so a missing
     * message shows which key it was.
     */
    public String getRaw(String key) {
        String text = messages.get(key);
        return text != null ? text : english.getOrDefault(key, key);
    }

    public String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /** Each {name} in the message is replaced by the value of that name. */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = getRaw(key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        sender.sendMessage(color(text));
    }

    private Map<String, String> load(String language) {
        Map<String, String> loaded = new HashMap<>();
        try (InputStream in = plugin.getResource("lang/messages_" + language + ".yml")) {
            if (in == null) {
                plugin.getLogger().warning("No messages for language '" + language + "'; using English.");
                return loaded;
            }
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : yml.getKeys(false)) {
                loaded.put(key, yml.getString(key));
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Cannot read messages for '" + language + "': " + ex.getMessage());
        }
        return loaded;
    }
}
