package pl.evtara.belllp.listener;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.group.GroupLoadEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import pl.evtara.belllp.BellLP;

public final class LuckPermsSyncListener {

    private static final ConcurrentHashMap<UUID, BukkitTask> pendingRefresh = new ConcurrentHashMap<>();

    private LuckPermsSyncListener() {}

    public static void register(EventBus bus, BellLP plugin) {
        bus.subscribe(plugin, GroupLoadEvent.class, event -> {
            if (!plugin.getConfig().getBoolean("sync.auto-discover-lp-groups", true)) return;
            String name = event.getGroup().getName();
            if ("default".equalsIgnoreCase(name)) return;
            // Registry and config changes happen in a task on the server thread, not in the event
            // callback.
            Bukkit.getScheduler().runTask(plugin, () -> {
                boolean created = plugin.getGroupRegistry().ensureFromDefaults(name);
                if (created) {
                    plugin.getSyncOrchestrator().syncGroup(name, false);
                }
            });
        });

        bus.subscribe(plugin, UserDataRecalculateEvent.class, event -> {
            UUID uuid = event.getUser().getUniqueId();
            // Recalculation events for one user can arrive in bursts, from several LuckPerms
            // threads at once. Each event cancels the pending task and reschedules it 2 ticks
            // later inside compute, which is atomic per user, so only the last event of a burst
            // calls notifyPlayerChanged. A running task removes only its own entry, so a task
            // scheduled meanwhile stays cancellable.
            pendingRefresh.compute(uuid, (id, existing) -> {
                if (existing != null) existing.cancel();
                BukkitTask[] self = new BukkitTask[1];
                self[0] = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    pendingRefresh.remove(uuid, self[0]);
                    plugin.getSyncOrchestrator().notifyPlayerChanged(uuid);
                }, 2L);
                return self[0];
            });
        });
    }
}
