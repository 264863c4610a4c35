/*
 * Builds a screen whose port, password and LAN-access choices stay in widgets and the allowRemote
 * field until Start validates them, saves them to Config and starts the web server with them. The
 * auto-respawn toggle and the delay field write to Config immediately. After any state change,
 * updateButtons refreshes labels and per-widget flags from the server's running state. The render
 * method re-reads that state and the status text each frame.
 */
package com.example.skinswapper;

import java.net.URI;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * In-game configuration screen, reachable via ModMenu. Lets the user set the
 * port + optional password and start/stop the web server without touching
 * config files.
 */
public class SkinSwapperConfigScreen extends class_437 {
    private final class_437 parent;

    private class_342 portField;
    private class_342 passwordField;
    private class_342 delayField;

    private class_4185 accessButton;
    private class_4185 startButton;
    private class_4185 stopButton;
    private class_4185 openButton;
    private class_4185 autoRespawnButton;

    /**
     * Copied from config in the init method and written back only by a successful onStart.
     */
    private boolean allowRemote;
    /**
     * Message drawn under the delay field; an empty string draws nothing.
     */
    private String status = "";

    public SkinSwapperConfigScreen(class_437 parent) {
        super(class_2561.method_43470("SkinSwapper"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // A 200-pixel column is centred on the screen. For a 400-wide screen, cx = 200 and x =
        // 100.
        int cx = this.field_22789 / 2;
        int x = cx - 100;
        int y = this.field_22790 / 4 - 16;

        Config cfg = SkinSwapperClient.config();
        allowRemote = cfg.allowRemote;

        portField = new class_342(this.field_22793, x, y + 14, 200, 20, class_2561.method_43470("Port"));
        portField.method_1852(Integer.toString(cfg.port));
        // The five-character limit and digit-only filter mean parsePort only sees digits, and the
        // range is checked there.
        portField.method_1880(5);
        portField.method_1890(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        method_37063(portField);

        passwordField = new class_342(this.field_22793, x, y + 54, 200, 20, class_2561.method_43470("Password"));
        passwordField.method_1852(cfg.password);
        passwordField.method_1880(64);
        // The hint is shown only when no password is stored yet.
        passwordField.method_1887(cfg.password.isEmpty() ? "leave blank for none" : null);
        method_37063(passwordField);

        // Flips only the local flag, which is not persisted until Start succeeds.
        accessButton = class_4185.method_46430(class_2561.method_43470(""), b -> {
            allowRemote = !allowRemote;
            updateButtons();
        }).method_46434(x, y + 84, 200, 20).method_46431();
        method_37063(accessButton);

        startButton = class_4185.method_46430(class_2561.method_43470("Start server"), b -> onStart())
                .method_46434(x, y + 108, 98, 20).method_46431();
        method_37063(startButton);

        stopButton = class_4185.method_46430(class_2561.method_43470("Stop server"), b -> onStop())
                .method_46434(x + 102, y + 108, 98, 20).method_46431();
        method_37063(stopButton);

        openButton = class_4185.method_46430(class_2561.method_43470("Open in browser"), b -> onOpen())
                .method_46434(x, y + 132, 200, 20).method_46431();
        method_37063(openButton);

        // --- auto-respawn toggle ---
        autoRespawnButton = class_4185.method_46430(class_2561.method_43470(""), b -> {
            Config c = SkinSwapperClient.config();
            c.autoRespawn = !c.autoRespawn;
            c.save();
            updateButtons();
        }).method_46434(x, y + 160, 200, 20).method_46431();
        method_37063(autoRespawnButton);

        // --- respawn delay (ms) ---
        delayField = new class_342(this.field_22793, x, y + 194, 200, 20, class_2561.method_43470("Respawn delay"));
        // At most seven digits keeps the value at or below 9,999,999, well inside int, so parseInt
        // below cannot overflow.
        delayField.method_1880(7);
        delayField.method_1890(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        delayField.method_1852(Integer.toString(cfg.respawnDelayMs));
        delayField.method_1887(cfg.respawnDelayMs == 0 ? "0 = instant" : null);
        // Saves on every edit. Clearing the field stores 0.
        delayField.method_1863(text -> {
            Config c = SkinSwapperClient.config();
            c.respawnDelayMs = text.isEmpty() ? 0 : Integer.parseInt(text);
            c.save();
        });
        method_37063(delayField);

        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
                .method_46434(x, y + 240, 200, 20).method_46431());

        // Needed once at setup because the LAN and auto-respawn buttons were created with empty
        // labels.
        updateButtons();
    }

    private void onStart() {
        try {
            Config cfg = SkinSwapperClient.config();
            int port = parsePort();
            String password = passwordField.method_1882();
            // Remote access with a blank password is refused before anything is saved; a password
            // of only spaces counts as blank.
            if (allowRemote && password.isBlank()) {
                status = "Set a password before enabling LAN access.";
                updateButtons();
                return;
            }
            // Config is saved before start, so these settings persist even if starting the server
            // throws.
            cfg.port = port;
            cfg.password = password;
            cfg.allowRemote = allowRemote;
            cfg.save();
            SkinSwapperClient.server().start(cfg.port, cfg.password, cfg.allowRemote);
            status = "Running at " + SkinSwapperClient.server().getUrl()
                    + (cfg.password.isBlank() ? "" : "  (password on)");
        } catch (Exception e) {
            // Validation errors end up here too. For example, port 80 shows "Could not start: port
            // must be 1024-65535".
            status = "Could not start: " + e.getMessage();
        }
        updateButtons();
    }

    private void onStop() {
        SkinSwapperClient.server().stop();
        status = "Stopped.";
        updateButtons();
    }

    private void onOpen() {
        // The status is set without calling updateButtons, and render picks it up on the next
        // frame.
        if (!SkinSwapperClient.server().isRunning()) {
            status = "Start the server first.";
            return;
        }
        class_156.method_668().method_673(URI.create(SkinSwapperClient.server().getUrl()));
    }

    private int parsePort() {
        String text = portField.method_1882().trim();
        if (text.isEmpty()) throw new IllegalArgumentException("enter a port");
        int port = Integer.parseInt(text);
        // Ports below 1024 are rejected along with values above 65535.
        if (port < 1024 || port > 65535) throw new IllegalArgumentException("port must be 1024-65535");
        return port;
    }

    private void updateButtons() {
        boolean running = SkinSwapperClient.server().isRunning();
        // Start and the LAN toggle take the opposite flag to Stop and Open, so each pair follows
        // the running state in opposite directions.
        startButton.field_22763 = !running;
        stopButton.field_22763 = running;
        openButton.field_22763 = running;
        accessButton.field_22763 = !running;
        accessButton.method_25355(class_2561.method_43470("LAN access: " + (allowRemote ? "ON" : "off (this PC only)")));

        autoRespawnButton.method_25355(class_2561.method_43470("Auto-respawn on death: "
                + (SkinSwapperClient.config().autoRespawn ? "ON" : "off")));

        // The port and password fields get the same flag as Start, tying them to a stopped server.
        portField.method_1888(!running);
        passwordField.method_1888(!running);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        // Title and server state sit 40 and 26 pixels above the quarter-height mark, and each
        // field label sits 11 pixels above its field.
        context.method_27534(this.field_22793, this.field_22785, cx, this.field_22790 / 4 - 40, 0xFFFFFF);

        boolean running = SkinSwapperClient.server().isRunning();
        class_2561 state = class_2561.method_43470(running ? "Server: RUNNING" : "Server: stopped");
        context.method_27534(this.field_22793, state, cx, this.field_22790 / 4 - 26, running ? 0x55FF55 : 0xAAAAAA);

        context.method_27535(this.field_22793, class_2561.method_43470("Port"),
                portField.method_46426(), portField.method_46427() - 11, 0xAAAAAA);
        context.method_27535(this.field_22793, class_2561.method_43470("Web password (blank = no login)"),
                passwordField.method_46426(), passwordField.method_46427() - 11, 0xAAAAAA);
        context.method_27535(this.field_22793, class_2561.method_43470("Respawn delay (ms, 0 = instant)"),
                delayField.method_46426(), delayField.method_46427() - 11, 0xAAAAAA);
        context.method_27534(this.field_22793,
                class_2561.method_43470("auto-respawn only runs while the server is on"), cx, delayField.method_46427() + 24, 0x888888);

        // Drawn 70 pixels below the delay field, clear of the auto-respawn note at 24.
        if (!status.isEmpty()) {
            context.method_27534(this.field_22793, class_2561.method_43470(status), cx, delayField.method_46427() + 70, 0xFFFF55);
        }
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
}
