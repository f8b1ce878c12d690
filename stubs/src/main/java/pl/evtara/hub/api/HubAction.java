package pl.evtara.hub.api;

import java.util.Map;

/** Stand-in for BellHub's module API: an action id with the values filled into its form. */
public record HubAction(String name, Map<String, String> params) {

    public String param(String key) {
        return params.get(key);
    }
}
