package net.minecraft;

/** Stand-in for Minecraft's KeyBinding: counts presses until they are taken. */
public final class class_304 {
    public final String translationKey;
    private int presses;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
    }

    /** Host side: the player presses the key. */
    public synchronized void press() { presses++; }

    public synchronized boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }
}
