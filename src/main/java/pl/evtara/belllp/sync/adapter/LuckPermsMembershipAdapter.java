/*
 * Reads and changes which LuckPerms groups a player inherits, keyed by UUID. Nicknames resolve to
 * UUIDs through the LuckPerms user lookup, falling back to Bukkit's offline player record, and
 * group names are lower-cased before nodes are built. Reads block on LuckPerms futures, while
 * addToGroup and removeFromGroup return futures that complete with false instead of failing.
 * getRegistryGroupsForPlayer intersects a player's inherited groups with the merged group names
 * from the sync orchestrator.
 */
package pl.evtara.belllp.sync.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

import pl.evtara.belllp.BellLP;

/**
 * Player ↔ LuckPerms group membership (full LP inheritance on the player).
 */
public final class LuckPermsMembershipAdapter {

    private final BellLP plugin;
    /**
     * Null until a LuckPerms provider is registered, and tryHook refreshes it.
     */
    private LuckPerms luckPerms;

    public LuckPermsMembershipAdapter(BellLP plugin) {
        this.plugin = plugin;
        tryHook();
    }

    public void tryHook() {
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        this.luckPerms = provider != null ? provider.getProvider() : null;
    }

    public boolean isAvailable() {
        return luckPerms != null;
    }

    /**
     * Compares case-insensitively against bellgate-vip-group, which defaults to vip, and a null
     * name never matches.
     */
    public boolean isBellGateVipGroup(String groupName) {
        String vipGroup = plugin.getConfig().getString("bellgate-vip-group", "vip");
        return groupName != null && groupName.equalsIgnoreCase(vipGroup);
    }

    /**
     * Returns empty for null or blank names. The LuckPerms lookup blocks on join, and any error
     * from it just falls through to Bukkit.
     */
    public Optional<UUID> resolveUuid(String nick) {
        if (nick == null || nick.isBlank()) {
            return Optional.empty();
        }
        String trimmed = nick.trim();
        if (isAvailable()) {
            try {
                UUID uuid = luckPerms.getUserManager().lookupUniqueId(trimmed).join();
                if (uuid != null) {
                    return Optional.of(uuid);
                }
            } catch (Exception ex) {
                plugin.getLogger().fine("LP lookupUniqueId for " + trimmed + ": " + ex.getMessage());
            }
        }
        // Bukkit returns a player object even for unknown names, so it only counts if that player
        // has joined before or is online.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(trimmed);
        if (offline.getUniqueId() != null && (offline.hasPlayedBefore() || offline.isOnline())) {
            return Optional.of(offline.getUniqueId());
        }
        return Optional.empty();
    }

    public String displayName(UUID uuid) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String name = offline.getName();
        // Falls back to the first eight characters of the UUID string when the server knows no
        // name, so 123e4567-e89b-12d3-a456-426614174000 shows as 123e4567.
        return name != null ? name : uuid.toString().substring(0, 8);
    }

    public List<String> getInheritedGroupNames(UUID uuid) {
        if (!isAvailable() || uuid == null) {
            return List.of();
        }
        // Uses the cached user if it is loaded, otherwise loads it from storage and waits, and a
        // load failure returns an empty list.
        User user = luckPerms.getUserManager().getUser(uuid);
        if (user == null) {
            try {
                user = luckPerms.getUserManager().loadUser(uuid).join();
            } catch (Exception ex) {
                plugin.getLogger().warning("LP loadUser failed: " + ex.getMessage());
                return List.of();
            }
        }
        List<String> groups = new ArrayList<>();
        // Non-contextual inherited groups include those reached through parents, not just direct
        // nodes, and the list is sorted case-insensitively.
        user.getInheritedGroups(QueryOptions.nonContextual()).forEach(g -> groups.add(g.getName()));
        groups.sort(String.CASE_INSENSITIVE_ORDER);
        return groups;
    }

    public List<UUID> getGroupMemberUuids(String groupName) {
        if (!isAvailable() || groupName == null) {
            return List.of();
        }
        try {
            // Matches stored inheritance nodes with this exact key across all users, so only
            // direct members are found, offline ones included. The search blocks on get, and
            // sorting calls displayName for every UUID.
            NodeMatcher<InheritanceNode> matcher = NodeMatcher.key(
                    InheritanceNode.builder(groupName.toLowerCase(Locale.ROOT)).build());
            Map<UUID, Collection<InheritanceNode>> result = luckPerms.getUserManager().searchAll(matcher).get();
            List<UUID> uuids = new ArrayList<>(result.keySet());
            uuids.sort(Comparator.comparing(this::displayName, String.CASE_INSENSITIVE_ORDER));
            return uuids;
        } catch (Exception ex) {
            plugin.getLogger().warning("LP group member search failed: " + ex.getMessage());
            return List.of();
        }
    }

    /**
     * Adds a direct, context-free inheritance node, and the future yields true when modifyUser
     * completes and false on any failure, so callers never see an exceptional completion.
     */
    public CompletableFuture<Boolean> addToGroup(UUID uuid, String groupName) {
        if (!isAvailable() || uuid == null || groupName == null) {
            return CompletableFuture.completedFuture(false);
        }
        String group = groupName.toLowerCase(Locale.ROOT);
        return luckPerms.getUserManager().modifyUser(uuid, user ->
                        user.data().add(InheritanceNode.builder(group).build()))
                .thenApply(v -> true)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("LP addToGroup failed: " + ex.getMessage());
                    return false;
                });
    }

    /**
     * Removes only the exact context-free inheritance node, so membership granted with contexts or
     * through another group is untouched.
     */
    public CompletableFuture<Boolean> removeFromGroup(UUID uuid, String groupName) {
        if (!isAvailable() || uuid == null || groupName == null) {
            return CompletableFuture.completedFuture(false);
        }
        String group = groupName.toLowerCase(Locale.ROOT);
        return luckPerms.getUserManager().modifyUser(uuid, user ->
                        user.data().remove(InheritanceNode.builder(group).build()))
                .thenApply(v -> true)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("LP removeFromGroup failed: " + ex.getMessage());
                    return false;
                });
    }

    /** Groups from Bell registry that this player inherits (intersection). */
    public List<String> getRegistryGroupsForPlayer(UUID uuid) {
        // The match is exact and case-sensitive, so a registry name only counts when cased like
        // the LuckPerms name, and the result follows listMergedGroupNames order.
        Set<String> inherited = new HashSet<>(getInheritedGroupNames(uuid));
        List<String> known = new ArrayList<>();
        for (String name : plugin.getSyncOrchestrator().listMergedGroupNames()) {
            if (inherited.contains(name)) {
                known.add(name);
            }
        }
        return known;
    }
}
