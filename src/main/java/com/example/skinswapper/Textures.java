package com.example.skinswapper;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the skin URL out of a head's texture value (Base64 of the textures JSON).
 */
public final class Textures {
    private Textures() {}

    /** The value's textures.SKIN.url, or null when it is not Base64 JSON with a skin URL. */
    public static String skinUrlFromValue(String value) {
        try {
            String json = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures")
                    .getAsJsonObject("SKIN").get("url").getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
