/*
 * Exposes BellLP to a Bell Hub panel as a BellModule registered through Bukkit's ServicesManager.
 * The hub reads its id, label, icon and permission, polls dashboard for four summary stats, asks
 * view for named pages and sends actions to invoke. Views and actions are both handed to one
 * LpAdmin. actions() publishes the catalogue of operations with their input fields, and markers
 * returns no map markers.
 */
package pl.evtara.belllp.integration;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;

import pl.evtara.belllp.BellLP;
import pl.evtara.hub.api.ActionDef;
import pl.evtara.hub.api.ActionField;
import pl.evtara.hub.api.ActionResult;
import pl.evtara.hub.api.Actor;
import pl.evtara.hub.api.BellModule;
import pl.evtara.hub.api.HubAction;
import pl.evtara.hub.api.MapFilter;
import pl.evtara.hub.api.MapMarker;
import pl.evtara.hub.api.Stat;

/**
 * Bell Hub module — BellLP as VIP ecosystem hub (groups + sync).
 */
public final class BellHubModule implements BellModule {

    private final BellLP plugin;
    /**
     * One LpAdmin per module instance, built in the constructor; it handles every view and action
     * this module receives.
     */
    private final LpAdmin admin;

    /**
     * Private, so instances come only from register.
     */
    private BellHubModule(BellLP plugin) {
        this.plugin = plugin;
        this.admin = new LpAdmin(plugin);
    }

    /**
     * Each call registers a fresh instance at Normal priority, owned by the BellLP plugin.
     */
    public static void register(BellLP plugin) {
        Bukkit.getServicesManager().register(BellModule.class, new BellHubModule(plugin), plugin, ServicePriority.Normal);
    }

    /**
     * The key belllp is the same one BellGateBridge passes when registering BellGate hooks.
     */
    @Override
    public String id() {
        return "belllp";
    }

    @Override
    public String displayName() {
        return "BellLP";
    }

    @Override
    public String icon() {
        return "crown";
    }

    @Override
    public String permission() {
        return "bellhub.module.belllp";
    }

    /**
     * Reads the registry group count, the merged LP-plus-registry group count, LuckPerms
     * availability and the configured language (default en, shown uppercased). The third Stat
     * argument is a colour name. Any exception while gathering these collapses the dashboard to a
     * single placeholder stat instead of propagating to the hub.
     */
    @Override
    public List<Stat> dashboard() {
        try {
            int groups = plugin.getGroupRegistry().all().size();
            int merged = plugin.getSyncOrchestrator().listMergedGroupNames().size();
            // LuckPerms status sets both text and colour: OK in green or Off in red.
            boolean lp = plugin.getSyncOrchestrator().luckPermsAdapter().isAvailable();
            String lang = plugin.getConfig().getString("language", "en");
            return List.of(
                new Stat("Grupy", Integer.toString(groups), "gold"),
                new Stat("LP + registry", Integer.toString(merged), "cyan"),
                new Stat("LuckPerms", lp ? "OK" : "Off", lp ? "green" : "red"),
                new Stat("Język", lang.toUpperCase(), "silver")
            );
        } catch (Exception e) {
            return List.of(new Stat("BellLP", "?", "silver"));
        }
    }

    /**
     * This module places nothing on the map and always returns an empty list, whatever the filter.
     */
    @Override
    public List<MapMarker> markers(MapFilter filter) {
        return List.of();
    }

    /**
     * Dispatches on viewId. The group and player views take one parameter, which is null when that
     * key is absent from params; groups and group.members receive the whole map. Unknown ids
     * return the literal {} instead of throwing.
     */
    @Override
    public String view(String viewId, Map<String, String> params) {
        return switch (viewId) {
            case "overview" -> admin.viewOverview();
            case "groups" -> admin.viewGroups(params);
            case "group" -> admin.viewGroup(params.get("group"));
            case "group.members" -> admin.viewGroupMembers(params);
            case "player" -> admin.viewPlayer(params.get("player"));
            case "settings" -> admin.viewSettings();
            default -> "{}";
        };
    }

    /**
     * All action handling lives in LpAdmin; this method adds no checks of its own before
     * delegating.
     */
    @Override
    public ActionResult invoke(HubAction action, Actor actor) {
        return admin.invoke(action, actor);
    }

