/*
 * Backs an admin hub panel for BellLP. The view methods build JSON strings by hand from the group
 * registry, from the sync orchestrator's LuckPerms and membership adapters and from the plugin
 * config. invoke routes named HubAction requests to private handlers that return ActionResult
 * messages. Handlers that edit a group fetch its definition from the registry, build an updated
 * copy and pass it through saveAndSyncGroup, so storing and syncing happen together. The registry
 * and orchestrator are taken from the plugin once in the constructor, so both must exist before an
 * LpAdmin is built.
 */
package pl.evtara.belllp.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.model.GroupPermissionRules;
import pl.evtara.belllp.registry.GroupRegistry;
import pl.evtara.belllp.sync.SyncOrchestrator;
import pl.evtara.hub.api.ActionResult;
import pl.evtara.hub.api.Actor;
import pl.evtara.hub.api.HubAction;

/** Zarządzanie grupami BellLP, członkostwem i importem LuckPerms. */
public final class LpAdmin {

    /**
     * Whitelist for settings.setBoolean: only these exact config paths may be written through that
     * action. viewSettings reads the same paths back, each with default true.
     */
    private static final Set<String> BOOL_CONFIG_KEYS = Set.of(
            "sync.auto-discover-lp-groups",
            "sync.initial-sync-on-enable",
            "sync.push-to-plugin-configs",
            "sync.push-to-bellgate-config",
            "sync.apply-lp-group-permissions",
            "sync.refresh-online-players",
            "sync.auto-vipdeathchest-perm",
            "sync.cleanup-legacy-plugin-yaml",
            "sync.bidirectional.enabled",
            "sync.bidirectional.bellchat",
            "sync.bidirectional.belllandspro"
    );

    /**
     * Source of the config, reload and language hooks; every config edit below calls saveConfig
     * right after set, so the change reaches disk.
     */
    private final BellLP plugin;
    private final GroupRegistry registry;
    /**
     * Central collaborator: supplies the LuckPerms and membership adapters, the import service and
     * the combined persist-and-sync call used by every group edit.
     */
    private final SyncOrchestrator sync;

    /**
     * The registry and orchestrator references are read once here and kept for this object's
     * lifetime.
     */
    public LpAdmin(BellLP plugin) {
        this.plugin = plugin;
        this.registry = plugin.getGroupRegistry();
        this.sync = plugin.getSyncOrchestrator();
    }

    /**
     * groups counts only registry definitions, while mergedGroups counts the orchestrator's merged
     * name list, so the two numbers can differ. Each adapter flag is just a plugin-presence check
     * by name.
     */
    public String viewOverview() {
        var lp = sync.luckPermsAdapter();
        return "{" +
                "\"groups\":" + registry.all().size() + "," +
                "\"mergedGroups\":" + sync.listMergedGroupNames().size() + "," +
                "\"luckPerms\":" + lp.isAvailable() + "," +
                "\"adapterBellLandsPro\":" + adapterAvailable("BellLandsPro") + "," +
                "\"adapterBellChat\":" + adapterAvailable("BellChat") + "," +
                "\"adapterBellGate\":" + adapterAvailable("BellGate") + "," +
                "\"language\":\"" + esc(plugin.getConfig().getString("language", "en")) + "\"," +
                "\"vipGroup\":\"" + esc(plugin.getConfig().getString("bellgate-vip-group", "vip")) + "\"" +
                "}";
    }

    /**
     * Filters the merged group names by a case-insensitive substring q, then pages them; limit is
     * clamped to 1..100 with default 50, and page is clamped to the last existing page. Example:
     * 120 names with limit 50 give pages = ceil(2.4) = 3, a requested page 5 becomes 2, and rows
     * 100..119 are returned.
     */
    public String viewGroups(Map<String, String> params) {
        int page = parseInt(params.get("page"), 0);
        int limit = Math.min(100, Math.max(1, parseInt(params.get("limit"), 50)));
        String q = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);

        List<String> all = new ArrayList<>(sync.listMergedGroupNames());
        if (!q.isEmpty()) {
            // toList yields an unmodifiable list, which is enough because all is only read after
            // this point.
            all = all.stream().filter(g -> g.toLowerCase(Locale.ROOT).contains(q)).toList();
        }

        // Math.max keeps pages at least 1, so an empty result reports page 0 of 1 and the clamp
        // below never produces a negative page.
        int pages = Math.max(1, (int) Math.ceil((double) all.size() / limit));
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * limit;
        // to is capped by the list size, so the last page may hold fewer than limit rows.
        int to = Math.min(from + limit, all.size());

