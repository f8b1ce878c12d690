/*
 * Tracks which admin GUI each player has open, and turns clicks in those inventories and chat
 * replies to prompts into group, permission and membership changes. The static mark methods reset
 * all of an admin's state through clearAll and then record one context: a group, a page or a
 * target player. onInventoryClick picks a handler by the first map that holds the admin. Handlers
 * that need text close the inventory and store an EditPrompt, which onChat takes on the async chat
 * thread. Changes to groups and reopened GUIs are handed back to the main thread with runTask.
 * Closing an inventory drops GUI state unless a prompt is pending, and join and quit clear
 * everything.
 */
package pl.evtara.belllp.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.command.MembershipActions;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.registry.GroupRegistry;
import pl.evtara.belllp.sync.adapter.LuckPermsMembershipAdapter;

/**
 * All state lives in static maps, so the static mark methods and the registered listener instance
 * read and write the same data.
 */
public final class GuiListener implements Listener {

    /**
     * Each map keys an admin's UUID to the context of one open GUI; because every mark method
     * calls clearAll before its put, those methods leave at most one entry per admin. The value
     * here is always "list", and only its presence is checked.
     */
    private static final Map<UUID, String> GROUP_LIST = new HashMap<>();
    private static final Map<UUID, String> GROUP_EDIT = new HashMap<>();
    /**
     * Group and page for the GUI over the definition's own permissions list; GROUP_LP_PERMS below
     * holds the same pair for its lpPermissions list.
     */
    private static final Map<UUID, PermGuiContext> GROUP_PERMS = new HashMap<>();
    private static final Map<UUID, PermGuiContext> GROUP_LP_PERMS = new HashMap<>();
    /**
     * Group and page of the members GUI, so paging, adding and removing can return to the same
     * page.
     */
    private static final Map<UUID, MembersGuiContext> GROUP_MEMBERS = new HashMap<>();
    /**
     * Target player of the per-player groups GUI, keyed by the admin viewing it.
     */
    private static final Map<UUID, PlayerGuiContext> PLAYER_GROUPS = new HashMap<>();
    /** Concurrent: the async chat thread takes prompts while the main thread sets and clears them. */
    private static final Map<UUID, EditPrompt> PROMPTS = new ConcurrentHashMap<>();

    /**
     * Since onInventoryClose wipes tracked state, a mark has to land after its inventory is open,
     * because Bukkit fires a close event for the inventory being replaced.
     */
    public static void markGroupList(UUID admin) {
        // clearAll also drops a pending chat prompt, so opening any tracked GUI abandons an
        // unanswered question.
        clearAll(admin);
        GROUP_LIST.put(admin, "list");
    }

    public static void markGroupEdit(UUID admin, String group) {
        clearAll(admin);
        GROUP_EDIT.put(admin, group);
    }

    public static void markGroupPermissions(UUID admin, String group, int page) {
        clearAll(admin);
        GROUP_PERMS.put(admin, new PermGuiContext(group, page));
    }

    public static void markGroupLpPermissions(UUID admin, String group, int page) {
        clearAll(admin);
        GROUP_LP_PERMS.put(admin, new PermGuiContext(group, page));
    }

    public static void markGroupMembers(UUID admin, String group, int page) {
        clearAll(admin);
        GROUP_MEMBERS.put(admin, new MembersGuiContext(group, page));
    }

    public static void markPlayerGroups(UUID admin, UUID targetUuid, String displayName) {
        clearAll(admin);
        PLAYER_GROUPS.put(admin, new PlayerGuiContext(targetUuid, displayName));
    }

    /**
     * Removes the admin from all seven maps, prompts included; it is used whenever state must
     * start fresh.
     */
    private static void clearAll(UUID admin) {
        GROUP_LIST.remove(admin);
        GROUP_EDIT.remove(admin);
        GROUP_PERMS.remove(admin);
        GROUP_LP_PERMS.remove(admin);
        GROUP_MEMBERS.remove(admin);
        PLAYER_GROUPS.remove(admin);
        PROMPTS.remove(admin);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Close events from a HumanEntity that is not a Player are ignored.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        UUID id = player.getUniqueId();
        // Keep the GUI state while a chat prompt is pending.
        if (PROMPTS.containsKey(id)) {
            return;
        }
        // Unlike clearAll, this leaves PROMPTS alone, so a stored prompt survives the inventory
        // closing.
        GROUP_LIST.remove(id);
        GROUP_EDIT.remove(id);
        GROUP_PERMS.remove(id);
        GROUP_LP_PERMS.remove(id);
        GROUP_MEMBERS.remove(id);
        PLAYER_GROUPS.remove(id);
    }

    /**
     * Clearing on quit, and on join below, means no GUI context or prompt carries from one session
     * to the next for the same UUID.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        clearAll(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        clearAll(event.getPlayer().getUniqueId());
    }

    /**
     * Public entry to clearAll for callers outside this class; it also drops any pending prompt.
     */
    public static void clearGuiState(UUID playerId) {
        clearAll(playerId);
    }

