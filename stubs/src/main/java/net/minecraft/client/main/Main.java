package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_746;
import stubs.OnlineServices;

/**
 * Stand-in for the game's launcher with Fabric and Mod Menu: sets up the client and the online
 * stand-in, runs the mod's entrypoints from fabric.mod.json, opens its config screen, ticks 20
 * times a second and takes the player's input as lines on stdin.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        class_310 client = boot();
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            // A tick that throws is printed and the loop goes on, whereas Minecraft stops with a
            // crash report.
            try {
                client.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
        System.out.println("Input: screen | click <label> | type <field label> <text> | key | die | join <host:port> | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String input = line.trim();
            client.execute(() -> input(client, input));
        }
        System.exit(0);
    }

    /** Sets up the client and the online stand-in, runs the mod's entrypoints and opens its config screen. */
    public static class_310 boot() throws Exception {
        OnlineServices online = OnlineServices.start();
        System.getProperties().putIfAbsent("skinswapper.servicesApi", online.url());
        System.getProperties().putIfAbsent("skinswapper.headsApi", online.url() + "/scripts/api.php");
        class_310 client = new class_310(new class_320("Player", OnlineServices.TOKEN));
        client.field_1724 = new class_746(new class_634());
        client.method_1507(new class_442());
        JsonObject entrypoints;
        try (InputStream mod = Main.class.getResourceAsStream("/fabric.mod.json")) {
            entrypoints = JsonParser.parseString(new String(mod.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Each entrypoint is created by class name through its public no-argument constructor and
        // run in the listed order. Fabric also accepts other entrypoint forms, which this stub
        // does not.
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("modmenu")) {
            client.method_1507(((ModMenuApi) create(name)).getModConfigScreenFactory().create(client.field_1755));
        }
        return client;
    }

    /** One line of the player's input, run on the game thread. */
    public static void input(class_310 client, String line) {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        class_437 screen = client.field_1755;
        switch (parts[0]) {
            case "screen" -> print(screen);
            case "click" -> {
                class_4185 button = find(screen, class_4185.class, label -> label.startsWith(rest));
                if (button == null || !button.field_22763) System.out.println("No active button " + rest);
                else button.method_25306();
            }
            case "type" -> {
                // The label must be followed by a space or end the input. For example, "type Name
                // Steve" sets the field labelled Name to "Steve", cut after the label's length
                // plus one, and "type Name" clears it.
                class_342 field = find(screen, class_342.class, label -> rest.startsWith(label + " ") || rest.equals(label));
                if (field == null || !field.editable) System.out.println("No editable field in " + rest);
                else field.method_1852(rest.substring(Math.min(rest.length(), field.method_25369().method_10851().length() + 1)));
            }
            // One press is queued on every registered binding, not just one of them.
            case "key" -> KeyBindingHelper.REGISTERED.forEach(class_304::press);
            case "die" -> {
                client.field_1724.dead = true;
                client.method_1507(new class_437(class_2561.method_43470("You Died!")) {});
                System.out.println("[death] You Died!");
            }
            case "join" -> class_412.method_36877(screen, client, class_639.method_2950(rest),
                    new class_642("Server", rest, class_642.class_8678.field_45611), false, null);
            default -> System.out.println("Unknown input: " + line);
        }
    }

    private static Object create(JsonElement className) {
        try {
            return Class.forName(className.getAsString()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    private static <T extends class_339> T find(class_437 screen, Class<T> type, Predicate<String> label) {
        if (screen == null) return null;
        for (class_339 widget : screen.children()) {
            if (type.isInstance(widget) && label.test(widget.method_25369().method_10851())) return type.cast(widget);
        }
        return null;
    }

    private static void print(class_437 screen) {
        if (screen == null) {
            System.out.println("== in game, no screen");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0);
        System.out.println("== " + screen.title().method_10851());
        context.texts.forEach(text -> System.out.println("  " + text));
        for (class_339 widget : screen.children()) {
            String label = widget.method_25369().method_10851();
            if (widget instanceof class_342 field) {
                System.out.println("  field " + label + ": " + field.method_1882() + (field.editable ? "" : " (locked)"));
            } else {
                System.out.println("  button [" + label + "]" + (widget.field_22763 ? "" : " (inactive)"));
            }
        }
    }
}
