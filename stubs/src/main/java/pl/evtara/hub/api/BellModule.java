package pl.evtara.hub.api;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for BellHub's module API (BellHub can't be had here), written from BellLP's callers: a
 * plug-in registers one as a Bukkit service and the hub panel calls it.
 */
public interface BellModule {

    String id();

    String displayName();

    String icon();

    /** The permission an actor needs to use the module. */
    String permission();

    List<Stat> dashboard();

    List<MapMarker> markers(MapFilter filter);

    /** JSON for a named view of the module. */
    String view(String viewId, Map<String, String> params);

    ActionResult invoke(HubAction action, Actor actor);

    List<ActionDef> actions();
}
