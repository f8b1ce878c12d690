package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API's InventoryCloseEvent. */
public class InventoryCloseEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Bukkit's offers getView() and getInventory(); this one offers only getPlayer().
     */
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) {
        this.view = view;
    }

    public HumanEntity getPlayer() {
        return view.getPlayer();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
