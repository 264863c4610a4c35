package com.example.skinswapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The whole heads catalogue in memory, fetched category by category in the background and
 * refreshed when over a day old. A failed refresh keeps the old catalogue.
 */
public class HeadsCatalog {
    private static final String[] CATEGORIES = {"alphabet", "animals", "blocks", "decoration", "food-drinks",
            "humans", "humanoid", "miscellaneous", "monsters", "plants"};
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private final HeadsProxy proxy;
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private volatile List<Entry> heads;
    private volatile long updated;
    private volatile String error;

    /** A head as the API answers it, with its category and the lower-cased name and tags to search. */
    private record Entry(String category, String text, JsonObject head) {}

    public HeadsCatalog(HeadsProxy proxy) { this.proxy = proxy; }

    public boolean isReady() { return heads != null; }

    public boolean isRefreshing() { return refreshing.get(); }

    /** Starts a refresh when nothing is loaded yet or the catalogue is over a day old. */
    public void ensureFresh() {
        if (heads == null || System.currentTimeMillis() - updated > MAX_AGE_MS) refreshAsync();
    }

    /** Fetches every category on a background thread, unless a refresh already runs. */
    public void refreshAsync() {
        if (!refreshing.compareAndSet(false, true)) return;
        Thread t = new Thread(this::refresh, "SkinSwapper heads catalogue");
        t.setDaemon(true);
        t.start();
    }

    private void refresh() {
        try {
            List<Entry> all = new ArrayList<>();
            for (String category : CATEGORIES) {
                for (JsonElement el : proxy.fetch(category)) {
                    JsonObject h = el.getAsJsonObject();
                    String name = str(h, "name");
                    String value = str(h, "value");
                    JsonObject head = new JsonObject();
                    head.addProperty("name", name);
                    head.addProperty("value", value);
                    head.addProperty("texture", Textures.skinUrlFromValue(value));
                    head.addProperty("uuid", str(h, "uuid"));
                    head.addProperty("id", str(h, "id"));
                    head.addProperty("category", category);
                    String text = (name + " " + str(h, "tags")).toLowerCase(Locale.ROOT);
                    all.add(new Entry(category, text, head));
                }
            }
            updated = System.currentTimeMillis();
            heads = all;
            error = null;
        } catch (Exception e) {
            error = e.toString();
            SkinSwapperClient.LOGGER.warn("Could not load the heads catalogue: {}", e.toString());
        } finally {
            refreshing.set(false);
        }
    }

    /** At most limit heads of the category ("all" for every one) whose name or tags hold the query. */
    public JsonArray search(String category, String query, int limit) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        List<Entry> list = heads;
        if (list == null) return out;
        for (Entry e : list) {
            if (out.size() >= limit) break;
            if (("all".equals(category) || e.category().equals(category)) && e.text().contains(q)) out.add(e.head());
        }
        return out;
    }

    public JsonObject status() {
        List<Entry> list = heads;
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("ready", list != null);
        o.addProperty("refreshing", isRefreshing());
        o.addProperty("count", list == null ? 0 : list.size());
        o.addProperty("updated", updated);
        JsonArray categories = new JsonArray();
        for (String c : CATEGORIES) categories.add(c);
        o.add("categories", categories);
        if (error != null) o.addProperty("error", error);
        return o;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }
}
