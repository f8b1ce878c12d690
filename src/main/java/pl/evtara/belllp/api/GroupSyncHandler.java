package pl.evtara.belllp.api;

import java.util.UUID;

import pl.evtara.belllp.model.BellGroupDefinition;

/**
 * Implement in other Bell plugins to react to group definition changes.
 */
public interface GroupSyncHandler {

    /**
     * Called after a group has been synced.
     */
    default void onGroupSynced(String groupName, BellGroupDefinition definition) {
    }

    /**
     * Called after a full sync pass finishes.
     */
    default void onAllGroupsSynced() {
    }

    /**
     * Called when a specific player needs effect refresh.
     */
    default void refreshPlayer(UUID uuid) {
    }

    /**
     * BellGate VIP granted.
     */
    default void onVipGranted(UUID uuid) {
    }

    /**
     * BellGate VIP revoked.
     */
    default void onVipRevoked(UUID uuid) {
    }
}
