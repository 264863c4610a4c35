/*
 * Tests the mod end to end: it boots the client once through Main.boot, drives it with Main.input
 * lines, and talks to the mod's web server over real HTTP on one free local port. Before each test
 * the server is restarted without a password, which also reads a fresh page token, and the config,
 * player and screen are reset. Output printed by the client, such as connects, sent commands and
 * browser opens, is captured into one buffer that out() reads and clears. Config, history, shop
 * and catalogue state carries over between tests, so assertions avoid depending on counts that
 * other tests change.
 */
package com.example.skinswapper;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.OnlineServices;

/** The mod's jobs, run as the game runs it: the stand-in client, its entrypoints and the web server over HTTP. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SkinSwapperTest {
    /**
     * Receives everything the client prints to System.out once boot swaps the stream in.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String TEXTURES = "http://textures.minecraft.net/texture/";
    private static class_310 client;
    /**
     * Taken right after boot, before any test opens or closes a screen.
     */
    private static class_437 firstScreen;
    private static int port;
    private static String token;

    @BeforeAll
    static void boot() throws Exception {
        Path dir = FabricLoader.getInstance().getConfigDir();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order lists children before their folders, so files are deleted before the
            // folders that hold them; the config folder itself is kept, so Config starts from its
            // defaults.
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
        // Port 0 lets the OS pick a free port; the socket is closed at once so the mod's server
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Autoflush is on, so each println lands in OUT before the test reads it.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        client = Main.boot();
        firstScreen = client.field_1755;
    }

    @BeforeEach
    void startServer() throws Exception {
        start("", false);
        Config cfg = SkinSwapperClient.config();
        cfg.autoRespawn = false;
        cfg.autoAcceptResourcePack = true;
        // The player may still be dead from an earlier test.
        client.field_1724.dead = false;
        client.method_1507(null);
        // A tick with the player alive lets AutoRespawn clear its recorded death time.
        client.tick();
        // Drops the output of the setup steps, so out() shows only what the test itself causes.
        OUT.reset();
    }

    private static void start(String password, boolean lan) throws Exception {
        SkinSwapperClient.server().stop();
        SkinSwapperClient.server().start(port, password, lan);
        // With a password set, GET / answers 401, so the token from the last passwordless start is
        // kept.
        if (password.isEmpty()) {
            // The served page holds the token as TOKEN = '<hex>'; POSTs must send it back in
            // X-SkinSwapper-Token.
            Matcher m = Pattern.compile("TOKEN = '([0-9a-f]+)'").matcher(call("GET", "/", null, null).body());
            assertTrue(m.find());
            token = m.group(1);
        }
    }

    private static HttpResponse<String> call(String method, String path, String body, String header) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The header is given as "Name: value" and split at the first colon; the value is trimmed,
        // so "X-SkinSwapper-Token: abc" sends abc.
        if (header != null) req.header(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject get(String path) throws Exception {
        return JsonParser.parseString(call("GET", path, null, null).body()).getAsJsonObject();
    }

    /**
     * Always sends the current token, so the answer is expected to be a JSON object.
     */
    private static JsonObject post(String path, String body) throws Exception {
        return JsonParser.parseString(call("POST", path, body, "X-SkinSwapper-Token: " + token).body()).getAsJsonObject();
    }

    /**
     * Reading also clears the buffer, so two calls never see the same output twice.
     */
    private static String out() {
        String s = OUT.toString(StandardCharsets.UTF_8);
        OUT.reset();
        return s;
    }

    /**
     * The tick runs the client's tick listeners, so the line takes effect before the test checks
     * anything.
     */
    private static void input(String line) {
        Main.input(client, line);
        client.tick();
    }

    /** The catalogue's heads for a search, once it is loaded. */
    private static JsonArray search(String category, String q) throws Exception {
        // The catalogue loads in the background; this waits up to 100 × 50 ms = 5 s for any head
        // to appear before running the real search.
        for (int i = 0; i < 100 && get("/api/heads?category=all&q=").getAsJsonArray("heads").isEmpty(); i++) Thread.sleep(50);
        return get("/api/heads?category=" + category + "&q=" + q).getAsJsonArray("heads");
    }

    private static JsonObject head(String name) throws Exception {
        return search("all", name).get(0).getAsJsonObject();
    }

    @Test
    void modLoadsWithItsKeyAndConfigScreen() {
        assertInstanceOf(SkinSwapperConfigScreen.class, firstScreen);
        assertEquals("key.skinswapper.run_commands", KeyBindingHelper.REGISTERED.get(0).translationKey);
    }

    @Test
    void configScreenStartsTheServerAndKeepsItsSettings() {
        SkinSwapperClient.server().stop();
        client.method_1507(new SkinSwapperModMenu().getModConfigScreenFactory().create(new class_442()));
        input("type Port " + port);
        input("click Auto-respawn");
        input("type Respawn delay 250");
        input("click Start server");
        assertTrue(SkinSwapperClient.server().isRunning());
        input("click Open in browser");
        // Clicking Open in browser prints the URL it would open, so the test checks the printed
        // line.
        assertTrue(out().contains("[browser opens] http://127.0.0.1:" + port + "/"));
        // A new Config reads what the screen saved, so these checks prove the settings reached
        // disk.
        Config saved = new Config();
        assertEquals(port, saved.port);
        assertTrue(saved.autoRespawn);
        assertEquals(250, saved.respawnDelayMs);
        input("click Stop server");
        assertFalse(SkinSwapperClient.server().isRunning());
        input("click Done");
        assertInstanceOf(class_442.class, client.field_1755);
    }

    @Test
    void configScreenRefusesBadPortsAndLanWithoutPassword() {
        SkinSwapperClient.server().stop();
        client.method_1507(new SkinSwapperConfigScreen(new class_442()));
        for (String[] c : new String[][] {{"type Port", "enter a port"}, {"type Port 80", "port must be 1024-65535"},
                {"click LAN access", "Set a password before enabling LAN access."}}) {
            input(c[0]);
            // For the LAN case a valid port is typed after the click, so only the missing password
            // can block the start.
            if (c[0].startsWith("click")) input("type Port " + port);
            input("click Start server");
            // Has the launcher print the screen's texts, where the error message shows.
            input("screen");
            assertTrue(out().contains(c[1]), c[1]);
            assertFalse(SkinSwapperClient.server().isRunning());
        }
    }

    @Test
    void pageCarriesTheTokenAndPostsNeedIt() throws Exception {
        // The page must carry a real token and not the placeholder.
        assertFalse(call("GET", "/", null, null).body().contains("__SKINSWAPPER_TOKEN__"));
        assertEquals(200, call("POST", "/api/history/clear", null, "X-SkinSwapper-Token: " + token).statusCode());
        assertEquals(403, call("POST", "/api/history/clear", null, "X-SkinSwapper-Token: wrong").statusCode());
        assertEquals(403, call("POST", "/api/history/clear", null, null).statusCode());
        // /api/apply takes only POST.
        assertEquals(405, call("GET", "/api/apply", null, null).statusCode());
    }

    @Test
    void passwordGuardsEveryPage() throws Exception {
        start("secret", true);
        assertEquals(401, call("GET", "/", null, null).statusCode());
        assertEquals(401, call("GET", "/api/history", null, null).statusCode());
        // Only the password is checked here: the user name "any" is accepted.
        String basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("any:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, call("GET", "/api/history", null, basic).statusCode());
    }

    @Test
    void headsSearchByCategoryAndQuery() throws Exception {
        JsonObject cow = head("cow");
        assertEquals("Cow", cow.get("name").getAsString());
        assertEquals(cow.get("texture").getAsString(), Textures.skinUrlFromValue(cow.get("value").getAsString()));
        assertEquals(2, search("monsters", "").size());
        // The query is lower-cased before matching, so FARM finds the heads whose name or tags
        // hold farm.
        assertEquals(2, search("all", "FARM").size());
        assertEquals(0, search("monsters", "farm").size());
        JsonObject status = get("/api/catalog/status");
        assertTrue(status.get("ready").getAsBoolean());
        assertEquals(12, status.get("count").getAsInt());
    }

    @Test
    void failedRefreshKeepsTheCatalogue() throws Exception {
        search("all", "");
        String api = System.getProperty("skinswapper.headsApi");
        // Nothing listens on port 1, so every category fetch of the refresh fails; the heads API
        // URL is read on each fetch, so the change applies at once.
        System.setProperty("skinswapper.headsApi", "http://127.0.0.1:1/none");
        try {
            assertTrue(post("/api/catalog/refresh", null).get("ok").getAsBoolean());
            // Waits up to 5 s for the background refresh to end.
            for (int i = 0; i < 100 && get("/api/catalog/status").get("refreshing").getAsBoolean(); i++) Thread.sleep(50);
            JsonObject status = get("/api/catalog/status");
            // The failed refresh left the 12 heads loaded before and only recorded the error.
            assertEquals(12, status.get("count").getAsInt());
            assertTrue(status.has("error"));
        } finally {
            System.setProperty("skinswapper.headsApi", api);
        }
    }

    /**
     * OrderAnnotation runs annotated methods first, so this test runs before every other one.
     */
    @Test
    @Order(1)
    void applyWearsTheHeadSavesTheMainSkinFirstAndReconnects() throws Exception {
        String before = get("/api/original").get("currentTexture").getAsString();
        // Joining a server first gives the apply something to reconnect to.
        input("join 127.0.0.1:25565");
        JsonObject pig = head("pig");
        JsonObject answer = post("/api/apply", pig.toString());
        assertTrue(answer.get("message").getAsString().contains("Reconnecting"));
        JsonObject original = get("/api/original");
        assertTrue(original.get("hasOriginal").getAsBoolean());
        assertEquals(pig.get("texture").getAsString(), original.get("currentTexture").getAsString());
        assertEquals("Pig", get("/api/history").getAsJsonArray("entries").get(0).getAsJsonObject().get("name").getAsString());
        client.tick();
        // The reconnect happens on the next tick; with autoAcceptResourcePack on, the new
        // connection uses ENABLED.
        assertTrue(out().contains("[disconnect] from 127.0.0.1:25565\n[connect] 127.0.0.1:25565 (resource packs: ENABLED)"));
        // Puts the previous skin back so later tests start from it.
        post("/api/restore", null);
        assertEquals(before, get("/api/original").get("currentTexture").getAsString());
    }

    @Test
    void applyRefusesHeadsWithoutASkin() throws Exception {
        assertEquals(400, call("POST", "/api/apply", "{}", "X-SkinSwapper-Token: " + token).statusCode());
        // Valid Base64 JSON but with no textures.SKIN.url, so no skin URL can be read from it.
        String noSkin = Base64.getEncoder().encodeToString("{\"textures\":{}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(400, call("POST", "/api/apply", "{\"value\":\"" + noSkin + "\"}", "X-SkinSwapper-Token: " + token).statusCode());
        assertNull(Textures.skinUrlFromValue("abc"));
        assertNull(Textures.skinUrlFromValue(noSkin));
    }

    @Test
    void reconnectKeepsTheServersPackPolicyWhenNotAutoAccepting() throws Exception {
        SkinSwapperClient.config().autoAcceptResourcePack = false;
        input("join 127.0.0.1:25566");
        post("/api/apply", head("fox").toString());
        client.tick();
        // With auto-accept off, the reconnect keeps the server's own pack setting, printed as
        // PROMPT.
        assertTrue(out().contains("[disconnect] from 127.0.0.1:25566\n[connect] 127.0.0.1:25566 (resource packs: PROMPT)"));
    }

    @Test
    void mainSkinIsSavedAndRestored() throws Exception {
        assertTrue(post("/api/save-main", null).get("ok").getAsBoolean());
        String main = get("/api/original").get("currentTexture").getAsString();
        post("/api/apply", head("cake").toString());
        assertNotEquals(main, get("/api/original").get("currentTexture").getAsString());
        assertTrue(post("/api/restore", null).get("ok").getAsBoolean());
        assertEquals(main, get("/api/original").get("currentTexture").getAsString());
    }

    @Test
    void historyKeepsOneEntryPerValueNewestFirst() throws Exception {
        post("/api/history/clear", null);
        // A is added twice with the same value, so the history holds two entries, with A moved
        // back to the front.
        for (String name : new String[] {"A", "B", "A"}) {
            post("/api/history/add", "{\"name\":\"" + name + "\",\"value\":\"" + OnlineServices.value(TEXTURES + name) + "\"}");
        }
        JsonArray entries = get("/api/history").getAsJsonArray("entries");
        assertEquals(2, entries.size());
        assertEquals("A", entries.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(TEXTURES + "A", entries.get(0).getAsJsonObject().get("texture").getAsString());
        post("/api/history/clear", null);
        assertTrue(get("/api/history").getAsJsonArray("entries").isEmpty());
    }

    @Test
    void shopKeepsCategoriesOfHeads() throws Exception {
        // New categories go to the end: after these adds, the move of S2 by -1 and the rename the
        // tail reads S2, S3.
        for (String c : new String[] {"S1", "S2"}) post("/api/shop", "{\"action\":\"addCategory\",\"name\":\"" + c + "\"}");
        post("/api/shop", "{\"action\":\"addHead\",\"category\":\"S1\",\"head\":" + head("cow") + "}");
        post("/api/shop", "{\"action\":\"moveCategory\",\"name\":\"S2\",\"dir\":-1}");
        post("/api/shop", "{\"action\":\"renameCategory\",\"name\":\"S1\",\"newName\":\"S3\"}");
        JsonArray shop = get("/api/shop").getAsJsonArray("categories");
        // Categories left by other tests stay, so positions are counted from the end.
        int s2 = shop.size() - 2;
        assertEquals("S2", shop.get(s2).getAsJsonObject().get("name").getAsString());
        JsonObject s3 = shop.get(s2 + 1).getAsJsonObject();
        assertEquals("S3", s3.get("name").getAsString());
        String cow = s3.getAsJsonArray("heads").get(0).getAsJsonObject().get("value").getAsString();
        post("/api/shop", "{\"action\":\"removeHead\",\"category\":\"S3\",\"value\":\"" + cow + "\"}");
        // Deleting S2 leaves S3 last, now empty after its cow was removed.
        assertTrue(post("/api/shop", "{\"action\":\"deleteCategory\",\"name\":\"S2\"}").get("ok").getAsBoolean());
        JsonArray after = get("/api/shop").getAsJsonArray("categories");
        assertEquals(shop.size() - 1, after.size());
        assertTrue(after.get(after.size() - 1).getAsJsonObject().getAsJsonArray("heads").isEmpty());
    }

    @Test
    void shopRefusesBlankAndDuplicateNamesAndUnknownActions() throws Exception {
        post("/api/shop", "{\"action\":\"addCategory\",\"name\":\"Dup\"}");
        assertFalse(post("/api/shop", "{\"action\":\"addCategory\",\"name\":\"Dup\"}").get("ok").getAsBoolean());
        assertFalse(post("/api/shop", "{\"action\":\"addCategory\",\"name\":\"  \"}").get("ok").getAsBoolean());
        assertEquals(400, call("POST", "/api/shop", "{\"action\":\"sell\"}", "X-SkinSwapper-Token: " + token).statusCode());
    }

    @Test
    void commandItemSettingsAreSaved() throws Exception {
        post("/api/commands", "{\"cmdLoreId\":\"#{id}\"}");
        assertEquals("#{id}", get("/api/commands").get("cmdLoreId").getAsString());
        // A new Config reads the file, so the setting was saved as well as kept in memory.
        assertEquals("#{id}", new Config().cmdLoreId);
    }

    @Test
    void hotkeySendsTheSetCommandsOnce() throws Exception {
        assertEquals(400, call("POST", "/api/arm", "{\"commands\":[]}", "X-SkinSwapper-Token: " + token).statusCode());
        // Arming needs at least one command; an empty list was refused with 400 just above.
        post("/api/arm", "{\"commands\":[\"/say one\",\"say two\"],\"label\":\"Cow\"}");
        input("key");
        // The command without a slash is sent as /say two, and both are sent in order before the
        // action-bar line.
        assertEquals("[command sent] /say one\n[command sent] /say two\n[action bar] SkinSwapper: ran 2 command(s) for Cow\n", out());
        input("key");
        // The first press took the commands, so a second press finds none set.
        assertTrue(out().contains("no commands set"));
    }

    @Test
    void autoRespawnWaitsTheDelayAndOnlyWhileTheServerRuns() throws Exception {
        Config cfg = SkinSwapperClient.config();
        cfg.autoRespawn = true;
        cfg.respawnDelayMs = 300;
        // The tick after the death records its time; 350 ms later is past the 300 ms delay.
        input("die");
        assertTrue(client.field_1724.method_29504());
        Thread.sleep(350);
        client.tick();
        assertFalse(client.field_1724.method_29504());
        assertNull(client.field_1755);
        // This tick sees the player alive and resets the death time, so the next death is timed
        // from scratch.
        SkinSwapperClient.server().stop();
        client.tick();
        input("die");
        Thread.sleep(350);
        client.tick();
        // Past the delay but with the server stopped, the player stays dead.
        assertTrue(client.field_1724.method_29504());
    }
}
