package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's DrawContext: keeps the texts drawn, for the launcher to print. */
public final class class_332 {
    public final List<String> texts = new ArrayList<>();

    public void method_27534(class_327 renderer, class_2561 text, int x, int y, int color) { texts.add(text.method_10851()); }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) { texts.add(text.method_10851()); }
}
