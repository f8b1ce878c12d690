package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Stand-in for the Bukkit API's InventoryView: what a player has open. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();
}
