/*
 * Writes per-group settings pushed from other plugins into the BellLP group registry. Each import
 * method checks the switches under sync.bidirectional and normalizes the group name to trimmed
 * lower case. It then loads the group, or creates it from defaults, through ensureGroup. It
 * rebuilds one effects record with only the imported fields replaced and hands it to
 * persistImported. The "default" group is rejected by every import except the AFK one, which
 * writes the plugin config's defaults.bellchat keys instead of a registry entry.
 */
package pl.evtara.belllp.sync;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.registry.GroupRegistry;
import pl.evtara.belllp.sync.adapter.LuckPermsGroupAdapter;

/** Imports downstream plugin group data (BellChat AFK, etc.) into {@link BellGroupDefinition}. */
public final class GroupImportService {
    private final BellLP plugin;
    private final Logger log;
    private final LuckPermsGroupAdapter luckPermsGroupAdapter;

    public GroupImportService(BellLP plugin, LuckPermsGroupAdapter luckPermsGroupAdapter) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.luckPermsGroupAdapter = luckPermsGroupAdapter;
    }

    /**
     * Master switch for all imports; a missing key counts as enabled.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("sync.bidirectional.enabled", true);
    }

    /**
     * Both the master switch and this plugin's flag must be true, and each defaults to true when
     * absent.
     */
    public boolean isBellChatEnabled() {
        return isEnabled() && plugin.getConfig().getBoolean("sync.bidirectional.bellchat", true);
    }

    public boolean isBellLandsProEnabled() {
        return isEnabled() && plugin.getConfig().getBoolean("sync.bidirectional.belllandspro", true);
    }

    /**
     * Returns false when BellChat import is off, the name is empty after trimming, or the group
     * cannot be resolved; otherwise true.
     */
    public boolean importBellChatAfk(String rawGroup, int afkAutoSeconds, boolean afkKickEnabled, int afkKickSeconds) {
        if (!isBellChatEnabled()) {
            return false;
        }
        String group = normalize(rawGroup);
        if (group.isEmpty()) {
            return false;
        }
        // For "default" the AFK values go to the config defaults, and the chat format is left
        // untouched because setFormat is false.
        if ("default".equals(group)) {
            return updateDefaultsBellChat(null, false, afkAutoSeconds, afkKickEnabled, afkKickSeconds);
        }
        BellGroupDefinition def = ensureGroup(group);
        if (def == null) {
            return false;
        }
        BellGroupDefinition.BellChatEffects chat = def.bellChat();
        // The effects record is replaced whole, so chat format and join-notify are copied from the
        // current values and only the three AFK fields change.
        BellGroupDefinition updated = def.withBellChat(new BellGroupDefinition.BellChatEffects(
                chat.chatFormat(),
                chat.joinNotify(),
                afkAutoSeconds,
                afkKickEnabled,
                afkKickSeconds));
        return persistImported(group, updated);
    }

    public boolean importBellChatFormat(String rawGroup, String chatFormat) {
        // A null or blank format is rejected before the name is examined, so this import can never
        // clear an existing format.
        if (!isBellChatEnabled() || chatFormat == null || chatFormat.isBlank()) {
            return false;
        }
        String group = normalize(rawGroup);
        if (group.isEmpty() || "default".equals(group)) {
            return false;
        }
        BellGroupDefinition def = ensureGroup(group);
        if (def == null) {
            return false;
        }
        BellGroupDefinition.BellChatEffects chat = def.bellChat();
        BellGroupDefinition updated = def.withBellChat(new BellGroupDefinition.BellChatEffects(
                chatFormat.trim(),
                chat.joinNotify(),
                chat.afkAutoSeconds(),
                chat.afkKickEnabled(),
                chat.afkKickSeconds()));
        return persistImported(group, updated);
    }

    public boolean importBellChatJoinNotify(String rawGroup, boolean joinNotify) {
        if (!isBellChatEnabled()) {
            return false;
        }
        String group = normalize(rawGroup);
        if (group.isEmpty() || "default".equals(group)) {
            return false;
        }
        BellGroupDefinition def = ensureGroup(group);
        if (def == null) {
            return false;
        }
        BellGroupDefinition.BellChatEffects chat = def.bellChat();
        BellGroupDefinition updated = def.withBellChat(new BellGroupDefinition.BellChatEffects(
                chat.chatFormat(),
                joinNotify,
                chat.afkAutoSeconds(),
                chat.afkKickEnabled(),
                chat.afkKickSeconds()));
        return persistImported(group, updated);
    }

    /**
     * Resets the group's AFK fields to the current config defaults rather than removing them;
     * format and join-notify are kept.
     */
    public boolean importBellChatAfkCleared(String rawGroup) {
        if (!isBellChatEnabled()) {
            return false;
        }
        String group = normalize(rawGroup);
        if (group.isEmpty() || "default".equals(group)) {
            return false;
        }
        BellGroupDefinition def = ensureGroup(group);
        if (def == null) {
            return false;
        }
        BellGroupDefinition.BellChatEffects defaults = readDefaultsBellChat();
        BellGroupDefinition.BellChatEffects chat = def.bellChat();
        BellGroupDefinition updated = def.withBellChat(new BellGroupDefinition.BellChatEffects(
                chat.chatFormat(),
                chat.joinNotify(),
                defaults.afkAutoSeconds(),
                defaults.afkKickEnabled(),
                defaults.afkKickSeconds()));
        return persistImported(group, updated);
    }

    /**
     * The four limits are stored exactly as given, replacing the whole BellLandsPro record.
     */
    public boolean importBellLandsProLimits(String rawGroup, int maxChunks, int maxNamedClaims, int maxClaimGroups, int maxHomes) {
        if (!isBellLandsProEnabled()) {
            return false;
        }
        String group = normalize(rawGroup);
        if (group.isEmpty() || "default".equals(group)) {
            return false;
        }
        BellGroupDefinition def = ensureGroup(group);
        if (def == null) {
            return false;
        }
        BellGroupDefinition updated = def.withBellLandsPro(new BellGroupDefinition.BellLandsProEffects(
                maxChunks,
                maxNamedClaims,
                maxClaimGroups,
                maxHomes));
        return persistImported(group, updated);
    }

    private boolean persistImported(String group, BellGroupDefinition updated) {
        // The group's LuckPerms permissions must be read before saveGroup replaces the entry, so
        // the adapter receives both the old list and the new definition.
        List<String> previousLp = plugin.getGroupRegistry().get(group)
                .map(BellGroupDefinition::lpPermissions)
                .orElse(List.of());
        plugin.getGroupRegistry().saveGroup(group, updated);
        // The registry save above happens regardless; only pushing permissions to LuckPerms
        // depends on sync.apply-lp-group-permissions (default true).
        if (plugin.getConfig().getBoolean("sync.apply-lp-group-permissions", true)) {
            luckPermsGroupAdapter.apply(updated, previousLp);
        }
        log.fine("Imported " + group + " effects from downstream plugin into BellLP registry.");
        return true;
    }

    /**
     * Returns null for an invalid name, or when an absent group cannot be created from defaults;
     * after creation the entry is read back from the registry.
     */
    private BellGroupDefinition ensureGroup(String group) {
        if (!GroupRegistry.isValidGroupName(group)) {
            return null;
        }
        GroupRegistry registry = plugin.getGroupRegistry();
        if (registry.get(group).isEmpty() && !registry.ensureFromDefaults(group)) {
            return null;
        }
        return registry.get(group).orElse(null);
    }

    /**
     * The format is written only when setFormat is true and chatFormat is non-null; the only
     * caller passes null and false, so just the AFK keys change before the config is saved.
     */
    private boolean updateDefaultsBellChat(String chatFormat, boolean setFormat, int afkAutoSeconds, boolean afkKickEnabled, int afkKickSeconds) {
        FileConfiguration cfg = plugin.getConfig();
        String base = "defaults.bellchat.";
        if (setFormat && chatFormat != null) {
            cfg.set(base + "chat-format", chatFormat.trim());
        }
        cfg.set(base + "afk-auto-seconds", afkAutoSeconds);
        cfg.set(base + "afk-kick-enabled", afkKickEnabled);
        cfg.set(base + "afk-kick-seconds", afkKickSeconds);
        plugin.saveConfig();
        log.fine("Imported default BellChat AFK settings into BellLP defaults.");
        return true;
    }

    /**
     * Without a defaults.bellchat section the record's built-in defaults are used; with one, each
     * missing key falls back to its own literal default, e.g. 180 for afk-auto-seconds.
     */
    private BellGroupDefinition.BellChatEffects readDefaultsBellChat() {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("defaults.bellchat");
        if (sec == null) {
            return BellGroupDefinition.BellChatEffects.defaults();
        }
        return new BellGroupDefinition.BellChatEffects(
                sec.getString("chat-format", "{lp-color}{player}{lp-color}:&f {message}"),
                sec.getBoolean("join-notify", false),
                sec.getInt("afk-auto-seconds", 180),
                sec.getBoolean("afk-kick-enabled", false),
                sec.getInt("afk-kick-seconds", 900));
    }

    /**
     * Null becomes the empty string, which every caller rejects.
     */
    private static String normalize(String group) {
        return group == null ? "" : group.trim().toLowerCase(Locale.ROOT);
    }
}
