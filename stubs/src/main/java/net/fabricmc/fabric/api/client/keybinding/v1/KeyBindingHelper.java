package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

/** Stand-in for Fabric API's key binding registry; the launcher presses what is registered here. */
public final class KeyBindingHelper {
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are accepted here, unlike Fabric API, which throws when a binding is registered
     * twice.
     */
    public static class_304 registerKeyBinding(class_304 key) {
        REGISTERED.add(key);
        return key;
    }
}