    /**
     * Only clicks by players with a tracked GUI are touched; anyone else's inventory clicks pass
     * through unchanged.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        UUID id = player.getUniqueId();
        if (!isTracked(id)) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots below the top size belong to the opened GUI. Clicks in the admin's own
        // inventory fall through, so items can still be moved there; only a shift-click, which
        // would move the item into the GUI, and a double-click, which would collect its icons, are
        // cancelled.
        boolean topClick = event.getRawSlot() >= 0 && event.getRawSlot() < topSize
                && event.getClickedInventory() == event.getView().getTopInventory();
        // A negative raw slot, which Bukkit uses for clicks outside the window, also lands here as
        // a bottom click.
        if (!topClick) {
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }
        // Every click in the top inventory is cancelled before dispatch, so icons cannot be taken
        // out; the raw slot passed on equals the index in the top inventory.
        if (GROUP_LIST.containsKey(id)) {
            event.setCancelled(true);
            handleListClick(player, event.getRawSlot(), event.getCurrentItem());
        } else if (GROUP_EDIT.containsKey(id)) {
            event.setCancelled(true);
            handleEditClick(player, event.getRawSlot());
        } else if (GROUP_PERMS.containsKey(id)) {
            event.setCancelled(true);
            handlePermissionsClick(player, event.getRawSlot(), event.isShiftClick(), event.getCurrentItem());
        } else if (GROUP_LP_PERMS.containsKey(id)) {
            event.setCancelled(true);
            handleLpPermissionsClick(player, event.getRawSlot(), event.isShiftClick(), event.getCurrentItem());
        } else if (GROUP_MEMBERS.containsKey(id)) {
            event.setCancelled(true);
            handleMembersClick(player, event.getRawSlot(), event.isShiftClick(), event.getCurrentItem());
        } else if (PLAYER_GROUPS.containsKey(id)) {
            event.setCancelled(true);
            handlePlayerGroupsClick(player, event.getRawSlot(), event.isShiftClick(), event.getCurrentItem());
        }
    }

    /**
     * PROMPTS is not consulted, so a player who only has a pending prompt and no GUI mark gets no
     * click handling.
     */
    private static boolean isTracked(UUID id) {
        return GROUP_LIST.containsKey(id)
                || GROUP_EDIT.containsKey(id)
                || GROUP_PERMS.containsKey(id)
                || GROUP_LP_PERMS.containsKey(id)
                || GROUP_MEMBERS.containsKey(id)
                || PLAYER_GROUPS.containsKey(id);
    }

    /**
     * Footer buttons sit at offsets from the inventory size; for a 54-slot list, 45 asks for a
     * player name, 46 switches language, 49 syncs all groups and 53 asks for a new group name. Any
     * other slot opens the group whose name matches the item's colour-stripped display name.
     */
    private void handleListClick(Player player, int slot, ItemStack item) {
        BellLP plugin = BellLP.getInstance();
        int size = player.getOpenInventory().getTopInventory().getSize();
        // The empty group marks a prompt not tied to any group; the reply is read in onChat's
        // LOOKUP_PLAYER branch as a player name.
        if (slot == size - 9) {
            player.closeInventory();
            PROMPTS.put(player.getUniqueId(), new EditPrompt("", EditField.LOOKUP_PLAYER));
            plugin.getLangManager().send(player, "gui-prompt-player");
            return;
        }
        if (slot == size - 8) {
            toggleLanguage(player);
            return;
        }
        if (slot == size - 5) {
            // syncAll returns a count, which is shown to the admin before the GUI closes.
            int count = plugin.getSyncOrchestrator().syncAll();
            plugin.getLangManager().send(player, "sync-all-done", Map.of("count", String.valueOf(count)));
            player.closeInventory();
            return;
        }
        if (slot == size - 1) {
            player.closeInventory();
            PROMPTS.put(player.getUniqueId(), new EditPrompt("", EditField.CREATE_GROUP));
            plugin.getLangManager().send(player, "gui-prompt-create-group");
            return;
        }
        // Empty slots, decorative panes without meta and items without a display name do nothing.
        if (item == null || !item.hasItemMeta() || item.getItemMeta().getDisplayName() == null) {
            return;
        }
        String display = ChatColor.stripColor(item.getItemMeta().getDisplayName());
        if (display.isBlank()) {
            return;
        }
        // Matching ignores colour codes and case; the first merged group name that matches is
        // opened, spelled as the list returns it.
        for (String group : plugin.getSyncOrchestrator().listMergedGroupNames()) {
            if (display.equalsIgnoreCase(group)) {
                GroupEditGui.open(player, group);
                return;
            }
        }
    }

