/*
 * Builds the 45-slot edit screen for one group, filling its first three rows with items whose
 * names substitute the definition's current values into language strings. The group is first
 * ensured from defaults and then read from the registry, and its LuckPerms parent comes from the
 * sync orchestrator's adapter. The bottom row holds back, save and delete buttons, and their slot
 * numbers are public so click handling can match them. After the inventory opens, the admin's UUID
 * and the group name are passed to GuiListener.markGroupEdit.
 */
package pl.evtara.belllp.gui;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.config.LangManager;
import pl.evtara.belllp.model.BellGroupDefinition;

public final class GroupEditGui {

    /**
     * The bottom row of the 45-slot inventory runs from 36 to 44, so back sits at the left, save
     * in the middle and delete at the right.
     */
    public static final int SLOT_BACK = 36;
    public static final int SLOT_SAVE = 40;
    public static final int SLOT_DELETE = 44;

    private GroupEditGui() {
    }

    public static void open(Player admin, String groupName) {
        BellLP plugin = BellLP.getInstance();
        LangManager lang = plugin.getLangManager();
        // Called first so that the following get can find the group. orElseThrow throws
        // NoSuchElementException if the group is still absent.
        plugin.getGroupRegistry().ensureFromDefaults(groupName);
        BellGroupDefinition def = plugin.getGroupRegistry().get(groupName).orElseThrow();
        BellGroupDefinition.BellChatEffects chat = def.bellChat();
        // getParent may return null, and the parent button then shows "-".
        String lpParent = plugin.getSyncOrchestrator().luckPermsAdapter().getParent(groupName);
        // Keeps the chat format preview to at most 28 characters on a single line in the lore.
        String formatPreview = truncate(chat.chatFormat(), 28);

        // 45 slots is five rows, numbered 0 to 44.
        Inventory inv = Bukkit.createInventory(null, 45,
                lang.color(lang.getRaw("gui-title-edit").replace("{group}", groupName)));

        inv.setItem(0, GroupListGui.item(Material.GOLD_INGOT,
                lang.getRaw("gui-btn-weight").replace("{value}", String.valueOf(def.weight())),
                lang.getRaw("gui-btn-weight-lore")));

        inv.setItem(2, GroupListGui.item(Material.CHAIN,
                lang.getRaw("gui-btn-lp-parent")
                        .replace("{parent}", lpParent != null ? lpParent : "-"),
                lang.getRaw("gui-btn-lp-parent-lore")));

        inv.setItem(4, GroupListGui.item(Material.WRITABLE_BOOK,
                lang.getRaw("gui-btn-permissions").replace("{count}", String.valueOf(def.permissions().size())),
                lang.getRaw("gui-btn-permissions-lore")));

        inv.setItem(6, GroupListGui.item(Material.NAME_TAG,
                lang.getRaw("gui-btn-lp-permissions").replace("{count}", String.valueOf(def.lpPermissions().size())),
                lang.getRaw("gui-btn-lp-permissions-lore")));

        inv.setItem(8, GroupListGui.item(Material.PLAYER_HEAD,
                lang.getRaw("gui-btn-members"),
                lang.getRaw("gui-btn-members-lore")));

        inv.setItem(10, GroupListGui.item(Material.GRASS_BLOCK,
                lang.getRaw("gui-btn-chunks").replace("{value}", String.valueOf(def.bellLandsPro().maxChunks()))));
        inv.setItem(11, GroupListGui.item(Material.NAME_TAG,
                lang.getRaw("gui-btn-named").replace("{value}", String.valueOf(def.bellLandsPro().maxNamedClaims()))));
        inv.setItem(12, GroupListGui.item(Material.IRON_BARS,
                lang.getRaw("gui-btn-claim-groups").replace("{value}", String.valueOf(def.bellLandsPro().maxClaimGroups()))));
        inv.setItem(13, GroupListGui.item(Material.RED_BED,
                lang.getRaw("gui-btn-homes").replace("{value}", String.valueOf(def.bellLandsPro().maxHomes()))));

        inv.setItem(14, GroupListGui.item(Material.ENDER_PEARL,
                lang.getRaw("gui-btn-warps").replace("{value}", String.valueOf(def.bellLands().maxWarps()))));
        inv.setItem(15, GroupListGui.item(Material.CHEST,
                lang.getRaw("gui-btn-market").replace("{value}", String.valueOf(def.bellTrade().marketLimit()))));
        inv.setItem(16, GroupListGui.item(Material.BELL,
                lang.getRaw("gui-btn-join-notify").replace("{value}", String.valueOf(chat.joinNotify()))));
        inv.setItem(17, GroupListGui.item(Material.SKELETON_SKULL,
                lang.getRaw("gui-btn-vip-chest").replace("{value}", String.valueOf(def.vipDeathChest()))));

        // The chat format preview is a separate gray lore line, placed between the button name and
        // its lore text.
        inv.setItem(19, GroupListGui.item(Material.PAPER,
                lang.getRaw("gui-btn-chat-format"),
                "&7" + formatPreview,
                lang.getRaw("gui-btn-chat-format-lore")));
        inv.setItem(20, GroupListGui.item(Material.CLOCK,
                lang.getRaw("gui-btn-afk-auto").replace("{value}", String.valueOf(chat.afkAutoSeconds()))));
        inv.setItem(21, GroupListGui.item(Material.BARRIER,
                lang.getRaw("gui-btn-afk-kick").replace("{value}", String.valueOf(chat.afkKickEnabled()))));
        inv.setItem(22, GroupListGui.item(Material.REPEATER,
                lang.getRaw("gui-btn-afk-kick-sec").replace("{value}", String.valueOf(chat.afkKickSeconds()))));

        inv.setItem(SLOT_BACK, GroupListGui.item(Material.ARROW, lang.getRaw("gui-btn-back")));
        inv.setItem(SLOT_SAVE, GroupListGui.item(Material.EMERALD, lang.getRaw("gui-btn-save-sync")));
        inv.setItem(SLOT_DELETE, GroupListGui.item(Material.RED_DYE,
                lang.getRaw("gui-btn-delete-group"),
                lang.getRaw("gui-btn-delete-group-lore")));

        admin.openInventory(inv);
        GuiListener.markGroupEdit(admin.getUniqueId(), groupName);
    }

    /**
     * Returns "" for null and turns newlines into spaces. A longer string keeps max - 3 characters
     * plus "...", so the result is exactly max long; a 40-character format with max 28 becomes its
     * first 25 characters plus "...".
     */
    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        String oneLine = s.replace('\n', ' ');
        return oneLine.length() <= max ? oneLine : oneLine.substring(0, max - 3) + "...";
    }
}
