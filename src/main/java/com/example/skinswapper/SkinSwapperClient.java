/*
 * Client entry point that creates one shared Config and WebServer when the class loads and exposes
 * them to other classes. Initialization only registers the auto-respawn and hotkey handlers. The
 * web server is started later from the config screen.
 */
package com.example.skinswapper;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkinSwapperClient implements ClientModInitializer {
    public static final String MOD_ID = "skinswapper";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final int DEFAULT_PORT = 7654;

    private static final Config CONFIG = new Config();
    private static final WebServer SERVER = new WebServer();

    @Override
    public void onInitializeClient() {
        AutoRespawn.register();
        Hotkeys.register();
        LOGGER.info("SkinSwapper loaded. Open Mod Menu -> SkinSwapper to start the web server.");
    }

    public static WebServer server() { return SERVER; }

    public static Config config() { return CONFIG; }
}