    /**
     * Flips between "pl" and "en": "en" becomes "pl", "PL" is lowercased to "pl" and becomes "en",
     * and any other value such as "de" becomes "pl". The new value is saved to the config, the
     * language reloaded, and the list reopened so it is built again.
     */
    private void toggleLanguage(Player player) {
        BellLP plugin = BellLP.getInstance();
        String current = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        String next = current.equals("pl") ? "en" : "pl";
        plugin.getConfig().set("language", next);
        plugin.saveConfig();
        plugin.reloadLanguage();
        plugin.getLangManager().send(player, "language-changed", Map.of("lang", next.toUpperCase(Locale.ROOT)));
        GroupListGui.open(player);
    }

    /**
     * Slots follow the edit GUI's fixed layout: 0 weight and 2 LuckPerms parent ask in chat, 4, 6
     * and 8 open sub-GUIs, and 10 to 17 and 19 to 22 ask for one group setting each.
     */
    private void handleEditClick(Player player, int slot) {
        BellLP plugin = BellLP.getInstance();
        String group = GROUP_EDIT.get(player.getUniqueId());
        // A missing context means the click raced a state reset; nothing happens.
        if (group == null) {
            return;
        }
        switch (slot) {
            case 0 -> {
                player.closeInventory();
                PROMPTS.put(player.getUniqueId(), new EditPrompt(group, EditField.WEIGHT));
                plugin.getLangManager().send(player, "gui-prompt-weight");
            }
            case 2 -> {
                player.closeInventory();
                PROMPTS.put(player.getUniqueId(), new EditPrompt(group, EditField.LP_PARENT));
                plugin.getLangManager().send(player, "gui-prompt-lp-parent");
            }
            case 4 -> GroupPermissionsGui.open(player, group);
            case 6 -> GroupLpPermissionsGui.open(player, group);
            case 8 -> GroupMembersGui.openAsync(player, group);
            case 10 -> promptEdit(player, plugin, group, EditField.CHUNKS);
            case 11 -> promptEdit(player, plugin, group, EditField.NAMED);
            case 12 -> promptEdit(player, plugin, group, EditField.CLAIM_GROUPS);
            case 13 -> promptEdit(player, plugin, group, EditField.HOMES);
            case 14 -> promptEdit(player, plugin, group, EditField.WARPS);
            case 15 -> promptEdit(player, plugin, group, EditField.MARKET);
            case 16 -> promptEdit(player, plugin, group, EditField.JOIN_NOTIFY);
            case 17 -> promptEdit(player, plugin, group, EditField.VIP_CHEST);
            case 19 -> promptEdit(player, plugin, group, EditField.CHAT_FORMAT);
            case 20 -> promptEdit(player, plugin, group, EditField.AFK_AUTO);
            case 21 -> promptEdit(player, plugin, group, EditField.AFK_KICK_ENABLED);
            case 22 -> promptEdit(player, plugin, group, EditField.AFK_KICK_SECONDS);
            // Case labels must be compile-time constants, so these SLOT_ fields are constants, and
            // none may equal a numeric slot above or the switch will not compile.
            case GroupEditGui.SLOT_BACK -> GroupListGui.open(player);
            // Save pushes the stored group through syncGroup, confirms, and returns to the list.
            case GroupEditGui.SLOT_SAVE -> {
                plugin.getSyncOrchestrator().syncGroup(group);
                plugin.getLangManager().send(player, "gui-saved", Map.of("group", group));
                GroupListGui.open(player);
            }
            // Deletion is only confirmed in chat; onChat's CONFIRM_DELETE branch does the delete.
            case GroupEditGui.SLOT_DELETE -> {
                player.closeInventory();
                PROMPTS.put(player.getUniqueId(), new EditPrompt(group, EditField.CONFIRM_DELETE));
                plugin.getLangManager().send(player, "gui-confirm-delete", Map.of("group", group));
            }
            default -> {
            }
        }
    }

    /**
     * The prompt keeps page 0 and no target; the message key is picked by the kind of value the
     * field expects.
     */
    private void promptEdit(Player player, BellLP plugin, String group, EditField field) {
        player.closeInventory();
        PROMPTS.put(player.getUniqueId(), new EditPrompt(group, field));
        plugin.getLangManager().send(player, promptKey(field));
    }

    /**
     * Boolean fields get the yes/no hint, CHAT_FORMAT its own text, and every other field, HOMES
     * for example, the number prompt.
     */
    private String promptKey(EditField field) {
        return switch (field) {
            case JOIN_NOTIFY, VIP_CHEST, AFK_KICK_ENABLED -> "gui-prompt-bool";
            case CHAT_FORMAT -> "gui-prompt-chat-format";
            default -> "gui-prompt-number";
        };
    }

