/*
 * Holds the history as one JSON array in memory. The array is loaded from skinswapper-history.json
 * when the store is constructed and rewritten in full after each add or clear. The public methods
 * are synchronized, and the private save runs only from inside them or the constructor. list()
 * hands out a copy, so the stored array changes only under the lock.
 */
package com.example.skinswapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists the heads worn or added to the history, newest first, one entry per texture value.
 */
public class HistoryStore {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("skinswapper-history.json");
    private JsonArray entries = new JsonArray();

    public HistoryStore() { load(); }

    /** Deep copy so callers cannot modify the stored state. */
    public synchronized JsonArray list() { return entries.deepCopy(); }

    /** Puts the head on top; an entry with the same value moves there. */
    public synchronized void add(String name, String value, String texture, String uuid, String id) {
        JsonObject h = new JsonObject();
        h.addProperty("name", name == null ? "" : name);
        h.addProperty("value", value);
        h.addProperty("texture", texture);
        h.addProperty("uuid", uuid);
        h.addProperty("id", id);
        JsonArray next = new JsonArray();
        next.add(h);
        // Drops any earlier entry with the same value. For example, entries [A, B, C] and a new
        // head with B's value become [new, A, C]. Entries that have no value field are kept.
        for (JsonElement el : entries) {
            JsonElement v = el.getAsJsonObject().get("value");
            if (v == null || !value.equals(v.getAsString())) next.add(el);
        }
        entries = next;
        save();
    }

    public synchronized void clear() {
        entries = new JsonArray();
        save();
    }

    private void save() {
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        try {
            Files.writeString(file, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not write history file {}: {}", file, e.getMessage());
        }
    }

    private void load() {
        try {
            if (!Files.exists(file)) return;
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("entries") && o.get("entries").isJsonArray()) {
                // When the entries key is missing or is not an array, the history starts empty.
                // The array is taken as it is, without checking each entry.
                entries = o.getAsJsonArray("entries");
            }
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not read history file {}: {}", file, e.getMessage());
        }
    }
}
