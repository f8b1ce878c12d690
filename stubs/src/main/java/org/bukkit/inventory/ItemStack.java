package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in for the Bukkit API's ItemStack: a material with a display name and lore. */
public class ItemStack {

    private final Material type;
    private Meta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * True after any setItemMeta call, even with an empty meta, whereas Bukkit's is true only when
     * the meta holds something.
     */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy, as in Bukkit: changes count once passed back to setItemMeta. */
    public ItemMeta getItemMeta() {
        Meta copy = new Meta();
        if (meta != null) {
            copy.name = meta.name;
            copy.lore = meta.lore;
        }
        return copy;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = new Meta();
        meta.name = itemMeta.getDisplayName();
        meta.lore = itemMeta.getLore();
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String name;
        private List<String> lore;

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void setDisplayName(String name) {
            this.name = name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }
    }
}
