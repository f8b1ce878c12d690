package org.bukkit;

/** Stand-in for the Bukkit API's Material: the item types BellLP's GUIs show. */
public enum Material {
    ARROW, BARRIER, BELL, BOOK, CHAIN, CHEST, CLOCK, COMPASS, EMERALD, ENDER_PEARL, GOLD_INGOT,
    GRASS_BLOCK, IRON_BARS, LIME_DYE, NAME_TAG, OAK_SIGN, PAPER, PLAYER_HEAD, RED_BED, RED_DYE,
    REPEATER, SKELETON_SKULL, WRITABLE_BOOK
}
