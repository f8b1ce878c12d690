/*
 * Builds BellLP group definitions from LuckPerms groups and saves them into the registry.
 * importAll passes each discovered group name through importGroup, counts the outcomes, and runs
 * one full sync at the end instead of one per group. importGroup validates the name and refuses to
 * overwrite a customised entry unless forced. It then calls buildFromLuckPerms, which starts from
 * the registry template and takes weight and granted permissions from the group's nodes. It
 * derives limits from tiered permission names and overlays values from the BellLandsPro and
 * BellChat configs when those plugins are loaded.
 */
package pl.evtara.belllp.sync;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.WeightNode;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.model.GroupPermissionRules;
import pl.evtara.belllp.registry.GroupRegistry;
import pl.evtara.belllp.sync.adapter.LuckPermsGroupAdapter;

/** Imports LuckPerms group definitions into the BellLP registry. */
public final class LpImportService {
    private final BellLP plugin;
    private final Logger log;
    private final LuckPermsGroupAdapter luckPermsAdapter;
    private final SyncOrchestrator syncOrchestrator;

    public LpImportService(BellLP plugin, LuckPermsGroupAdapter luckPermsAdapter, SyncOrchestrator syncOrchestrator) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.luckPermsAdapter = luckPermsAdapter;
        this.syncOrchestrator = syncOrchestrator;
    }

    /**
     * importedGroups holds names as returned by discoveredGroupNames, before normalization.
     */
    public record ImportSummary(int imported, int skipped, int failed, List<String> importedGroups) {}

    /**
     * An unavailable adapter yields an all-zero summary with no log line. Groups are imported with
     * syncAfter false so that at most one full sync runs.
     */
    public ImportSummary importAll(boolean force, boolean syncAfter) {
        if (!luckPermsAdapter.isAvailable()) {
            return new ImportSummary(0, 0, 0, List.of());
        }
        List<String> names = luckPermsAdapter.discoveredGroupNames();
        int imported = 0;
        int skipped = 0;
        int failed = 0;
        List<String> done = new ArrayList<>();
        for (String name : names) {
            switch (importGroup(name, force, false)) {
                case IMPORTED -> {
                    imported++;
                    done.add(name);
                }
                case SKIPPED -> skipped++;
                case FAILED -> failed++;
            }
        }
        // The full sync runs only if at least one group was imported.
        if (syncAfter && imported > 0) {
            syncOrchestrator.syncAll();
        }
        log.info("LP import: imported=" + imported + " skipped=" + skipped + " failed=" + failed);
        return new ImportSummary(imported, skipped, failed, done);
    }

    public enum ImportOutcome {
        IMPORTED,
        SKIPPED,
        FAILED
    }

    /**
     * FAILED covers an unavailable adapter, an empty, "default" or invalid name, and a name that
     * LuckPerms cannot resolve. SKIPPED occurs only for an existing, customised entry without
     * force.
     */
    public ImportOutcome importGroup(String rawName, boolean force, boolean syncAfter) {
        if (!luckPermsAdapter.isAvailable()) {
            return ImportOutcome.FAILED;
        }
        String key = normalize(rawName);
        if (key.isEmpty() || "default".equals(key)) {
            return ImportOutcome.FAILED;
        }
        if (!GroupRegistry.isValidGroupName(key)) {
            return ImportOutcome.FAILED;
        }
        GroupRegistry registry = plugin.getGroupRegistry();
        // An existing entry still equal to its defaults is overwritten even without force; a
        // customised one is kept unless force is true.
        if (registry.get(key).isPresent() && !force && !registry.isUnmodifiedFromDefaults(key)) {
            return ImportOutcome.SKIPPED;
        }
        Group lpGroup = luckPermsAdapter.getGroup(key);
        if (lpGroup == null) {
            return ImportOutcome.FAILED;
        }
        BellGroupDefinition imported = buildFromLuckPerms(key, lpGroup);
        // Read before saveGroup so the per-group sync gets the permissions the group had before
        // this import.
        List<String> previousLp = registry.get(key)
                .map(BellGroupDefinition::lpPermissions)
                .orElse(List.of());
        registry.saveGroup(key, imported);
        if (syncAfter) {
            syncOrchestrator.syncGroup(key, false, false, previousLp);
        }
        log.info("Imported group from LuckPerms: " + key);
        return ImportOutcome.IMPORTED;
    }

    private BellGroupDefinition buildFromLuckPerms(String key, Group lpGroup) {
        BellGroupDefinition template = plugin.getGroupRegistry().templateFor(key);
        Set<String> lpPerms = new LinkedHashSet<>();
        // Weight starts at the template's; a weight node overrides it, and if several appear the
        // last one iterated wins.
        int weight = template.weight();
        for (Node node : lpGroup.data().toCollection()) {
            if (node instanceof WeightNode wn) {
                weight = wn.getWeight();
            } else if (node instanceof PermissionNode pn && pn.getValue()) {
                lpPerms.add(pn.getPermission().toLowerCase(Locale.ROOT));
            }
        }

        boolean vipChest = lpPerms.contains("vipdeathchest.use");
        List<String> permissions = new ArrayList<>();
        List<String> lpExternal = new ArrayList<>();
        for (String perm : lpPerms) {
            // Non-derived bell permissions go to permissions, LP-external ones go to
            // lpPermissions, and anything else, including derived bell permissions, is dropped
            // from both lists.
            if (GroupPermissionRules.isBellPermission(perm) && !GroupPermissionRules.isDerivedBellPermission(perm)) {
                permissions.add(perm);
            } else if (GroupPermissionRules.isLpExternalPermission(perm)) {
                lpExternal.add(perm);
            }
        }

        // The parsers read the full lowercased set, so derived tier permissions dropped above
        // still set the limits here.
        int warps = parseWarps(lpPerms, template.bellLands().maxWarps());
        int market = parseMarket(lpPerms, template.bellTrade().marketLimit());
        int homes = parseHomes(lpPerms, template.bellLandsPro().maxHomes());

        BellGroupDefinition.BellLandsProEffects blpEffects = mergeBellLandsProFromConfig(key, template.bellLandsPro(), homes);
        BellGroupDefinition.BellChatEffects chatEffects = mergeBellChatFromConfig(key, template.bellChat());

        return BellGroupDefinition.builder(key)
                .weight(weight)
                .permissions(permissions)
                .lpPermissions(lpExternal)
                .vipDeathChest(vipChest)
                .bellLandsPro(blpEffects)
                .bellLands(new BellGroupDefinition.BellLandsEffects(warps))
                .bellTrade(new BellGroupDefinition.BellTradeEffects(market))
                .bellChat(chatEffects)
                .build();
    }

    /**
     * Unlimited maps to 999; otherwise the highest numbered node from 50 down wins. For example,
     * warps.5 and warps.20 give 20, while warps.75 alone is not matched and yields the fallback.
     */
    private static int parseWarps(Set<String> perms, int fallback) {
        if (perms.contains("belllands.warps.unlimited")) {
            return 999;
        }
        for (int i = 50; i >= 1; i--) {
            if (perms.contains("belllands.warps." + i)) {
                return i;
            }
        }
        return fallback;
    }

    /**
     * Only the 50 and 10 tiers are recognized, under either prefix; unlimited is checked only
     * under belltradepro. For example, holding both 10 and 50 gives 50.
     */
    private static int parseMarket(Set<String> perms, int fallback) {
        if (perms.contains("belltradepro.market.limit.unlimited")) {
            return 999;
        }
        if (perms.contains("belltradepro.market.limit.50") || perms.contains("belltrade.market.limit.50")) {
            return 50;
        }
        if (perms.contains("belltrade.market.limit.10") || perms.contains("belltradepro.market.limit.10")) {
            return 10;
        }
        return fallback;
    }

    /**
     * Unlimited maps to 0 here, unlike the 999 used for warps and market; numbered tiers are
     * searched from 100 down.
     */
    private static int parseHomes(Set<String> perms, int fallback) {
        if (perms.contains("belllandspro.homes.unlimited")) {
            return 0;
        }
        for (int i = 100; i >= 1; i--) {
            if (perms.contains("belllandspro.homes." + i)) {
                return i;
            }
        }
        return fallback;
    }

    /**
     * Without the BellLandsPro plugin or its groups.<key> section, the template limits are kept
     * with the homes taken from LuckPerms. Otherwise each config key present overrides the
     * template.
     */
    private BellGroupDefinition.BellLandsProEffects mergeBellLandsProFromConfig(
            String key, BellGroupDefinition.BellLandsProEffects template, int homesFromLp) {
        Plugin blp = Bukkit.getPluginManager().getPlugin("BellLandsPro");
        if (blp == null) {
            return new BellGroupDefinition.BellLandsProEffects(
                    template.maxChunks(), template.maxNamedClaims(), template.maxClaimGroups(), homesFromLp);
        }
        ConfigurationSection sec = blp.getConfig().getConfigurationSection("groups." + key);
        if (sec == null) {
            return new BellGroupDefinition.BellLandsProEffects(
                    template.maxChunks(), template.maxNamedClaims(), template.maxClaimGroups(), homesFromLp);
        }
        // max-homes replaces the LuckPerms-derived homes only when the key exists.
        int homes = sec.contains("max-homes") ? sec.getInt("max-homes", homesFromLp) : homesFromLp;
        return new BellGroupDefinition.BellLandsProEffects(
                sec.getInt("max-chunks", template.maxChunks()),
                sec.getInt("max-named-claims", template.maxNamedClaims()),
                sec.getInt("max-claim-groups", template.maxClaimGroups()),
                homes);
    }

    private BellGroupDefinition.BellChatEffects mergeBellChatFromConfig(
            String key, BellGroupDefinition.BellChatEffects template) {
        // When BellChat is absent the template is returned unchanged; when present, join-notify is
        // recomputed from the list, so a group not listed gets false even if the template had
        // true.
        Plugin bellChat = Bukkit.getPluginManager().getPlugin("BellChat");
        if (bellChat == null) {
            return template;
        }
        FileConfiguration cfg = bellChat.getConfig();
        String format = cfg.getString("group-formats." + key);
        if (format == null || format.isBlank()) {
            format = template.chatFormat();
        }
        boolean joinNotify = cfg.getStringList("vip-notification.notification-groups").stream()
                .anyMatch(g -> key.equalsIgnoreCase(g));
        // With no AFK section for the group, the template's AFK values are kept alongside the
        // resolved format and join-notify.
        ConfigurationSection afk = cfg.getConfigurationSection("afk.groups." + key);
        if (afk == null) {
            return new BellGroupDefinition.BellChatEffects(format, joinNotify,
                    template.afkAutoSeconds(), template.afkKickEnabled(), template.afkKickSeconds());
        }
        return new BellGroupDefinition.BellChatEffects(
                format,
                joinNotify,
                afk.getInt("auto-afk-seconds", template.afkAutoSeconds()),
                afk.getBoolean("kick-enabled", template.afkKickEnabled()),
                afk.getInt("kick-seconds", template.afkKickSeconds()));
    }

    private static String normalize(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
