/*
 * Builds the admin's main menu. It shows one head item for each merged group name, with weight and
 * permission count from the registry, and a bottom row of control buttons. The static item helper,
 * which the other GUIs in this package also use, makes a named item whose name and lore lines are
 * colour-translated by LangManager. After opening, the menu marks the admin through
 * GuiListener.markGroupList.
 */
package pl.evtara.belllp.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.config.LangManager;
import pl.evtara.belllp.model.BellGroupDefinition;

public final class GroupListGui {

    private GroupListGui() {
    }

    public static void open(Player admin) {
        BellLP plugin = BellLP.getInstance();
        LangManager lang = plugin.getLangManager();
        List<String> groups = plugin.getSyncOrchestrator().listMergedGroupNames();

        // Rounds the group count up to whole rows, adds one row for controls, and clamps the
        // result to 36–54. With 0 or 10 groups the size is 36, with 30 groups (38/9)*9+9 gives 45,
        // and with 50 groups 63 is capped to 54.
        int size = Math.min(54, Math.max(36, ((groups.size() + 8) / 9) * 9 + 9));
        Inventory inv = Bukkit.createInventory(null, size, lang.color(lang.getRaw("gui-title-admin")));

        int slot = 0;
        for (String group : groups) {
            // Group items stop before the last row so they never overwrite the controls. At 54
            // slots at most 45 groups are shown and the rest are left out.
            if (slot >= size - 9) {
                break;
            }
            // A group name with no registry definition still gets a button, showing weight 0 and 0
            // permissions.
            BellGroupDefinition def = plugin.getGroupRegistry().get(group).orElse(null);
            int weight = def != null ? def.weight() : 0;
            int permCount = def != null ? def.permissions().size() : 0;
            inv.setItem(slot++, item(
                    Material.PLAYER_HEAD,
                    lang.getRaw("gui-btn-group").replace("{group}", group),
                    lang.getRaw("gui-btn-group-lore-weight").replace("{weight}", String.valueOf(weight)),
                    lang.getRaw("gui-btn-group-lore-perms").replace("{count}", String.valueOf(permCount)),
                    lang.getRaw("gui-btn-group-lore-sync")
            ));
        }

        // The configured language defaults to "en" and is shown in upper case on the language
        // button.
        String currentLang = plugin.getConfig().getString("language", "en").toUpperCase();
        // Control positions are offsets from the end of the inventory: lookup at size-9, language
        // at size-8, help at size-7, sync-all at size-5 and create at size-1. The other bottom
        // slots stay empty.
        inv.setItem(size - 9, item(
                Material.COMPASS,
                lang.getRaw("gui-btn-player-lookup"),
                lang.getRaw("gui-btn-player-lookup-lore")
        ));
        inv.setItem(size - 8, item(
                Material.BOOK,
                lang.getRaw("gui-btn-lang").replace("{lang}", currentLang),
                lang.getRaw("gui-btn-lang-lore")
        ));
        inv.setItem(size - 7, item(
                Material.OAK_SIGN,
                lang.getRaw("gui-btn-help"),
                lang.getRaw("gui-btn-help-l1"),
                lang.getRaw("gui-btn-help-l2"),
                lang.getRaw("gui-btn-help-l3"),
                lang.getRaw("gui-btn-help-l4"),
                lang.getRaw("gui-btn-help-l5")
        ));
        inv.setItem(size - 5, item(
                Material.EMERALD,
                lang.getRaw("gui-btn-sync-all"),
                lang.getRaw("gui-btn-sync-all-lore")
        ));
        inv.setItem(size - 1, item(
                Material.LIME_DYE,
                lang.getRaw("gui-btn-create-group"),
                lang.getRaw("gui-btn-create-group-lore")
        ));

        admin.openInventory(inv);
        GuiListener.markGroupList(admin.getUniqueId());
    }

    /**
     * Colours the display name and each lore line separately. With no lore arguments the item gets
     * an empty lore list.
     */
    static ItemStack item(Material mat, String name, String... loreLines) {
        ItemStack stack = new ItemStack(mat);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(BellLP.getInstance().getLangManager().color(name));
        List<String> lore = new ArrayList<>();
        for (String line : loreLines) {
            lore.add(BellLP.getInstance().getLangManager().color(line));
        }
        meta.setLore(lore);
        stack.setItemMeta(meta);
        return stack;
    }
}
