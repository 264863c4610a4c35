/*
 * Runs a small HTTP server on a fixed pool of four threads that serves files bundled under /web
 * and a JSON API for head search, skin changes, a saved main skin, history, armed commands, shop
 * categories and command item settings. start binds the socket, registers one handler per path
 * prefix, optionally puts a Basic authenticator on every context, and makes a fresh token; stop
 * undoes all of it. Each route that changes state checks the X-SkinSwapper-Token header through
 * requireToken, and the browser gets that token only by its substitution into index.html when that
 * page is served. All handlers use the store fields shared by this instance and answer through
 * sendBytes.
 */
package com.example.skinswapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local web UI. Serves the page from the mod jar and exposes a small JSON API for
 * head search, skin changes, history, commands and the shop. Bound to loopback by default
 * (only this computer can reach it); "allow LAN" binds to all interfaces so other devices
 * on the network can use it. Optional HTTP Basic password.
 */
public class WebServer {

    /**
     * These objects are created once per WebServer and are not reset by stop, so history, shop and
     * main-skin state outlive a stop/start cycle of the same instance; the catalogue is built on
     * the same proxy.
     */
    private final HeadsProxy heads = new HeadsProxy();
    private final HeadsCatalog catalog = new HeadsCatalog(heads);
    private final SkinService skins = new SkinService();
    private final OriginalSkinStore originalStore = new OriginalSkinStore();
    private final HistoryStore historyStore = new HistoryStore();
    private final ShopStore shopStore = new ShopStore();
    /**
     * Used only by newToken.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Doubles as the running flag: start returns early while it is set and stop clears it.
     */
    private HttpServer server;
    private ExecutorService pool;
    private int port;
    private boolean allowRemote;
    /**
     * Replaced on every start and set to null by stop; while it is null, requireToken rejects
     * every request.
     */
    private String token;

    public synchronized boolean isRunning() {
        return server != null;
    }

    public synchronized int getPort() {
        return port;
    }

    /** The URL the UI can be opened at, handling LAN vs localhost. */
    public synchronized String getUrl() {
        String host = allowRemote ? lanAddress() : "127.0.0.1";
        return "http://" + host + ":" + port + "/";
    }

    /**
     * Does nothing if already running, so a new port, password or LAN setting takes effect only
     * after stop.
     */
    public synchronized void start(int port, String password, boolean allowRemote) throws IOException {
        if (server != null) {
            return;
        }
        this.port = port;
        this.allowRemote = allowRemote;
        this.token = newToken();

        // The port-only constructor binds the wildcard address (all interfaces); otherwise only
        // the loopback address is bound.
        InetSocketAddress bind = allowRemote
                ? new InetSocketAddress(port)
                : new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        // A backlog of 0 asks for the system default queue length.
        HttpServer s = HttpServer.create(bind, 0);

        List<HttpContext> contexts = new ArrayList<>();
        // HttpServer picks the context with the longest matching prefix, so /api/history/add beats
        // /api/history, and "/" catches everything else, including unknown /api paths, which then
        // reach handleStatic and get a 404.
        contexts.add(s.createContext("/api/heads", this::handleHeads));
        contexts.add(s.createContext("/api/catalog/status", this::handleCatalogStatus));
        contexts.add(s.createContext("/api/catalog/refresh", this::handleCatalogRefresh));
        contexts.add(s.createContext("/api/apply", this::handleApply));
        contexts.add(s.createContext("/api/restore", this::handleRestore));
        contexts.add(s.createContext("/api/save-main", this::handleSaveMain));
        contexts.add(s.createContext("/api/original", this::handleOriginal));
        contexts.add(s.createContext("/api/history", this::handleHistory));
        contexts.add(s.createContext("/api/history/add", this::handleHistoryAdd));
        contexts.add(s.createContext("/api/history/clear", this::handleHistoryClear));
        contexts.add(s.createContext("/api/commands", this::handleCommands));
        contexts.add(s.createContext("/api/arm", this::handleArm));
        contexts.add(s.createContext("/api/shop", this::handleShop));
        contexts.add(s.createContext("/", this::handleStatic));

        // A null or blank password turns Basic auth off entirely.
        boolean gated = password != null && !password.isBlank();
        if (gated) {
            Authenticator auth = new BasicAuthenticator("SkinSwapper") {
                @Override
                public boolean checkCredentials(String username, String pwd) {
                    // The username is ignored: any name with the right password passes.
                    return constantTimeEquals(password, pwd);
                }
            };
            for (HttpContext c : contexts) {
                c.setAuthenticator(auth);
            }
        }

        // At most four requests run at once; a slow skin call holds one of these threads until it
        // finishes.
        pool = Executors.newFixedThreadPool(4);
        s.setExecutor(pool);
        s.start();
        // Assigned only after s.start returns, so if create or start throws, isRunning stays
        // false.
        this.server = s;
        SkinSwapperClient.LOGGER.info("SkinSwapper web server started on {} (password {})",
                getUrl(), gated ? "ON" : "off");
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        // A delay of 0 stops without waiting for open exchanges, and shutdownNow interrupts any
        // handler still running.
        server.stop(0);
        server = null;
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        // A page loaded during the previous session holds the old token, so its POSTs get 403
        // after a restart until it is reloaded.
        token = null;
        SkinSwapperClient.LOGGER.info("SkinSwapper web server stopped.");
    }

