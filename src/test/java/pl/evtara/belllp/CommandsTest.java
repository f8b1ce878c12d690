/*
 * Runs /belllp subcommands from the console and as a plain player against a started server, and
 * checks the replies, the saved config and the LuckPerms nodes. It covers the delayed first sync,
 * help and permission refusal, delete, language switching, reload and tab completion. Each test
 * gets its own directory, so config edits made in one test never reach another.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start and the /belllp commands that need no LuckPerms data (J1, J2, J3, J5, J11-J13). */
class CommandsTest {

    @TempDir
    Path dir;

    /**
     * Uses start rather than started so the boot output can be read before the first sync, which
     * is scheduled 40 ticks after enable.
     */
    @Test
    void enableWritesConfigAndRunsTheFirstSyncAfter40Ticks() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String boot = s.output();
            assertTrue(boot.contains("Version 1.0.0"), boot);
            assertTrue(boot.contains("LuckPerms event bus connected."));
            assertTrue(boot.contains("Zarejestrowano modul BellLP w panelu BellHub."));
            // At boot the sync has not run yet because of that 40-tick delay.
            assertFalse(boot.contains("Initial ecosystem sync"));
            assertTrue(Files.exists(dir.resolve("plugins/BellLP/config.yml")));
            // Waiting 41 ticks passes the delay; the count is 0 because the default config holds
            // an empty groups map and LuckPerms has no groups yet.
            assertTrue(s.run("wait 41").contains("Initial ecosystem sync: 0 groups."));
        }
    }

    @Test
    void firstSyncIsSkippedWhenSwitchedOff() throws Exception {
        // The default config text is edited before start so the enable reads the flag as false.
        TestServer.seedConfig(dir, "initial-sync-on-enable: true", "initial-sync-on-enable: false");
        try (TestServer s = TestServer.start(dir)) {
            String out = s.run("wait 41");
            assertTrue(out.contains("Initial sync skipped"), out);
            assertFalse(out.contains("Full ecosystem sync"));
        }
    }

    @Test
    void helpIsShownForNoOrUnknownSubcommandWithoutPermission() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            // No subcommand and an unknown one both fall back to the help text.
            assertTrue(s.run("belllp").contains("/belllp import [group] [--force] [--no-sync]"));
            assertTrue(s.run("belllp frobnicate").contains("/belllp reload - reload the config"));
            // A player without the admin permission still gets help, shown with the player's name
            // as prefix.
            String player = s.run("join Bob", "as Bob /belllp");
            assertTrue(player.contains("[Bob] /belllp sync [group]"), player);
        }
    }

    @Test
    void playerWithoutAdminPermissionIsRefusedAndGetsNoCompletions() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            s.run("join Bob");
            assertTrue(s.run("as Bob /belllp sync").contains("[Bob] You do not have permission"));
            assertTrue(s.run("as Bob /belllp import").contains("[Bob] You do not have permission"));
            // Completion for a non-admin is an empty list rather than the subcommand names.
            assertEquals(List.of(), s.host().complete(s.host().player("Bob"), "belllp "));
        }
    }

    @Test
    void deleteRemovesTheRegistryEntry() throws Exception {
        // The key is seeded as Mod with a capital letter to test how delete finds it.
        TestServer.seedConfig(dir, "groups: {}", "groups:\n  Mod:\n    weight: 7\n");
        try (TestServer s = TestServer.started(dir)) {
            s.run("belllp create vip");
            // Delete matches the name case-insensitively; a second delete of the same group
            // reports it missing.
            assertTrue(s.run("belllp delete VIP").contains("Group vip removed from the BellLP registry."));
            assertFalse(s.yaml("plugins/BellLP/config.yml").contains("groups.vip"));
            assertTrue(s.run("belllp delete vip").contains("No such group in the BellLP registry."));
            assertTrue(s.run("belllp delete mod").contains("Group mod removed from the BellLP registry."));
            // The registry reads the key Mod as mod, yet delete removes the key as it is written
            // in the file.
            assertFalse(s.yaml("plugins/BellLP/config.yml").contains("groups.Mod"), "a key read as mod is removed as written");
        }
    }

    @Test
    void languageSwitchIsSavedAndOtherCodesAreRefused() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            // The code is accepted in any case but saved lower-case, and from then on replies come
            // from the pl messages file, including the refusal of de.
            assertTrue(s.run("belllp lang PL").contains("Język ustawiony na PL."));
            assertEquals("pl", s.yaml("plugins/BellLP/config.yml").getString("language"));
            assertTrue(s.run("belllp").contains("BellLP - synchronizacja grup ekosystemu Bell"));
            assertTrue(s.run("belllp lang de").contains("Nieznany język. Użyj en lub pl."));
            assertTrue(s.run("belllp lang en").contains("Language set to EN."));
        }
    }

    @Test
    void reloadRereadsTheConfigAndSyncsEverything() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            String config = s.file("plugins/BellLP/config.yml");
            // The file is edited on disk rather than through the plugin, so the assertions show
            // that reload rereads it: the reply is in Polish and mod reaches LuckPerms as
            // weight.7.
            TestServer.write(dir, "plugins/BellLP/config.yml",
                    config.replace("groups: {}", "groups:\n  mod:\n    weight: 7\n").replace("language: en", "language: pl"));
            String out = s.run("belllp reload");
            assertTrue(out.contains("BellLP przeładowany i zsynchronizowany."), out);
            assertTrue(s.lpNodes("mod").contains("weight.7"));
        }
    }

    @Test
    void tabCompletionOffersSubcommandsGroupsLanguagesAndImportOptions() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            s.run("belllp create vip", "lp creategroup staff");
            // Completion matches the typed prefix case-insensitively, so Sy offers sync.
            assertTrue(s.run("tab belllp Sy").contains("Completions: sync"));
            // Group names come from both the registry and LuckPerms, listed in name order.
            assertTrue(s.run("tab belllp sync ").contains("Completions: staff, vip"));
            assertTrue(s.run("tab belllp lang ").contains("Completions: en, pl"));
            assertTrue(s.run("tab belllp import vip --").contains("Completions: --force, --no-sync"));
            assertTrue(s.run("tab belllp add Alex v").contains("Completions: vip"));
        }
    }
}
