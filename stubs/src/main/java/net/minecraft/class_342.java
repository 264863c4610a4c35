package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** Stand-in for Minecraft's TextFieldWidget. */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> predicate = s -> true;
    private Consumer<String> listener;
    public boolean editable = true;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, message);
    }

    public void method_1852(String text) {
        if (!predicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (listener != null) listener.accept(this.text);
    }

    public String method_1882() { return text; }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public void method_1890(Predicate<String> predicate) { this.predicate = predicate; }

    public void method_1863(Consumer<String> listener) { this.listener = listener; }

    /**
     * Suggestions are ignored in this stub, while Minecraft's text field draws them after the
     * typed text.
     */
    public void method_1887(String suggestion) {}

    public void method_1888(boolean editable) { this.editable = editable; }
}
