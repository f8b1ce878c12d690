package org.bukkit.inventory;

/** Stand-in for the Bukkit API's Inventory. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);
}