    /**
     * Static catalogue of actions. Each entry has an id, a display label, a category and input
     * fields of type text, number, bool or select. destructive is used only for group.delete, both
     * permission removals and membership.remove. group.save carries every per-group setting in one
     * action, and settings.language limits its value to pl or en.
     */
    @Override
    public List<ActionDef> actions() {
        // sync.all and settings.reload take no fields, while both import actions take force and
        // syncAfter flags.
        return List.of(
            ActionDef.of("group.create", "Utwórz grupę", "Grupy", ActionField.text("name", "Nazwa grupy LP")),
            ActionDef.destructive("group.delete", "Usuń z rejestru BellLP", "Grupy", ActionField.text("group", "Grupa")),
            ActionDef.of("group.sync", "Synchronizuj grupę", "Sync", ActionField.text("group", "Grupa")),
            ActionDef.of("group.setWeight", "Ustaw wagę grupy", "Grupy",
                ActionField.text("group", "Grupa"), ActionField.number("weight", "Waga")),
            ActionDef.of("group.save", "Zapisz grupę i sync", "Grupy",
                ActionField.text("group", "Grupa"),
                ActionField.number("weight", "Waga"),
                ActionField.text("lpParent", "Rodzic LP"),
                ActionField.number("maxChunks", "Max chunków BLP"),
                ActionField.number("maxNamedClaims", "Max named claims"),
                ActionField.number("maxClaimGroups", "Max grup claimów"),
                ActionField.number("maxHomes", "Max domów"),
                ActionField.number("maxWarps", "Max warps"),
                ActionField.number("marketLimit", "Limit rynku"),
                ActionField.bool("joinNotify", "Powiadom join VIP"),
                ActionField.bool("vipDeathChest", "VIP Death Chest"),
                ActionField.text("chatFormat", "Format czatu"),
                ActionField.number("afkAutoSeconds", "AFK auto (s)"),
                ActionField.bool("afkKickEnabled", "AFK kick"),
                ActionField.number("afkKickSeconds", "AFK kick (s)")),
            ActionDef.of("group.setLpParent", "Ustaw rodzica LP", "Grupy",
                ActionField.text("group", "Grupa"), ActionField.text("parent", "Rodzic")),
            ActionDef.of("group.permission.add", "Dodaj uprawnienie bell*", "Uprawnienia",
                ActionField.text("group", "Grupa"), ActionField.text("permission", "Node bell*")),
            ActionDef.destructive("group.permission.remove", "Usuń uprawnienie bell*", "Uprawnienia",
                ActionField.text("group", "Grupa"), ActionField.text("permission", "Node")),
            ActionDef.of("group.lpPermission.add", "Dodaj perm LP (zewn.)", "Uprawnienia LP",
                ActionField.text("group", "Grupa"), ActionField.text("permission", "Node LP")),
            ActionDef.destructive("group.lpPermission.remove", "Usuń perm LP (zewn.)", "Uprawnienia LP",
                ActionField.text("group", "Grupa"), ActionField.text("permission", "Node")),
            ActionDef.of("membership.add", "Dodaj gracza do grupy", "Członkostwo",
                ActionField.text("player", "Nick"), ActionField.text("group", "Grupa")),
            ActionDef.destructive("membership.remove", "Usuń gracza z grupy", "Członkostwo",
                ActionField.text("player", "Nick"), ActionField.text("group", "Grupa")),
            ActionDef.of("sync.all", "Pełna synchronizacja ekosystemu", "Sync"),
            ActionDef.of("import.all", "Import z LuckPerms", "Migracja",
                ActionField.bool("force", "Nadpisz istniejące"),
                ActionField.bool("syncAfter", "Sync po imporcie")),
            ActionDef.of("import.group", "Import jednej grupy z LP", "Migracja",
                ActionField.text("group", "Grupa"),
                ActionField.bool("force", "Nadpisz"),
                ActionField.bool("syncAfter", "Sync po")),
            ActionDef.of("settings.language", "Język pluginu", "Ustawienia",
                ActionField.select("value", "Język", List.of("pl", "en"))),
            ActionDef.of("settings.setBoolean", "Przełącznik sync", "Ustawienia",
                ActionField.text("key", "Klucz config"), ActionField.bool("enabled", "Włączone")),
            ActionDef.of("settings.setString", "Tekst w config", "Ustawienia",
                ActionField.text("key", "Klucz (bellgate-vip-group)"), ActionField.text("value", "Wartość")),
            ActionDef.of("settings.reload", "Przeładuj + sync", "Ustawienia")
        );
    }
}
