/*
 * Writes one group's chat settings into BellChat's config.yml and has BellChat reload it. apply
 * loads the file and sets the chat format, the per-group AFK keys and the group's presence in the
 * VIP notification list. It then saves and calls BellChat's reload method through reflection while
 * an import-suppressed flag on BellChat's integration class is switched on.
 */
package pl.evtara.belllp.sync.adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;

public final class BellChatAdapter {

    private final BellLP plugin;

    public BellChatAdapter(BellLP plugin) {
        this.plugin = plugin;
    }

    public boolean isAvailable() {
        return Bukkit.getPluginManager().getPlugin("BellChat") != null;
    }

    public void apply(BellGroupDefinition def) {
        if (!isAvailable()) return;
        Plugin bellChat = Bukkit.getPluginManager().getPlugin("BellChat");
        File configFile = new File(bellChat.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.getLogger().warning("BellChat config.yml missing — skip sync for " + def.name());
            return;
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
        // The lower-cased key means "VIP" and "vip" write the same paths.
        String key = def.name().toLowerCase(Locale.ROOT);
        BellGroupDefinition.BellChatEffects chat = def.bellChat();

        // A null or blank format leaves any existing format entry in place rather than removing
        // it.
        if (chat.chatFormat() != null && !chat.chatFormat().isBlank()) {
            cfg.set("group-formats." + key, chat.chatFormat());
        }
        String afkBase = "afk.groups." + key + ".";
        cfg.set(afkBase + "auto-afk-seconds", chat.afkAutoSeconds());
        cfg.set(afkBase + "kick-enabled", chat.afkKickEnabled());
        cfg.set(afkBase + "kick-seconds", chat.afkKickSeconds());

        // Existing entries are lower-cased and de-duplicated while keeping their order, then the
        // key is added or removed; [VIP, vip, mod] with joinNotify false for "mod" becomes [vip].
        Set<String> normalized = new LinkedHashSet<>();
        for (String g : cfg.getStringList("vip-notification.notification-groups")) {
            normalized.add(g.toLowerCase(Locale.ROOT));
        }
        if (chat.joinNotify()) {
            normalized.add(key);
        } else {
            normalized.remove(key);
        }
        cfg.set("vip-notification.notification-groups", new ArrayList<>(normalized));

        try {
            cfg.save(configFile);
            // The flag is set only around reload and cleared in finally, so it is reset even when
            // reload throws.
            setBellChatImportSuppressed(bellChat, true);
            try {
                bellChat.getClass().getMethod("reload").invoke(bellChat);
            } finally {
                setBellChatImportSuppressed(bellChat, false);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to write BellChat config: " + ex.getMessage());
        }
    }

    private void setBellChatImportSuppressed(Plugin bellChat, boolean suppressed) {
        try {
            Class<?> guard = Class.forName("pl.evtara.bellchat.integration.BellLPIntegration", true,
                bellChat.getClass().getClassLoader());
            guard.getMethod("setImportSuppressed", boolean.class).invoke(null, suppressed);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
