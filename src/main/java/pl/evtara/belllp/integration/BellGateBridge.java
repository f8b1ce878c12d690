/*
 * Hooks BellLP's sync orchestrator into BellGate's VIP change, grant and revoke callbacks by
 * reflection, retrying on a timer until it succeeds or runs out of attempts. register either hooks
 * or calls scheduleRetry, which counts attempts and queues register again. Static flags turn every
 * later call into a no-op once the hooks are in place or the bridge has given up.
 */
package pl.evtara.belllp.integration;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import pl.evtara.belllp.BellLP;
import pl.evtara.belllp.sync.SyncOrchestrator;

/**
 * Subscribes BellLP to BellGate VIP hooks via reflection, retrying for a while; safe if BellGate is absent.
 */
public final class BellGateBridge {

    /**
     * Together these mean register runs at most 15 times, 40 ticks apart: 14 gaps of 40 ticks is
     * 560 ticks, about 28 seconds at 20 ticks per second.
     */
    private static final int MAX_ATTEMPTS = 15;
    private static final long RETRY_TICKS = 40L;

    /**
     * Static, so this state lasts as long as the class stays loaded; nothing here resets it.
     */
    private static boolean hooked;
    private static int attempts;
    private static boolean gaveUp;

    private BellGateBridge() {
    }

    public static void register(BellLP plugin) {
        if (hooked || gaveUp) {
            return;
        }
        Plugin bellGate = Bukkit.getPluginManager().getPlugin("BellGate");
        // BellGate being absent or not yet enabled counts as a failed attempt and is retried.
        if (bellGate == null || !bellGate.isEnabled()) {
            scheduleRetry(plugin);
            return;
        }
        try {
            // The class is loaded through BellGate's own class loader, which can see BellGate's
            // classes.
            Class<?> hooks = Class.forName("pl.evtara.bellgate.vip.VipEcosystemHooks", true, bellGate.getClass().getClassLoader());
            SyncOrchestrator orchestrator = plugin.getSyncOrchestrator();
            Consumer<UUID> onChanged = orchestrator::notifyPlayerChanged;
            Consumer<UUID> onGranted = orchestrator::notifyVipGranted;
            Consumer<UUID> onRevoked = orchestrator::notifyVipRevoked;
            // Each hook receives the key belllp and a consumer bound to one orchestrator method.
            // The target methods are static, hence invoke(null, ...).
            hooks.getMethod("registerOnce", String.class, Consumer.class).invoke(null, "belllp", onChanged);
            hooks.getMethod("registerGrantedOnce", String.class, Consumer.class).invoke(null, "belllp", onGranted);
            hooks.getMethod("registerRevokedOnce", String.class, Consumer.class).invoke(null, "belllp", onRevoked);
            hooked = true;
            plugin.getLogger().info("BellGate VIP hooks registered (BellLP hub: change/grant/revoke).");
        } catch (ReflectiveOperationException ex) {
            // Logged only on the first failure, not once per retry. An InvocationTargetException
            // thrown by a hook method also ends up here.
            if (attempts == 0) {
                plugin.getLogger().log(Level.INFO, "BellGate VIP bridge not ready: " + ex.getMessage());
            }
            scheduleRetry(plugin);
        }
    }

    private static void scheduleRetry(BellLP plugin) {
        if (hooked || gaveUp) {
            return;
        }
        attempts++;
        // Example: the first failed register sets attempts to 1; the 15th failure reaches 15 and
        // stops without scheduling again.
        if (attempts >= MAX_ATTEMPTS) {
            gaveUp = true;
            // The final message tells apart BellGate not being installed from BellGate being
            // installed but never hooked.
            if (Bukkit.getPluginManager().getPlugin("BellGate") == null) {
                plugin.getLogger().info("BellGate not installed — VIP lifecycle via BellGate disabled.");
            } else {
                plugin.getLogger().info("BellGate VIP bridge gave up after " + MAX_ATTEMPTS + " attempts.");
            }
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> register(plugin), RETRY_TICKS);
    }
}
