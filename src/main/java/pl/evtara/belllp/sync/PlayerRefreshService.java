package pl.evtara.belllp.sync;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import pl.evtara.belllp.BellLP;

/**
 * Refreshes BellChat and BellLandsPro player state after group changes.
 *
 * <p>Both plugins are accessed reflectively; once a hook fails, further refreshes for that plugin are skipped.
 * An error thrown by the plugin's own method is logged, and the next refresh tries again.
 */
public final class PlayerRefreshService {
    private final BellLP plugin;

    // BellChat cache
    private volatile Method bellChatReloadMethod;
    private volatile Object bellChatInstance;
    private volatile boolean bellChatHookFailed;

    // BellLandsPro limits-manager method cache
    private volatile Method blpGetInstanceMethod;
    private volatile Method blpGetLimitsManagerMethod;
    private volatile Method blpReconcileOverridesMethod;
    private volatile Method blpEvictPlayerLimitsMethod;
    private volatile Method blpCachePlayerLimitsMethod;
    private volatile Method blpReconcileOverridesForUuidMethod;
    private volatile boolean blpHookFailed;

    public PlayerRefreshService(BellLP plugin) {
        this.plugin = plugin;
    }

    /**
     * BellChat reload is global, so it runs once rather than once per player.
     */
    public void refreshAllOnline() {
        reloadBellChatOnce();
        for (Player player : Bukkit.getOnlinePlayers()) {
            refreshBellLandsProPlayer(player);
        }
    }

    /**
     * A null UUID is ignored. Online players get both refreshes; offline players get only the
     * BellLandsPro reconcile by UUID.
     */
    public void refreshPlayer(UUID uuid) {
        if (uuid == null) {
            return;
        }
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            reloadBellChatOnce();
            refreshBellLandsProPlayer(player);
        } else {
            // Offline player: only BellLandsPro overrides can be reconciled by UUID.
            refreshBellLandsProOffline(uuid);
        }
    }

    /**
     * A missing or disabled plugin does not mark the hook failed, so later calls retry, as does an
     * error thrown by reload itself. A missing method disables the BellChat refresh for the
     * lifetime of this service.
     */
    private void reloadBellChatOnce() {
        if (bellChatHookFailed) {
            return;
        }
        try {
            if (bellChatReloadMethod == null) {
                Plugin bellChat = Bukkit.getPluginManager().getPlugin("BellChat");
                if (bellChat == null || !bellChat.isEnabled()) {
                    return; // not yet present; retry on the next refresh
                }
                bellChatReloadMethod = bellChat.getClass().getMethod("reload");
                bellChatInstance = bellChat;
            }
            bellChatReloadMethod.invoke(bellChatInstance);
        } catch (InvocationTargetException ex) {
            plugin.getLogger().warning("BellChat reload failed: " + ex.getCause());
        } catch (ReflectiveOperationException ex) {
            bellChatHookFailed = true; // API drift — degrade silently, only ever skip BellChat refresh
        }
    }

    private void refreshBellLandsProPlayer(Player player) {
        if (blpHookFailed) {
            return;
        }
        Plugin blp = Bukkit.getPluginManager().getPlugin("BellLandsPro");
        if (blp == null || !blp.isEnabled()) {
            return;
        }
        try {
            ensureBlpHandlesCached();
            Object instance = blpGetInstanceMethod == null ? null : blpGetInstanceMethod.invoke(null);
            Object limitsManager = instance == null ? null : blpGetLimitsManagerMethod.invoke(instance);
            if (limitsManager == null) {
                return; // BellLandsPro is still starting; retry on the next refresh
            }
            // Order matters: overrides are reconciled, the stale cached limits evicted, then
            // limits recached from the reconciled state.
            blpReconcileOverridesMethod.invoke(limitsManager, player);
            blpEvictPlayerLimitsMethod.invoke(limitsManager, player.getUniqueId());
            blpCachePlayerLimitsMethod.invoke(limitsManager, player);
        } catch (InvocationTargetException ex) {
            plugin.getLogger().warning("BellLandsPro refresh failed for " + player.getName() + ": " + ex.getCause());
        } catch (ReflectiveOperationException ex) {
            // A missing class or method disables the BellLandsPro refresh for both online and
            // offline players.
            blpHookFailed = true;
        }
    }

    private void refreshBellLandsProOffline(UUID uuid) {
        if (blpHookFailed) {
            return;
        }
        Plugin blp = Bukkit.getPluginManager().getPlugin("BellLandsPro");
        if (blp == null || !blp.isEnabled()) {
            return;
        }
        try {
            ensureBlpHandlesCached();
            Object instance = blpGetInstanceMethod == null ? null : blpGetInstanceMethod.invoke(null);
            Object limitsManager = instance == null ? null : blpGetLimitsManagerMethod.invoke(instance);
            if (limitsManager == null) {
                return; // BellLandsPro is still starting; retry on the next refresh
            }
            blpReconcileOverridesForUuidMethod.invoke(limitsManager, uuid);
        } catch (InvocationTargetException ex) {
            plugin.getLogger().warning("BellLandsPro refresh failed for " + uuid + ": " + ex.getCause());
        } catch (ReflectiveOperationException ex) {
            blpHookFailed = true;
        }
    }

    /**
     * blpGetInstanceMethod is the cache guard and is assigned last, once every other handle is
     * set. If a lookup throws, the caller sets blpHookFailed, so the handles left null are never
     * used.
     */
    private void ensureBlpHandlesCached() throws ReflectiveOperationException {
        if (blpGetInstanceMethod != null) {
            return;
        }
        Class<?> blpClass = Class.forName("pl.evtara.lands.pro.BellLandsPro");
        Method getInstance = blpClass.getMethod("getInstance");
        Object instance = getInstance.invoke(null);
        // The limits-manager class is taken from the runtime object, so nothing is cached until
        // getInstance returns a live instance with its limits manager.
        Object limitsManager = instance == null ? null : instance.getClass().getMethod("getLimitsManager").invoke(instance);
        if (limitsManager == null) {
            return;
        }
        Class<?> limitsClass = limitsManager.getClass();
        blpGetLimitsManagerMethod = instance.getClass().getMethod("getLimitsManager");
        blpReconcileOverridesMethod = limitsClass.getMethod("reconcileOverrides", Player.class);
        blpEvictPlayerLimitsMethod = limitsClass.getMethod("evictPlayerLimits", UUID.class);
        blpCachePlayerLimitsMethod = limitsClass.getMethod("cachePlayerLimits", Player.class);
        blpReconcileOverridesForUuidMethod = limitsClass.getMethod("reconcileOverridesForUuid", UUID.class);
        blpGetInstanceMethod = getInstance;
    }
}
