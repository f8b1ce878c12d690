/*
 * Pushes each registry group definition to LuckPerms and to other plugins' config files, then
 * notifies listeners. syncAll can discover LuckPerms groups first, then reloads the registry and
 * syncs every definition with the per-group player refresh and notification held back. It then
 * refreshes online players once, sends one all-synced notification and rewrites the BellGate VIP
 * tier. Every single-group path, including persistAndSyncGroup, ends in the four-argument
 * syncGroup. Registered handlers are called in registration order, and an exception from one is
 * logged so the remaining handlers still run.
 */
package pl.evtara.belllp.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.api.GroupSyncHandler;
import pl.evtara.belllp.event.BellGroupSyncEvent;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.registry.GroupRegistry;
import pl.evtara.belllp.sync.adapter.BellChatAdapter;
import pl.evtara.belllp.sync.adapter.BellGateAdapter;
import pl.evtara.belllp.sync.adapter.BellLandsProAdapter;
import pl.evtara.belllp.sync.adapter.LegacyPluginYamlCleanup;
import pl.evtara.belllp.sync.adapter.LuckPermsGroupAdapter;
import pl.evtara.belllp.sync.adapter.LuckPermsMembershipAdapter;

public final class SyncOrchestrator {

    private final BellLP plugin;
    private final Logger log;
    private final BellLandsProAdapter bellLandsProAdapter;
    private final BellChatAdapter bellChatAdapter;
    private final BellGateAdapter bellGateAdapter;
    private final LegacyPluginYamlCleanup legacyYamlCleanup;
    private final LuckPermsGroupAdapter luckPermsGroupAdapter;
    private final LuckPermsMembershipAdapter luckPermsMembershipAdapter;
    private final PlayerRefreshService playerRefreshService;
    private final GroupImportService groupImportService;
    private final LpImportService lpImportService;

    /**
     * The list keeps callback order, while the identity set rejects the same instance twice; two
     * distinct handler objects that are equal() are both kept.
     */
    private final List<GroupSyncHandler> handlers = new ArrayList<>();
    private final Set<GroupSyncHandler> handlerIds = Collections.newSetFromMap(new IdentityHashMap<>());

    public SyncOrchestrator(BellLP plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.bellLandsProAdapter = new BellLandsProAdapter(plugin);
        this.bellChatAdapter = new BellChatAdapter(plugin);
        this.bellGateAdapter = new BellGateAdapter(plugin);
        this.legacyYamlCleanup = new LegacyPluginYamlCleanup(plugin);
        this.luckPermsGroupAdapter = new LuckPermsGroupAdapter(plugin);
        this.luckPermsMembershipAdapter = new LuckPermsMembershipAdapter(plugin);
        this.playerRefreshService = new PlayerRefreshService(plugin);
        this.groupImportService = new GroupImportService(plugin, luckPermsGroupAdapter);
        // Both import services share this orchestrator's single LuckPermsGroupAdapter instance.
        this.lpImportService = new LpImportService(plugin, luckPermsGroupAdapter, this);
    }

    public void registerHandler(GroupSyncHandler handler) {
        // Null handlers and instances already registered are ignored without any log line.
        if (handler == null || handlerIds.contains(handler)) return;
        handlerIds.add(handler);
        handlers.add(handler);
        log.info("GroupSyncHandler registered: " + handler.getClass().getSimpleName());
    }

    public LuckPermsGroupAdapter luckPermsAdapter() {
        return luckPermsGroupAdapter;
    }

    public LuckPermsMembershipAdapter membershipAdapter() {
        return luckPermsMembershipAdapter;
    }

    public GroupImportService groupImportService() {
        return groupImportService;
    }

    public LpImportService lpImportService() {
        return lpImportService;
    }

