/*
 * Drives the admin inventory GUIs through scripted clicks and chat replies from an opped player,
 * then checks the inventories shown, the chat replies, the saved configs and the LuckPerms state.
 * Clicks address slot numbers, and many buttons open a chat prompt whose next chat line is taken
 * as the answer, so each click is followed by the typed value it asks for. The tests cover the
 * group list, the group editor, the two permission views with paging, and the members and player
 * views, including the refusals for the VIP group.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.belllp.api.BellLPAPI;
import pl.evtara.belllp.api.GroupSyncHandler;
import pl.evtara.belllp.model.BellGroupDefinition;

/** The admin GUIs as a player clicks them and answers their chat prompts (J14-J19). */
class GuiTest {

    /**
     * Path in the LuckPerms state file to the node list of the joined player's UUID; membership
     * shows there as group.<name> entries.
     */
    private static final String ALEX = "users.36532b5e-c442-3dbb-a24c-c7e55d0f979a.nodes";

    @TempDir
    Path dir;

    /**
     * Runs the setup commands before the player joins and is opped, so the groups exist when the
     * admin first opens a GUI.
     */
    private TestServer admin(String... setup) throws Exception {
        TestServer s = TestServer.started(dir);
        s.run(setup);
        s.run("join Alex", "op Alex");
        return s;
    }

    @Test
    void groupListOpensTheEditorTogglesLanguageSyncsCreatesAndLooksUp() throws Exception {
        try (TestServer s = admin("belllp create vip")) {
            // The admin GUI needs a player; from the console it only replies with this refusal.
            assertTrue(s.run("belllp admin").contains("This command can only be used by a player."));
            String list = s.run("as Alex /belllp admin", "inv Alex");
            // Slot 0 of the list holds the first group as a head, with its weight and permission
            // count in the label.
            assertTrue(list.contains("0 PLAYER_HEAD vip | Weight: 0 | Permissions: 0"), list);
            assertTrue(s.run("click Alex 0", "inv Alex").contains("sees \"Group: vip\""));

            s.run("as Alex /belllp admin");
            // Slot 28 toggles the language; the reply and the refreshed book label are already in
            // Polish.
            String lang = s.run("click Alex 28", "inv Alex");
            assertTrue(lang.contains("[Alex] Język ustawiony na PL.") && lang.contains("28 BOOK Język: PL"), lang);
            // Slot 31 syncs all groups, one here since only vip exists.
            assertTrue(s.run("click Alex 31").contains("[Alex] Zsynchronizowano grup: 1."));

            s.run("as Alex /belllp admin");
            List<String> syncThreads = new CopyOnWriteArrayList<>();
            // The handler records the thread of each onGroupSynced call; the assertion below
            // expects the server thread for a group created through the chat prompt.
            s.call(() -> {
                BellLPAPI.get().registerSyncHandler(new GroupSyncHandler() {
                    @Override
                    public void onGroupSynced(String groupName, BellGroupDefinition definition) {
                        syncThreads.add(Thread.currentThread().getName());
                    }
                });
                return null;
            });
            // Slot 35 asks for a name in chat; the typed Elite is lower-cased to elite, then
            // created, synced and opened in the editor.
            assertTrue(s.run("click Alex 35").contains("[Alex] Wpisz nazwę nowej grupy"));
            String created = s.run("as Alex Elite", "inv Alex");
            assertTrue(created.contains("Utworzono i zsynchronizowano grupę elite") && created.contains("sees \"Grupa: elite\""), created);
            assertEquals(List.of("Server thread"), syncThreads, "the group typed in chat is created on the main thread");

            // In the admin's own inventory, below the GUI's 45 slots, a plain click goes through;
            // a shift-click or double-click, which would move items into the GUI or out of it, is
            // cancelled.
            List<Boolean> cancelled = s.call(() -> Stream.of(ClickType.LEFT, ClickType.SHIFT_LEFT, ClickType.DOUBLE_CLICK).map(type -> {
                InventoryClickEvent click = new InventoryClickEvent(s.host().player("Alex").getOpenInventory(), 60, type);
                Bukkit.getPluginManager().callEvent(click);
                return click.isCancelled();
            }).toList());
            assertEquals(List.of(false, true, true), cancelled);

            // Slot 27 asks for a player name in chat, and the reply opens that player's view.
            s.run("as Alex /belllp admin", "click Alex 27");
            assertTrue(s.run("as Alex Alex", "inv Alex").contains("sees \"Gracz: Alex\""));
        }
    }

