/*
 * Static entry points that show a player's groups, list a group's members, and add or remove a
 * player from a group, all through the LuckPerms membership adapter. Each one first calls
 * requireLp and stops if LuckPerms is missing. Player senders asking for a lookup get a GUI, while
 * other senders get chat lines. Name resolution and group reads run on an async scheduler task,
 * and every message is sent from a task scheduled back onto the main thread with runTask. Add and
 * remove lowercase the group name, refuse groups the adapter flags as BellGate VIP, and call
 * notifyPlayerChanged after a successful change before confirming it.
 */
package pl.evtara.belllp.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.gui.GroupMembersGui;
import pl.evtara.belllp.gui.PlayerGroupsGui;
import pl.evtara.belllp.sync.adapter.LuckPermsMembershipAdapter;

public final class MembershipActions {

    private MembershipActions() {
    }

    /**
     * Returns true when the adapter is available. Otherwise it sends "lp-missing" to the sender
     * and returns false, so each caller only has to return.
     */
    public static boolean requireLp(CommandSender sender, LuckPermsMembershipAdapter adapter, BellLP plugin) {
        if (adapter.isAvailable()) {
            return true;
        }
        plugin.getLangManager().send(sender, "lp-missing");
        return false;
    }

    public static void showPlayerGroups(CommandSender sender, String nick) {
        BellLP plugin = BellLP.getInstance();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
        if (!requireLp(sender, adapter, plugin)) {
            return;
        }
        // Players get the GUI, which loads its own data asynchronously, so the text path below is
        // only taken by non-player senders such as the console.
        if (sender instanceof Player player) {
            PlayerGroupsGui.openAsync(player, nick);
            return;
        }

        // resolveUuid and the group reads run off the main thread. Each reply, including
        // "player-not-found", is scheduled back with runTask before it touches the sender.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<UUID> uuidOpt = adapter.resolveUuid(nick);
            if (uuidOpt.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        plugin.getLangManager().send(sender, "player-not-found", Map.of("nick", nick)));
                return;
            }
            UUID uuid = uuidOpt.get();
            // The display name and group list are computed on the async thread, so the main-thread
            // task only formats them.
            String display = adapter.displayName(uuid);
            List<String> groups = adapter.getInheritedGroupNames(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getLangManager().send(sender, "player-groups-header", Map.of(
                        "nick", display,
                        "count", String.valueOf(groups.size())
                ));
                if (groups.isEmpty()) {
                    plugin.getLangManager().send(sender, "player-no-groups");
                } else {
                    // The list is joined as "&7" plus the names separated by "&7, &f". For [admin,
                    // vip] this gives "&7admin&7, &fvip", so the first name is gray and each later
                    // name is white.
                    sender.sendMessage(plugin.getLangManager().color("&7" + String.join("&7, &f", groups)));
                }
            });
        });
    }

    public static void listMembers(CommandSender sender, String groupName) {
        BellLP plugin = BellLP.getInstance();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
        if (!requireLp(sender, adapter, plugin)) {
            return;
        }
        // Locale.ROOT makes "VIP" and "vip" map to the same key whatever the server's default
        // locale is.
        String group = groupName.toLowerCase(Locale.ROOT);
        if (sender instanceof Player player) {
            GroupMembersGui.openAsync(player, group);
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<UUID> members = adapter.getGroupMemberUuids(group);
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getLangManager().send(sender, "members-header", Map.of(
                        "group", group,
                        "count", String.valueOf(members.size())
                ));
                if (members.isEmpty()) {
                    plugin.getLangManager().send(sender, "gui-members-empty");
                    return;
                }
                for (UUID uuid : members) {
                    // Unlike showPlayerGroups, displayName is called here on the main thread, once
                    // for each member.
                    sender.sendMessage(plugin.getLangManager().color("&7- &f" + adapter.displayName(uuid)));
                }
            });
        });
    }

    public static void addMember(CommandSender sender, String nick, String groupName) {
        BellLP plugin = BellLP.getInstance();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
        if (!requireLp(sender, adapter, plugin)) {
            return;
        }
        String group = groupName.toLowerCase(Locale.ROOT);
        // The VIP check runs synchronously, before any async work, and sends "vip-use-bellgate"
        // instead of changing membership.
        if (adapter.isBellGateVipGroup(group)) {
            plugin.getLangManager().send(sender, "vip-use-bellgate");
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<UUID> uuidOpt = adapter.resolveUuid(nick);
            if (uuidOpt.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        plugin.getLangManager().send(sender, "player-not-found", Map.of("nick", nick)));
                return;
            }
            UUID uuid = uuidOpt.get();
            // addToGroup returns a future whose callback may run on another thread, so the result
            // is moved back onto the main thread with runTask. On success the message uses the
            // adapter's display name; on failure it echoes the nick exactly as typed.
            adapter.addToGroup(uuid, group).thenAccept(ok -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (ok) {
                    plugin.getSyncOrchestrator().notifyPlayerChanged(uuid);
                    plugin.getLangManager().send(sender, "member-added", Map.of(
                            "nick", adapter.displayName(uuid),
                            "group", group
                    ));
                } else {
                    plugin.getLangManager().send(sender, "member-add-failed", Map.of(
                            "nick", nick,
                            "group", group
                    ));
                }
            }));
        });
    }

    /**
     * Same flow as addMember, using removeFromGroup and the "member-removed" and
     * "member-remove-failed" messages.
     */
    public static void removeMember(CommandSender sender, String nick, String groupName) {
        BellLP plugin = BellLP.getInstance();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
        if (!requireLp(sender, adapter, plugin)) {
            return;
        }
        String group = groupName.toLowerCase(Locale.ROOT);
        if (adapter.isBellGateVipGroup(group)) {
            plugin.getLangManager().send(sender, "vip-use-bellgate");
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<UUID> uuidOpt = adapter.resolveUuid(nick);
            if (uuidOpt.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        plugin.getLangManager().send(sender, "player-not-found", Map.of("nick", nick)));
                return;
            }
            UUID uuid = uuidOpt.get();
            adapter.removeFromGroup(uuid, group).thenAccept(ok -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (ok) {
                    plugin.getSyncOrchestrator().notifyPlayerChanged(uuid);
                    plugin.getLangManager().send(sender, "member-removed", Map.of(
                            "nick", adapter.displayName(uuid),
                            "group", group
                    ));
                } else {
                    plugin.getLangManager().send(sender, "member-remove-failed", Map.of(
                            "nick", nick,
                            "group", group
                    ));
                }
            }));
        });
    }
}
