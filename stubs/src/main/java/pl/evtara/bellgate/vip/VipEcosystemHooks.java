package pl.evtara.bellgate.vip;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for BellGate's VIP hooks (the maker's plug-in can't be had here), under the class name
 * BellLP loads: one consumer per key for VIP changes, grants and revokes.
 */
public final class VipEcosystemHooks {

    private static final Map<String, Consumer<UUID>> CHANGED = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<UUID>> GRANTED = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<UUID>> REVOKED = new ConcurrentHashMap<>();

    private VipEcosystemHooks() {
    }

    public static void registerOnce(String key, Consumer<UUID> onChange) {
        CHANGED.put(key, onChange);
    }

    public static void registerGrantedOnce(String key, Consumer<UUID> onGranted) {
        GRANTED.put(key, onGranted);
    }

    public static void registerRevokedOnce(String key, Consumer<UUID> onRevoked) {
        REVOKED.put(key, onRevoked);
    }

    /** What BellGate does when it grants (or takes) VIP: the change hooks, then grant (or revoke). */
    public static void fire(UUID player, boolean granted) {
        CHANGED.values().forEach(c -> c.accept(player));
        (granted ? GRANTED : REVOKED).values().forEach(c -> c.accept(player));
    }
}
