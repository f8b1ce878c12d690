package pl.evtara.hub.api;

/** Stand-in for BellHub's module API: a marker on the hub map (BellLP shows none). */
public interface MapMarker {
}
