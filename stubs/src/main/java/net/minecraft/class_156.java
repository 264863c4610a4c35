package net.minecraft;

import java.net.URI;

/** Stand-in for Minecraft's Util: opening a URL prints what the browser would open. */
public final class class_156 {
    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    public static final class class_158 {
        public void method_673(URI uri) { System.out.println("[browser opens] " + uri); }
    }
}
