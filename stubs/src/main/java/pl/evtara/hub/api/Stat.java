package pl.evtara.hub.api;

/** Stand-in for BellHub's module API: one dashboard figure. */
public record Stat(String label, String value, String color) {
}
