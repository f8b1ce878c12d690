/*
 * Shows one group's permission list as a paged 54-slot chest menu and maps clicked slots back to
 * list positions. open reads the group's permissions from the registry and lays up to 28 per page
 * into the list area, skipping the row-end slots. It adds a header, back, add, save-and-sync and
 * prev/next buttons, then records the group and page with GuiListener. slotToIndex repeats the
 * same slot walk, so the two must change together.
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

/**
 * Edit group permissions: paged list, remove with shift-click, add and save/sync buttons.
 */
public final class GroupPermissionsGui {

    /**
     * Fixed bottom-row button slots; the getters below expose them so click handling compares
     * against the same numbers.
     */
    private static final int SLOT_BACK = 45;
    private static final int SLOT_ADD = 49;
    private static final int SLOT_SYNC = 53;
    private static final int PERMS_START = 9;

    private GroupPermissionsGui() {
    }

    public static void open(Player admin, String groupKey) {
        open(admin, groupKey, 0);
    }

    public static void open(Player admin, String groupKey, int page) {
        BellLP plugin = BellLP.getInstance();
        LangManager lang = plugin.getLangManager();
        // ensureFromDefaults runs first so that get finds an entry; if there is still none,
        // orElseThrow raises NoSuchElementException.
        plugin.getGroupRegistry().ensureFromDefaults(groupKey);
        BellGroupDefinition def = plugin.getGroupRegistry().get(groupKey).orElseThrow();
        // Copied into a list so entries can be read by index for the current page.
        List<String> permissions = new ArrayList<>(def.permissions());

        int perPage = 28;
        // There is always at least one page, even when the list is empty. Example: 60 permissions
        // give ceil(60/28) = 3 pages, and a requested page 5 is clamped to 2, showing entries 56
        // to 59.
        int pages = Math.max(1, (int) Math.ceil((double) permissions.size() / perPage));
        page = Math.max(0, Math.min(page, pages - 1));

        Inventory inv = Bukkit.createInventory(null, 54,
            lang.color(lang.getRaw("gui-title-perms").replace("{group}", groupKey)));

        inv.setItem(4, GroupListGui.item(Material.COMPASS,
            lang.getRaw("gui-perms-header"),
            lang.getRaw("gui-perms-count").replace("{count}", String.valueOf(permissions.size())),
            lang.getRaw("gui-perms-derived-hint")));

        // With 28 per page the walk fills slots 9-16, 18-25, 27-34 and 36-39, so the slot > 44
        // guard is not reached at this page size.
        int start = page * perPage;
        int end = Math.min(start + perPage, permissions.size());
        int slot = PERMS_START;
        for (int i = start; i < end; i++) {
            // skip the last slot of rows 2-4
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

        // With an empty list there is only one page, so no prev/next arrows appear beside this
        // barrier in the middle of the list area.
        if (permissions.isEmpty()) {
            inv.setItem(22, GroupListGui.item(Material.BARRIER, lang.getRaw("gui-perms-empty")));
        }

        inv.setItem(SLOT_BACK, GroupListGui.item(Material.ARROW, lang.getRaw("gui-btn-back")));
        inv.setItem(SLOT_ADD, GroupListGui.item(Material.WRITABLE_BOOK, lang.getRaw("gui-perm-add"),
            lang.getRaw("gui-perm-add-lore")));
        inv.setItem(SLOT_SYNC, GroupListGui.item(Material.EMERALD, lang.getRaw("gui-btn-save-sync"),
            lang.getRaw("gui-perms-sync-lore")));

        // Arrows appear only where a neighbouring page exists; slots 48 and 50 flank the add
        // button.
        if (page > 0) {
            inv.setItem(48, GroupListGui.item(Material.ARROW, lang.getRaw("gui-perms-prev")));
        }
        if (page < pages - 1) {
            inv.setItem(50, GroupListGui.item(Material.ARROW, lang.getRaw("gui-perms-next")));
        }

        admin.openInventory(inv);
        // Recorded after openInventory, so any close event for the previously open view fires
        // during that call, before this mark is set.
        GuiListener.markGroupPermissions(admin.getUniqueId(), groupKey, page);
    }

    /**
     * Maps a clicked slot to an index in the full permission list. It returns -1 for slots outside
     * 9-44, for the skipped row-end slots and for positions past the last entry. Example: on page
     * 1, index 28 sits at slot 9 and index 35 at slot 16; index 36 bumps past 17 to 18, so slot 18
     * returns 36. totalSize should be the size of the list the page was drawn from.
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

    public static String normalizePermission(String input) {
        return GroupPermissionRules.normalizeBellPermission(input);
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