    /**
     * Back, add, previous and next are fixed slots; a shift-click on a player head removes that
     * member and reopens the same page.
     */
    private void handleMembersClick(Player player, int slot, boolean shift, ItemStack clicked) {
        BellLP plugin = BellLP.getInstance();
        MembersGuiContext ctx = GROUP_MEMBERS.get(player.getUniqueId());
        if (ctx == null) {
            return;
        }
        String group = ctx.group();
        int page = ctx.page();
        LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
        if (slot == GroupMembersGui.SLOT_BACK) {
            GroupEditGui.open(player, group);
            return;
        }
        if (slot == GroupMembersGui.SLOT_ADD) {
            // Groups the adapter flags as BellGate VIP groups are refused here with the
            // vip-use-bellgate message, for adding and removing alike.
            if (adapter.isBellGateVipGroup(group)) {
                plugin.getLangManager().send(player, "vip-use-bellgate");
                return;
            }
            player.closeInventory();
            PROMPTS.put(player.getUniqueId(), new EditPrompt(group, EditField.ADD_MEMBER, page));
            plugin.getLangManager().send(player, "gui-prompt-add-member");
            return;
        }
        // On page 0 the previous slot does not page; the click falls through to the checks below.
        if (slot == GroupMembersGui.SLOT_PREV && page > 0) {
            GroupMembersGui.openAsync(player, group, page - 1);
            return;
        }
        // No upper bound on pages is checked here.
        if (slot == GroupMembersGui.SLOT_NEXT) {
            GroupMembersGui.openAsync(player, group, page + 1);
            return;
        }
        // Removal needs a shift-click on a player head; the member name is the head's display name
        // with colours stripped, and the list reopens on the same page.
        if (shift && clicked != null && clicked.getType() == Material.PLAYER_HEAD) {
            if (adapter.isBellGateVipGroup(group)) {
                plugin.getLangManager().send(player, "vip-use-bellgate");
                return;
            }
            if (clicked.getItemMeta() == null || clicked.getItemMeta().getDisplayName() == null) {
                return;
            }
            String nick = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            MembershipActions.removeMember(player, nick, group);
            GroupMembersGui.openAsync(player, group, page);
        }
    }

    /**
     * Back returns to the group list, the add slot asks for a group name, and a shift-click on a
     * name tag removes the target from that group.
     */
    private void handlePlayerGroupsClick(Player player, int slot, boolean shift, ItemStack clicked) {
        BellLP plugin = BellLP.getInstance();
        PlayerGuiContext ctx = PLAYER_GROUPS.get(player.getUniqueId());
        if (ctx == null) {
            return;
        }
        if (slot == PlayerGroupsGui.SLOT_BACK) {
            GroupListGui.open(player);
            return;
        }
        if (slot == PlayerGroupsGui.SLOT_ADD) {
            player.closeInventory();
            // The target player's display name goes in targetName; the chat reply is read as the
            // group name and applied to that player.
            PROMPTS.put(player.getUniqueId(), new EditPrompt("", EditField.ADD_PLAYER_GROUP, 0, ctx.targetUuid(), ctx.displayName()));
            plugin.getLangManager().send(player, "gui-prompt-add-group");
            return;
        }
        // The group is read from the tag's colour-stripped display name, checked against the VIP
        // rule, and the player's list is reopened by display name after removal.
        if (shift && clicked != null && clicked.getType() == Material.NAME_TAG) {
            if (clicked.getItemMeta() == null || clicked.getItemMeta().getDisplayName() == null) {
                return;
            }
            String groupName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            LuckPermsMembershipAdapter adapter = plugin.getSyncOrchestrator().membershipAdapter();
            if (adapter.isBellGateVipGroup(groupName)) {
                plugin.getLangManager().send(player, "vip-use-bellgate");
                return;
            }
            MembershipActions.removeMember(player, ctx.displayName(), groupName);
            PlayerGroupsGui.openAsync(player, ctx.displayName());
        }
    }

