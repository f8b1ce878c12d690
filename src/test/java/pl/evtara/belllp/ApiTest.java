/*
 * Drives the public API the way another plug-in would, against a running test server whose files
 * live in a per-test temporary directory. Each test seeds config or LuckPerms state, starts the
 * server, and runs API calls through s.call so they execute on the server thread, then checks
 * return values, recorded callbacks, console output, or the YAML written to disk. Only the first
 * test carries an @Order, and OrderAnnotation runs it ahead of the unannotated ones, which matters
 * because it checks the API before this class's first server is up.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.belllp.api.BellLPAPI;
import pl.evtara.belllp.api.GroupSyncHandler;
import pl.evtara.belllp.event.BellGroupSyncEvent;
import pl.evtara.belllp.model.BellGroupDefinition;
import pl.evtara.belllp.sync.LpImportService;

/** BellLPAPI as other plug-ins call it on the main thread (J25-J28). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiTest {

    /**
     * A new directory for each test method, so one test's config or LuckPerms state never leaks
     * into another.
     */
    @TempDir
    Path dir;

    /**
     * Runs first under the class's ordering: before the server starts, get throws
     * IllegalStateException and getOptional returns null, and both only answer once the plugin is
     * enabled.
     */
    @Test
    @Order(1)
    void queriesAndSyncCallsAnswerOnceEnabled() throws Exception {
        assertThrows(IllegalStateException.class, BellLPAPI::get);
        assertNull(BellLPAPI.getOptional());
        // The empty groups map in the default config is swapped for a vip group of weight 30, so
        // vip comes from config while staff below exists only in LuckPerms.
        TestServer.seedConfig(dir, "groups: {}", "groups:\n  vip:\n    weight: 30\n");
        try (TestServer s = TestServer.started(dir)) {
            s.run("lp creategroup staff");
            BellLPAPI api = BellLPAPI.get();
            // The registry lists vip from config ahead of staff picked up from LuckPerms, whereas
            // getAllGroupNames below comes back as staff, vip, in name order.
            assertEquals(List.of("vip", "staff"), s.call(() -> api.getRegistry().names()));
            // The lookup ignores surrounding spaces and case: " VIP " resolves to the vip entry
            // and its weight of 30.
            assertEquals(30, s.call(() -> api.getGroup(" VIP ").orElseThrow().weight()));
            assertEquals(List.of("staff", "vip"), s.call(api::getAllGroupNames));
            // syncAll returns the number of groups it synced, one for each of vip and staff;
            // syncGroup answers false for a name in neither place.
            assertEquals(2, s.call(api::syncAll));
            assertTrue(s.call(() -> api.syncGroup("staff")));
            assertFalse(s.call(() -> api.syncGroup("nope")));
            // Read outside s.call because it only returns a configured name, here the default vip.
            assertEquals("vip", api.getBellGateVipGroup());
        }
    }

    /**
     * Checks dispatch order and isolation: a handler that throws is logged and skipped, a handler
     * registered twice is called once, and Bukkit listeners also get sync events.
     */
    @Test
    void handlersAndBukkitListenersHearSyncsAndPlayerNotices() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            s.run("belllp create vip");
            List<String> calls = new CopyOnWriteArrayList<>();
            UUID id = UUID.randomUUID();
            String out = s.call(() -> {
                BellLPAPI api = BellLPAPI.get();
                // Registered first so that its exception happens before the recorder runs; the
                // expected call list shows dispatch carries on past it.
                api.registerSyncHandler(new GroupSyncHandler() {
                    @Override
                    public void onGroupSynced(String groupName, BellGroupDefinition definition) {
                        throw new IllegalStateException("broken handler");
                    }
                });
                GroupSyncHandler recorder = new GroupSyncHandler() {
                    @Override
                    public void onGroupSynced(String groupName, BellGroupDefinition definition) {
                        calls.add("synced " + groupName);
                    }

                    @Override
                    public void onAllGroupsSynced() {
                        calls.add("all");
                    }

                    @Override
                    public void refreshPlayer(UUID uuid) {
                        calls.add("refresh");
                    }

                    @Override
                    public void onVipGranted(UUID uuid) {
                        calls.add("granted");
                    }

                    @Override
                    public void onVipRevoked(UUID uuid) {
                        calls.add("revoked");
                    }
                };
                api.registerSyncHandler(recorder);
                // The second registration of the same instance adds nothing: each callback appears
                // only once in the expected list.
                api.registerSyncHandler(recorder);
                // A Bukkit listener sees BellGroupSyncEvent for the single group, with isFullSync
                // false and a definition, and a second event named * with isFullSync true and no
                // definition.
                Bukkit.getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void onSync(BellGroupSyncEvent event) {
                        calls.add("event " + event.getGroupName() + " " + event.isFullSync() + " " + (event.getDefinition() != null));
                    }
                }, BellLP.getInstance());
                api.syncGroup("vip");
                api.notifyPlayerChanged(id);
                api.notifyVipGranted(id);
                api.notifyVipRevoked(id);
                // The lambda returns an empty string only so the console text from s.output can be
                // appended after the calls have run.
                return "";
            }) + s.output();
            // syncGroup("vip") gives "synced vip" then "all", the three notify calls give refresh,
            // granted and revoked in call order, and both events are recorded after all handler
            // calls.
            assertEquals(List.of("synced vip", "all", "refresh", "granted", "revoked", "event vip false true", "event * true false"), calls);
            assertTrue(out.contains("GroupSyncHandler error for vip: broken handler"), out);
            // With handlers registered, notifyPlayerChanged leaves the refresh to them, so the
            // built-in per-UUID reconcile never shows in the console.
            assertFalse(out.contains("reconcileOverridesForUuid"), "with handlers the built-in refresh is left to them");
        }
    }

    @Test
    void bidirectionalImportsUpdateDefinitionsUnlessSwitchedOff() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            BellLPAPI api = BellLPAPI.get();
            // "Vip" is stored under groups.vip: the import lower-cases the group name.
            assertTrue(s.call(() -> api.importBellChatAfk("Vip", 60, true, 300)));
            // The name default writes to defaults.bellchat rather than creating a groups.default
            // entry, which the assertions below confirm.
            assertTrue(s.call(() -> api.importBellChatAfk("default", 120, false, 600)));
            // The format is trimmed before saving; a blank format, and a format for default, are
            // both refused with false.
            assertTrue(s.call(() -> api.importBellChatFormat("vip", "  &b{player}: {message} ")));
            assertFalse(s.call(() -> api.importBellChatFormat("vip", " ")));
            assertFalse(s.call(() -> api.importBellChatFormat("default", "&f{message}")));
            assertTrue(s.call(() -> api.importBellChatJoinNotify("vip", true)));
            YamlConfiguration cfg = s.yaml("plugins/BellLP/config.yml");
            assertEquals(60, cfg.getInt("groups.vip.bellchat.afk-auto-seconds", -1));
            assertTrue(cfg.getBoolean("groups.vip.bellchat.afk-kick-enabled", false));
            assertEquals("&b{player}: {message}", cfg.getString("groups.vip.bellchat.chat-format"));
            assertTrue(cfg.getBoolean("groups.vip.bellchat.join-notify", false));
            assertEquals(120, cfg.getInt("defaults.bellchat.afk-auto-seconds", -1));
            assertFalse(cfg.contains("groups.default"));

            // Clearing drops the group's AFK override, so afk-auto-seconds reads 120 from defaults
            // again, while the chat format set earlier stays.
            assertTrue(s.call(() -> api.importBellChatAfkCleared("vip")));
            cfg = s.yaml("plugins/BellLP/config.yml");
            assertEquals(120, cfg.getInt("groups.vip.bellchat.afk-auto-seconds", -1));
            assertEquals("&b{player}: {message}", cfg.getString("groups.vip.bellchat.chat-format"));

            // The last argument lands as max-homes 4 in config and is synced straight into
            // LuckPerms as the node belllandspro.homes.4.
            assertTrue(s.call(() -> api.importBellLandsProLimits("lands", 10, 2, 3, 4)));
            assertEquals(4, s.yaml("plugins/BellLP/config.yml").getInt("groups.lands.belllandspro.max-homes", -1));
            assertTrue(s.lpNodes("lands").contains("belllandspro.homes.4"));

            // Config changes go through s.call so they are made on the server thread; they change
            // the loaded config only, which the import checks read.
            s.call(() -> {
                BellLP.getInstance().getConfig().set("sync.bidirectional.bellchat", false);
                return null;
            });
            // With the bellchat direction off, chat imports return false while land limit imports
            // still go through.
            assertFalse(s.call(() -> api.importBellChatJoinNotify("vip", false)));
            assertTrue(s.call(() -> api.importBellLandsProLimits("lands", 10, 2, 3, 5)));
            s.call(() -> {
                // The master switch sync.bidirectional.enabled overrides the per-plugin flag, so
                // after it every import is refused.
                BellLP.getInstance().getConfig().set("sync.bidirectional.enabled", false);
                return null;
            });
            assertFalse(s.call(() -> api.importBellLandsProLimits("lands", 1, 1, 1, 1)));
        }
    }

    @Test
    void luckPermsGroupsImportThroughTheApi() throws Exception {
        // The first sync is switched off so that only the import itself writes to config and
        // LuckPerms.
        TestServer.seedConfig(dir, "initial-sync-on-enable: true", "initial-sync-on-enable: false");
        // LuckPerms starts with vip holding a weight node, a bellchat node and unlimited homes,
        // and staff holding only a weight.
        TestServer.write(dir, "plugins/LuckPerms/state.yml", "groups:\n  vip: [weight.10, bellchat.color, belllandspro.homes.unlimited]\n"
                + "  staff: [weight.50]\n");
        try (TestServer s = TestServer.start(dir)) {
            BellLPAPI api = BellLPAPI.get();
            // The name matches case-insensitively; with the last argument true a sync follows the
            // import, which is what adds belllands.warps.3 to vip.
            assertEquals(LpImportService.ImportOutcome.IMPORTED, s.call(() -> api.importGroupFromLuckPerms("VIP", false, true)));
            // An unlimited homes node is imported as max-homes 0.
            assertEquals(0, s.yaml("plugins/BellLP/config.yml").getInt("groups.vip.belllandspro.max-homes", -1));
            assertTrue(s.lpNodes("vip").contains("belllands.warps.3"), "synced after the import");
            // Importing default fails even with the second argument true.
            assertEquals(LpImportService.ImportOutcome.FAILED, s.call(() -> api.importGroupFromLuckPerms("default", true, false)));
            LpImportService.ImportSummary all = s.call(() -> api.importAllFromLuckPerms(false, false));
            // With force false, vip, already imported above, is skipped, so the only new import is
            // staff: one imported, one skipped, none failed.
            assertEquals(List.of(1, 1, 0), List.of(all.imported(), all.skipped(), all.failed()));
            assertEquals(List.of("staff"), all.importedGroups());
        }
    }
}
