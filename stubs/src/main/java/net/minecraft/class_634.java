package net.minecraft;

/** Stand-in for Minecraft's ClientPlayNetworkHandler: prints each command sent to the server. */
public final class class_634 {
    public void method_45730(String command) { System.out.println("[command sent] /" + command); }
}
