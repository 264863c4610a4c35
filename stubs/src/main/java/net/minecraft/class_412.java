package net.minecraft;

/** Stand-in for Minecraft's ConnectScreen: joins the server at once and prints it. */
public final class class_412 {
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
                                    boolean quickPlay, Object cookieStorage) {
        client.server = info;
        System.out.println("[connect] " + address + " (resource packs: " + info.method_2990() + ")");
        client.method_1507(null);
    }
}
