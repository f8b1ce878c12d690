/*
 * Checks the static rules that sort nodes into bell-owned and external ones and validate group
 * names. It also checks that two group definitions are compared by content alone, and that the
 * registry applies the same node rules when it reads config.yml.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.model.GroupPermissionRules;
import pl.evtara.belllp.registry.GroupRegistry;

/** The rules that tell permission kinds, group names and definition changes apart. */
class RulesTest {

    @Test
    void bellPermissionsAreNormalizedAndDerivedOrForeignNodesRefused() {
        // Input is trimmed and lowercased. Limit nodes, market nodes and the death-chest node are
        // derived from effects, so they are refused as plain permissions, as are foreign nodes and
        // names with spaces.
        assertEquals("bellchat.color", GroupPermissionRules.normalizeBellPermission("  BellChat.Color "));
        assertNull(GroupPermissionRules.normalizeBellPermission("belllands.warps.5"));
        assertNull(GroupPermissionRules.normalizeBellPermission("belltradepro.market.limit.50"));
        assertNull(GroupPermissionRules.normalizeBellPermission("vipdeathchest.use"));
        assertNull(GroupPermissionRules.normalizeBellPermission("essentials.fly"));
        assertNull(GroupPermissionRules.normalizeBellPermission("bell chat"));
        // The death-chest node counts as a bell permission even though normalize refuses it.
        assertTrue(GroupPermissionRules.isBellPermission("VIPDEATHCHEST.USE"));
    }

    @Test
    void lpPermissionsAreExternalValidNodesOnly() {
        // External nodes are trimmed and lowercased, and wildcards pass. Bell nodes, braces and
        // null all give null.
        assertEquals("essentials.*", GroupPermissionRules.normalizeLpPermission(" Essentials.* "));
        assertNull(GroupPermissionRules.normalizeLpPermission("bellchat.color"));
        assertNull(GroupPermissionRules.normalizeLpPermission("belllandspro.homes.3"));
        assertNull(GroupPermissionRules.normalizeLpPermission("essentials.{fly}"));
        assertNull(GroupPermissionRules.normalizeLpPermission(null));
    }

    @Test
    void groupNamesAreCheckedTrimmedAndLowercased() {
        // Surrounding spaces and uppercase are allowed. Default in any case, names of 37
        // characters and dotted names are rejected.
        assertTrue(GroupRegistry.isValidGroupName(" VIP_1 "));
        assertFalse(GroupRegistry.isValidGroupName("Default"));
        assertFalse(GroupRegistry.isValidGroupName("a".repeat(37)));
        assertFalse(GroupRegistry.isValidGroupName("vip.gold"));
    }

    @Test
    void contentEqualityIgnoresNameOrderAndDuplicatesButNotEffects() {
        // The names differ and a has a duplicate entry, yet a and b still match. Changing an
        // effect or the external list breaks the match, and null never matches.
        BellGroupDefinition a = BellGroupDefinition.builder("a").permissions(List.of("bell.a", "bell.b", "bell.a")).build();
        BellGroupDefinition b = BellGroupDefinition.builder("b").permissions(List.of("bell.b", "bell.a")).build();
        assertTrue(a.contentEquals(b));
        assertFalse(a.contentEquals(b.withBellLands(new BellGroupDefinition.BellLandsEffects(4))));
        assertFalse(a.contentEquals(b.withLpPermissions(List.of("essentials.fly"))));
        assertFalse(a.contentEquals(null));
    }

    @Test
    void configPermissionListsAreSplitIntoBellAndExternalNodes(@TempDir Path dir) throws Exception {
        // A mixed permissions list and a bad lp-permissions list are seeded. Expected: permissions
        // keeps one bellchat.color from the two case variants and drops the foreign and derived
        // nodes; lp-permissions keeps only essentials.fly.
        TestServer.seedConfig(dir, "groups: {}", "groups:\n  vip:\n    permissions: [BellChat.Color, essentials.fly, belllands.warps.5, bellchat.color]\n"
                + "    lp-permissions: [essentials.fly, bellchat.x, 'bad node']\n");
        try (TestServer s = TestServer.start(dir)) {
            BellGroupDefinition vip = s.call(() -> BellLP.getInstance().getGroupRegistry().get("vip").orElseThrow());
            assertEquals(List.of("bellchat.color"), vip.permissions());
            assertEquals(List.of("essentials.fly"), vip.lpPermissions());
        }
    }
}
