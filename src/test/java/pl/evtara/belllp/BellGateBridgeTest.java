/*
 * Checks that VIP grant and revoke commands reach the API's handlers. Before any handler is
 * registered a grant runs the built-in reconcile, and after one is registered each change calls
 * refreshPlayer and then the matching grant or revoke callback with the player's UUID.
 */
package pl.evtara.belllp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.belllp.api.BellLPAPI;
import pl.evtara.belllp.api.GroupSyncHandler;

/**
 * BellGate's VIP hooks reach BellLP (J21). Its own class, so the server is the first of its JVM:
 * the bridge hooks once a run.
 */
class BellGateBridgeTest {

    @TempDir
    Path dir;

    @Test
    void vipChangeGrantAndRevokeReachTheRegisteredHandlers() throws Exception {
        try (TestServer s = TestServer.started(dir)) {
            // The console line from the land plugin's reconcile shows the built-in refresh ran
            // because no handler was registered yet.
            assertTrue(s.run("join Alex", "bellgate vip grant Alex").contains("[INFO] [BellLandsPro] reconcileOverrides Alex"),
                    "without handlers a VIP change runs the built-in refresh");
            List<String> calls = new CopyOnWriteArrayList<>();
            s.call(() -> {
                BellLPAPI.get().registerSyncHandler(new GroupSyncHandler() {
                    @Override
                    public void refreshPlayer(UUID uuid) {
                        calls.add("refresh " + uuid);
                    }

                    @Override
                    public void onVipGranted(UUID uuid) {
                        calls.add("granted " + uuid);
                    }

                    @Override
                    public void onVipRevoked(UUID uuid) {
                        calls.add("revoked " + uuid);
                    }
                });
                return null;
            });
            String granted = s.run("bellgate vip grant Alex", "bellgate vip revoke Alex");
            // The console reports the UUID and a count of one handler, matching the single
            // registration above.
            assertTrue(granted.contains("VIP granted: 36532b5e-c442-3dbb-a24c-c7e55d0f979a — notifying 1 handlers."), granted);
            String id = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
            // Each VIP change gives two calls in order: refreshPlayer first, then onVipGranted or
            // onVipRevoked, all with the same UUID.
            assertEquals(List.of("refresh " + id, "granted " + id, "refresh " + id, "revoked " + id), calls);
        }
    }
}
