/*
 * Checks how a BellLP sync spreads into the other plug-ins' config files (BellLandsPro, BellChat,
 * BellGate, BellLands, BellTrade) and which refresh calls each membership change sets off. The
 * tests read those files back after a sync, and read the printed log after add or remove. A
 * printed line tagged with a plug-in's name shows that that plug-in was called.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sync into the sibling plug-ins' configs and their player refresh (J6, J22). */
class SiblingPluginsTest {

    /**
     * One group with every BellLandsPro limit and every BellChat setting, so each target key can
     * be checked after the first sync.
     */
    private static final String ELITE = "groups:\n  elite:\n    belllandspro: {max-chunks: 40, max-named-claims: 2, max-claim-groups: 1, max-homes: 6}\n"
            + "    bellchat: {chat-format: '&b{player}: {message}', join-notify: true, afk-auto-seconds: 60, afk-kick-enabled: true, afk-kick-seconds: 120}\n";

    @TempDir
    Path dir;

    @Test
    void syncWritesLimitsChatFormatAfkAndJoinNotifyIntoBellLandsProAndBellChat() throws Exception {
        TestServer.seedConfig(dir, "groups: {}", ELITE);
        // The existing notification list has a case duplicate, so it tests merging.
        TestServer.write(dir, "plugins/BellChat/config.yml", "vip-notification:\n  notification-groups: [VIP, vip, Admin]\n");
        try (TestServer s = TestServer.started(dir)) {
            YamlConfiguration blp = s.yaml("plugins/BellLandsPro/config.yml");
            assertEquals(40, blp.getInt("groups.elite.max-chunks", -1));
            assertEquals(2, blp.getInt("groups.elite.max-named-claims", -1));
            assertEquals(1, blp.getInt("groups.elite.max-claim-groups", -1));
            assertEquals(6, blp.getInt("groups.elite.max-homes", -1));
            YamlConfiguration chat = s.yaml("plugins/BellChat/config.yml");
            assertEquals("&b{player}: {message}", chat.getString("group-formats.elite"));
            assertEquals(60, chat.getInt("afk.groups.elite.auto-afk-seconds", -1));
            assertTrue(chat.getBoolean("afk.groups.elite.kick-enabled", false));
            assertEquals(120, chat.getInt("afk.groups.elite.kick-seconds", -1));
            // The list comes back lowercased and without duplicates, with elite added at the end.
            assertEquals(List.of("vip", "admin", "elite"), chat.getStringList("vip-notification.notification-groups"));
        }
    }

    @Test
    void pluginConfigsAreLeftAloneWhenPushIsSwitchedOff() throws Exception {
        // Only the push into other plug-ins' files is switched off.
        TestServer.seedConfig(dir, "push-to-plugin-configs: true", "push-to-plugin-configs: false");
        try (TestServer s = TestServer.started(dir)) {
            s.run("belllp create elite");
            assertFalse(s.yaml("plugins/BellLandsPro/config.yml").contains("groups.elite"));
            assertFalse(s.yaml("plugins/BellChat/config.yml").contains("group-formats.elite"));
            // LuckPerms still gets the group's nodes, so the switch stops only the file writes.
            assertTrue(s.lpNodes("elite").contains("belllandspro.homes.3"));
        }
    }

    @Test
    void vipGroupGoesToBellGateAndStaleLegacyBlocksAreRemoved() throws Exception {
        // vip is the group handed to BellGate, so its permissions go to BellGate's config.
        TestServer.seedConfig(dir, "groups: {}", "groups:\n  vip:\n    permissions: [bellchat.vipcolor]\n");
        // Old per-group blocks in BellLands and BellTrade, beside an unrelated group and an
        // unrelated key that must survive.
        TestServer.write(dir, "plugins/BellLands/config.yml", "groups:\n  vip: {max-warps: 9}\n  other: {max-warps: 2}\n");
        TestServer.write(dir, "plugins/BellTrade/config.yml", "keep: true\ngroups:\n  vip: {market-limit: 9}\n");
        TestServer.write(dir, "plugins/BellGate/config.yml", "vip:\n  days: 30\n");
        // start without the initial wait, so the explicit sync below is what is checked.
        try (TestServer s = TestServer.start(dir)) {
            s.run("belllp sync vip");
            YamlConfiguration gate = s.yaml("plugins/BellGate/config.yml");
            assertEquals("vip", gate.getString("vip.group"));
            assertEquals(List.of("bellchat.vipcolor"), gate.getStringList("vip.ecosystem-permissions"));
            // BellGate's existing days value survives the write of group and permissions.
            assertEquals(30, gate.getInt("vip.days", -1));
            YamlConfiguration lands = s.yaml("plugins/BellLands/config.yml");
            // Only the vip block is dropped; the other group's limits stay.
            assertFalse(lands.contains("groups.vip"));
            assertEquals(2, lands.getInt("groups.other.max-warps", -1));
            YamlConfiguration trade = s.yaml("plugins/BellTrade/config.yml");
            // The whole groups section is gone from BellTrade, while the unrelated keep key is
            // untouched.
            assertFalse(trade.contains("groups"));
            assertTrue(trade.getBoolean("keep", false));
        }
    }

    @Test
    void membershipChangeRefreshesOnlineAndOfflinePlayers() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            s.run("belllp create elite", "join Alex");
            String online = s.run("belllp add Alex elite");
            // For an online player, BellChat is reloaded, and BellLandsPro reconciles, evicts by
            // UUID and re-caches Alex's limits.
            assertTrue(online.contains("[BellChat] BellChat reloaded"), online);
            assertTrue(online.contains("[BellLandsPro] reconcileOverrides Alex")
                    && online.contains("[BellLandsPro] evictPlayerLimits 36532b5e-c442-3dbb-a24c-c7e55d0f979a")
                    && online.contains("[BellLandsPro] cachePlayerLimits Alex"), online);
            // Waiting lets any pending refresh finish before Alex goes offline.
            s.run("wait 3", "quit Alex");
            String offline = s.run("belllp remove Alex elite");
            // For an offline player, reconcile goes by UUID, and no limits are cached.
            assertTrue(offline.contains("[BellLandsPro] reconcileOverridesForUuid 36532b5e-c442-3dbb-a24c-c7e55d0f979a"), offline);
            assertFalse(offline.contains("cachePlayerLimits"));
        }
    }
}