        List<String> rows = new ArrayList<>();
        for (int i = from; i < to; i++) {
            String name = all.get(i);
            // A name missing from the registry yields an empty Optional, so weight and permission
            // count fall back to 0 and inRegistry is false.
            var def = registry.get(name);
            int weight = def.map(BellGroupDefinition::weight).orElse(0);
            int perms = def.map(d -> d.permissions().size()).orElse(0);
            boolean inRegistry = def.isPresent();
            rows.add("{\"name\":\"" + esc(name) + "\",\"inRegistry\":" + inRegistry +
                    ",\"weight\":" + weight + ",\"permissions\":" + perms +
                    ",\"vipGroup\":" + sync.membershipAdapter().isBellGateVipGroup(name) + "}");
        }

        return "{\"page\":" + page + ",\"pages\":" + pages + ",\"total\":" + all.size() +
                ",\"groups\":[" + String.join(",", rows) + "]}";
    }

    /**
     * Looks up one registry group by its trimmed, lowercased name; an unknown group returns found
     * false with that normalised name echoed back. The LuckPerms parent and the member count are
     * filled only when their adapters are available, otherwise they stay empty and 0.
     */
    public String viewGroup(String groupName) {
        if (groupName == null || groupName.isBlank()) {
            return "{\"found\":false}";
        }
        String name = groupName.trim().toLowerCase(Locale.ROOT);
        var defOpt = registry.get(name);
        if (defOpt.isEmpty()) {
            return "{\"found\":false,\"name\":\"" + esc(name) + "\",\"inRegistry\":false}";
        }
        BellGroupDefinition d = defOpt.get();
        String lpParent = sync.luckPermsAdapter().isAvailable()
                ? esc(nullToEmpty(sync.luckPermsAdapter().getParent(name)))
                : "";
        int memberCount = 0;
        if (sync.membershipAdapter().isAvailable()) {
            memberCount = sync.membershipAdapter().getGroupMemberUuids(name).size();
        }
        return "{\"found\":true,\"inRegistry\":true,\"group\":" + groupJson(d) +
                ",\"lpParent\":\"" + lpParent + "\",\"memberCount\":" + memberCount + "}";
    }

    /**
     * Pages the member UUIDs of one group with the same clamping as viewGroups. A blank group
     * returns an empty members array before the adapter is even checked, and an unavailable
     * adapter reports luckPerms false.
     */
    public String viewGroupMembers(Map<String, String> params) {
        String group = params.getOrDefault("group", "").trim().toLowerCase(Locale.ROOT);
        if (group.isBlank()) {
            return "{\"members\":[]}";
        }
        int page = parseInt(params.get("page"), 0);
        int limit = Math.min(100, Math.max(1, parseInt(params.get("limit"), 50)));

        var adapter = sync.membershipAdapter();
        if (!adapter.isAvailable()) {
            return "{\"luckPerms\":false,\"members\":[]}";
        }

        List<UUID> uuids = adapter.getGroupMemberUuids(group);
        int pages = Math.max(1, (int) Math.ceil((double) uuids.size() / limit));
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * limit;
        int to = Math.min(from + limit, uuids.size());

        List<String> rows = new ArrayList<>();
        for (int i = from; i < to; i++) {
            UUID uuid = uuids.get(i);
            // The nick comes from displayName and is escaped because it lands inside a JSON
            // string; the UUID is printed as its toString.
            rows.add("{\"nick\":\"" + esc(adapter.displayName(uuid)) + "\",\"uuid\":\"" + uuid + "\"}");
        }
        return "{\"luckPerms\":true,\"group\":\"" + esc(group) + "\",\"page\":" + page +
                ",\"pages\":" + pages + ",\"total\":" + uuids.size() +
                ",\"members\":[" + String.join(",", rows) + "]}";
    }

    /**
     * Resolves a nick to a UUID through the membership adapter and lists the groups it inherits.
     * found is false for a blank nick, an unavailable adapter or a name that does not resolve.
     */
    public String viewPlayer(String nick) {
        if (nick == null || nick.isBlank()) {
            return "{\"found\":false}";
        }
        var adapter = sync.membershipAdapter();
        if (!adapter.isAvailable()) {
            return "{\"found\":false,\"luckPerms\":false}";
        }
        var uuidOpt = adapter.resolveUuid(nick.trim());
        if (uuidOpt.isEmpty()) {
            return "{\"found\":false}";
        }
        UUID uuid = uuidOpt.get();
        List<String> groupJson = new ArrayList<>();
        for (String g : adapter.getInheritedGroupNames(uuid)) {
            groupJson.add("\"" + esc(g) + "\"");
        }
        return "{\"found\":true,\"luckPerms\":true,\"nick\":\"" + esc(adapter.displayName(uuid)) +
                "\",\"uuid\":\"" + uuid + "\",\"groups\":[" + String.join(",", groupJson) + "]}";
    }

    /**
     * Uses the same defaults as viewOverview for the strings (en and vip) and true for every
     * boolean flag, so a key absent from the config shows as enabled.
     */
    public String viewSettings() {
        var c = plugin.getConfig();
        return "{" +
                "\"language\":\"" + esc(c.getString("language", "en")) + "\"," +
                "\"bellgateVipGroup\":\"" + esc(c.getString("bellgate-vip-group", "vip")) + "\"," +
                "\"autoDiscoverLp\":" + c.getBoolean("sync.auto-discover-lp-groups", true) + "," +
                "\"initialSyncOnEnable\":" + c.getBoolean("sync.initial-sync-on-enable", true) + "," +
                "\"pushToPluginConfigs\":" + c.getBoolean("sync.push-to-plugin-configs", true) + "," +
                "\"pushToBellgateConfig\":" + c.getBoolean("sync.push-to-bellgate-config", true) + "," +
                "\"applyLpGroupPermissions\":" + c.getBoolean("sync.apply-lp-group-permissions", true) + "," +
                "\"refreshOnlinePlayers\":" + c.getBoolean("sync.refresh-online-players", true) + "," +
                "\"autoVipDeathChestPerm\":" + c.getBoolean("sync.auto-vipdeathchest-perm", true) + "," +
                "\"cleanupLegacyYaml\":" + c.getBoolean("sync.cleanup-legacy-plugin-yaml", true) + "," +
                "\"bidirectionalEnabled\":" + c.getBoolean("sync.bidirectional.enabled", true) + "," +
                "\"bidirectionalBellchat\":" + c.getBoolean("sync.bidirectional.bellchat", true) + "," +
                "\"bidirectionalBelllandspro\":" + c.getBoolean("sync.bidirectional.belllandspro", true) +
                "}";
    }

    /**
     * Entry point for all write actions. It requires a non-null actor that is admin or holds
     * bellhub.module.belllp, then dispatches on the action name. A NumberFormatException, as
     * thrown by the weight parse in groupSetWeight, maps to a fixed message, and any other
     * exception becomes an error carrying its message.
     */
    public ActionResult invoke(HubAction action, Actor actor) {
        if (actor == null || !(actor.admin() || actor.has("bellhub.module.belllp"))) {
            return ActionResult.error("Brak uprawnień.");
        }
        try {
            return switch (action.name()) {
                case "group.create" -> groupCreate(action.param("name"));
                case "group.delete" -> groupDelete(action.param("group"));
                case "group.sync" -> groupSync(action.param("group"));
                case "group.setWeight" -> groupSetWeight(action.param("group"), action.param("weight"));
                case "group.save" -> groupSave(action);
                case "group.setLpParent" -> groupSetLpParent(action.param("group"), action.param("parent"));
                case "group.permission.add" -> groupPermissionAdd(action.param("group"), action.param("permission"));
                case "group.permission.remove" -> groupPermissionRemove(action.param("group"), action.param("permission"));
                case "group.lpPermission.add" -> groupLpPermissionAdd(action.param("group"), action.param("permission"));
                case "group.lpPermission.remove" -> groupLpPermissionRemove(action.param("group"), action.param("permission"));
                case "membership.add" -> membershipAdd(action.param("player"), action.param("group"));
                case "membership.remove" -> membershipRemove(action.param("player"), action.param("group"));
                case "sync.all" -> syncAll();
                case "import.all" -> importAll(action.param("force"), action.param("syncAfter"));
                case "import.group" -> importGroup(action.param("group"), action.param("force"), action.param("syncAfter"));
                case "settings.language" -> setLanguage(action.param("value"));
                case "settings.setBoolean" -> setBooleanConfig(action.param("key"), action.param("enabled"));
                case "settings.setString" -> setStringConfig(action.param("key"), action.param("value"));
                // This branch reports success whenever plugin.reload returns without throwing; a
                // thrown exception falls to the generic catch below.
                case "settings.reload" -> {
                    plugin.reload();
                    yield ActionResult.ok("BellLP przeładowany i zsynchronizowany.");
                }
                default -> ActionResult.error("Nieznana akcja: " + action.name());
            };
        } catch (NumberFormatException e) {
            return ActionResult.error("Niepoprawna liczba.");
        } catch (Exception e) {
            return ActionResult.error("Błąd: " + e.getMessage());
        }
    }

    /**
     * createGroup returns null on success or an error key. Known keys are translated to messages,
     * and an unknown key is passed through as the message text itself.
     */
    private ActionResult groupCreate(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return ActionResult.error("Podaj nazwę grupy.");
        }
        String errorKey = sync.createGroup(rawName.trim());
        if (errorKey != null) {
            String msg = switch (errorKey) {
                case "group-create-invalid" -> "Nieprawidłowa nazwa grupy.";
                case "group-create-exists" -> "Grupa już istnieje.";
                case "group-create-lp-failed" -> "Nie udało się utworzyć grupy w LuckPerms.";
                case "group-create-sync-failed" -> "Grupa utworzona, sync nieudany.";
                default -> errorKey;
            };
            return ActionResult.error(msg);
        }
        // The success text trims and lowercases the raw name itself rather than taking the stored
        // name from createGroup.
        return ActionResult.ok("Utworzono grupę: " + rawName.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Refuses the configured BellGate VIP group, then removes the definition from the registry
     * only. deleteGroup returns null on success, and any non-null value is reported as not found.
     */
    private ActionResult groupDelete(String group) {
        if (group == null || group.isBlank()) {
            return ActionResult.error("Podaj grupę.");
        }
        String key = group.trim().toLowerCase(Locale.ROOT);
        if (sync.membershipAdapter().isBellGateVipGroup(key)) {
            return ActionResult.error("Grupa VIP zarządzana przez BellGate — nie usuwaj tutaj.");
        }
        String result = registry.deleteGroup(key);
        return result == null
                ? ActionResult.ok("Usunięto grupę z rejestru: " + key)
                : ActionResult.error("Nie znaleziono grupy: " + key);
    }

    /**
     * Passes the trimmed but not lowercased name to syncGroup, and a false result is reported as a
     * missing registry entry.
     */
    private ActionResult groupSync(String group) {
        if (group == null || group.isBlank()) {
            return ActionResult.error("Podaj grupę.");
        }
        return sync.syncGroup(group.trim())
                ? ActionResult.ok("Zsynchronizowano grupę: " + group.trim())
                : ActionResult.error("Brak grupy w rejestrze: " + group.trim());
    }

    /**
     * The weight must parse as an int, otherwise the NumberFormatException reaches invoke, and it
     * must lie in 0..10000 inclusive. The registry lookup uses the trimmed name as given, and the
     * save uses the stored definition's own name.
     */
    private ActionResult groupSetWeight(String group, String weightStr) {
        if (group == null || group.isBlank() || weightStr == null || weightStr.isBlank()) {
            return ActionResult.error("Podaj grupę i wagę.");
        }
        int weight = Integer.parseInt(weightStr.trim());
        if (weight < 0 || weight > 10000) {
            return ActionResult.error("Waga 0–10000.");
        }
        var opt = registry.get(group.trim());
        if (opt.isEmpty()) {
            return ActionResult.error("Brak grupy w rejestrze.");
        }
        var updated = opt.get().withWeight(weight);
        saveAndSyncGroup(updated.name(), updated);
        return ActionResult.ok("Waga grupy " + updated.name() + " = " + weight + " (sync).");
    }

    /**
     * Updates one registry group from optional form fields; each absent, blank or unparsable
     * number or flag keeps its current value, so a partial form changes only what it sends. Both
     * permission lists are carried over unchanged. Example: sending only weight=20 and
     * joinNotify=tak gives weight 20 with join notify on and leaves everything else as before.
     */
    private ActionResult groupSave(HubAction action) {
        String group = action.param("group");
        if (group == null || group.isBlank()) {
            return ActionResult.error("Podaj grupę.");
        }
        String key = group.trim().toLowerCase(Locale.ROOT);
        var opt = registry.get(key);
        if (opt.isEmpty()) {
            return ActionResult.error("Brak grupy w rejestrze BellLP.");
        }
        BellGroupDefinition def = opt.get();
        var blp = def.bellLandsPro();
        var bl = def.bellLands();
        var bt = def.bellTrade();
        var bc = def.bellChat();

        int weight = paramInt(action, "weight", def.weight());
        // Only the weight is range-checked; the other numbers are stored exactly as parsed.
        if (weight < 0 || weight > 10000) {
            return ActionResult.error("Waga 0–10000.");
        }
        int maxChunks = paramInt(action, "maxChunks", blp.maxChunks());
        int maxNamed = paramInt(action, "maxNamedClaims", blp.maxNamedClaims());
        int maxClaimGroups = paramInt(action, "maxClaimGroups", blp.maxClaimGroups());
        int maxHomes = paramInt(action, "maxHomes", blp.maxHomes());
        int maxWarps = paramInt(action, "maxWarps", bl.maxWarps());
        int marketLimit = paramInt(action, "marketLimit", bt.marketLimit());
        boolean joinNotify = paramBool(action, "joinNotify", bc.joinNotify());
        boolean vipDeathChest = paramBool(action, "vipDeathChest", def.vipDeathChest());
        int afkAuto = paramInt(action, "afkAutoSeconds", bc.afkAutoSeconds());
        boolean afkKick = paramBool(action, "afkKickEnabled", bc.afkKickEnabled());
        int afkKickSec = paramInt(action, "afkKickSeconds", bc.afkKickSeconds());
        // A blank chat format keeps the old one, so this action cannot clear the format.
        String chatFormat = action.param("chatFormat");
        if (chatFormat == null || chatFormat.isBlank()) {
            chatFormat = bc.chatFormat();
        }

        var updated = new BellGroupDefinition(
                def.name(),
                weight,
                def.permissions(),
                def.lpPermissions(),
                new BellGroupDefinition.BellLandsProEffects(maxChunks, maxNamed, maxClaimGroups, maxHomes),
                new BellGroupDefinition.BellLandsEffects(maxWarps),
                new BellGroupDefinition.BellTradeEffects(marketLimit),
                new BellGroupDefinition.BellChatEffects(chatFormat, joinNotify, afkAuto, afkKick, afkKickSec),
                vipDeathChest
        );

        // The LuckPerms parent is set before anything is saved. An unavailable LuckPerms aborts
        // the whole action, so the registry stays unchanged even when other fields were sent.
        String lpParent = action.param("lpParent");
        if (lpParent != null && !lpParent.isBlank()) {
            if (!sync.luckPermsAdapter().isAvailable()) {
                return ActionResult.error("LuckPerms niedostępny — nie ustawiono rodzica LP.");
            }
            sync.luckPermsAdapter().setParent(key, lpParent.trim());
        }

        saveAndSyncGroup(key, updated);
        return ActionResult.ok("Zapisano i zsynchronizowano grupę: " + key);
    }

    /**
     * Sets the LuckPerms parent even for groups absent from the registry, and runs a resync only
     * when the registry holds the group. The reply lowercases the parent for display, while the
     * adapter receives the trimmed value as given.
     */
    private ActionResult groupSetLpParent(String group, String parent) {
        if (group == null || group.isBlank() || parent == null || parent.isBlank()) {
            return ActionResult.error("Podaj grupę i rodzica LP.");
        }
        if (!sync.luckPermsAdapter().isAvailable()) {
            return ActionResult.error("LuckPerms niedostępny.");
        }
        String key = group.trim().toLowerCase(Locale.ROOT);
        sync.luckPermsAdapter().setParent(key, parent.trim());
        if (registry.get(key).isPresent()) {
            sync.syncGroup(key);
        }
        return ActionResult.ok("Rodzic LP grupy " + key + " = " + parent.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Adds only permissions that GroupPermissionRules accepts as bell permissions, in their
     * normalised form. A duplicate is rejected before anything is saved.
     */
    private ActionResult groupPermissionAdd(String group, String permission) {
        if (group == null || group.isBlank() || permission == null || permission.isBlank()) {
            return ActionResult.error("Podaj grupę i uprawnienie.");
        }
        String perm = GroupPermissionRules.normalizeBellPermission(permission);
        if (perm == null) {
            return ActionResult.error("Tylko uprawnienia bell* (bez limitów pochodnych).");
        }
        String key = group.trim().toLowerCase(Locale.ROOT);
        var opt = registry.get(key);
        if (opt.isEmpty()) {
            return ActionResult.error("Brak grupy w rejestrze.");
        }
        // Works on a copy of the list; withPermissions then builds the updated definition that
        // gets saved.
        List<String> perms = new ArrayList<>(opt.get().permissions());
        if (perms.contains(perm)) {
            return ActionResult.error("Uprawnienie już na liście: " + perm);
        }
        perms.add(perm);
        saveAndSyncGroup(key, opt.get().withPermissions(perms));
        return ActionResult.ok("Dodano uprawnienie bell* " + perm + " i zsynchronizowano.");
    }

    /**
     * Matches the trimmed, lowercased text against stored entries with List.remove, which drops
     * only the first equal entry and returns false when none matches.
     */
    private ActionResult groupPermissionRemove(String group, String permission) {
        if (group == null || group.isBlank() || permission == null || permission.isBlank()) {
            return ActionResult.error("Podaj grupę i uprawnienie.");
        }
        String key = group.trim().toLowerCase(Locale.ROOT);
        var opt = registry.get(key);
        if (opt.isEmpty()) {
            return ActionResult.error("Brak grupy w rejestrze.");
        }
        List<String> perms = new ArrayList<>(opt.get().permissions());
        String perm = permission.trim().toLowerCase(Locale.ROOT);
        if (!perms.remove(perm)) {
            return ActionResult.error("Brak uprawnienia: " + perm);
        }
        saveAndSyncGroup(key, opt.get().withPermissions(perms));
        return ActionResult.ok("Usunięto " + perm + " i zsynchronizowano.");
    }

    /**
     * Mirrors the bell-permission handlers for the separate LuckPerms list. normalizeLpPermission
     * returns null for values it rejects, and the error message ties such rejections to bell
     * permissions.
     */
    private ActionResult groupLpPermissionAdd(String group, String permission) {
        if (group == null || group.isBlank() || permission == null || permission.isBlank()) {
            return ActionResult.error("Podaj grupę i uprawnienie LP.");
        }
        String perm = GroupPermissionRules.normalizeLpPermission(permission);
        if (perm == null) {
            return ActionResult.error("Tylko zewnętrzne permisje LP (bez bell*).");
        }
        String key = group.trim().toLowerCase(Locale.ROOT);
        var opt = registry.get(key);
        if (opt.isEmpty()) {
            return ActionResult.error("Brak grupy w rejestrze.");
        }
        List<String> perms = new ArrayList<>(opt.get().lpPermissions());
        if (perms.contains(perm)) {
            return ActionResult.error("Uprawnienie już na liście: " + perm);
        }
        perms.add(perm);
        saveAndSyncGroup(key, opt.get().withLpPermissions(perms));
        return ActionResult.ok("Dodano perm LP " + perm + " i zsynchronizowano.");
    }

    private ActionResult groupLpPermissionRemove(String group, String permission) {
        if (group == null || group.isBlank() || permission == null || permission.isBlank()) {
            return ActionResult.error("Podaj grupę i uprawnienie LP.");
        }
        String key = group.trim().toLowerCase(Locale.ROOT);
        var opt = registry.get(key);
        if (opt.isEmpty()) {
            return ActionResult.error("Brak grupy w rejestrze.");
        }
        List<String> perms = new ArrayList<>(opt.get().lpPermissions());
        String perm = permission.trim().toLowerCase(Locale.ROOT);
        if (!perms.remove(perm)) {
            return ActionResult.error("Brak uprawnienia: " + perm);
        }
        saveAndSyncGroup(key, opt.get().withLpPermissions(perms));
        return ActionResult.ok("Usunięto perm LP " + perm + " i zsynchronizowano.");
    }

    /**
     * Single path for group writes, so every handler that edits a definition both persists and
     * syncs it through one orchestrator call.
     */
    private void saveAndSyncGroup(String group, BellGroupDefinition def) {
        sync.persistAndSyncGroup(group, def);
    }

    /**
     * Lenient int reader for groupSave: blank or unparsable input falls back to the current value
     * instead of throwing, unlike the parse in groupSetWeight.
     */
    private static int paramInt(HubAction action, String key, int def) {
        String v = action.param(key);
        if (v == null || v.isBlank()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Accepts true, 1 or tak and false, 0 or nie, ignoring case for the words. The value is not
     * trimmed, so input such as " true " with spaces, like any other unknown text, keeps the
     * default.
     */
    private static boolean paramBool(HubAction action, String key, boolean def) {
        String v = action.param(key);
        if (v == null || v.isBlank()) {
            return def;
        }
        if ("true".equalsIgnoreCase(v) || "1".equals(v) || "tak".equalsIgnoreCase(v)) {
            return true;
        }
        if ("false".equalsIgnoreCase(v) || "0".equals(v) || "nie".equalsIgnoreCase(v)) {
            return false;
        }
        return def;
    }

    /**
     * Adds a resolved player to a LuckPerms group and refuses the BellGate VIP group. join blocks
     * the calling thread until the adapter's future completes. The orchestrator is notified about
     * the player only after a true result.
     */
    private ActionResult membershipAdd(String nick, String group) {
        if (nick == null || nick.isBlank() || group == null || group.isBlank()) {
            return ActionResult.error("Podaj nick i grupę.");
        }
        var adapter = sync.membershipAdapter();
        if (!adapter.isAvailable()) {
            return ActionResult.error("LuckPerms niedostępny.");
        }
        String g = group.trim().toLowerCase(Locale.ROOT);
        if (adapter.isBellGateVipGroup(g)) {
            return ActionResult.error("VIP nadawaj w module BellGate (/bellgate vip).");
        }
        var uuidOpt = adapter.resolveUuid(nick.trim());
        if (uuidOpt.isEmpty()) {
            return ActionResult.error("Nie znaleziono gracza: " + nick.trim());
        }
        UUID uuid = uuidOpt.get();
        boolean ok = adapter.addToGroup(uuid, g).join();
        if (!ok) {
            return ActionResult.error("Nie udało się dodać do grupy.");
        }
        sync.notifyPlayerChanged(uuid);
        return ActionResult.ok("Dodano " + adapter.displayName(uuid) + " → " + g);
    }

    /**
     * Same checks in the same order as membershipAdd, but removes the player; a false result
     * returns before notifyPlayerChanged.
     */
    private ActionResult membershipRemove(String nick, String group) {
        if (nick == null || nick.isBlank() || group == null || group.isBlank()) {
            return ActionResult.error("Podaj nick i grupę.");
        }
        var adapter = sync.membershipAdapter();
        if (!adapter.isAvailable()) {
            return ActionResult.error("LuckPerms niedostępny.");
        }
        String g = group.trim().toLowerCase(Locale.ROOT);
        if (adapter.isBellGateVipGroup(g)) {
            return ActionResult.error("VIP odbieraj w module BellGate.");
        }
        var uuidOpt = adapter.resolveUuid(nick.trim());
        if (uuidOpt.isEmpty()) {
            return ActionResult.error("Nie znaleziono gracza: " + nick.trim());
        }
        UUID uuid = uuidOpt.get();
        boolean ok = adapter.removeFromGroup(uuid, g).join();
        if (!ok) {
            return ActionResult.error("Nie udało się usunąć z grupy.");
        }
        sync.notifyPlayerChanged(uuid);
        return ActionResult.ok("Usunięto " + adapter.displayName(uuid) + " z " + g);
    }

    /**
     * Reports the orchestrator's return value as the number of groups synced.
     */
    private ActionResult syncAll() {
        int n = sync.syncAll();
        return ActionResult.ok("Pełna synchronizacja: " + n + " grup.");
    }

    /**
     * force defaults to false and is true only for true or 1. syncAfter is true unless the value
     * is exactly false (any case), so a missing or blank value means sync. All three counters at
     * zero means nothing was found to import, which is reported as an error.
     */
    private ActionResult importAll(String forceStr, String syncAfterStr) {
        if (!sync.luckPermsAdapter().isAvailable()) {
            return ActionResult.error("LuckPerms niedostępny.");
        }
        boolean force = parseBool(forceStr, false);
        boolean syncAfter = !"false".equalsIgnoreCase(nullToEmpty(syncAfterStr));
        var s = sync.lpImportService().importAll(force, syncAfter);
        if (s.imported() == 0 && s.skipped() == 0 && s.failed() == 0) {
            return ActionResult.error("Brak grup do importu.");
        }
        return ActionResult.ok("Import: dodano " + s.imported() + ", pominięto " + s.skipped()
                + ", błędy " + s.failed() + ".");
    }

    /**
     * Maps the import service's three outcomes; a group skipped because it is already registered
     * counts as success.
     */
    private ActionResult importGroup(String group, String forceStr, String syncAfterStr) {
        if (group == null || group.isBlank()) {
            return ActionResult.error("Podaj grupę.");
        }
        if (!sync.luckPermsAdapter().isAvailable()) {
            return ActionResult.error("LuckPerms niedostępny.");
        }
        boolean force = parseBool(forceStr, false);
        boolean syncAfter = !"false".equalsIgnoreCase(nullToEmpty(syncAfterStr));
        return switch (sync.lpImportService().importGroup(group.trim(), force, syncAfter)) {
            case IMPORTED -> ActionResult.ok("Zaimportowano grupę: " + group.trim().toLowerCase(Locale.ROOT));
            case SKIPPED -> ActionResult.ok("Pominięto (już w rejestrze): " + group.trim());
            case FAILED -> ActionResult.error("Import nieudany: " + group.trim());
        };
    }

    /**
     * Accepts only pl or en. The value is written, saved, and the language is then reloaded so
     * later messages use it.
     */
    private ActionResult setLanguage(String code) {
        if (!"pl".equals(code) && !"en".equals(code)) {
            return ActionResult.error("Język: pl lub en.");
        }
        plugin.getConfig().set("language", code);
        plugin.saveConfig();
        plugin.reloadLanguage();
        return ActionResult.ok("Język = " + code + ".");
    }

    /**
     * The trimmed key must be in BOOL_CONFIG_KEYS. enabled uses parseBool with default true, so a
     * blank value enables the flag and any text other than true or 1 disables it.
     */
    private ActionResult setBooleanConfig(String key, String enabledStr) {
        if (key == null || key.isBlank() || !BOOL_CONFIG_KEYS.contains(key.trim())) {
            return ActionResult.error("Nieobsługiwany klucz ustawienia.");
        }
        boolean enabled = parseBool(enabledStr, true);
        plugin.getConfig().set(key.trim(), enabled);
        plugin.saveConfig();
        return ActionResult.ok("Zapisano " + key + " = " + enabled + ".");
    }

    /**
     * bellgate-vip-group is the only writable key. The value is trimmed and lowercased, and it
     * must pass GroupRegistry.isValidGroupName before it is stored.
     */
    private ActionResult setStringConfig(String key, String value) {
        if (!"bellgate-vip-group".equals(key)) {
            return ActionResult.error("Nieobsługiwany klucz.");
        }
        if (value == null || value.isBlank()) {
            return ActionResult.error("Podaj wartość.");
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (!GroupRegistry.isValidGroupName(v)) {
            return ActionResult.error("Nieprawidłowa nazwa grupy VIP.");
        }
        plugin.getConfig().set("bellgate-vip-group", v);
        plugin.saveConfig();
        return ActionResult.ok("Grupa VIP BellGate: " + v);
    }

    /**
     * Presence check only: Bukkit returns any loaded plugin with this name, whether or not it is
     * enabled.
     */
    private boolean adapterAvailable(String pluginName) {
        return Bukkit.getPluginManager().getPlugin(pluginName) != null;
    }

    /**
     * Full JSON for one definition. Each permission list appears twice, once as a count and once
     * as an escaped string array, and each effect block is nested under its own plugin key.
     */
    private String groupJson(BellGroupDefinition d) {
        var blp = d.bellLandsPro();
        var bl = d.bellLands();
        var bt = d.bellTrade();
        var bc = d.bellChat();
        List<String> permJson = new ArrayList<>();
        for (String p : d.permissions()) {
            permJson.add("\"" + esc(p) + "\"");
        }
        List<String> lpPermJson = new ArrayList<>();
        for (String p : d.lpPermissions()) {
            lpPermJson.add("\"" + esc(p) + "\"");
        }
        return "{" +
                "\"name\":\"" + esc(d.name()) + "\"," +
                "\"weight\":" + d.weight() + "," +
                "\"permissions\":" + d.permissions().size() + "," +
                "\"permissionList\":[" + String.join(",", permJson) + "]," +
                "\"lpPermissions\":" + d.lpPermissions().size() + "," +
                "\"lpPermissionList\":[" + String.join(",", lpPermJson) + "]," +
                "\"vipDeathChest\":" + d.vipDeathChest() + "," +
                "\"bellLandsPro\":{\"maxChunks\":" + blp.maxChunks() +
                ",\"maxNamedClaims\":" + blp.maxNamedClaims() +
                ",\"maxClaimGroups\":" + blp.maxClaimGroups() +
                ",\"maxHomes\":" + blp.maxHomes() + "}," +
                "\"bellLands\":{\"maxWarps\":" + bl.maxWarps() + "}," +
                "\"bellTrade\":{\"marketLimit\":" + bt.marketLimit() + "}," +
                "\"bellChat\":{\"chatFormat\":\"" + esc(bc.chatFormat()) + "\"" +
                ",\"joinNotify\":" + bc.joinNotify() +
                ",\"afkAutoSeconds\":" + bc.afkAutoSeconds() +
                ",\"afkKickEnabled\":" + bc.afkKickEnabled() +
                ",\"afkKickSeconds\":" + bc.afkKickSeconds() + "}" +
                "}";
    }

    /**
     * Lenient parse used by the view methods, which clamp the result themselves.
     */
    private static int parseInt(String s, int def) {
        if (s == null || s.isBlank()) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Once a value is present, only true (any case) or 1 counts as true. Unlike paramBool, tak and
     * any other word give false rather than the default.
     */
    private static boolean parseBool(String s, boolean def) {
        if (s == null || s.isBlank()) {
            return def;
        }
        return "true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim());
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Escapes backslashes before quotes, so the backslashes added in front of quotes are not
     * doubled again; null becomes an empty string. Example: say "hi" becomes say \"hi\".
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