    /**
     * Back, add and sync slots come from the GUI's getters, previous and next are the fixed slots
     * 48 and 50, and a shift-click on paper removes that permission.
     */
    private void handlePermissionsClick(Player player, int slot, boolean shift, ItemStack clicked) {
        BellLP plugin = BellLP.getInstance();
        PermGuiContext ctx = GROUP_PERMS.get(player.getUniqueId());
        if (ctx == null) {
            return;
        }
        String group = ctx.group();
        int page = ctx.page();
        if (slot == GroupPermissionsGui.getBackSlot()) {
            GroupEditGui.open(player, group);
            return;
        }
        if (slot == GroupPermissionsGui.getAddSlot()) {
            player.closeInventory();
            PROMPTS.put(player.getUniqueId(), new EditPrompt(group, EditField.ADD_PERMISSION, page));
            plugin.getLangManager().send(player, "gui-prompt-perm");
            return;
        }
        // Sync pushes the stored group without changing it and reopens the same page.
        if (slot == GroupPermissionsGui.getSyncSlot()) {
            plugin.getSyncOrchestrator().syncGroup(group);
            plugin.getLangManager().send(player, "gui-saved", Map.of("group", group));
            GroupPermissionsGui.open(player, group, page);
            return;
        }
        // Slot 48 pages back only from page 1 or higher; on page 0 it falls through to the removal
        // checks.
        if (slot == 48 && page > 0) {
            GroupPermissionsGui.open(player, group, page - 1);
            return;
        }
        if (slot == 50) {
            GroupPermissionsGui.open(player, group, page + 1);
            return;
        }
        // Removal needs a shift-click on paper; a plain click on a permission does nothing.
        if (clicked == null || clicked.getType() != Material.PAPER || !shift) {
            return;
        }
        // The definition is read fresh at click time, and the permission list is copied so removal
        // works on a new list, not the stored one.
        BellGroupDefinition def = plugin.getGroupRegistry().get(group).orElse(null);
        if (def == null) {
            return;
        }
        List<String> permissions = new ArrayList<>(def.permissions());
        // slotToIndex turns the slot and page into a list position; the range check drops anything
        // outside the current list.
        int index = GroupPermissionsGui.slotToIndex(slot, page, permissions.size());
        if (index < 0 || index >= permissions.size()) {
            return;
        }
        // With an int argument, List.remove removes by position and returns the removed string for
        // the message.
        String removed = permissions.remove(index);
        savePermissionsAndSync(player, group, permissions, page, "gui-perm-removed", Map.of("perm", removed));
    }

    /**
     * Mirrors handlePermissionsClick for the definition's lpPermissions, using the LuckPerms
     * permissions GUI and its message keys.
     */
    private void handleLpPermissionsClick(Player player, int slot, boolean shift, ItemStack clicked) {
        BellLP plugin = BellLP.getInstance();
        PermGuiContext ctx = GROUP_LP_PERMS.get(player.getUniqueId());
        if (ctx == null) {
            return;
        }
        String group = ctx.group();
        int page = ctx.page();
        if (slot == GroupLpPermissionsGui.getBackSlot()) {
            GroupEditGui.open(player, group);
            return;
        }
        if (slot == GroupLpPermissionsGui.getAddSlot()) {
            player.closeInventory();
            PROMPTS.put(player.getUniqueId(), new EditPrompt(group, EditField.ADD_LP_PERMISSION, page));
            plugin.getLangManager().send(player, "gui-prompt-lp-perm");
            return;
        }
        if (slot == GroupLpPermissionsGui.getSyncSlot()) {
            plugin.getSyncOrchestrator().syncGroup(group);
            plugin.getLangManager().send(player, "gui-saved", Map.of("group", group));
            GroupLpPermissionsGui.open(player, group, page);
            return;
        }
        if (slot == 48 && page > 0) {
            GroupLpPermissionsGui.open(player, group, page - 1);
            return;
        }
        if (slot == 50) {
            GroupLpPermissionsGui.open(player, group, page + 1);
            return;
        }
        if (clicked == null || clicked.getType() != Material.PAPER || !shift) {
            return;
        }
        BellGroupDefinition def = plugin.getGroupRegistry().get(group).orElse(null);
        if (def == null) {
            return;
        }
        List<String> permissions = new ArrayList<>(def.lpPermissions());
        int index = GroupLpPermissionsGui.slotToIndex(slot, page, permissions.size());
        if (index < 0 || index >= permissions.size()) {
            return;
        }
        String removed = permissions.remove(index);
        saveLpPermissionsAndSync(player, group, permissions, page, "gui-lp-perm-removed", Map.of("perm", removed));
    }

