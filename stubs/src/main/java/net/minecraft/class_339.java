/*
 * Position is fixed here; Minecraft's widget also has a size and position setters.
 */
package net.minecraft;

/** Stand-in for Minecraft's ClickableWidget: position, message and the active flag. */
public abstract class class_339 {
    private final int x;
    private final int y;
    private class_2561 message;
    public boolean field_22763 = true;

    protected class_339(int x, int y, class_2561 message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public class_2561 method_25369() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }
}
