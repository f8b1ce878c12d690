package pl.evtara.hub.api;

import java.util.List;

/** Stand-in for BellHub's module API: an action the panel offers, with its form fields. */
public record ActionDef(String id, String label, String group, boolean destructive, List<ActionField> fields) {

    public static ActionDef of(String id, String label, String group, ActionField... fields) {
        return new ActionDef(id, label, group, false, List.of(fields));
    }

    public static ActionDef destructive(String id, String label, String group, ActionField... fields) {
        return new ActionDef(id, label, group, true, List.of(fields));
    }
}