    /**
     * Full ecosystem sync: discover LP groups, sync every group, refresh online players.
     */
    public int syncAll() {
        log.info("Full ecosystem sync starting...");
        long start = System.currentTimeMillis();

        // Discovery is on unless the flag is set false, and it runs before the registry reload and
        // the per-group loop.
        if (plugin.getConfig().getBoolean("sync.auto-discover-lp-groups", true)) {
            luckPermsGroupAdapter.discoverGroups();
        }

        plugin.getGroupRegistry().reload();
        int count = 0;
        for (BellGroupDefinition def : plugin.getGroupRegistry().all().values()) {
            // Passing false and true skips the per-group all-synced notification and player
            // refresh; each then runs once after the loop. count rises for every definition
            // whatever syncGroup returns, so 5 registry entries return 5.
            syncGroup(def.name(), false, true);
            count++;
        }

        if (plugin.getConfig().getBoolean("sync.refresh-online-players", true)) {
            playerRefreshService.refreshAllOnline();
        }

        notifyAllSynced();
        // This also runs inside syncGroup when the VIP group is synced, so a full sync that
        // includes that group rewrites BellGate twice.
        bellGateAdapter.applyVipTier();

        long elapsed = System.currentTimeMillis() - start;
        log.info("Full sync complete: " + count + " groups in " + elapsed + "ms. "
            + "Adapters: LP=" + luckPermsGroupAdapter.isAvailable()
            + " BellLandsPro=" + bellLandsProAdapter.isAvailable()
            + " BellChat=" + bellChatAdapter.isAvailable()
            + " BellGate=" + bellGateAdapter.isAvailable());
        return count;
    }

    public boolean syncGroup(String groupName) {
        // Defaults: all-synced notification after the sync, player refresh not deferred, and the
        // definition's own lpPermissions used as the previous list.
        return syncGroup(groupName, true);
    }

    /**
     * @return null on success, or a message key for command feedback
     */
    public String createGroup(String rawName) {
        // Validation sees the raw name, while the stored name is trimmed and lower-cased, so "VIP"
        // becomes "vip". Checks run in the order of the returned keys, and steps that succeeded
        // stay in place when a later one fails; for example, the registry entry remains if
        // LuckPerms creation fails.
        if (!GroupRegistry.isValidGroupName(rawName)) {
            return "group-create-invalid";
        }
        String name = rawName.trim().toLowerCase(Locale.ROOT);
        if (plugin.getGroupRegistry().get(name).isPresent()) {
            return "group-create-exists";
        }
        if (!plugin.getGroupRegistry().createGroup(name)) {
            return "group-create-failed";
        }
        if (!luckPermsGroupAdapter.ensureGroupExists(name)) {
            return "group-create-lp-failed";
        }
        if (!syncGroup(name, true)) {
            return "group-create-sync-failed";
        }
        log.info("Group created: " + name);
        return null;
    }

    public boolean syncGroup(String groupName, boolean notifyAllAfterSingle) {
        return syncGroup(groupName, notifyAllAfterSingle, false);
    }

    public boolean syncGroup(String groupName, boolean notifyAllAfterSingle, boolean deferRefresh) {
        return syncGroup(groupName, notifyAllAfterSingle, deferRefresh, null);
    }

    /**
     * Persists definition and syncs to external plugins.
     */
    public void persistAndSyncGroup(String groupName, BellGroupDefinition def) {
        // The old LuckPerms list is read before saveGroup overwrites the definition, so the
        // adapter receives the permissions in effect before the change. A group not yet in the
        // registry yields an empty list.
        List<String> previousLp = plugin.getGroupRegistry().get(groupName)
            .map(BellGroupDefinition::lpPermissions).orElse(List.of());
        plugin.getGroupRegistry().saveGroup(groupName, def);
        syncGroup(groupName, true, false, previousLp);
    }

