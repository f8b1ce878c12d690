/*
 * Runs the module's hub views and actions from the console and checks the JSON, the result lines
 * and the files they change. A shared setup gives three groups, two made in the registry and one
 * only in LuckPerms, plus a player who is a member of one of them. Views return JSON strings and
 * actions return an ok or error line with a message. The last test fetches the module from
 * Bukkit's services manager and invokes it directly with a low-permission actor, and checks that
 * every declared action appears in the action listing.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.hub.api.ActionResult;
import pl.evtara.hub.api.Actor;
import pl.evtara.hub.api.BellModule;
import pl.evtara.hub.api.HubAction;

/** BellLP's hub module as the BellHub stand-in drives it from the console (J23, J24). */
class HubModuleTest {

    @TempDir
    Path dir;

    /**
     * elite and vip are created in the registry and staff only in LuckPerms, giving three groups;
     * the joined player is added to elite so it has one member.
     */
    private TestServer hub() throws Exception {
        TestServer s = TestServer.started(dir);
        s.run("belllp create elite", "belllp create vip", "lp creategroup staff", "join Alex", "belllp add Alex elite");
        return s;
    }

    @Test
    void dashboardAndViewsDescribeGroupsPlayersAndSettings() throws Exception {
        try (TestServer s = hub()) {
            String dash = s.run("hub dashboard");
            // The dashboard counts three groups and shows LuckPerms as connected, each tile with
            // its colour.
            assertTrue(dash.contains("Grupy: 3 (gold)") && dash.contains("LuckPerms: OK (green)"), dash);
            assertTrue(s.run("hub view overview").contains("{\"groups\":3,\"mergedGroups\":3,\"luckPerms\":true,"));
            // The q filter matches case-insensitively on part of the name: EL matches only elite.
            assertTrue(s.run("hub view groups q=EL").contains("\"total\":1,\"groups\":[{\"name\":\"elite\",\"inRegistry\":true"));
            // Page 9 is past the end; with a limit of 2 the three groups make 2 pages, and the
            // reply comes back as page 1 with vip listed first and flagged as the VIP group.
            String paged = s.run("hub view groups page=9 limit=2");
            assertTrue(paged.contains("{\"page\":1,\"pages\":2,\"total\":3,\"groups\":[{\"name\":\"vip\"") && paged.contains("\"vipGroup\":true"), paged);
            // The quoted value keeps a trailing space and a capital, and still resolves to elite,
            // with parent default and one member.
            String group = s.run("hub view group group=\"Elite \"");
            assertTrue(group.contains("\"found\":true") && group.contains("\"lpParent\":\"default\",\"memberCount\":1"), group);
            // An unknown group returns found false, echoing the name as given.
            assertTrue(s.run("hub view group group=nope").contains("{\"found\":false,\"name\":\"nope\",\"inRegistry\":false}"));
            assertTrue(s.run("hub view group.members group=elite").contains("\"members\":[{\"nick\":\"Alex\""));
            assertTrue(s.run("hub view player player=Alex").contains("\"groups\":[\"default\",\"elite\"]"));
            assertTrue(s.run("hub view player player=Nobody").contains("{\"found\":false}"));
            assertTrue(s.run("hub view settings").contains("\"language\":\"en\",\"bellgateVipGroup\":\"vip\",\"autoDiscoverLp\":true"));
            // An unknown view returns an empty JSON object rather than an error.
            assertTrue(s.run("hub view nope").contains("{}"));
        }
    }

