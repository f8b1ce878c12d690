/*
 * Shows a group's LuckPerms permission list in a 54-slot inventory, 28 entries per page, with a
 * header at slot 4 and back, add and sync buttons in the bottom row. The permissions are laid out
 * from slot 9 onward, skipping slots 17, 26 and 35. slotToIndex repeats that same walk to turn a
 * clicked slot back into a list index. Previous and next arrows appear at 48 and 50 only when
 * another page exists, and the clamped page is passed to GuiListener.markGroupLpPermissions.
 */
package pl.evtara.belllp.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.config.LangManager;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.model.GroupPermissionRules;

public final class GroupLpPermissionsGui {

    private static final int SLOT_BACK = 45;
    private static final int SLOT_ADD = 49;
    private static final int SLOT_SYNC = 53;
    private static final int PERMS_START = 9;

    private GroupLpPermissionsGui() {
    }

    public static void open(Player admin, String groupName) {
        open(admin, groupName, 0);
    }

    public static void open(Player admin, String groupName, int page) {
        BellLP plugin = BellLP.getInstance();
        LangManager lang = plugin.getLangManager();
        plugin.getGroupRegistry().ensureFromDefaults(groupName);
        BellGroupDefinition def = plugin.getGroupRegistry().get(groupName).orElseThrow();
        // Copied into a new ArrayList so entries can be read by index.
        List<String> permissions = new ArrayList<>(def.lpPermissions());

        int perPage = 28;
        // Zero permissions still count as one page, and 29 permissions give ceil(29/28) = 2 pages.
        // Out-of-range page numbers are then clamped, so -1 becomes 0 and 5 becomes the last page.
        int pages = Math.max(1, (int) Math.ceil(permissions.size() / (double) perPage));
        page = Math.max(0, Math.min(page, pages - 1));

        Inventory inv = Bukkit.createInventory(null, 54,
                lang.color(lang.getRaw("gui-title-lp-perms").replace("{group}", groupName)));

        inv.setItem(4, GroupListGui.item(Material.COMPASS,
                lang.getRaw("gui-lp-perms-header"),
                lang.getRaw("gui-lp-perms-count").replace("{count}", String.valueOf(permissions.size())),
                lang.getRaw("gui-lp-perms-hint")));

        int start = page * perPage;
        int end = Math.min(start + perPage, permissions.size());
        int slot = PERMS_START;
        for (int i = start; i < end; i++) {
            // Skips the right-hand slot of rows 1 to 3. For example, the 9th entry on a page would
            // land on 17 and is moved to 18. A full page of 28 fills 9–16, 18–25, 27–34 and 36–39.
            if (slot == 17 || slot == 26 || slot == 35) {
                slot++;
            }
            if (slot > 44) {
                break;
            }
            String perm = permissions.get(i);
            inv.setItem(slot++, GroupListGui.item(Material.PAPER, "&f" + perm,
                    lang.getRaw("gui-perm-shift-remove")));
        }

        // The barrier at slot 22 appears only when the group has no permissions at all.
        if (permissions.isEmpty()) {
            inv.setItem(22, GroupListGui.item(Material.BARRIER,
                    lang.getRaw("gui-lp-perms-empty")));
        }

        inv.setItem(SLOT_BACK, GroupListGui.item(Material.ARROW, lang.getRaw("gui-btn-back")));
        inv.setItem(SLOT_ADD, GroupListGui.item(Material.WRITABLE_BOOK,
                lang.getRaw("gui-lp-perm-add"),
                lang.getRaw("gui-lp-perm-add-lore")));
        inv.setItem(SLOT_SYNC, GroupListGui.item(Material.EMERALD,
                lang.getRaw("gui-btn-save-sync"),
                lang.getRaw("gui-lp-perms-sync-lore")));

        if (page > 0) {
            inv.setItem(48, GroupListGui.item(Material.ARROW, lang.getRaw("gui-perms-prev")));
        }
        if (page < pages - 1) {
            inv.setItem(50, GroupListGui.item(Material.ARROW, lang.getRaw("gui-perms-next")));
        }

        admin.openInventory(inv);
        GuiListener.markGroupLpPermissions(admin.getUniqueId(), groupName, page);
    }

    /**
     * Walks the same slot sequence as open and returns the absolute list index, or -1 for slots
     * outside 9–44, a skipped slot, or a slot beyond the page's last entry. On page 1, slot 18
     * maps to 28 + 8 = 36 when the list holds more than 36 entries. The page size and skipped
     * slots must stay identical to open's.
     */
    public static int slotToIndex(int slot, int page, int totalSize) {
        if (slot < PERMS_START || slot > 44) {
            return -1;
        }
        int perPage = 28;
        int start = page * perPage;
        int end = Math.min(start + perPage, totalSize);
        int s = PERMS_START;
        for (int i = start; i < end; i++) {
            if (s == 17 || s == 26 || s == 35) {
                s++;
            }
            if (s == slot) {
                return i;
            }
            s++;
        }
        return -1;
    }

    /**
     * Delegates to GroupPermissionRules.normalizeLpPermission, so input typed in this GUI follows
     * that shared rule.
     */
    public static String normalizePermission(String input) {
        return GroupPermissionRules.normalizeLpPermission(input);
    }

    public static int getBackSlot() {
        return SLOT_BACK;
    }

    public static int getAddSlot() {
        return SLOT_ADD;
    }

    public static int getSyncSlot() {
        return SLOT_SYNC;
    }
}
