package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity: alive or dead, and what the player is shown. */
public final class class_746 {
    public final class_634 field_3944;
    public boolean dead;

    public class_746(class_634 networkHandler) { this.field_3944 = networkHandler; }

    public boolean method_29504() { return dead; }

    public void method_7331() {
        dead = false;
        System.out.println("[respawn] requested");
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "[chat] ") + message.method_10851());
    }
}