    // ===== API =====

    private void handleHeads(HttpExchange ex) throws IOException {
        try {
            // Read-only, so it needs no token, only the GET method.
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                sendJson(ex, 405, "{\"ok\":false,\"message\":\"Use GET\"}");
                return;
            }
            Map<String, String> q = query(ex);
            String category = q.getOrDefault("category", "all");
            String search = q.getOrDefault("q", "");
            // ensureFresh is called before the readiness check; while the catalogue is not loaded
            // the reply is an empty list with syncing true, so the caller can tell "not loaded"
            // from "no matches".
            catalog.ensureFresh();
            JsonObject body = new JsonObject();
            body.addProperty("ok", true);
            if (!catalog.isReady()) {
                // Catalogue not loaded yet: empty result while it syncs.
                body.add("heads", new JsonArray());
                body.addProperty("syncing", true);
            } else {
                // Results are capped at 300 heads; syncing still reports a background refresh in
                // progress.
                body.add("heads", catalog.search(category, search, 300));
                body.addProperty("syncing", catalog.isRefreshing());
            }
            sendJson(ex, 200, body.toString());
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("heads search failed", e);
            sendJson(ex, 502, error("head search failed: " + e.getMessage()));
        }
    }

    private void handleCatalogStatus(HttpExchange ex) throws IOException {
        // Answers any method, with no token or try block.
        sendJson(ex, 200, catalog.status().toString());
    }

    private void handleCatalogRefresh(HttpExchange ex) throws IOException {
        try {
            // The order matters: a GET gets 405 before the token is checked, and each check has
            // already sent its reply when it returns false.
            if (!requirePost(ex) || !requireToken(ex)) return;
            // Returns without waiting, so this 200 means only that a refresh was started.
            catalog.refreshAsync();
            sendJson(ex, 200, "{\"ok\":true,\"message\":\"Refreshing the head catalogue…\"}");
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("catalog refresh failed", e);
            sendJson(ex, 500, error("Refresh failed: " + e.getMessage()));
        }
    }

    /** Apply a head texture value as the skin and record it in the history. */
    private void handleApply(HttpExchange ex) throws IOException {
        try {
            if (!requirePost(ex) || !requireToken(ex)) return;
            JsonObject in = readJsonBody(ex);
            // A non-primitive value makes getAsString throw, which the catch turns into a 500.
            String value = in.has("value") ? in.get("value").getAsString() : null;
            if (value == null || value.isBlank()) {
                sendJson(ex, 400, error("Missing head value."));
                return;
            }
            // An unusable texture is rejected with 400 before the account or the saved main skin
            // is touched.
            String skinUrl = Textures.skinUrlFromValue(value);
            if (skinUrl == null) {
                sendJson(ex, 400, error("That head has no usable skin texture."));
                return;
            }
            // Runs before setSkin, so the first apply records the skin the account had before any
            // head was worn, which handleRestore can return to later.
            captureMainSkinIfAbsent();
            // Heads are always applied with the classic variant.
            SkinService.Result result = skins.setSkin(skinUrl, "classic");
            // History is written only when the skin change succeeded.
            if (result.ok()) {
                String name = in.has("name") ? in.get("name").getAsString() : null;
                // When the body gives no texture, the resolved skin URL is stored; uuid and id
                // default to empty strings and name to null.
                String texture = in.has("texture") ? in.get("texture").getAsString() : skinUrl;
                String uuid = in.has("uuid") ? in.get("uuid").getAsString() : "";
                String id = in.has("id") ? in.get("id").getAsString() : "";
                historyStore.add(name, value, texture, uuid, id);
            }
            sendSkinResult(ex, result);
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("apply failed", e);
            sendJson(ex, 500, error("Apply failed: " + e.getMessage()));
        }
    }

    /** Restore the saved main skin. */
    private void handleRestore(HttpExchange ex) throws IOException {
        try {
            if (!requirePost(ex) || !requireToken(ex)) return;
            if (!originalStore.has()) {
                sendJson(ex, 400, error("No saved main skin yet. Use 'Save current as main' first."));
                return;
            }
            // Uses the stored variant, not the fixed classic one used for heads.
            SkinService.Result result = skins.setSkin(originalStore.url(), originalStore.variant());
            sendSkinResult(ex, result);
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("restore failed", e);
            sendJson(ex, 500, error("Restore failed: " + e.getMessage()));
        }
    }

    /** Remember the account's current skin as the main one. */
    private void handleSaveMain(HttpExchange ex) throws IOException {
        try {
            if (!requirePost(ex) || !requireToken(ex)) return;
            // Unlike captureMainSkinIfAbsent, this overwrites any main skin saved before; a null
            // active skin gives 502.
            SkinService.ActiveSkin active = skins.getActiveSkin();
            if (active == null) {
                sendJson(ex, 502, error("Couldn't read your current skin (needs the real launcher account)."));
                return;
            }
            originalStore.save(active.url(), active.variant());
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.addProperty("message", "Saved your current skin as your main.");
            sendJson(ex, 200, out.toString());
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("save-main failed", e);
            sendJson(ex, 500, error("Save failed: " + e.getMessage()));
        }
    }

    /** Report whether a main skin is saved + the current skin URL (for the UI status). */
    private void handleOriginal(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("hasOriginal", originalStore.has());
        // currentTexture and currentVariant are left out of the reply when the active skin can't
        // be read.
        SkinService.ActiveSkin active = skins.getActiveSkin();
        if (active != null) {
            out.addProperty("currentTexture", active.url());
            out.addProperty("currentVariant", active.variant());
        }
        sendJson(ex, 200, out.toString());
    }

    private void handleHistory(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("entries", historyStore.list());
        sendJson(ex, 200, out.toString());
    }

    private void handleHistoryAdd(HttpExchange ex) throws IOException {
        try {
            if (!requirePost(ex) || !requireToken(ex)) return;
            JsonObject in = readJsonBody(ex);
            String value = in.has("value") ? in.get("value").getAsString() : null;
            if (value == null || value.isBlank()) {
                sendJson(ex, 400, error("Missing head value."));
                return;
            }
            String name = in.has("name") ? in.get("name").getAsString() : null;
            // Unlike handleApply, a value without a usable texture is still accepted here, and the
            // fallback texture may then be null; the skin itself is not changed.
            String texture = in.has("texture") ? in.get("texture").getAsString() : Textures.skinUrlFromValue(value);
            String uuid = in.has("uuid") ? in.get("uuid").getAsString() : "";
            String id = in.has("id") ? in.get("id").getAsString() : "";
            historyStore.add(name, value, texture, uuid, id);
            sendJson(ex, 200, "{\"ok\":true,\"message\":\"Added to history.\"}");
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("history add failed", e);
            sendJson(ex, 500, error("Add failed: " + e.getMessage()));
        }
    }

    private void handleHistoryClear(HttpExchange ex) throws IOException {
        try {
            if (!requirePost(ex) || !requireToken(ex)) return;
            historyStore.clear();
            sendJson(ex, 200, "{\"ok\":true,\"message\":\"History cleared.\"}");
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("history clear failed", e);
            sendJson(ex, 500, error("Clear failed: " + e.getMessage()));
        }
    }

    private void handleArm(HttpExchange ex) throws IOException {
        try {
            if (!requirePost(ex) || !requireToken(ex)) return;
            JsonObject in = readJsonBody(ex);
            List<String> cmds = new ArrayList<>();
            // A missing or non-array commands field leaves the list empty, so {"commands":[]} and
            // {} both get 400; an element that is an object or array makes getAsString throw and
            // gives 500.
            if (in.has("commands") && in.get("commands").isJsonArray()) {
                JsonArray arr = in.getAsJsonArray("commands");
                for (int i = 0; i < arr.size(); i++) {
                    cmds.add(arr.get(i).getAsString());
                }
            }
            if (cmds.isEmpty()) {
                sendJson(ex, 400, error("No commands to set."));
                return;
            }
            // The label defaults to an empty string.
            String label = in.has("label") ? in.get("label").getAsString() : "";
            ArmedCommands.arm(cmds, label);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            // For three commands the message begins "3 command(s) set".
            out.addProperty("message", cmds.size() + " command(s) set — press your hotkey in game.");
            sendJson(ex, 200, out.toString());
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("arm failed", e);
            sendJson(ex, 500, error("Set commands failed: " + e.getMessage()));
        }
    }

    /** GET lists the shop categories; POST runs one shop action and returns the new state. */
    private void handleShop(HttpExchange ex) throws IOException {
        try {
            // Listing categories needs neither POST nor a token; any other method goes through
            // requirePost and gets 405.
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                JsonObject out = new JsonObject();
                out.addProperty("ok", true);
                out.add("categories", shopStore.categories());
                sendJson(ex, 200, out.toString());
                return;
            }
            if (!requirePost(ex) || !requireToken(ex)) return;
            JsonObject in = readJsonBody(ex);
            String action = strIn(in, "action");
            boolean ok;
            // A missing action is mapped to "" because switching on a null String throws; "" then
            // falls to the default 400.
            switch (action == null ? "" : action) {
                case "addCategory":
                    ok = shopStore.addCategory(strIn(in, "name"));
                    break;
                case "renameCategory":
                    ok = shopStore.renameCategory(strIn(in, "name"), strIn(in, "newName"));
                    break;
                case "deleteCategory":
                    ok = shopStore.deleteCategory(strIn(in, "name"));
                    break;
                case "moveCategory":
                    // dir defaults to 0 when absent; a non-numeric dir makes getAsInt throw and
                    // gives 500.
                    ok = shopStore.moveCategory(strIn(in, "name"), in.has("dir") ? in.get("dir").getAsInt() : 0);
                    break;
                case "removeHead":
                    ok = shopStore.removeHead(strIn(in, "category"), strIn(in, "value"));
                    break;
                case "addHead":
                    // When head is absent or not an object, ok is false and the store is not
                    // called.
                    ok = in.has("head") && in.get("head").isJsonObject()
                            && shopStore.addHead(strIn(in, "category"), in.getAsJsonObject("head"));
                    break;
                default:
                    sendJson(ex, 400, error("Unknown shop action."));
                    return;
            }
            // Failures still answer 200 with ok false, and every reply carries the current
            // category list.
            JsonObject out = new JsonObject();
            out.addProperty("ok", ok);
            out.add("categories", shopStore.categories());
            if (!ok) {
                out.addProperty("message",
                        "Couldn't do that (duplicate/blank name, missing category, or already added).");
            }
            sendJson(ex, 200, out.toString());
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("shop action failed", e);
            sendJson(ex, 500, error("Shop action failed: " + e.getMessage()));
        }
    }

    /**
     * Gives null for a missing key, a JSON null, an object or an array, so the store methods
     * receive null rather than an exception; {"name":5} gives "5".
     */
    private static String strIn(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    /** Reads (GET) or updates (POST) the command item settings in the config. */
    private void handleCommands(HttpExchange ex) throws IOException {
        try {
            Config cfg = SkinSwapperClient.config();
            // Any method other than POST only reads; POST checks the token and updates only the
            // fields present in the body, keeping the rest.
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                if (!requireToken(ex)) return;
                JsonObject in = readJsonBody(ex);
                if (in.has("cmdItemName")) {
                    cfg.cmdItemName = in.get("cmdItemName").getAsString();
                }
                if (in.has("cmdLoreRemove")) {
                    cfg.cmdLoreRemove = in.get("cmdLoreRemove").getAsString();
                }
                if (in.has("cmdLoreShop")) {
                    cfg.cmdLoreShop = in.get("cmdLoreShop").getAsString();
                }
                if (in.has("cmdLoreId")) {
                    cfg.cmdLoreId = in.get("cmdLoreId").getAsString();
                }
                // If a later getAsString throws, fields assigned before it stay changed in memory
                // but save is skipped, and the reply is 500.
                cfg.save();
            }
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.addProperty("cmdItemName", cfg.cmdItemName);
            out.addProperty("cmdLoreRemove", cfg.cmdLoreRemove);
            out.addProperty("cmdLoreShop", cfg.cmdLoreShop);
            out.addProperty("cmdLoreId", cfg.cmdLoreId);
            sendJson(ex, 200, out.toString());
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("commands config failed", e);
            sendJson(ex, 500, error("Commands config failed: " + e.getMessage()));
        }
    }

    /** After a successful skin change, reconnect to the server (if on one) so it shows. */
    private void sendSkinResult(HttpExchange ex, SkinService.Result result) throws IOException {
        // A failed change keeps the service's message unchanged and answers 502.
        String message = result.message();
        if (result.ok()) {
            if (Reconnector.isOnServer()) {
                Reconnector.scheduleReconnect();
                message += " Reconnecting to apply it…";
            } else {
                message += " Join a server to see it.";
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", result.ok());
        out.addProperty("message", message);
        sendJson(ex, result.ok() ? 200 : 502, out.toString());
    }

    /** Saves the current skin as the main one if none is saved yet. */
    private void captureMainSkinIfAbsent() {
        // Never overwrites a saved main skin; when the active skin can't be read nothing is saved
        // and the apply still goes ahead.
        if (originalStore.has()) {
            return;
        }
        SkinService.ActiveSkin active = skins.getActiveSkin();
        if (active != null) {
            originalStore.save(active.url(), active.variant());
        }
    }

    private void handleStatic(HttpExchange ex) throws IOException {
        // "/" maps to /index.html, and any path containing ".." is refused before lookup; /app.js
        // is read from the classpath resource /web/app.js.
        String path = ex.getRequestURI().getPath();
        if (path.equals("/")) {
            path = "/index.html";
        }
        if (path.contains("..")) {
            sendText(ex, 400, "Bad path");
            return;
        }
        String resource = "/web" + path;
        // The stream is closed by try-with-resources; a null stream means no such resource and
        // gives 404.
        try (InputStream in = WebServer.class.getResourceAsStream(resource)) {
            if (in == null) {
                sendText(ex, 404, "Not found: " + path);
                return;
            }
            byte[] bytes = in.readAllBytes();
            // The token is placed only into index.html, replacing every occurrence of the
            // placeholder; other files are served byte for byte.
            if (path.equals("/index.html")) {
                // Inject the per-session token so the page can send it with POSTs.
                String html = new String(bytes, StandardCharsets.UTF_8)
                        .replace("__SKINSWAPPER_TOKEN__", token == null ? "" : token);
                bytes = html.getBytes(StandardCharsets.UTF_8);
            }
            sendBytes(ex, 200, contentType(path), bytes);
        }
    }

    // ===== helpers =====

    private static Map<String, String> query(HttpExchange ex) {
        // Pairs without '=' are dropped and a repeated key keeps its last value;
        // "q=red%20wool&category=blocks&x" gives q "red wool" and category "blocks". URLDecoder
        // also turns '+' into a space.
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                map.put(k, v);
            }
        }
        return map;
    }

    private boolean requirePost(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            sendJson(ex, 405, error("Use POST"));
            return false;
        }
        return true;
    }

    /** Checks the per-session token header; answers 403 if it is missing or wrong. */
    private boolean requireToken(HttpExchange ex) throws IOException {
        // HttpServer's Headers looks names up case-insensitively, so any casing of the header name
        // is found.
        String header = ex.getRequestHeaders().getFirst("X-SkinSwapper-Token");
        if (token == null || header == null || !constantTimeEquals(token, header)) {
            sendJson(ex, 403, error("Bad or missing token."));
            return false;
        }
        return true;
    }

    private static JsonObject readJsonBody(HttpExchange ex) throws IOException {
        // A blank body becomes an empty object, so handlers see every field as missing; JSON that
        // is not an object, such as an array, makes getAsJsonObject throw, and malformed text
        // makes the parser throw, both ending in the caller's 500.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isBlank()) return new JsonObject();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        // A null message becomes "error", so the reply always has a message string.
        o.addProperty("message", msg == null ? "error" : msg);
        return o.toString();
    }

    /**
     * Anything else, such as a .png, is sent as application/octet-stream.
     */
    private static String contentType(String path) {
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        sendBytes(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        sendBytes(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // Set on every response, including index.html, so a reload always fetches the page with
        // the current token.
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // The length is always known up front; a length of 0, as for an empty file, makes
        // HttpServer use chunked encoding, which closing the stream ends.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A fresh random hex token per session. */
    private String newToken() {
        // 24 random bytes give 48 hex characters, high nibble first; the byte 0xA3 (-93) becomes
        // "a3", and the & 0xF mask removes the sign bits that the shift copies in from the
        // negative byte.
        byte[] buf = new byte[24];
        random.nextBytes(buf);
        StringBuilder sb = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static String lanAddress() {
        try {
            // Returns the first IPv4 private-range address of the first interface that is up, not
            // loopback and not virtual, in the order the system lists them; any exception, or no
            // match, falls back to 127.0.0.1.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    private static boolean constantTimeEquals(String a, String b) {
        // Strings of different lengths are rejected at once; both arguments must be non-null,
        // which requireToken ensures by checking the header first.
        if (a.length() != b.length()) {
            return false;
        }
        int diff = 0;
        // Every character pair is compared even after a difference is found, and one differing bit
        // is enough: "ab" against "ac" gives 'b' ^ 'c' = 1, so diff ends as 1 and the result is
        // false.
        for (int i = 0; i < a.length(); i++) {
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }
}
