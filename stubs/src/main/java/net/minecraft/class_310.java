package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/** Stand-in for Minecraft's MinecraftClient: session, player, screen, server entry and the tick loop. */
public final class class_310 {
    private static class_310 instance;

    private final class_320 session;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    class_642 server;
    public class_746 field_1724;
    public class_437 field_1755;

    public class_310(class_320 session) {
        this.session = session;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_320 method_1548() { return session; }

    public class_642 method_1558() { return server; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: one game tick, the queued tasks first. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        // Screens always get a size of 427 by 240 in this stub, unlike Minecraft, which uses the
        // window's scaled size.
        if (screen != null) screen.method_25423(this, 427, 240);
    }

    public void method_76795(class_437 screen, boolean transferring) {
        System.out.println("[disconnect] from " + (server == null ? "nothing" : server.field_3761));
        server = null;
        method_1507(screen);
    }
}
