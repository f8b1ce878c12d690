/*
 * Covers BellLP's console commands against LuckPerms, end to end. Each test boots a server in its
 * own temporary folder, either already past the first full sync or straight after enable. The test
 * seeds BellLP's config.yml or LuckPerms' state.yml first where the case needs it. It then feeds
 * console lines and checks the printed replies and the YAML that BellLP and LuckPerms wrote back.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Groups and memberships in LuckPerms from the console (J4, J6-J10, J20). */
class LuckPermsTest {

    /**
     * A LuckPerms group state for the import test; each vip node is expected to land in its own
     * BellLP field: weight.10 as weight 10, bellchat.color in permissions, essentials.fly in
     * lp-permissions, warps 7, homes 5, market limit 10 and the death-chest flag.
     */
    private static final String SEEDED = "groups:\n  default: []\n  vip: [weight.10, group.default, bellchat.color, "
            + "belllands.warps.7, belllandspro.homes.5, belltrade.market.limit.10, essentials.fly, vipdeathchest.use, -essentials.nick]\n";

    /**
     * A fresh folder per test, so no config, state or player carries over from one test to the
     * next.
     */
    @TempDir
    Path dir;

    @Test
    void createAddsARegistryEntryAndASyncedLuckPermsGroupWithTheDefaultParent() throws Exception {
        // started returns only after the first full sync and drops its output, so the next run
        // returns only what that command printed.
        try (TestServer s = TestServer.started(dir)) {
            // The name is given as Vip2 but reported as vip2, so names are lowercased before they
            // are stored.
            assertTrue(s.run("belllp create Vip2").contains("Group vip2 created and synced."));
            // The default of -1 tells a missing key apart from a real value; a new group gets 100
            // chunks.
            assertEquals(100, s.yaml("plugins/BellLP/config.yml").getInt("groups.vip2.belllandspro.max-chunks", -1));
            // Checks the exact list and order, so the default parent comes first, followed by the
            // default warps and homes limits of 3 each.
            assertEquals(List.of("group.default", "belllands.warps.3", "belllandspro.homes.3"), s.lpNodes("vip2"));
            // Creating Vip2 and then vip2 collides, because both lowercase to the same key.
            assertTrue(s.run("belllp create vip2").contains("That group already exists."));
            // default is rejected as a name, and so is a dotted one, as RulesTest also checks.
            assertTrue(s.run("belllp create default").contains("Invalid group name"));
            assertTrue(s.run("belllp create bad.name").contains("Invalid group name"));
        }
    }

    @Test
    void syncWritesManagedNodesWeightAndExternalNodesAndRemovesDroppedOnes() throws Exception {
        // The shipped config's empty groups map is replaced by an elite group that sets each
        // effect, with 0 for the warps and homes limits.
        TestServer.seedConfig(dir, "groups: {}", "groups:\n  elite:\n    weight: 20\n    vip-death-chest: true\n"
                + "    permissions: [bellchat.color, essentials.home]\n    lp-permissions: [essentials.fly]\n"
                + "    belllands: {max-warps: 0}\n    belltrade: {market-limit: 60}\n    belllandspro: {max-homes: 0}\n");
        // LuckPerms already holds elite with an old bell node, an old weight and a foreign node,
        // so the sync has to tell which nodes it owns.
        TestServer.write(dir, "plugins/LuckPerms/state.yml", "groups:\n  elite: [bellold.node, weight.5, group.default, other.keep]\n");
        try (TestServer s = TestServer.started(dir)) {
            assertTrue(s.run("belllp sync elite").contains("Group elite synced."));
            List<String> nodes = s.lpNodes("elite");
            // Limits of 0 become .unlimited nodes, and the configured market limit of 60 is
            // expected as belltradepro.market.limit.50. The foreign other.keep node must survive
            // the sync.
            assertTrue(nodes.containsAll(List.of("bellchat.color", "essentials.home", "essentials.fly", "weight.20",
                    "belllands.warps.unlimited", "belltradepro.market.limit.50", "belllandspro.homes.unlimited",
                    "vipdeathchest.use", "group.default", "other.keep")), nodes.toString());
            // The stale bell node and the old weight.5 are both removed once weight.20 is written.
            assertFalse(nodes.contains("bellold.node") || nodes.contains("weight.5"), nodes.toString());

            // Sync works only on groups already in the registry; a name that LuckPerms alone might
            // know is refused.
            assertTrue(s.run("belllp sync nope").contains("Group nope is not in the BellLP registry."));
        }
    }

