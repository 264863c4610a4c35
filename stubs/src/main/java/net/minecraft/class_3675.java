package net.minecraft;

/** Stand-in for Minecraft's InputUtil: the key type and the one key code the mod uses. */
public final class class_3675 {
    public static final int field_32025 = 75;

    public enum class_307 { field_1668 }
}
