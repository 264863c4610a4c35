/*
 * Keeps an in-memory JSON array of category objects, each with a "name" and a "heads" array, and
 * rewrites the whole file after each successful change. Every public method is synchronized. Each
 * looks up its category by exact name through findCategory or indexOf, changes the array in place,
 * then calls save. Failed lookups or invalid input return false without writing. Readers get only
 * a deep copy from categories().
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
 * Persists the "skin shop": named categories, each holding a set of saved
 * heads.
 */
public class ShopStore {
    private final Path file;
    /**
     * Starts empty and is replaced only if load finds a "categories" array.
     */
    private JsonArray categories = new JsonArray();

    public ShopStore() {
        this.file = FabricLoader.getInstance().getConfigDir().resolve("skinswapper-shop.json");
        load();
    }

    /** Deep copy so callers cannot modify the stored state. */
    public synchronized JsonArray categories() { return categories.deepCopy(); }

    public synchronized boolean addCategory(String name) {
        // Names are trimmed before the duplicate check and storage, so " Hats " is refused when
        // "Hats" exists. Later lookups match the exact stored string, without trimming.
        if (blank(name) || findCategory(name.trim()) != null) return false;
        JsonObject c = new JsonObject();
        c.addProperty("name", name.trim());
        c.add("heads", new JsonArray());
        categories.add(c);
        save();
        return true;
    }

    public synchronized boolean renameCategory(String name, String newName) {
        // The old name is matched exactly, untrimmed.
        JsonObject c = findCategory(name);
        if (c == null || blank(newName)) return false;
        // Renaming a category to its own current name is allowed, because the match is the same
        // object.
        if (findCategory(newName.trim()) != null && findCategory(newName.trim()) != c) return false;
        c.addProperty("name", newName.trim());
        save();
        return true;
    }

    public synchronized boolean deleteCategory(String name) {
        int idx = indexOf(name);
        if (idx < 0) return false;
        categories.remove(idx);
        save();
        return true;
    }

    /**
     * dir is an offset: -1 swaps with the previous entry and +1 with the next. Example: moving the
     * first of three with -1 gives to = -1 and is refused.
     */
    public synchronized boolean moveCategory(String name, int dir) {
        int idx = indexOf(name);
        int to = idx + dir;
        if (idx < 0 || to < 0 || to >= categories.size()) return false;
        JsonElement a = categories.get(idx);
        JsonElement b = categories.get(to);
        categories.set(idx, b);
        categories.set(to, a);
        save();
        return true;
    }

    /** Add a head (deduped by its "value") to the named category. */
    public synchronized boolean addHead(String category, JsonObject head) {
        JsonObject c = findCategory(category);
        if (c == null) return false;
        String value = str(head, "value");
        if (value == null || value.isBlank()) return false;
        JsonArray heads = c.getAsJsonArray("heads");
        for (var el : heads) {
            // A duplicate value counts as success, but nothing is saved.
            if (value.equals(str(el.getAsJsonObject(), "value"))) return true; // already there
        }
        // Only these five keys are copied, and absent ones become empty strings, so extra caller
        // data is dropped.
        JsonObject h = new JsonObject();
        h.addProperty("name", nvl(str(head, "name")));
        h.addProperty("value", value);
        h.addProperty("texture", nvl(str(head, "texture")));
        h.addProperty("uuid", nvl(str(head, "uuid")));
        h.addProperty("id", nvl(str(head, "id")));
        heads.add(h);
        save();
        return true;
    }

    public synchronized boolean removeHead(String category, String value) {
        JsonObject c = findCategory(category);
        if (c == null || value == null) return false;
        JsonArray heads = c.getAsJsonArray("heads");
        // Removes only the first head with a matching value.
        for (int i = 0; i < heads.size(); i++) {
            if (value.equals(str(heads.get(i).getAsJsonObject(), "value"))) {
                heads.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    private JsonObject findCategory(String name) {
        if (name == null) return null;
        for (var el : categories) {
            JsonObject c = el.getAsJsonObject();
            if (name.equals(str(c, "name"))) return c;
        }
        return null;
    }

    private int indexOf(String name) {
        for (int i = 0; i < categories.size(); i++) {
            if (name != null && name.equals(str(categories.get(i).getAsJsonObject(), "name"))) return i;
        }
        return -1;
    }

    private void save() {
        JsonObject o = new JsonObject();
        // The live array is serialized directly, so no copy is needed.
        o.add("categories", categories);
        try {
            Files.writeString(file, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not write shop file {}: {}", file, e.getMessage());
        }
    }

    private void load() {
        try {
            if (!Files.exists(file)) return;
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("categories") && o.get("categories").isJsonArray()) {
                categories = o.getAsJsonArray("categories");
            }
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not read shop file {}: {}", file, e.getMessage());
        }
    }

    private static String str(JsonObject o, String k) {
        // Missing or non-primitive entries yield null, and numbers come back as strings.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }
    private static String nvl(String s) { return s == null ? "" : s; }
    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
}