    /**
     * Runs on the async chat thread. Removing the prompt from the concurrent map takes it in one
     * step, so each prompt answers only one chat message, and cancelling the event keeps the reply
     * out of public chat.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        EditPrompt prompt = PROMPTS.remove(player.getUniqueId());
        if (prompt == null) {
            return;
        }
        event.setCancelled(true);
        String msg = event.getMessage().trim();
        // Either cancel word, in any case, drops the prompt; the GUI is reopened from the main
        // thread.
        if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("anuluj")) {
            BellLP.getInstance().getServer().getScheduler().runTask(BellLP.getInstance(), () -> reopenAfterCancel(player, prompt));
            return;
        }
        BellLP plugin = BellLP.getInstance();
        // The trimmed reply is handled by prompt kind; registry reads and parsing happen here,
        // while saves, messages and GUI opens go through runTask.
        switch (prompt.field()) {
            case ADD_PERMISSION -> {
                GroupRegistry registry = plugin.getGroupRegistry();
                BellGroupDefinition def = registry.get(prompt.group()).orElse(null);
                // If the group no longer exists, the reply is swallowed and no GUI reopens.
                if (def == null) {
                    return;
                }
                // normalizePermission returns null for input it rejects, which sends the invalid
                // message and reopens the same page.
                String perm = GroupPermissionsGui.normalizePermission(msg);
                if (perm == null) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getLangManager().send(player, "gui-perm-invalid");
                        GroupPermissionsGui.open(player, prompt.group(), prompt.page());
                    });
                    return;
                }
                List<String> permissions = new ArrayList<>(def.permissions());
                // The duplicate check uses the normalized form, so the reply is compared as it
                // would be stored.
                if (permissions.contains(perm)) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getLangManager().send(player, "gui-perm-duplicate", Map.of("perm", perm));
                        GroupPermissionsGui.open(player, prompt.group(), prompt.page());
                    });
                    return;
                }
                // savePermissionsAndSync fetches the definition again on the main thread and
                // replaces only its permissions with this list.
                permissions.add(perm);
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        savePermissionsAndSync(player, prompt.group(), permissions, prompt.page(),
                                "gui-perm-added", Map.of("perm", perm)));
            }
            case ADD_LP_PERMISSION -> {
                GroupRegistry registry = plugin.getGroupRegistry();
                BellGroupDefinition def = registry.get(prompt.group()).orElse(null);
                if (def == null) {
                    return;
                }
                // Same path as ADD_PERMISSION, but for lpPermissions with the LuckPerms GUI's own
                // normalizer and messages.
                String perm = GroupLpPermissionsGui.normalizePermission(msg);
                if (perm == null) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getLangManager().send(player, "gui-lp-perm-invalid");
                        GroupLpPermissionsGui.open(player, prompt.group(), prompt.page());
                    });
                    return;
                }
                List<String> permissions = new ArrayList<>(def.lpPermissions());
                if (permissions.contains(perm)) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getLangManager().send(player, "gui-lp-perm-duplicate", Map.of("perm", perm));
                        GroupLpPermissionsGui.open(player, prompt.group(), prompt.page());
                    });
                    return;
                }
                permissions.add(perm);
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        saveLpPermissionsAndSync(player, prompt.group(), permissions, prompt.page(),
                                "gui-lp-perm-added", Map.of("perm", perm)));
            }
            // createGroup returns null on success or a language key for the error; on success the
            // edit GUI opens under the lowercased reply, so "VIP" opens "vip".
            case CREATE_GROUP -> {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    String errorKey = plugin.getSyncOrchestrator().createGroup(msg);
                    if (errorKey == null) {
                        String group = msg.trim().toLowerCase(Locale.ROOT);
                        plugin.getLangManager().send(player, "group-create-done", Map.of("group", group));
                        GroupEditGui.open(player, group);
                    } else {
                        plugin.getLangManager().send(player, errorKey);
                        GroupListGui.open(player);
                    }
                });
            }
            // The reply is taken as the player to add to the prompt's group, then the members GUI
            // reopens on the stored page.
            case ADD_MEMBER -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                MembershipActions.addMember(player, msg, prompt.group());
                GroupMembersGui.openAsync(player, prompt.group(), prompt.page());
            });
            // The reply is taken as a player name and opens that player's groups GUI.
            case LOOKUP_PLAYER -> plugin.getServer().getScheduler().runTask(plugin, () ->
                    PlayerGroupsGui.openAsync(player, msg));
            // Here the reply is the group name and the prompt's targetName the player, the reverse
            // of ADD_MEMBER.
            case ADD_PLAYER_GROUP -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                MembershipActions.addMember(player, prompt.targetName(), msg);
                PlayerGroupsGui.openAsync(player, prompt.targetName());
            });
            // Only "tak" or "yes", in any case, deletes; deleteGroup returns null on success or a
            // message key. Any other reply cancels, and the list reopens either way.
            case CONFIRM_DELETE -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (msg.equalsIgnoreCase("tak") || msg.equalsIgnoreCase("yes")) {
                    String result = plugin.getGroupRegistry().deleteGroup(prompt.group());
                    if (result == null) {
                        plugin.getLangManager().send(player, "group-deleted", Map.of("group", prompt.group()));
                    } else {
                        plugin.getLangManager().send(player, result);
                    }
                } else {
                    plugin.getLangManager().send(player, "group-delete-cancelled");
                }
                GroupListGui.open(player);
            });
            // The parent name is lowercased before it is set on the LuckPerms side and echoed
            // back.
            case LP_PARENT -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                String parent = msg.toLowerCase(Locale.ROOT);
                plugin.getSyncOrchestrator().luckPermsAdapter().setParent(prompt.group(), parent);
                plugin.getLangManager().send(player, "lp-parent-set",
                        Map.of("group", prompt.group(), "parent", parent));
                GroupEditGui.open(player, prompt.group());
            });
            // The remaining prompt kinds edit one group setting: applyEdit builds the new
            // definition here, and it is persisted and synced on the main thread.
            default -> {
                GroupRegistry registry = plugin.getGroupRegistry();
                BellGroupDefinition def = registry.get(prompt.group()).orElse(null);
                if (def == null) {
                    return;
                }
                BellGroupDefinition updated = applyEdit(def, prompt.field(), msg);
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getSyncOrchestrator().persistAndSyncGroup(prompt.group(), updated);
                    plugin.getLangManager().send(player, "gui-saved", Map.of("group", prompt.group()));
                    GroupEditGui.open(player, prompt.group());
                });
            }
        }
    }

    /**
     * Runs on the main thread after a cancel word and returns the admin to the screen the prompt
     * came from, on the stored page where there is one.
     */
    private void reopenAfterCancel(Player player, EditPrompt prompt) {
        switch (prompt.field()) {
            case ADD_PERMISSION -> GroupPermissionsGui.open(player, prompt.group(), prompt.page());
            case ADD_LP_PERMISSION -> GroupLpPermissionsGui.open(player, prompt.group(), prompt.page());
            case CREATE_GROUP, LOOKUP_PLAYER -> GroupListGui.open(player);
            case ADD_MEMBER -> GroupMembersGui.openAsync(player, prompt.group(), prompt.page());
            case ADD_PLAYER_GROUP -> PlayerGroupsGui.openAsync(player, prompt.targetName());
            // Confirmation and parent prompts fall back to the group's edit GUI, the same as every
            // field prompt in default.
            case CONFIRM_DELETE, LP_PARENT -> GroupEditGui.open(player, prompt.group());
            default -> GroupEditGui.open(player, prompt.group());
        }
    }