    @Test
    void editorSetsFieldsByChatSavesAndDeletesOnConfirmation() throws Exception {
        try (TestServer s = admin("belllp create elite", "lp creategroup staff")) {
            s.run("as Alex /belllp admin", "click Alex 0");
            // In the editor, slot 0 asks for the weight in chat.
            assertTrue(s.run("click Alex 0").contains("[Alex] Type the weight in chat"));
            // The replies set weight 25, max-homes 7 (slot 13), join-notify true from "tak" (slot
            // 16), the chat format (slot 19), then "abc" for slot 20 and -5 for slot 22.
            s.run("as Alex 25", "click Alex 13", "as Alex 7", "click Alex 16", "as Alex tak",
                    "click Alex 19", "as Alex &6{player}: {message}", "click Alex 20", "as Alex abc",
                    "click Alex 22", "as Alex -5");
            YamlConfiguration cfg = s.yaml("plugins/BellLP/config.yml");
            assertEquals(25, cfg.getInt("groups.elite.weight", -1));
            assertEquals(7, cfg.getInt("groups.elite.belllandspro.max-homes", -1));
            assertTrue(cfg.getBoolean("groups.elite.bellchat.join-notify", false));
            assertEquals("&6{player}: {message}", cfg.getString("groups.elite.bellchat.chat-format"));
            // After the unparsable "abc", afk-auto-seconds reads 180.
            assertEquals(180, cfg.getInt("groups.elite.bellchat.afk-auto-seconds", -1));
            // The typed -5 is saved as 0.
            assertEquals(0, cfg.getInt("groups.elite.bellchat.afk-kick-seconds", -1));
            assertTrue(s.lpNodes("elite").containsAll(java.util.List.of("weight.25", "belllandspro.homes.7")));
            // Turning join-notify on also adds the group to the notification groups list in the
            // chat plugin's config file.
            assertTrue(s.yaml("plugins/BellChat/config.yml").getStringList("vip-notification.notification-groups").contains("elite"));

            // Slot 2 asks for the LuckPerms parent; Staff is lower-cased, and group.staff replaces
            // group.default on elite.
            String parent = s.run("click Alex 2", "as Alex Staff", "inv Alex");
            assertTrue(parent.contains("[Alex] LuckPerms parent of elite set to staff."), parent);
            assertTrue(s.lpNodes("elite").contains("group.staff") && !s.lpNodes("elite").contains("group.default"));
            // Answering anuluj to the slot 10 prompt changes nothing and returns to the editor.
            assertTrue(s.run("click Alex 10", "as Alex anuluj", "inv Alex").contains("sees \"Group: elite\""));
            // Slot 40 saves, syncs and returns to the group list.
            String saved = s.run("click Alex 40", "inv Alex");
            assertTrue(saved.contains("[Alex] Group elite saved and synced.") && saved.contains("sees \"BellLP - groups\""), saved);

            s.run("click Alex 0");
            // Slot 44 asks for confirmation in chat: nie cancels and keeps the config entry, while
            // TAK in capitals confirms the delete.
            assertTrue(s.run("click Alex 44", "as Alex nie").contains("[Alex] Deletion cancelled."));
            assertTrue(s.yaml("plugins/BellLP/config.yml").contains("groups.elite"));
            s.run("click Alex 0");
            assertTrue(s.run("click Alex 44", "as Alex TAK").contains("[Alex] Group elite removed from the BellLP registry."));
            assertFalse(s.yaml("plugins/BellLP/config.yml").contains("groups.elite"));
        }
    }

    @Test
    void permissionsViewPagesAddsByChatAndRemovesByShiftClick() throws Exception {
        // Thirty nodes belltest.p01 to belltest.p30, zero-padded so they sort in number order,
        // enough to need a second page.
        String perms = IntStream.rangeClosed(1, 30).mapToObj(i -> String.format("belltest.p%02d", i))
                .collect(Collectors.joining(", ", "[", "]"));
        TestServer.seedConfig(dir, "groups: {}", "groups:\n  vip:\n    permissions: " + perms + "\n");
        try (TestServer s = admin()) {
            String first = s.run("as Alex /belllp admin", "click Alex 0", "click Alex 4", "inv Alex");
            // The first page shows p01 from slot 9 through p28 at slot 39, has a next arrow at 50,
            // and has no previous arrow at 48.
            assertTrue(first.contains("9 PAPER belltest.p01") && first.contains("39 PAPER belltest.p28"), first);
            assertTrue(first.contains("50 ARROW Next page") && !first.contains("48 ARROW"));
            String second = s.run("click Alex 50", "inv Alex");
            // The second page starts again at slot 9 with p29, and gains a previous arrow at 48.
            assertTrue(second.contains("9 PAPER belltest.p29") && second.contains("48 ARROW Previous page"), second);

            // A shift-click removes the node from the config list and, through the sync, from
            // LuckPerms.
            assertTrue(s.run("click Alex 9 shift").contains("[Alex] Removed belltest.p29 and synced."));
            assertFalse(s.yaml("plugins/BellLP/config.yml").getStringList("groups.vip.permissions").contains("belltest.p29"));
            assertFalse(s.lpNodes("vip").contains("belltest.p29"));

            // Slot 49 asks for a node in chat; it is lower-cased before the duplicate check, so
            // the second add of belltest.new is refused.
            assertTrue(s.run("click Alex 49", "as Alex BellTest.New").contains("[Alex] Added belltest.new and synced."));
            assertTrue(s.lpNodes("vip").contains("belltest.new"));
            assertTrue(s.run("click Alex 49", "as Alex belltest.new").contains("already has belltest.new"));
            // belllands.warps.5 starts with bell yet is refused with the same message as
            // essentials.fly.
            assertTrue(s.run("click Alex 49", "as Alex belllands.warps.5").contains("Only bell* nodes"));
            assertTrue(s.run("click Alex 49", "as Alex essentials.fly").contains("Only bell* nodes"));
            assertTrue(s.run("click Alex 48", "inv Alex").contains("9 PAPER belltest.p01"));
        }
    }