    public boolean syncGroup(String groupName, boolean notifyAllAfterSingle, boolean deferRefresh,
                             List<String> previousLpPermissions) {
        Optional<BellGroupDefinition> defOpt = plugin.getGroupRegistry().get(groupName);
        if (defOpt.isEmpty()) return false;

        BellGroupDefinition def = defOpt.get();
        // With no explicit previous list, the current definition's own lpPermissions stand in as
        // the previous state.
        List<String> prevLp = previousLpPermissions != null ? previousLpPermissions : def.lpPermissions();

        // Only the BellLandsPro and BellChat pushes depend on this flag; the LuckPerms apply
        // always runs, and legacy cleanup is gated by its own setting.
        if (plugin.getConfig().getBoolean("sync.push-to-plugin-configs", true)) {
            bellLandsProAdapter.apply(def);
            bellChatAdapter.apply(def);
        }
        luckPermsGroupAdapter.apply(def, prevLp);
        legacyYamlCleanup.cleanupGroup(def.name());

        // The comparison ignores case, so "VIP" matches the default "vip".
        if (isBellGateVipGroup(groupName)) {
            bellGateAdapter.applyVipTier();
        }

        // The event is scheduled for the next server tick on the main thread, so the handlers
        // below are called before event listeners see it.
        Bukkit.getScheduler().runTask(plugin, () ->
            Bukkit.getPluginManager().callEvent(new BellGroupSyncEvent(def.name(), def, false)));

        for (GroupSyncHandler handler : handlers) {
            try {
                handler.onGroupSynced(def.name(), def);
            } catch (Exception ex) {
                log.warning("GroupSyncHandler error for " + def.name() + ": " + ex.getMessage());
            }
        }

        // syncAll passes deferRefresh true so players are refreshed once rather than once per
        // group.
        if (!deferRefresh && plugin.getConfig().getBoolean("sync.refresh-online-players", true)) {
            playerRefreshService.refreshAllOnline();
        }

        if (notifyAllAfterSingle) {
            notifyAllSynced();
        }
        // false is returned only when the group is missing from the registry; adapter or handler
        // failures don't change the result.
        return true;
    }

    private boolean isBellGateVipGroup(String groupName) {
        String vipGroup = plugin.getConfig().getString("bellgate-vip-group", "vip");
        return groupName != null && groupName.equalsIgnoreCase(vipGroup);
    }

    public void notifyPlayerChanged(UUID uuid) {
        if (uuid == null) return;
        for (GroupSyncHandler handler : handlers) {
            try {
                handler.refreshPlayer(uuid);
            } catch (Exception ex) {
                log.warning("refreshPlayer handler error: " + ex.getMessage());
            }
        }
        // The refresh service is a fallback used only while no handler is registered; with any
        // handler present, the handlers alone are relied on.
        if (handlers.isEmpty() && plugin.getConfig().getBoolean("sync.refresh-online-players", true)) {
            playerRefreshService.refreshPlayer(uuid);
        }
    }

    public void notifyVipGranted(UUID uuid) {
        if (uuid == null) return;
        log.info("VIP granted: " + uuid + " — notifying " + handlers.size() + " handlers.");
        for (GroupSyncHandler handler : handlers) {
            try {
                handler.onVipGranted(uuid);
            } catch (Exception ex) {
                log.warning("onVipGranted handler error: " + ex.getMessage());
            }
        }
    }

    public void notifyVipRevoked(UUID uuid) {
        if (uuid == null) return;
        log.info("VIP revoked: " + uuid + " — notifying " + handlers.size() + " handlers.");
        for (GroupSyncHandler handler : handlers) {
            try {
                handler.onVipRevoked(uuid);
            } catch (Exception ex) {
                log.warning("onVipRevoked handler error: " + ex.getMessage());
            }
        }
    }

    private void notifyAllSynced() {
        // The name "*" with a null definition and true marks the event as covering all groups.
        Bukkit.getScheduler().runTask(plugin, () ->
            Bukkit.getPluginManager().callEvent(new BellGroupSyncEvent("*", null, true)));
        for (GroupSyncHandler handler : handlers) {
            try {
                handler.onAllGroupsSynced();
            } catch (Exception ex) {
                log.warning("onAllGroupsSynced handler error: " + ex.getMessage());
            }
        }
    }

    public List<String> listMergedGroupNames() {
        // LuckPerms names are merged only while the adapter reports itself available; otherwise
        // only registry names are returned.
        List<String> lpGroups = luckPermsGroupAdapter.isAvailable()
            ? luckPermsGroupAdapter.discoveredGroupNames()
            : List.of();
        return plugin.getGroupRegistry().mergedWithLuckPerms(lpGroups);
    }
}
