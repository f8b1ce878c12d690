package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API's ClickType: the kinds of click the console can make. */
public enum ClickType {
    LEFT, SHIFT_LEFT, DOUBLE_CLICK;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT;
    }
}
