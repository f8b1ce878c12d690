package pl.evtara.hub.api;

/** Stand-in for BellHub's module API: the outcome of an action. */
public record ActionResult(boolean success, String message) {

    public static ActionResult ok(String message) {
        return new ActionResult(true, message);
    }

    public static ActionResult error(String message) {
        return new ActionResult(false, message);
    }
}
