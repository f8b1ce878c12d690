/*
 * Holds slots in a fixed array sized at construction; getItem gives null for any out-of-range
 * slot, while setItem indexes directly.
 */
package standin.server;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Part of the stand-in host: a chest-like inventory with a title. */
final class StandInInventory implements Inventory {

    private final ItemStack[] items;
    private final String title;

    StandInInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    String title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }
}
