package com.example.skinswapper;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_746;

/**
 * Respawns the player after the set delay from the death, while the toggle is on and the web server runs.
 */
public final class AutoRespawn {
    /** When the player died; -1 while alive, 0 once the respawn is requested. */
    private static long diedAt = -1;

    private AutoRespawn() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            class_746 player = client.field_1724;
            if (player == null || !player.method_29504()) {
                diedAt = -1;
                return;
            }
            long now = System.currentTimeMillis();
            if (diedAt < 0) diedAt = now;
            Config cfg = SkinSwapperClient.config();
            if (diedAt == 0 || !cfg.autoRespawn || !SkinSwapperClient.server().isRunning()
                    || now - diedAt < cfg.respawnDelayMs) return;
            diedAt = 0;
            player.method_7331();
            client.method_1507(null);
        });
    }
}
