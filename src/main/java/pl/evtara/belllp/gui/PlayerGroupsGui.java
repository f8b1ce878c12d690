/*
 * Looks up a player by nick through the LuckPerms membership adapter and shows their groups in a
 * 54-slot menu. openAsync does the UUID, display name and group lookups on an async task. It then
 * returns to the main thread either to report an unknown nick or to call open. open draws one name
 * tag per group from slot 9, adds back and add buttons, and records the target with GuiListener.
 */
package pl.evtara.belllp.gui;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.config.LangManager;
import pl.evtara.belllp.sync.adapter.LuckPermsMembershipAdapter;

/**
 * Player membership in BellLP groups — managed from a GUI, looked up by nick.
 */
public final class PlayerGroupsGui {

    /**
     * Public so click handling can test these slots directly.
     */
    public static final int SLOT_BACK = 45;
    public static final int SLOT_ADD = 49;

    private static final int GROUPS_START = 9;

    private PlayerGroupsGui() {
    }

    public static void openAsync(Player admin, String nick) {
        BellLP plugin = BellLP.getInstance();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
        // Checked on the calling thread before any task is scheduled, so a missing LuckPerms gives
        // immediate feedback.
        if (!adapter.isAvailable()) {
            plugin.getLangManager().send(admin, "lp-missing");
            return;
        }
        // Lookups run off the main thread. Messages and the inventory go through runTask, back on
        // the main server thread, as the Bukkit API expects.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<UUID> uuidOpt = adapter.resolveUuid(nick);
            if (uuidOpt.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () ->
                    plugin.getLangManager().send(admin, "player-not-found", Map.of("nick", nick)));
                return;
            }
            UUID uuid = uuidOpt.get();
            String display = adapter.displayName(uuid);
            List<String> groups = adapter.getInheritedGroupNames(uuid);
            // The lambda captures uuid, display and groups from this async pass, so open shows
            // them as they were at lookup time.
            Bukkit.getScheduler().runTask(plugin, () -> open(admin, uuid, display, groups));
        });
    }

    public static void open(Player admin, UUID targetUuid, String displayName, List<String> groups) {
        BellLP plugin = BellLP.getInstance();
        LangManager lang = plugin.getLangManager();

        Inventory inv = Bukkit.createInventory(null, 54,
            lang.color(lang.getRaw("gui-title-player").replace("{player}", displayName)));

        inv.setItem(4, GroupListGui.item(Material.PLAYER_HEAD, "&f" + displayName,
            lang.getRaw("gui-player-groups-count").replace("{count}", String.valueOf(groups.size()))));

        // There is no paging: groups fill consecutive slots 9 to 43, so group i is at slot
        // GROUPS_START + i and at most 35 are shown. The header count still reports the full list
        // size.
        int slot = GROUPS_START;
        for (String group : groups) {
            if (slot >= 44) {
                break;
            }
            inv.setItem(slot++, GroupListGui.item(Material.NAME_TAG, "&e" + group,
                lang.getRaw("gui-player-group-entry"),
                lang.getRaw("gui-player-shift-remove")));
        }

        if (groups.isEmpty()) {
            inv.setItem(22, GroupListGui.item(Material.BARRIER, lang.getRaw("gui-player-no-groups")));
        }

        inv.setItem(SLOT_BACK, GroupListGui.item(Material.ARROW, lang.getRaw("gui-btn-back")));
        inv.setItem(SLOT_ADD, GroupListGui.item(Material.LIME_DYE, lang.getRaw("gui-btn-add-to-group"),
            lang.getRaw("gui-btn-add-to-group-lore")));

        admin.openInventory(inv);
        // Marked after openInventory, as in the permissions menu, and stores the target UUID and
        // display name for later clicks.
        GuiListener.markPlayerGroups(admin.getUniqueId(), targetUuid, displayName);
    }

    public static int getGroupsStart() {
        return GROUPS_START;
    }
}
