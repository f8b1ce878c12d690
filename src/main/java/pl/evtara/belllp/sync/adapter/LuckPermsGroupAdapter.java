/*
 * Pushes a group definition into LuckPerms by creating the group if needed, wiping the nodes this
 * plugin owns, and writing back the definition's permissions, derived limit permissions, external
 * LP permissions and weight. The LuckPerms handle is looked up from the Bukkit services manager at
 * construction and can be refreshed with tryHook. While that handle is null, the other methods do
 * nothing or return false, null or an empty list. apply first calls ensureGroupExists, which may
 * create the group synchronously and queue a default parent, and only then queues the asynchronous
 * modifyGroup edit. Parent inheritance can also be read or replaced directly, and loaded groups
 * other than default can be listed or registered in the plugin's group registry.
 */
package pl.evtara.belllp.sync.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.WeightNode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.model.GroupPermissionRules;

/**
 * Applies merged/custom group definitions to LuckPerms.
 */
public final class LuckPermsGroupAdapter {

    private final BellLP plugin;
    /**
     * Null when no LuckPerms service is registered, and not final so tryHook can re-resolve it.
     */
    private LuckPerms luckPerms;

    public LuckPermsGroupAdapter(BellLP plugin) {
        this.plugin = plugin;
        tryHook();
    }

    /**
     * Overwrites the cached handle, so a provider missing at construction can be picked up later,
     * or the handle is cleared if the registration has gone.
     */
    public void tryHook() {
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        this.luckPerms = provider != null ? provider.getProvider() : null;
    }

    public boolean isAvailable() {
        return luckPerms != null;
    }

    /**
     * Passes the definition's own lpPermissions as the previous set, so external entries dropped
     * since an earlier apply are not removed by this overload unless they are otherwise managed
     * nodes.
     */
    public void apply(BellGroupDefinition def) {
        apply(def, def.lpPermissions());
    }