    @Test
    void importReadsSeededGroupsSkipsModifiedOnesUnlessForced() throws Exception {
        // The automatic sync on enable is switched off, and the test uses start, not started, so
        // nothing overwrites the seeded LuckPerms state before the import.
        TestServer.seedConfig(dir, "initial-sync-on-enable: true", "initial-sync-on-enable: false");
        TestServer.write(dir, "plugins/LuckPerms/state.yml", SEEDED);
        try (TestServer s = TestServer.start(dir)) {
            // The state holds default and vip, yet the totals count only one group, so default
            // lands in none of the three counts.
            assertTrue(s.run("belllp import --no-sync").contains("LuckPerms import: 1 imported, 0 skipped, 0 failed."));
            YamlConfiguration cfg = s.yaml("plugins/BellLP/config.yml");
            assertEquals(10, cfg.getInt("groups.vip.weight", -1));
            assertEquals(List.of("bellchat.color"), cfg.getStringList("groups.vip.permissions"));
            assertEquals(List.of("essentials.fly"), cfg.getStringList("groups.vip.lp-permissions"));
            assertEquals(7, cfg.getInt("groups.vip.belllands.max-warps", -1));
            assertEquals(5, cfg.getInt("groups.vip.belllandspro.max-homes", -1));
            assertEquals(10, cfg.getInt("groups.vip.belltrade.market-limit", -1));
            assertTrue(cfg.getBoolean("groups.vip.vip-death-chest", false));
            assertTrue(s.lpNodes("vip").contains("bellchat.color"), "--no-sync leaves LuckPerms as it was");

            // Once imported, vip is not imported again without --force, whether it is named alone
            // or taken in the bulk import below.
            assertTrue(s.run("belllp import vip").contains("Group vip was changed in BellLP and was skipped (use --force)."));
            assertTrue(s.run("belllp import").contains("0 imported, 1 skipped, 0 failed."));
            // The uppercase name is accepted, and --force overrides the skip.
            assertTrue(s.run("belllp import VIP --force").contains("Group vip imported from LuckPerms."));
            // A group absent from LuckPerms' state cannot be imported.
            assertTrue(s.run("belllp import nope").contains("Group nope cannot be imported from LuckPerms."));
        }
    }

    @Test
    void importAndMembershipCommandsNeedLuckPerms() throws Exception {
        // The extra argument starts the server without the LuckPerms plugin.
        try (TestServer s = TestServer.started(dir, "LuckPerms")) {
            assertTrue(s.run("belllp import").contains("LuckPerms is not available."));
            assertTrue(s.run("belllp add Alex vip2").contains("LuckPerms is not available."));
            // Create gives its own failure text rather than the generic one.
            assertTrue(s.run("belllp create vip2").contains("Could not create the group in LuckPerms."));
        }
    }

    @Test
    void addAndRemoveChangeInheritanceRefusingTheVipGroupAndUnknownPlayers() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            // join makes Alex known to the server, as add needs a player who has joined.
            s.run("belllp create vip2", "join Alex");
            assertTrue(s.run("belllp add Alex vip2").contains("Added Alex to vip2."));
            // The key under which LuckPerms stores Alex's nodes; SiblingPluginsTest expects the
            // same id for Alex.
            String user = "users.36532b5e-c442-3dbb-a24c-c7e55d0f979a.nodes";
            assertTrue(s.yaml("plugins/LuckPerms/state.yml").getStringList(user).contains("group.vip2"));
            // The reserved vip group is matched without regard to case, and remove refuses it just
            // as add does.
            assertTrue(s.run("belllp add Alex VIP").contains("The VIP group is managed by BellGate."));
            assertTrue(s.run("belllp remove Alex vip").contains("The VIP group is managed by BellGate."));
            // Bob never joined, so he cannot be found.
            assertTrue(s.run("belllp add Bob vip2").contains("Player Bob not found."));
            assertTrue(s.run("belllp remove Alex vip2").contains("Removed Alex from vip2."));
            assertFalse(s.yaml("plugins/LuckPerms/state.yml").getStringList(user).contains("group.vip2"));
        }
    }

    @Test
    void membersAndPlayerListTheLuckPermsDataOnTheConsole() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            s.run("belllp create vip2", "join Alex", "belllp add Alex vip2");
            // The group name is case-insensitive here too.
            String members = s.run("belllp members VIP2");
            assertTrue(members.contains("Members of vip2 (1):") && members.contains("- Alex"), members);
            assertTrue(s.run("belllp members staff").contains("No members."));
            String player = s.run("belllp player Alex");
            // Two groups are listed although only vip2 was added, because Alex also holds default.
            assertTrue(player.contains("Groups of Alex (2):") && player.contains("default, vip2"), player);
            assertTrue(s.run("belllp player Nobody").contains("Player Nobody not found."));
        }
    }

    @Test
    void aGroupCreatedInLuckPermsEntersTheRegistryAndIsSynced() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            // The group is made through LuckPerms' own command, not through BellLP, and BellLP
            // still picks it up.
            s.run("lp creategroup staff");
            assertTrue(s.yaml("plugins/BellLP/config.yml").contains("groups.staff.weight"));
            // The LuckPerms group receives the default warps node, so the new group was synced as
            // well as registered.
            assertTrue(s.lpNodes("staff").contains("belllands.warps.3"));
        }
    }

    @Test
    void userChangesMadeInLuckPermsAreDebouncedIntoOneRefresh() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            s.run("join Alex");
            UUID alex = s.host().player("Alex").getUniqueId();
            // Both changes run in one main-thread task, so they reach BellLP back to back.
            s.call(() -> {
                UserManager users = LuckPermsProvider.get().getUserManager();
                users.modifyUser(alex, u -> u.data().add(InheritanceNode.builder("staff").build()));
                users.modifyUser(alex, u -> u.data().add(InheritanceNode.builder("mods").build()));
                return null;
            });
            // Three ticks let the delayed refresh fire.
            String out = s.run("wait 3");
            // split with limit -1 keeps trailing empty parts, so the length minus one equals the
            // number of matches; two changes must yield exactly one refresh.
            assertEquals(1, out.split("reconcileOverrides Alex", -1).length - 1, out);
        }
    }
}
