/*
 * Static facade that other plugins use to read group definitions, trigger syncs, register handlers
 * and push BellChat, BellLands Pro and LuckPerms imports. Each call forwards to the plugin's
 * GroupRegistry or to the SyncOrchestrator and its import services. BellLP.onEnable must call init
 * before get works, and each init call replaces the previous singleton.
 */
package pl.evtara.belllp.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.registry.GroupRegistry;
import pl.evtara.belllp.sync.LpImportService;
import pl.evtara.belllp.sync.SyncOrchestrator;

/**
 * Public API — registry, sync triggers, and external plugin hooks.
 */
public final class BellLPAPI {

    /**
     * Null until init runs. getOptional exposes that null, while get turns it into an exception.
     */
    private static BellLPAPI instance;

    private final BellLP plugin;
    private final SyncOrchestrator syncOrchestrator;

    private BellLPAPI(BellLP plugin, SyncOrchestrator syncOrchestrator) {
        this.plugin = plugin;
        this.syncOrchestrator = syncOrchestrator;
    }

    public static void init(BellLP plugin, SyncOrchestrator syncOrchestrator) {
        instance = new BellLPAPI(plugin, syncOrchestrator);
    }

    /**
     * Fails fast with IllegalStateException before init, so code that may run without BellLP
     * enabled should call getOptional and check for null.
     */
    public static BellLPAPI get() {
        if (instance == null) {
            throw new IllegalStateException("BellLPAPI not initialized");
        }
        return instance;
    }

    public static BellLPAPI getOptional() {
        return instance;
    }

    /**
     * Fetched from the plugin on every call rather than stored, so callers see whichever registry
     * the plugin currently holds.
     */
    public GroupRegistry getRegistry() {
        return plugin.getGroupRegistry();
    }

    public Optional<BellGroupDefinition> getGroup(String name) {
        return plugin.getGroupRegistry().get(name);
    }

    /**
     * Names come from the orchestrator's merged list rather than from getRegistry. It is the same
     * list that /belllp tab completion offers.
     */
    public List<String> getAllGroupNames() {
        return syncOrchestrator.listMergedGroupNames();
    }

    public int syncAll() {
        return syncOrchestrator.syncAll();
    }

    public boolean syncGroup(String groupName) {
        return syncOrchestrator.syncGroup(groupName);
    }

    /**
     * Registration goes straight to the orchestrator, which decides when to invoke the
     * GroupSyncHandler callbacks.
     */
    public void registerSyncHandler(GroupSyncHandler handler) {
        syncOrchestrator.registerHandler(handler);
    }

    public void notifyPlayerChanged(UUID uuid) {
        syncOrchestrator.notifyPlayerChanged(uuid);
    }

    public void notifyVipGranted(UUID uuid) {
        syncOrchestrator.notifyVipGranted(uuid);
    }

    public void notifyVipRevoked(UUID uuid) {
        syncOrchestrator.notifyVipRevoked(uuid);
    }

    /**
     * Falls back to "vip" when bellgate-vip-group is absent from config.yml.
     */
    public String getBellGateVipGroup() {
        return plugin.getConfig().getString("bellgate-vip-group", "vip");
    }

    /**
     * BellChat integration — import AFK policy into a group definition.
     *
     * @param groupName target group
     * @param afkAutoSeconds AFK timeout
     * @param afkKickEnabled whether AFK kick is enabled
     * @param afkKickSeconds kick delay when enabled
     */
    public boolean importBellChatAfk(String groupName, int afkAutoSeconds, boolean afkKickEnabled, int afkKickSeconds) {
        // The boolean result is passed back unchanged from the orchestrator's group import
        // service, as it is for the other BellChat and BellLands Pro imports below.
        return syncOrchestrator.groupImportService().importBellChatAfk(
                groupName, afkAutoSeconds, afkKickEnabled, afkKickSeconds);
    }

    public boolean importBellChatFormat(String groupName, String chatFormat) {
        return syncOrchestrator.groupImportService().importBellChatFormat(groupName, chatFormat);
    }

    public boolean importBellChatJoinNotify(String groupName, boolean joinNotify) {
        return syncOrchestrator.groupImportService().importBellChatJoinNotify(groupName, joinNotify);
    }

    public boolean importBellChatAfkCleared(String groupName) {
        return syncOrchestrator.groupImportService().importBellChatAfkCleared(groupName);
    }

    /**
     * BellLands Pro rank limits into a group definition.
     */
    public boolean importBellLandsProLimits(String groupName, int maxChunks, int maxNamedClaims, int maxClaimGroups,
                                            int maxHomes) {
        return syncOrchestrator.groupImportService().importBellLandsProLimits(
                groupName, maxChunks, maxNamedClaims, maxClaimGroups, maxHomes);
    }

    public LpImportService.ImportSummary importAllFromLuckPerms(boolean force, boolean syncAfter) {
        // The parameters match the /belllp import flags: force corresponds to --force, and
        // syncAfter false corresponds to --no-sync.
        return syncOrchestrator.lpImportService().importAll(force, syncAfter);
    }

    public LpImportService.ImportOutcome importGroupFromLuckPerms(String group, boolean force, boolean syncAfter) {
        return syncOrchestrator.lpImportService().importGroup(group, force, syncAfter);
    }
}