    @Test
    void groupActionsCreateSaveAndDelete() throws Exception {
        try (TestServer s = hub()) {
            // Create needs a name, lower-cases it (Mods becomes mods), refuses a duplicate, and
            // rejects a name containing a dot.
            assertTrue(s.run("hub invoke group.create").contains("error: Podaj nazwę grupy."));
            assertTrue(s.run("hub invoke group.create name=Mods").contains("ok: Utworzono grupę: mods"));
            assertTrue(s.run("hub invoke group.create name=mods").contains("error: Grupa już istnieje."));
            assertTrue(s.run("hub invoke group.create name=a.b").contains("error: Nieprawidłowa nazwa grupy."));
            // maxWarps=x is not a number, and the config below still holds max-warps 3;
            // afkKickEnabled=tak is saved as true.
            String save = s.run("hub invoke group.save group=mods weight=20 maxHomes=7 maxWarps=x afkKickEnabled=tak lpParent=staff "
                    + "chatFormat=\"&e{player} > {message}\"");
            assertTrue(save.contains("ok: Zapisano i zsynchronizowano grupę: mods"), save);
            YamlConfiguration cfg = s.yaml("plugins/BellLP/config.yml");
            assertEquals(20, cfg.getInt("groups.mods.weight", -1));
            assertEquals(3, cfg.getInt("groups.mods.belllands.max-warps", -1));
            assertTrue(cfg.getBoolean("groups.mods.bellchat.afk-kick-enabled", false));
            assertEquals("&e{player} > {message}", cfg.getString("groups.mods.bellchat.chat-format"));
            // Saving also syncs: weight, homes and the staff parent all reach LuckPerms.
            assertTrue(s.lpNodes("mods").containsAll(java.util.List.of("weight.20", "belllandspro.homes.7", "group.staff")));
            // Weight must stay between 0 and 10000, so 10001 is refused.
            assertTrue(s.run("hub invoke group.save group=mods weight=10001").contains("error: Waga 0–10000."));

            assertTrue(s.run("hub invoke group.setWeight group=mods weight=15").contains("ok: Waga grupy mods = 15 (sync)."));
            assertTrue(s.lpNodes("mods").contains("weight.15"));
            assertTrue(s.run("hub invoke group.setWeight group=mods weight=abc").contains("error: Niepoprawna liczba."));
            // The parent name is lower-cased, and the new parent replaces staff rather than being
            // added next to it.
            assertTrue(s.run("hub invoke group.setLpParent group=mods parent=Elite").contains("ok: Rodzic LP grupy mods = elite"));
            assertTrue(s.lpNodes("mods").contains("group.elite") && !s.lpNodes("mods").contains("group.staff"));
            assertTrue(s.run("hub invoke group.sync group=mods").contains("ok: Zsynchronizowano grupę: mods"));
            assertTrue(s.run("hub invoke group.sync group=nope").contains("error: Brak grupy w rejestrze: nope"));
            // The VIP group cannot be deleted here; after mods is deleted, a second delete reports
            // it not found.
            assertTrue(s.run("hub invoke group.delete group=vip").contains("error: Grupa VIP zarządzana przez BellGate"));
            assertTrue(s.run("hub invoke group.delete group=mods").contains("ok: Usunięto grupę z rejestru: mods"));
            assertFalse(s.yaml("plugins/BellLP/config.yml").contains("groups.mods"));
            assertTrue(s.run("hub invoke group.delete group=mods").contains("error: Nie znaleziono grupy: mods"));
        }
    }

    @Test
    void permissionAndMembershipActionsChangeLuckPerms() throws Exception {
        try (TestServer s = hub()) {
            // The node is lower-cased and lands in LuckPerms; a duplicate and a non-bell node are
            // refused.
            assertTrue(s.run("hub invoke group.permission.add group=elite permission=BellChat.Color").contains("ok: Dodano uprawnienie bell* bellchat.color"));
            assertTrue(s.run("hub invoke group.permission.add group=elite permission=bellchat.color").contains("error: Uprawnienie już na liście"));
            assertTrue(s.run("hub invoke group.permission.add group=elite permission=essentials.fly").contains("error: Tylko uprawnienia bell*"));
            assertTrue(s.lpNodes("elite").contains("bellchat.color"));
            assertTrue(s.run("hub invoke group.permission.remove group=elite permission=bellchat.color").contains("ok: Usunięto bellchat.color"));
            assertFalse(s.lpNodes("elite").contains("bellchat.color"));
            assertTrue(s.run("hub invoke group.permission.remove group=elite permission=bellchat.color").contains("error: Brak uprawnienia"));

            // The LuckPerms action is the reverse and accepts only nodes outside bell*.
            assertTrue(s.run("hub invoke group.lpPermission.add group=elite permission=essentials.fly").contains("ok: Dodano perm LP essentials.fly"));
            assertTrue(s.run("hub invoke group.lpPermission.add group=elite permission=bellchat.x").contains("error: Tylko zewnętrzne permisje LP"));
            assertTrue(s.lpNodes("elite").contains("essentials.fly"));
            assertTrue(s.run("hub invoke group.lpPermission.remove group=elite permission=essentials.fly").contains("ok: Usunięto perm LP"));
            assertFalse(s.lpNodes("elite").contains("essentials.fly"));

            String user = "users.36532b5e-c442-3dbb-a24c-c7e55d0f979a.nodes";
            // Membership writes group.staff into the player's LuckPerms nodes; changing vip is
            // refused in either case of the name.
            assertTrue(s.run("hub invoke membership.add player=Alex group=staff").contains("ok: Dodano Alex → staff"));
            assertTrue(s.yaml("plugins/LuckPerms/state.yml").getStringList(user).contains("group.staff"));
            assertTrue(s.run("hub invoke membership.remove player=Alex group=staff").contains("ok: Usunięto Alex z staff"));
            assertFalse(s.yaml("plugins/LuckPerms/state.yml").getStringList(user).contains("group.staff"));
            assertTrue(s.run("hub invoke membership.add player=Alex group=VIP").contains("error: VIP nadawaj w module BellGate"));
            assertTrue(s.run("hub invoke membership.remove player=Alex group=vip").contains("error: VIP odbieraj w module BellGate."));
            assertTrue(s.run("hub invoke membership.add player=Nobody group=staff").contains("error: Nie znaleziono gracza: Nobody"));
        }
    }