    /**
     * Called on the main thread, from a click or a scheduled task. It re-reads the definition and
     * swaps in the given permissions; if the group is gone, nothing is saved, sent or reopened.
     */
    private void savePermissionsAndSync(Player player, String group, List<String> permissions, int page,
                                        String messageKey, Map<String, String> placeholders) {
        BellLP plugin = BellLP.getInstance();
        BellGroupDefinition def = plugin.getGroupRegistry().get(group).orElse(null);
        if (def == null) {
            return;
        }
        plugin.getSyncOrchestrator().persistAndSyncGroup(group, def.withPermissions(permissions));
        plugin.getLangManager().send(player, messageKey, placeholders);
        GroupPermissionsGui.open(player, group, page);
    }

    /**
     * LuckPerms twin of savePermissionsAndSync, swapping in lpPermissions and reopening the
     * LuckPerms permissions GUI.
     */
    private void saveLpPermissionsAndSync(Player player, String group, List<String> lpPermissions, int page,
                                          String messageKey, Map<String, String> placeholders) {
        BellLP plugin = BellLP.getInstance();
        BellGroupDefinition def = plugin.getGroupRegistry().get(group).orElse(null);
        if (def == null) {
            return;
        }
        plugin.getSyncOrchestrator().persistAndSyncGroup(group, def.withLpPermissions(lpPermissions));
        plugin.getLangManager().send(player, messageKey, placeholders);
        GroupLpPermissionsGui.open(player, group, page);
    }

