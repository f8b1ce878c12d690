/*
 * Bukkit event that carries a group name, its BellGroupDefinition and whether the sync was a full
 * one. A single static HandlerList is returned by both getHandlers and getHandlerList, which is
 * how Bukkit registers and dispatches listeners for an event class.
 */
package pl.evtara.belllp.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import pl.evtara.belllp.model.BellGroupDefinition;

/**
 * Fired when a group is synced.
 */
public final class BellGroupSyncEvent extends Event {
    /**
     * Shared by every instance of this event, so all listeners registered for the class receive
     * each one.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String groupName;
    private final BellGroupDefinition definition;
    private final boolean fullSync;

    public BellGroupSyncEvent(String groupName, BellGroupDefinition definition, boolean fullSync) {
        this.groupName = groupName;
        this.definition = definition;
        this.fullSync = fullSync;
    }

    public String getGroupName() {
        return groupName;
    }

    public BellGroupDefinition getDefinition() {
        return definition;
    }

    /** Whether this was part of a full sync. */
    public boolean isFullSync() {
        return fullSync;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