    @Test
    void syncImportAndSettingsActions() throws Exception {
        try (TestServer s = hub()) {
            // All three groups are synced; import.all then reports three added, none skipped or
            // failed.
            assertTrue(s.run("hub invoke sync.all").contains("ok: Pełna synchronizacja: 3 grup."));
            assertTrue(s.run("hub invoke import.all").contains("ok: Import: dodano 3, pominięto 0, błędy 0."));
            // force=true re-imports staff although the import above already added it.
            assertTrue(s.run("hub invoke import.group group=staff force=true syncAfter=false").contains("ok: Zaimportowano grupę: staff"));
            assertTrue(s.run("hub invoke import.group group=nope").contains("error: Import nieudany: nope"));

            // The language change takes effect at once: the next /belllp reply is in Polish.
            assertTrue(s.run("hub invoke settings.language value=pl").contains("ok: Język = pl."));
            assertTrue(s.run("belllp").contains("synchronizacja grup ekosystemu Bell"));
            assertTrue(s.run("hub invoke settings.language value=de").contains("error: Język: pl lub en."));
            // With enabled=tak the reply and the saved config both hold false for this key.
            assertTrue(s.run("hub invoke settings.setBoolean key=sync.push-to-plugin-configs enabled=tak").contains("= false"));
            // Only keys on the module's list can be set; language is not one of them for
            // setBoolean.
            assertTrue(s.run("hub invoke settings.setBoolean key=language enabled=true").contains("error: Nieobsługiwany klucz ustawienia."));
            // The VIP group name is lower-cased (Gold becomes gold), and a name with a space is
            // refused.
            assertTrue(s.run("hub invoke settings.setString key=bellgate-vip-group value=Gold").contains("ok: Grupa VIP BellGate: gold"));
            assertTrue(s.run("hub invoke settings.setString key=bellgate-vip-group value=\"a b\"").contains("error: Nieprawidłowa nazwa grupy VIP."));
            YamlConfiguration cfg = s.yaml("plugins/BellLP/config.yml");
            assertFalse(cfg.getBoolean("sync.push-to-plugin-configs", true));
            assertEquals("gold", cfg.getString("bellgate-vip-group"));
            assertTrue(s.run("hub invoke settings.reload").contains("ok: BellLP przeładowany i zsynchronizowany."));
        }
    }

    @Test
    void actorsWithoutThePermissionAndUnknownActionsAreRefused() throws Exception {
        try (TestServer s = hub()) {
            // Invoked directly rather than through the console so the actor can be built with only
            // bellhub.view, which is refused.
            BellModule module = Bukkit.getServicesManager().getRegistration(BellModule.class).getProvider();
            assertEquals(ActionResult.error("Brak uprawnień."),
                    module.invoke(new HubAction("sync.all", Map.of()), new Actor("guest", false, Set.of("bellhub.view"))));
            assertTrue(s.run("hub invoke nope.action").contains("error: Nieznana akcja: nope.action"));
            String actions = s.run("hub actions");
            // Every action the module declares must appear in the listing, each id followed by a
            // space and a bracket.
            for (var def : module.actions()) {
                assertTrue(actions.contains(def.id() + " ["), def.id());
            }
            // A listing line holds the id, the category in brackets, the label, each parameter as
            // name:type, and a destructive marker.
            assertTrue(actions.contains("group.delete [Grupy] Usuń z rejestru BellLP [group:text] destructive"), actions);
        }
    }
}
