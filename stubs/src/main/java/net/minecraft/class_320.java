/*
 * Keeps only a name and access token.
 */
package net.minecraft;

/** Stand-in for Minecraft's Session: the signed-in account. */
public final class class_320 {
    public final String username;
    private final String accessToken;

    public class_320(String username, String accessToken) {
        this.username = username;
        this.accessToken = accessToken;
    }

    public String method_1674() { return accessToken; }
}
