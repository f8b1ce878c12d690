package pl.evtara.hub.api;

/** Stand-in for BellHub's module API: what part of the hub map is asked for. */
public interface MapFilter {
}
