package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Part of the stand-in host: a player acted for from the console. An operator has every
 * permission, anyone else none; messages are shown on the console with the player's name.
 */
final class StandInPlayer implements Player {

    private static final Inventory NONE = new StandInInventory(0, "Crafting");

    private final ConsoleServer server;
    private final String name;
    private final UUID id;
    private volatile boolean op;
    private volatile boolean online;
    private volatile InventoryView view;

    StandInPlayer(ConsoleServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = offlineUuid(name);
    }

    /** The UUID an offline-mode server gives a name, so it is the same in every run. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /**
     * Always true in this stub; Bukkit answers from the player's saved data.
     */
    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * Operators get every permission and everyone else none, ignoring the permission defaults and
     * attachments Bukkit applies.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    /**
     * No InventoryOpenEvent is fired here, unlike Bukkit, so listeners cannot cancel the opening.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        StandInInventory top = (StandInInventory) inventory;
        InventoryView opened = new View(top, this, top.title());
        view = opened;
        return opened;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing != null) {
            view = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView current = view;
        return current != null ? current : new View(NONE, this, "Crafting");
    }

    boolean hasInventoryOpen() {
        return view != null;
    }

    private record View(Inventory getTopInventory, HumanEntity getPlayer, String getTitle) implements InventoryView {
    }
}