    /**
     * Returns a copy of the definition with one setting changed; nested effect records are rebuilt
     * with their other values copied across. Input that does not parse keeps the current value, so
     * HOMES with "abc" stays as it was and "12" gives 12.
     */
    private BellGroupDefinition applyEdit(BellGroupDefinition def, EditField field, String input) {
        BellGroupDefinition.BellLandsProEffects blp = def.bellLandsPro();
        BellGroupDefinition.BellChatEffects chat = def.bellChat();
        return switch (field) {
            // Only WEIGHT, AFK_AUTO and AFK_KICK_SECONDS are clamped at 0: "-5" becomes 0 there,
            // while CHUNKS, for example, stores the parsed number unchanged.
            case WEIGHT -> def.withWeight(Math.max(0, parseInt(input, def.weight())));
            case CHUNKS -> def.withBellLandsPro(new BellGroupDefinition.BellLandsProEffects(
                    parseInt(input, blp.maxChunks()), blp.maxNamedClaims(), blp.maxClaimGroups(), blp.maxHomes()));
            case NAMED -> def.withBellLandsPro(new BellGroupDefinition.BellLandsProEffects(
                    blp.maxChunks(), parseInt(input, blp.maxNamedClaims()), blp.maxClaimGroups(), blp.maxHomes()));
            case CLAIM_GROUPS -> def.withBellLandsPro(new BellGroupDefinition.BellLandsProEffects(
                    blp.maxChunks(), blp.maxNamedClaims(), parseInt(input, blp.maxClaimGroups()), blp.maxHomes()));
            case HOMES -> def.withBellLandsPro(new BellGroupDefinition.BellLandsProEffects(
                    blp.maxChunks(), blp.maxNamedClaims(), blp.maxClaimGroups(), parseInt(input, blp.maxHomes())));
            // Warps and market limit live in single-value records, so the record is replaced
            // whole.
            case WARPS -> def.withBellLands(new BellGroupDefinition.BellLandsEffects(
                    parseInt(input, def.bellLands().maxWarps())));
            case MARKET -> def.withBellTrade(new BellGroupDefinition.BellTradeEffects(
                    parseInt(input, def.bellTrade().marketLimit())));
            case JOIN_NOTIFY -> def.withBellChat(new BellGroupDefinition.BellChatEffects(
                    chat.chatFormat(), parseBool(input, chat.joinNotify()), chat.afkAutoSeconds(),
                    chat.afkKickEnabled(), chat.afkKickSeconds()));
            case VIP_CHEST -> def.withVipDeathChest(parseBool(input, def.vipDeathChest()));
            // A blank reply keeps the current chat format; other text is stored as typed, trimmed.
            case CHAT_FORMAT -> {
                String format = input.trim();
                if (format.isEmpty()) {
                    format = chat.chatFormat();
                }
                yield def.withBellChat(new BellGroupDefinition.BellChatEffects(
                        format, chat.joinNotify(), chat.afkAutoSeconds(),
                        chat.afkKickEnabled(), chat.afkKickSeconds()));
            }
            case AFK_AUTO -> def.withBellChat(new BellGroupDefinition.BellChatEffects(
                    chat.chatFormat(), chat.joinNotify(),
                    Math.max(0, parseInt(input, chat.afkAutoSeconds())),
                    chat.afkKickEnabled(), chat.afkKickSeconds()));
            case AFK_KICK_ENABLED -> def.withBellChat(new BellGroupDefinition.BellChatEffects(
                    chat.chatFormat(), chat.joinNotify(), chat.afkAutoSeconds(),
                    parseBool(input, chat.afkKickEnabled()), chat.afkKickSeconds()));
            case AFK_KICK_SECONDS -> def.withBellChat(new BellGroupDefinition.BellChatEffects(
                    chat.chatFormat(), chat.joinNotify(), chat.afkAutoSeconds(),
                    chat.afkKickEnabled(), Math.max(0, parseInt(input, chat.afkKickSeconds()))));
            // Prompt kinds that onChat handles in its own cases never reach here; the switch
            // expression still has to cover every constant.
            default -> def;
        };
    }

    /**
     * Integer.parseInt rejects spaces, decimals and values beyond the int range, so "2.5" and
     * "3000000000" both return the fallback, while "+5" parses as 5.
     */
    private static int parseInt(String input, int fallback) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * "true", "tak" and "1" mean yes, and "false", "nie" and "0" mean no; the words ignore case,
     * the digits must match exactly, and any other reply such as "yes" keeps the fallback.
     */
    private static boolean parseBool(String input, boolean fallback) {
        if ("true".equalsIgnoreCase(input) || "tak".equalsIgnoreCase(input) || "1".equals(input)) {
            return true;
        }
        if ("false".equalsIgnoreCase(input) || "nie".equalsIgnoreCase(input) || "0".equals(input)) {
            return false;
        }
        return fallback;
    }

    /**
     * WEIGHT through AFK_KICK_SECONDS are settings applied by applyEdit; the rest name actions
     * that onChat performs in its own cases.
     */
    private enum EditField {
        WEIGHT, CHUNKS, NAMED, CLAIM_GROUPS, HOMES, WARPS, MARKET,
        JOIN_NOTIFY, VIP_CHEST, CHAT_FORMAT,
        AFK_AUTO, AFK_KICK_ENABLED, AFK_KICK_SECONDS,
        ADD_PERMISSION, ADD_LP_PERMISSION, CREATE_GROUP,
        ADD_MEMBER, LOOKUP_PLAYER, ADD_PLAYER_GROUP, CONFIRM_DELETE,
        LP_PARENT
    }

    /**
     * group is empty for prompts not tied to a group, such as creating a group or looking up a
     * player. page lets the admin return to the same page, and targetName holds the target
     * player's name for ADD_PLAYER_GROUP.
     */
    private record EditPrompt(String group, EditField field, int page, UUID targetUuid, String targetName) {
        /**
         * For prompts that need neither a page nor a target player: page 0, with no target.
         */
        EditPrompt(String group, EditField field) {
            this(group, field, 0, null, null);
        }

        /**
         * For prompts that return to a paged GUI.
         */
        EditPrompt(String group, EditField field, int page) {
            this(group, field, page, null, null);
        }
    }

    /**
     * Group and page of an open permissions GUI, used for both the plain and the LuckPerms list.
     */
    private record PermGuiContext(String group, int page) {
    }

    private record MembersGuiContext(String group, int page) {
    }

    /**
     * displayName is the value the handlers pass to MembershipActions and PlayerGroupsGui.
     */
    private record PlayerGuiContext(UUID targetUuid, String displayName) {
    }
}
