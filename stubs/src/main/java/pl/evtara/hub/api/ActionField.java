package pl.evtara.hub.api;

import java.util.List;

/** Stand-in for BellHub's module API: one input of an action form. */
public record ActionField(String key, String label, String type, List<String> options) {

    public static ActionField text(String key, String label) {
        return new ActionField(key, label, "text", List.of());
    }

    public static ActionField number(String key, String label) {
        return new ActionField(key, label, "number", List.of());
    }

    public static ActionField bool(String key, String label) {
        return new ActionField(key, label, "bool", List.of());
    }

    public static ActionField select(String key, String label, List<String> options) {
        return new ActionField(key, label, "select", List.copyOf(options));
    }
}
