package com.example.skinswapper;

import java.util.List;

/**
 * The commands set from the web page, waiting for the hotkey to send them once.
 */
public final class ArmedCommands {
    private static Armed armed;

    private ArmedCommands() {}

    record Armed(List<String> commands, String label) {}

    /** Replaces whatever is set. */
    public static synchronized void arm(List<String> commands, String label) {
        armed = new Armed(List.copyOf(commands), label);
    }

    /** The set commands and label, or null when none are set; either way nothing stays set. */
    static synchronized Armed take() {
        Armed a = armed;
        armed = null;
        return a;
    }
}
