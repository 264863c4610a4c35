package net.minecraft;

/** Stand-in for Minecraft's TextRenderer: nothing is rendered here. */
public final class class_327 {
}
