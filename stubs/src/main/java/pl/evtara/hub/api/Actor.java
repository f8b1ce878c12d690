package pl.evtara.hub.api;

import java.util.Set;

/** Stand-in for BellHub's module API: who runs an action from the panel. */
public record Actor(String name, boolean admin, Set<String> permissions) {

    public boolean has(String permission) {
        return permissions.contains(permission);
    }
}
