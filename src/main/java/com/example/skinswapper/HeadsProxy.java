package com.example.skinswapper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * HTTP client of the heads database (minecraft-heads.com's API, or the URL in the system
 * property skinswapper.headsApi).
 */
public class HeadsProxy {
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** The heads of one category: a JSON array of {name, uuid, value, tags, id}. */
    public JsonArray fetch(String category) throws IOException, InterruptedException {
        String base = System.getProperty("skinswapper.headsApi", "https://minecraft-heads.com/scripts/api.php");
        URI uri = URI.create(base + "?cat=" + URLEncoder.encode(category, StandardCharsets.UTF_8) + "&tags=true");
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) throw new IOException("heads database answered " + res.statusCode());
        return JsonParser.parseString(res.body()).getAsJsonArray();
    }
}
