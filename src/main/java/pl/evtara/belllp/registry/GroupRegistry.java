/*
 * Keeps group definitions in memory, keyed by trimmed lowercase name, and mirrors them into the
 * groups section of the plugin configuration. reload rebuilds the map from that section, filling
 * missing values with fixed numbers; new groups are copied from the defaults section, and each
 * create, save or delete writes the config file at once. Reading, creating and listing skip the
 * group named default. Permission lists read from config pass through splitPermissionLists, which
 * sorts entries into BellLP and external lists and drops malformed, derived and duplicate nodes.
 */
package pl.evtara.belllp.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.model.GroupPermissionRules;

public final class GroupRegistry {

    private final BellLP plugin;
    /**
     * LinkedHashMap keeps the config order, which names() exposes.
     */
    private final Map<String, BellGroupDefinition> groups = new LinkedHashMap<>();

    public GroupRegistry(BellLP plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears first, so a group removed from the file disappears. Two sections differing only in
     * case, such as VIP and vip, land on one key and the one read later wins.
     */
    public void reload() {
        groups.clear();
        FileConfiguration cfg = plugin.getConfig();
        ConfigurationSection section = cfg.getConfigurationSection("groups");
        if (section == null) {
            return;
        }
        for (String rawName : section.getKeys(false)) {
            if ("default".equalsIgnoreCase(rawName)) {
                continue;
            }
            // A group key whose value is not a section reaches readGroup with null and gets the
            // defaults template.
            groups.put(normalize(rawName), readGroup(rawName, section.getConfigurationSection(rawName)));
        }
    }

    /**
     * Immutable snapshot; Map.copyOf does not keep the config order, unlike names().
     */
    public Map<String, BellGroupDefinition> all() {
        return Map.copyOf(groups);
    }

    public List<String> names() {
        return new ArrayList<>(groups.keySet());
    }

    public Optional<BellGroupDefinition> get(String name) {
        if (name == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(groups.get(normalize(name)));
    }

    /**
     * Unlike createGroup, does not check the name pattern, so any LuckPerms group name except
     * default is accepted. An existing group is left untouched and false is returned; otherwise a
     * copy of the defaults is stored and the config saved.
     */
    public boolean ensureFromDefaults(String lpGroupName) {
        String key = normalize(lpGroupName);
        if ("default".equals(key)) {
            return false;
        }
        if (groups.containsKey(key)) {
            return false;
        }
        BellGroupDefinition created = readDefaults(key);
        groups.put(key, created);
        saveGroup(key, created);
        return true;
    }

    /** Tworzy grupę tylko w config.yml (nie wywołuje LuckPerms). Zwraca true gdy utworzono nową. */
    public boolean createGroup(String lpGroupName) {
        // Names outside the pattern are rejected before the map is touched, so nothing is written
        // for them.
        if (!isValidGroupName(lpGroupName)) {
            return false;
        }
        String key = normalize(lpGroupName);
        if (groups.containsKey(key)) {
            return false;
        }
        BellGroupDefinition created = readDefaults(key);
        groups.put(key, created);
        saveGroup(key, created);
        return true;
    }

    /**
     * Example: " VIP_1 " passes after trimming and lowercasing, "vip+" fails on the plus sign, and
     * a 37-character name fails on length.
     */
    public static boolean isValidGroupName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        if ("default".equals(key)) {
            return false;
        }
        return key.matches("[a-z0-9_-]{1,36}");
    }

    /**
     * Returns a message key on failure and null on success. Every config section whose name
     * normalizes to the key is removed, since reload read "VIP" as vip; setting a path to null
     * removes the whole section before saving.
     */
    public String deleteGroup(String name) {
        String key = normalize(name);
        if (!groups.containsKey(key)) {
            return "group-delete-not-found";
        }
        groups.remove(key);
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("groups");
        // With no groups section the loop runs over nothing, but the config is still saved.
        for (String rawName : section != null ? section.getKeys(false) : List.<String>of()) {
            if (normalize(rawName).equals(key)) {
                section.set(rawName, null);
            }
        }
        plugin.saveConfig();
        return null;
    }

    /**
     * Stores under the normalized key in both the map and the file; writeGroup sets each value
     * path, so other keys already under that section stay as they are.
     */
    public void saveGroup(String name, BellGroupDefinition def) {
        String key = normalize(name);
        groups.put(key, def);
        writeGroup(key, def);
        plugin.saveConfig();
    }

    /**
     * Builds a fresh defaults-based definition for the name without storing or saving it.
     */
    public BellGroupDefinition templateFor(String name) {
        return readDefaults(normalize(name));
    }

    /** Grupa nie istnieje w config albo nie różni się od domyślnego szablonu z {@code defaults:}. */
    public boolean isUnmodifiedFromDefaults(String name) {
        String key = normalize(name);
        if (!groups.containsKey(key)) {
            return true;
        }
        // Since contentEquals ignores the name and permission order, a group whose lists were only
        // reordered still counts as unmodified.
        return groups.get(key).contentEquals(readDefaults(key));
    }

    /**
     * The case-insensitive TreeSet merges names that differ only in case, keeping the first one
     * added, which is the registry's lowercase key. Example: registry {vip} and LuckPerms [Admin,
     * VIP, default] give [Admin, vip]; removing default also drops Default or DEFAULT.
     */
    public List<String> mergedWithLuckPerms(List<String> lpGroups) {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(groups.keySet());
        if (lpGroups != null) {
            names.addAll(lpGroups);
        }
        names.remove("default");
        return new ArrayList<>(names);
    }

    /**
     * Missing subsections keep the Builder defaults, and missing keys inside a present subsection
     * fall back to the same numbers, so a partial section is filled field by field.
     */
    private BellGroupDefinition readGroup(String name, ConfigurationSection sec) {
        if (sec == null) {
            return readDefaults(name);
        }
        List<List<String>> permLists = splitPermissionLists(
                sec.getStringList("permissions"),
                sec.getStringList("lp-permissions")
        );
        var builder = BellGroupDefinition.builder(name)
                .weight(sec.getInt("weight", 0))
                .permissions(permLists.get(0))
                .lpPermissions(permLists.get(1))
                .vipDeathChest(sec.getBoolean("vip-death-chest", false));
        ConfigurationSection blp = sec.getConfigurationSection("belllandspro");
        if (blp != null) {
            builder.bellLandsPro(new BellGroupDefinition.BellLandsProEffects(
                    blp.getInt("max-chunks", 100),
                    blp.getInt("max-named-claims", 5),
                    blp.getInt("max-claim-groups", 5),
                    blp.getInt("max-homes", 3)
            ));
        }
        ConfigurationSection bl = sec.getConfigurationSection("belllands");
        if (bl != null) {
            builder.bellLands(new BellGroupDefinition.BellLandsEffects(
                    bl.getInt("max-warps", 3)
            ));
        }
        ConfigurationSection bt = sec.getConfigurationSection("belltrade");
        if (bt != null) {
            builder.bellTrade(new BellGroupDefinition.BellTradeEffects(
                    bt.getInt("market-limit", 5)
            ));
        }
        ConfigurationSection bc = sec.getConfigurationSection("bellchat");
        if (bc != null) {
            builder.bellChat(new BellGroupDefinition.BellChatEffects(
                    bc.getString("chat-format", "{lp-color}{player}{lp-color}:&f {message}"),
                    bc.getBoolean("join-notify", false),
                    bc.getInt("afk-auto-seconds", 180),
                    bc.getBoolean("afk-kick-enabled", false),
                    bc.getInt("afk-kick-seconds", 900)
            ));
        }
        return builder.build();
    }

    /**
     * Mirrors readGroup but reads the defaults section; without that section the result has weight
     * 0, empty lists and the record defaults.
     */
    private BellGroupDefinition readDefaults(String name) {
        FileConfiguration cfg = plugin.getConfig();
        ConfigurationSection def = cfg.getConfigurationSection("defaults");
        if (def == null) {
            return BellGroupDefinition.builder(name).build();
        }
        List<List<String>> permLists = splitPermissionLists(
                def.getStringList("permissions"),
                def.getStringList("lp-permissions")
        );
        var builder = BellGroupDefinition.builder(name)
                .weight(def.getInt("weight", 0))
                .permissions(permLists.get(0))
                .lpPermissions(permLists.get(1))
                .vipDeathChest(def.getBoolean("vip-death-chest", false));
        ConfigurationSection blp = def.getConfigurationSection("belllandspro");
        if (blp != null) {
            builder.bellLandsPro(new BellGroupDefinition.BellLandsProEffects(
                    blp.getInt("max-chunks", 100),
                    blp.getInt("max-named-claims", 5),
                    blp.getInt("max-claim-groups", 5),
                    blp.getInt("max-homes", 3)
            ));
        }
        ConfigurationSection bl = def.getConfigurationSection("belllands");
        if (bl != null) {
            builder.bellLands(new BellGroupDefinition.BellLandsEffects(
                    bl.getInt("max-warps", 3)
            ));
        }
        ConfigurationSection bt = def.getConfigurationSection("belltrade");
        if (bt != null) {
            builder.bellTrade(new BellGroupDefinition.BellTradeEffects(
                    bt.getInt("market-limit", 5)
            ));
        }
        ConfigurationSection bc = def.getConfigurationSection("bellchat");
        if (bc != null) {
            builder.bellChat(new BellGroupDefinition.BellChatEffects(
                    bc.getString("chat-format", "{lp-color}{player}{lp-color}:&f {message}"),
                    bc.getBoolean("join-notify", false),
                    bc.getInt("afk-auto-seconds", 180),
                    bc.getBoolean("afk-kick-enabled", false),
                    bc.getInt("afk-kick-seconds", 900)
            ));
        }
        return builder.build();
    }

    /**
     * Writes every field explicitly, including values equal to the defaults, so readGroup reads
     * back the same values.
     */
    private void writeGroup(String key, BellGroupDefinition def) {
        FileConfiguration cfg = plugin.getConfig();
        String base = "groups." + key + ".";
        cfg.set(base + "weight", def.weight());
        cfg.set(base + "permissions", def.permissions());
        cfg.set(base + "lp-permissions", def.lpPermissions());
        cfg.set(base + "vip-death-chest", def.vipDeathChest());

        BellGroupDefinition.BellLandsProEffects blp = def.bellLandsPro();
        cfg.set(base + "belllandspro.max-chunks", blp.maxChunks());
        cfg.set(base + "belllandspro.max-named-claims", blp.maxNamedClaims());
        cfg.set(base + "belllandspro.max-claim-groups", blp.maxClaimGroups());
        cfg.set(base + "belllandspro.max-homes", blp.maxHomes());

        cfg.set(base + "belllands.max-warps", def.bellLands().maxWarps());
        cfg.set(base + "belltrade.market-limit", def.bellTrade().marketLimit());

        BellGroupDefinition.BellChatEffects bc = def.bellChat();
        cfg.set(base + "bellchat.chat-format", bc.chatFormat());
        cfg.set(base + "bellchat.join-notify", bc.joinNotify());
        cfg.set(base + "bellchat.afk-auto-seconds", bc.afkAutoSeconds());
        cfg.set(base + "bellchat.afk-kick-enabled", bc.afkKickEnabled());
        cfg.set(base + "bellchat.afk-kick-seconds", bc.afkKickSeconds());
    }

    /** @return {@code [bellPermissions, lpPermissions]} */
    private static List<List<String>> splitPermissionLists(List<String> rawPermissions, List<String> rawLpPermissions) {
        List<String> bell = new ArrayList<>();
        List<String> lp = new ArrayList<>();

        if (rawLpPermissions != null) {
            for (String p : rawLpPermissions) {
                String norm = GroupPermissionRules.normalizeLpPermission(p);
                if (norm != null && !lp.contains(norm)) {
                    lp.add(norm);
                }
            }
        }

        if (rawPermissions != null) {
            for (String p : rawPermissions) {
                String bellNorm = GroupPermissionRules.normalizeBellPermission(p);
                if (bellNorm != null) {
                    if (!bell.contains(bellNorm)) {
                        bell.add(bellNorm);
                    }
                    continue;
                }
                String lpNorm = GroupPermissionRules.normalizeLpPermission(p);
                if (lpNorm != null && !lp.contains(lpNorm)) {
                    lp.add(lpNorm);
                }
            }
        }

        return List.of(bell, lp);
    }

    /**
     * null maps to the empty string instead of throwing.
     */
    private static String normalize(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
