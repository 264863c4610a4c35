/*
 * Serves two JSON endpoints on a free loopback port: a token-checked profile whose one skin a POST
 * replaces, and a heads search over a fixed table.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Stand-in for the online services, on loopback: the Minecraft profile API (the account's skin,
 * bearer token required) and the heads database (a small table of heads by category).
 */
public final class OnlineServices {
    public static final String TOKEN = "stand-in-access-token";
    private static final String TEXTURES = "http://textures.minecraft.net/texture/";
    /** category, name, tags, texture id. */
    private static final String[][] HEADS = {
        {"animals", "Cow", "cow,farm,mob", "c5a9cd58d4c67bccc8fb1f5f756a2d381c9ffac2924b7f4cb71aa9fa13fb5c"},
        {"animals", "Pig", "pig,farm,mob", "621668ef7cb79dd9c22ce3d1f3f4cb6e2559893b6df4a469514e667c16aa4"},
        {"animals", "Fox", "fox,forest", "d8954a42e69e0881ae6d24d4281459c144a0d5a968aed35d6d3d73a3c65d26a"},
        {"animals", "Panda", "panda,bamboo", "d188c980aacfa94cf33088512b1b9517ba826b154d4cafc262aff6977be8a"},
        {"blocks", "Grass Block", "grass,dirt", "349c63bc508723328a19e597f40862d27ad5c1d545663ac24466582f568d9"},
        {"blocks", "Oak Log", "wood,oak,log", "2d4296b333d25319af3f33051797f9e6d821cd19a014fb7137beb86a4e9e96"},
        {"blocks", "TNT", "tnt,explosive,red", "c3af75a2b4b0e2c0e4e1e1b5ec6e4b1f1c7f1e9a5d3b2c7e8f9a0b1c2d3e4f5"},
        {"food-drinks", "Cake", "cake,sweet,food", "f9136514f342e7c5208a1422506a866158ef84d2b249220139e8bbf6032b7"},
        {"food-drinks", "Apple", "apple,fruit,red", "cbb311f3ba1c07c3d1147cd210d81fe11fd8ae9e3db212a0fa748946c3633"},
        {"food-drinks", "Coffee", "coffee,cup,drink", "7a6e8c2f1d3b5a4c9e0f2b7d6a1c3e5f8b9d0a2c4e6f8a1b3c5d7e9f0a2b4c6"},
        {"monsters", "Creeper", "creeper,green,mob", "f4254838c33ea227ffca223dddaabfe0b0215f70da649e944477f44370ca6952"},
        {"monsters", "Zombie", "zombie,undead,mob", "56fc854bb84cf4b7697297973e02b79bc10698460b51a639c60e5e417734e11"},
    };

    private final HttpServer server;
    private String skinUrl = TEXTURES + "1a4af718455d4aab528e7a61f86fa25e6a369d1768dcb13f7df319a713eb810b";
    private String skinVariant = "CLASSIC";

    private OnlineServices() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/minecraft/profile", this::profile);
        server.createContext("/scripts/api.php", this::heads);
        server.start();
    }

    /** Starts the stand-in on a free loopback port. */
    public static OnlineServices start() throws IOException { return new OnlineServices(); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The Base64 texture value of a skin URL, as the heads database gives it. */
    public static String value(String url) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void profile(HttpExchange ex) throws IOException {
        if (!("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/minecraft/profile/skins") && ex.getRequestMethod().equals("POST")) {
            JsonObject in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!in.has("url")) {
                send(ex, 400, "{\"error\":\"url missing\"}");
                return;
            }
            skinUrl = in.get("url").getAsString();
            skinVariant = in.has("variant") ? in.get("variant").getAsString().toUpperCase() : "CLASSIC";
        } else if (!path.equals("/minecraft/profile")) {
            send(ex, 404, "{\"error\":\"Not found\"}");
            return;
        }
        JsonObject skin = new JsonObject();
        skin.addProperty("state", "ACTIVE");
        skin.addProperty("url", skinUrl);
        skin.addProperty("variant", skinVariant);
        JsonArray skins = new JsonArray();
        skins.add(skin);
        JsonObject profile = new JsonObject();
        // The name is always "Player" and the response carries only name and skins, unlike the
        // real profile API, which returns the account's own name, its id and its capes.
        profile.addProperty("name", "Player");
        profile.add("skins", skins);
        send(ex, 200, profile.toString());
    }

    private void heads(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        JsonArray out = new JsonArray();
        for (int i = 0; i < HEADS.length; i++) {
            String[] h = HEADS[i];
            // A category matches only when the query begins with "cat=<category>&", so a request
            // whose whole query is "cat=animals" gets an empty array.
            if (query == null || !query.startsWith("cat=" + h[0] + "&")) continue;
            JsonObject head = new JsonObject();
            head.addProperty("name", h[1]);
            head.addProperty("uuid", UUID.nameUUIDFromBytes(h[1].getBytes(StandardCharsets.UTF_8)).toString());
            head.addProperty("value", value(TEXTURES + h[3]));
            head.addProperty("tags", h[2]);
            head.addProperty("id", Integer.toString(i + 1));
            out.add(head);
        }
        send(ex, 200, out.toString());
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
