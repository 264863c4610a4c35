package com.example.skinswapper;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Reconnects to the current server by leaving it and re-running the
 * standard connect flow.
 */
public final class Reconnector {
    private Reconnector() {}

    /**
     * True whenever method_1558 returns a non-null entry.
     */
    public static boolean isOnServer() {
        return class_310.method_1551().method_1558() != null;
    }

    /** Schedule a reconnect to the current server on the client thread. */
    public static void scheduleReconnect() {
        class_310 client = class_310.method_1551();
        // The entry is read when the task runs on the client thread, not when it is scheduled. If
        // it is gone by then, nothing happens.
        client.execute(() -> {
            class_642 current = client.method_1558();
            if (current == null) return;

            // Copy the server entry before disconnecting.
            class_642 target = new class_642(current.field_3752, current.field_3761, class_642.class_8678.field_45611);
            // With autoAcceptResourcePack on, the copy gets field_3768 in place of the current
            // entry's own setting.
            target.method_2995(SkinSwapperClient.config().autoAcceptResourcePack
                    ? class_642.class_643.field_3768
                    : current.method_2990());

            class_639 address = class_639.method_2950(current.field_3761);
            // Leave the server, returning to the title screen.
            client.method_76795(new class_442(), false);
            // Runs after the leave call above and connects using the copied entry and the address
            // parsed before leaving.
            class_412.method_36877(new class_442(), client, address, target, false, null);
        });
    }
}