    @Test
    void lpPermissionsViewAddsExternalNodesAndRemovesThemFromLuckPerms() throws Exception {
        try (TestServer s = admin("belllp create elite")) {
            // Slot 6 in the editor opens the view of nodes set directly in LuckPerms rather than
            // in the config list.
            s.run("as Alex /belllp admin", "click Alex 0", "click Alex 6");
            assertTrue(s.run("click Alex 49", "as Alex Essentials.Fly").contains("[Alex] Added essentials.fly and synced."));
            assertTrue(s.lpNodes("elite").contains("essentials.fly"));
            assertTrue(s.run("click Alex 49", "as Alex essentials.fly").contains("already has essentials.fly"));
            // This view accepts only non-bell nodes: a bell* node and a node with a space are both
            // refused.
            assertTrue(s.run("click Alex 49", "as Alex bellchat.color").contains("Invalid node, or a bell* node"));
            assertTrue(s.run("click Alex 49", "as Alex bad node").contains("Invalid node"));
            assertTrue(s.run("click Alex 9 shift").contains("[Alex] Removed essentials.fly and synced."));
            assertFalse(s.lpNodes("elite").contains("essentials.fly"));
            // Slot 45 goes back to the editor of the same group.
            assertTrue(s.run("click Alex 45", "inv Alex").contains("sees \"Group: elite\""));
        }
    }

    @Test
    void membersViewAddsByPromptRemovesByShiftClickAndRefusesTheVipGroup() throws Exception {
        try (TestServer s = admin("belllp create elite", "belllp create vip")) {
            s.run("as Alex /belllp members elite");
            // An empty member list shows a barrier in slot 22.
            assertTrue(s.run("inv Alex").contains("22 BARRIER No members."));
            // Slot 49 asks for a player name; adding writes group.elite into that player's
            // LuckPerms nodes.
            assertTrue(s.run("click Alex 49", "as Alex Alex").contains("[Alex] Added Alex to elite."));
            assertTrue(s.yaml("plugins/LuckPerms/state.yml").getStringList(ALEX).contains("group.elite"));
            assertTrue(s.run("as Alex /belllp members elite", "inv Alex").contains("0 PLAYER_HEAD Alex"));
            // Shift-clicking the member's head removes the group node again.
            assertTrue(s.run("click Alex 0 shift").contains("[Alex] Removed Alex from elite."));
            assertFalse(s.yaml("plugins/LuckPerms/state.yml").getStringList(ALEX).contains("group.elite"));
            assertTrue(s.run("click Alex 45", "inv Alex").contains("sees \"Group: elite\""));

            s.run("as Alex /belllp members vip");
            // For the VIP group, the add button is refused instead of opening a prompt.
            assertTrue(s.run("click Alex 49").contains("[Alex] The VIP group is managed by BellGate."));
        }
    }

    @Test
    void playerViewAddsToAGroupRemovesByShiftClickAndRefusesTheVipGroup() throws Exception {
        // The player starts in LuckPerms with default and vip, so the player view has groups to
        // list before any add.
        TestServer.write(dir, "plugins/LuckPerms/state.yml", "users:\n  36532b5e-c442-3dbb-a24c-c7e55d0f979a:\n"
                + "    name: Alex\n    nodes: [group.default, group.vip]\n");
        try (TestServer s = admin("belllp create elite", "belllp create vip")) {
            String view = s.run("as Alex /belllp player Alex", "inv Alex");
            assertTrue(view.contains("sees \"Player: Alex\"") && view.contains("10 NAME_TAG vip"), view);
            assertTrue(s.run("click Alex 49", "as Alex elite").contains("[Alex] Added Alex to elite."));
            String again = s.run("as Alex /belllp player Alex", "inv Alex");
            // Groups are listed in name order, so once elite is added it takes slot 10 ahead of
            // vip.
            assertTrue(again.contains("10 NAME_TAG elite"), again);
            assertTrue(s.run("click Alex 10 shift").contains("[Alex] Removed Alex from elite."));
            assertFalse(s.yaml("plugins/LuckPerms/state.yml").getStringList(ALEX).contains("group.elite"));
            s.run("as Alex /belllp player Alex");
            // Removing vip from a player is refused like adding it in the members view.
            assertTrue(s.run("click Alex 10 shift").contains("[Alex] The VIP group is managed by BellGate."));
            assertTrue(s.run("click Alex 45", "inv Alex").contains("sees \"BellLP - groups\""));
            // A name with no LuckPerms user gets a not-found reply instead of a view.
            assertTrue(s.run("as Alex /belllp player Nobody").contains("[Alex] Player Nobody not found."));
        }
    }
}
