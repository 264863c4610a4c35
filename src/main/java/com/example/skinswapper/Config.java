/*
 * Each setting is a public field that starts at its default, and the constructor reads the JSON
 * file over those defaults. save() writes every field back as one object that replaces the whole
 * file. Errors on read or write only reach the log. A file that is bad or missing leaves the
 * defaults in use, and a failed write keeps the in-memory values but loses them at the next start.
 */
package com.example.skinswapper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, persisted as skinswapper.json in the Fabric config folder.
 */
public class Config {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("skinswapper.json");

    public int port = SkinSwapperClient.DEFAULT_PORT;
    public String password = "";
    public boolean allowRemote = false;
    public boolean autoRespawn = false;
    public int respawnDelayMs = 0;
    public boolean autoAcceptResourcePack = true;
    public String cmdItemName = "{name}";
    public String cmdLoreShop = "Shop: {category}";
    public String cmdLoreId = "ID: {id}";
    public String cmdLoreRemove = "Right-click to remove";

    /**
     * Because the constructor loads, a new Config already holds the file's values. Without a file,
     * every field keeps its default.
     */
    public Config() { load(); }

    /**
     * Writes all fields, not only the ones that changed. If writing fails, a warning is logged and
     * the fields are left as they are.
     */
    public synchronized void save() {
        JsonObject o = new JsonObject();
        o.addProperty("port", port);
        o.addProperty("password", password);
        o.addProperty("allowRemote", allowRemote);
        o.addProperty("autoRespawn", autoRespawn);
        o.addProperty("respawnDelayMs", respawnDelayMs);
        o.addProperty("autoAcceptResourcePack", autoAcceptResourcePack);
        o.addProperty("cmdItemName", cmdItemName);
        o.addProperty("cmdLoreShop", cmdLoreShop);
        o.addProperty("cmdLoreId", cmdLoreId);
        o.addProperty("cmdLoreRemove", cmdLoreRemove);
        try {
            Files.writeString(file, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not write config file {}: {}", file, e.getMessage());
        }
    }

    private void load() {
        try {
            // When there is no file yet, the defaults stay and nothing is written until save() is
            // called.
            if (!Files.exists(file)) return;
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Every key is optional, so a file that lacks some keys still loads. A value that
            // cannot be read as the field's type throws and stops the load at that key: earlier
            // keys are applied and later ones keep their defaults. A root that is not an object
            // leaves every default.
            if (o.has("port")) port = o.get("port").getAsInt();
            if (o.has("password")) password = o.get("password").getAsString();
            if (o.has("allowRemote")) allowRemote = o.get("allowRemote").getAsBoolean();
            if (o.has("autoRespawn")) autoRespawn = o.get("autoRespawn").getAsBoolean();
            if (o.has("respawnDelayMs")) respawnDelayMs = o.get("respawnDelayMs").getAsInt();
            if (o.has("autoAcceptResourcePack")) autoAcceptResourcePack = o.get("autoAcceptResourcePack").getAsBoolean();
            if (o.has("cmdItemName")) cmdItemName = o.get("cmdItemName").getAsString();
            if (o.has("cmdLoreShop")) cmdLoreShop = o.get("cmdLoreShop").getAsString();
            if (o.has("cmdLoreId")) cmdLoreId = o.get("cmdLoreId").getAsString();
            if (o.has("cmdLoreRemove")) cmdLoreRemove = o.get("cmdLoreRemove").getAsString();
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not read config file {}: {}", file, e.getMessage());
        }
    }
}
