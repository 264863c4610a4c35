/*
 * Holds one skin URL and variant in memory and mirrors them to a JSON file in the Fabric config
 * folder. The constructor reads the file once through load, and save later overwrites it with both
 * values. All public access is synchronized on the instance.
 */
package com.example.skinswapper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Remembers the original skin (URL and variant) so it can be restored later.
 *
 * Persisted as skinswapper-main-skin.json in the Fabric config folder so it
 * survives restarts.
 */
public class OriginalSkinStore {
    /**
     * Resolved once per instance, so load and save always use the same path.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("skinswapper-main-skin.json");

    private String url;
    private String variant;

    public OriginalSkinStore() { load(); }

    /**
     * A null or blank URL both count as no stored skin.
     */
    public synchronized boolean has() { return url != null && !url.isBlank(); }
    public synchronized String url() { return url; }
    /**
     * Falls back to "classic" when the file had no "variant" key or save was given null.
     */
    public synchronized String variant() { return variant == null ? "classic" : variant; }

    /**
     * The fields are updated before the write, so memory keeps the new values even if writing the
     * file fails.
     */
    public synchronized void save(String url, String variant) {
        this.url = url;
        this.variant = variant;
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("variant", variant);
        try {
            Files.writeString(file, o.toString(), StandardCharsets.UTF_8);
            SkinSwapperClient.LOGGER.info("Saved main skin to {}", file);
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not write main-skin file {}: {}", file, e.getMessage());
        }
    }

    private void load() {
        try {
            if (!Files.exists(file)) return;
            // A non-object top level throws and is caught below. A missing key just leaves its
            // field null.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("url")) url = o.get("url").getAsString();
            if (o.has("variant")) variant = o.get("variant").getAsString();
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not read main-skin file {}: {}", file, e.getMessage());
        }
    }
}
