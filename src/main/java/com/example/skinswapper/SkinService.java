/*
 * Both calls build their request through request(), which joins the base URL and the path and adds
 * the session's bearer token at call time. setSkin posts the variant and URL as JSON. It turns the
 * reply into a Result message and never throws to its caller. getActiveSkin reads the profile and
 * returns the first skin whose state is ACTIVE.
 */
package com.example.skinswapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import net.minecraft.class_310;

/**
 * Changes and reads the account's skin through the Minecraft profile API (or the URL in the
 * system property skinswapper.servicesApi), signed in with the game session's access token.
 */
public class SkinService {
    public record Result(boolean ok, String message) {}

    public record ActiveSkin(String url, String variant) {}

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public Result setSkin(String url, String variant) {
        JsonObject body = new JsonObject();
        body.addProperty("variant", variant);
        body.addProperty("url", url);
        try {
            HttpResponse<String> res = http.send(request("/minecraft/profile/skins")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any 2xx status counts as success, for example 200 or 204. A 401 gives "refused the
            // change (HTTP 401)".
            if (res.statusCode() / 100 == 2) return new Result(true, "Skin changed.");
            return new Result(false, "The skin service refused the change (HTTP " + res.statusCode() + ").");
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not change the skin: {}", e.toString());
            return new Result(false, "Could not reach the skin service: " + e.getMessage());
        }
    }

    /** The account's active skin with its variant lower-cased, or null on any failure. */
    public ActiveSkin getActiveSkin() {
        try {
            HttpResponse<String> res = http.send(request("/minecraft/profile").GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return null;
            // A profile without a skins array, or a skin that lacks state, url or variant, throws
            // here. The catch logs it and null is returned.
            for (JsonElement el : JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonArray("skins")) {
                JsonObject skin = el.getAsJsonObject();
                if ("ACTIVE".equals(skin.get("state").getAsString())) {
                    return new ActiveSkin(skin.get("url").getAsString(),
                            skin.get("variant").getAsString().toLowerCase(Locale.ROOT));
                }
            }
        } catch (Exception e) {
            SkinSwapperClient.LOGGER.warn("Could not read the current skin: {}", e.toString());
        }
        // Also reached when no skin is ACTIVE.
        return null;
    }

    private static HttpRequest.Builder request(String path) {
        String base = System.getProperty("skinswapper.servicesApi", "https://api.minecraftservices.com");
        // The token is read from the client singleton on every request, so the client must exist
        // before either call.
        return HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + class_310.method_1551().method_1548().method_1674());
    }
}