    /**
     * @param previousLpPermissions previously applied LP permissions; their external entries are removed before re-applying
     */
    public void apply(BellGroupDefinition def, Collection<String> previousLpPermissions) {
        // The config switch defaults to true, and when it is off nothing is touched, not even
        // group creation.
        if (!plugin.getConfig().getBoolean("sync.apply-lp-group-permissions", true)) {
            return;
        }
        if (!isAvailable()) {
            return;
        }
        final String groupName = def.name();
        // This fails for the name default, so the default group is never edited through apply and
        // only a warning is logged.
        if (!ensureGroupExists(groupName)) {
            plugin.getLogger().warning("Cannot apply LP group " + groupName + " — create/load failed.");
            return;
        }

        // Holds the union of external permissions from the previous and current lists, trimmed and
        // lower-cased so the clear predicate can match them. For example, a previous
        // ["Essentials.Fly"] with a current [] still removes essentials.fly if
        // isLpExternalPermission accepts it.
        final Set<String> managedExternal = new HashSet<>();
        if (previousLpPermissions != null) {
            for (String perm : previousLpPermissions) {
                if (GroupPermissionRules.isLpExternalPermission(perm)) {
                    managedExternal.add(perm.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        for (String perm : def.lpPermissions()) {
            if (GroupPermissionRules.isLpExternalPermission(perm)) {
                managedExternal.add(perm.trim().toLowerCase(Locale.ROOT));
            }
        }

        // The edit runs asynchronously inside LuckPerms' modifyGroup, so apply returns before it
        // finishes and failures are only logged.
        luckPerms.getGroupManager().modifyGroup(groupName, group -> {
            // Plain permissions are normalised and null or blank entries skipped, then the derived
            // tier permissions join the same set so duplicates collapse.
            Set<String> desired = new HashSet<>();
            for (String perm : def.permissions()) {
                if (perm != null && !perm.isBlank()) {
                    desired.add(perm.trim().toLowerCase(Locale.ROOT));
                }
            }
            addMarketLimitPermission(def, desired);
            addWarpsPermission(def, desired);
            addHomesPermission(def, desired);
            addVipDeathChestPermission(def, desired);

            // Removes the weight node, every permission starting with bell or listed in
            // EXTRA_MANAGED, and the tracked external permissions. Inheritance and all other nodes
            // stay, so parents set by setParent survive a re-apply.
            group.data().clear(node -> {
                if (node instanceof WeightNode) {
                    return true;
                }
                if (isManagedNode(node)) {
                    return true;
                }
                // Only the stored key needs lower-casing because managedExternal already holds
                // normalised values.
                if (node instanceof PermissionNode pn) {
                    return managedExternal.contains(pn.getPermission().toLowerCase(Locale.ROOT));
                }
                return false;
            });

            // Nodes are added with value true and no context, and because the clear ran first in
            // the same edit, the result replaces the managed nodes rather than merging with them.
            for (String perm : desired) {
                group.data().add(PermissionNode.builder(perm).value(true).build());
            }
            // External permissions that appear in the current list were cleared above along with
            // the previous ones, so they are re-added here.
            for (String perm : def.lpPermissions()) {
                if (GroupPermissionRules.isLpExternalPermission(perm)) {
                    group.data().add(PermissionNode.builder(perm.trim().toLowerCase(Locale.ROOT)).value(true).build());
                }
            }
            // A weight of zero or less leaves the group with no weight node, since the old one was
            // already cleared.
            if (def.weight() > 0) {
                group.data().add(WeightNode.builder(def.weight()).build());
            }
        }).exceptionally(ex -> {
            plugin.getLogger().warning("LP sync failed for group " + groupName + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Returns true when the lower-cased group is already loaded or was just created, and false for
     * default, without LuckPerms, or when creation throws. Creation blocks on join, so the caller
     * waits for LuckPerms storage.
     */
    public boolean ensureGroupExists(String groupName) {
        if (!isAvailable()) {
            return false;
        }
        String name = groupName.toLowerCase(Locale.ROOT);
        if ("default".equals(name)) {
            return false;
        }
        if (luckPerms.getGroupManager().getGroup(name) != null) {
            return true;
        }
        try {
            luckPerms.getGroupManager().createAndLoadGroup(name).join();
            // The default parent is only added to newly created groups, never to ones that already
            // existed.
            applyDefaultParent(name);
            plugin.getLogger().info("Created LuckPerms group: " + name);
            return true;
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to create LP group " + name + ": " + ex.getMessage());
            return false;
        }
    }

    /** Returns direct parent inheritance, or null. */
    public String getParent(String groupName) {
        if (!isAvailable()) {
            return null;
        }
        Group group = luckPerms.getGroupManager().getGroup(groupName.toLowerCase(Locale.ROOT));
        if (group == null) {
            return null;
        }
        // Returns the first inheritance node found, so with several parents the one returned
        // depends on the collection's order.
        for (Node node : group.data().toCollection()) {
            if (node instanceof InheritanceNode in) {
                return in.getGroupName();
            }
        }
        return null;
    }

    /**
     * Replaces all inheritance nodes with a single parent asynchronously, and parent must be
     * non-null because it is lower-cased before anything is queued.
     */
    public void setParent(String groupName, String parent) {
        if (!isAvailable()) {
            return;
        }
        String name = groupName.toLowerCase(Locale.ROOT);
        String parentName = parent.toLowerCase(Locale.ROOT);
        luckPerms.getGroupManager().modifyGroup(name, group -> {
            group.data().clear(node -> node instanceof InheritanceNode);
            group.data().add(InheritanceNode.builder(parentName).build());
        }).exceptionally(ex -> {
            plugin.getLogger().warning("LP setParent failed for " + name + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Reads defaults.lp-parent, which defaults to "default", and a blank value disables it. A
     * group is never made its own parent, so with lp-parent set to vip, creating vip adds no
     * inheritance.
     */
    private void applyDefaultParent(String groupName) {
        String parentRaw = plugin.getConfig().getString("defaults.lp-parent", "default");
        if (parentRaw == null || parentRaw.isBlank()) {
            return;
        }
        String parent = parentRaw.toLowerCase(Locale.ROOT);
        if (parent.equals(groupName)) {
            return;
        }
        // The group is already created at this point, and a failure here is only logged and does
        // not undo the creation.
        luckPerms.getGroupManager().modifyGroup(groupName, group ->
                group.data().add(InheritanceNode.builder(parent).build())).exceptionally(ex -> {
            plugin.getLogger().warning("Failed to set LP parent " + parent + " for " + groupName + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * Registers loaded LuckPerms groups (except default) in the Bell registry.
     */
    public void discoverGroups() {
        if (!isAvailable()) {
            return;
        }
        // Only groups currently loaded in LuckPerms are seen, and their names are passed on as
        // LuckPerms stores them.
        for (Group group : luckPerms.getGroupManager().getLoadedGroups()) {
            String name = group.getName();
            if ("default".equalsIgnoreCase(name)) {
                continue;
            }
            plugin.getGroupRegistry().ensureFromDefaults(name);
        }
    }

    /**
     * Applies the same filter as discoverGroups but only lists the names, in the manager's
     * iteration order, without touching the registry.
     */
    public List<String> discoveredGroupNames() {
        if (!isAvailable()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (Group group : luckPerms.getGroupManager().getLoadedGroups()) {
            if (!"default".equalsIgnoreCase(group.getName())) {
                names.add(group.getName());
            }
        }
        return names;
    }

    /**
     * LuckPerms' getGroup reads only loaded groups, so a group not in memory yields null here.
     */
    public Group getGroup(String groupName) {
        if (!isAvailable() || groupName == null) {
            return null;
        }
        return luckPerms.getGroupManager().getGroup(groupName.toLowerCase(Locale.ROOT));
    }

    /**
     * Maps marketLimit to a single tier, checked from the top: 999 or more gives unlimited, 50 to
     * 998 gives the 50 tier, 10 to 49 the 10 tier, and below 10 nothing. For example, 75 yields
     * belltradepro.market.limit.50.
     */
    private void addMarketLimitPermission(BellGroupDefinition def, Set<String> desired) {
        int limit = def.bellTrade().marketLimit();
        if (limit >= 999) {
            desired.add("belltradepro.market.limit.unlimited");
        } else if (limit >= 50) {
            desired.add("belltradepro.market.limit.50");
        } else if (limit >= 10) {
            desired.add("belltrade.market.limit.10");
        }
    }

    /**
     * Any count from 1 to 998 becomes its own node, so 5 gives belllands.warps.5, while zero,
     * negatives and 999 or more all map to unlimited.
     */
    private void addWarpsPermission(BellGroupDefinition def, Set<String> desired) {
        int warps = def.bellLands().maxWarps();
        if (warps > 0 && warps < 999) {
            desired.add("belllands.warps." + warps);
        } else {
            desired.add("belllands.warps.unlimited");
        }
    }

    /**
     * Zero means unlimited here and 1 to 100 gives a numbered node, while negatives or values
     * above 100 add nothing, so 150 grants no homes permission.
     */
    private void addHomesPermission(BellGroupDefinition def, Set<String> desired) {
        int homes = def.bellLandsPro().maxHomes();
        if (homes == 0) {
            desired.add("belllandspro.homes.unlimited");
        } else if (homes > 0 && homes <= 100) {
            desired.add("belllandspro.homes." + homes);
        }
    }

    /**
     * Decides which permission nodes apply may delete, namely any key starting with bell,
     * case-insensitively, plus the fixed extras, so hand-added bell nodes are also wiped on each
     * apply.
     */
    private boolean isManagedNode(Node node) {
        if (node instanceof PermissionNode pn) {
            String key = pn.getPermission().toLowerCase(Locale.ROOT);
            return key.startsWith("bell") || EXTRA_MANAGED.contains(key);
        }
        return false;
    }

    /** VipDeathChest — tylko gdy grupa ma vip-death-chest: true. */
    private void addVipDeathChestPermission(BellGroupDefinition def, Set<String> desired) {
        if (def.vipDeathChest()) {
            desired.add("vipdeathchest.use");
        }
    }

    /**
     * Lists keys outside the bell prefix that apply owns, so turning vip-death-chest off removes
     * its permission on the next apply.
     */
    private static final Set<String> EXTRA_MANAGED = Set.of(
            "vipdeathchest.use"
    );
}
