/*
 * Shows a group's members as player heads, 45 to a page, in a 54-slot inventory. openAsync checks
 * that LuckPerms is available, loads the member UUIDs on an async task, and then builds the
 * inventory in open on the main thread. The bottom row holds back and add buttons, plus previous
 * and next arrows when other pages exist. The public slot constants let click handling match these
 * buttons, and the clamped page is passed to GuiListener.markGroupMembers.
 */
package pl.evtara.belllp.gui;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.config.LangManager;
import pl.evtara.belllp.sync.adapter.LuckPermsMembershipAdapter;

public final class GroupMembersGui {

    public static final int PAGE_SIZE = 45;
    public static final int SLOT_BACK = 45;
    public static final int SLOT_ADD = 49;
    public static final int SLOT_PREV = 48;
    public static final int SLOT_NEXT = 50;

    private GroupMembersGui() {
    }

    public static void openAsync(Player admin, String groupName) {
        openAsync(admin, groupName, 0);
    }

    public static void openAsync(Player admin, String groupName, int page) {
        BellLP plugin = BellLP.getInstance();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
        if (!adapter.isAvailable()) {
            plugin.getLangManager().send(admin, "lp-missing");
            return;
        }

        // The member lookup runs off the main thread, and open is scheduled back with runTask
        // because the inventory is created and opened there.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<UUID> members = adapter.getGroupMemberUuids(groupName);
            Bukkit.getScheduler().runTask(plugin, () -> open(admin, groupName, members, page));
        });
    }

    public static void open(Player admin, String groupName, List<UUID> members, int page) {
        BellLP plugin = BellLP.getInstance();
        LangManager lang = plugin.getLangManager();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();

        // Ceiling division: 0 or 45 members give 1 page and 46 give 2. The page is then clamped
        // into range.
        int totalPages = Math.max(1, (members.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Inventory inv = Bukkit.createInventory(null, 54,
                lang.color(lang.getRaw("gui-title-members")
                        .replace("{group}", groupName)
                        .replace("{page}", String.valueOf(page + 1))
                        .replace("{pages}", String.valueOf(totalPages))));

        int start = page * PAGE_SIZE;
        // Fills slots 0–44 with at most 45 heads, stopping early on the last partial page.
        for (int i = 0; i < PAGE_SIZE && start + i < members.size(); i++) {
            UUID uuid = members.get(start + i);
            // displayName runs on the main thread, once for each head on this page.
            String name = adapter.displayName(uuid);
            inv.setItem(i, GroupListGui.item(Material.PLAYER_HEAD, "&f" + name,
                    lang.getRaw("gui-member-shift-remove")));
        }

        // The barrier at 22 appears only when the group has no members, not for an empty later
        // page.
        if (members.isEmpty()) {
            inv.setItem(22, GroupListGui.item(Material.BARRIER,
                    lang.getRaw("gui-members-empty")));
        }

        inv.setItem(SLOT_BACK, GroupListGui.item(Material.ARROW, lang.getRaw("gui-btn-back")));
        inv.setItem(SLOT_ADD, GroupListGui.item(Material.LIME_DYE,
                lang.getRaw("gui-btn-add-member"),
                lang.getRaw("gui-btn-add-member-lore")));

        if (page > 0) {
            inv.setItem(SLOT_PREV, GroupListGui.item(Material.ARROW, lang.getRaw("gui-perms-prev")));
        }
        if (page < totalPages - 1) {
            inv.setItem(SLOT_NEXT, GroupListGui.item(Material.ARROW, lang.getRaw("gui-perms-next")));
        }

        admin.openInventory(inv);
        GuiListener.markGroupMembers(admin.getUniqueId(), groupName, page);
    }

}
