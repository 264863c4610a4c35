/*
 * Registers the key binding once. At the end of every client tick it consumes the queued presses
 * one at a time. For each press it takes the armed commands, sends them through the player's
 * network handler and reports the count on the action bar.
 */
package com.example.skinswapper;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_746;

/**
 * The mod's key (K by default): sends the commands set from the web page.
 */
public final class Hotkeys {
    private Hotkeys() {}

    public static void register() {
        class_304 key = KeyBindingHelper.registerKeyBinding(new class_304("key.skinswapper.run_commands",
                class_3675.class_307.field_1668, class_3675.field_32025, "category.skinswapper"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (key.method_1436()) {
                class_746 player = client.field_1724;
                // With no player, the press is used up but the armed commands stay for a later
                // press.
                if (player == null) continue;
                // take() empties the slot, so each Give runs only once. Pressing again shows the
                // no-commands message.
                ArmedCommands.Armed armed = ArmedCommands.take();
                if (armed == null) {
                    player.method_7353(class_2561.method_43470("SkinSwapper: no commands set. Use Give on the web page."), true);
                    continue;
                }
                for (String command : armed.commands()) {
                    // A leading slash is removed, so "/give @s stone" is sent as "give @s stone".
                    player.field_3944.method_45730(command.startsWith("/") ? command.substring(1) : command);
                }
                player.method_7353(class_2561.method_43470("SkinSwapper: ran " + armed.commands().size()
                        + " command(s)" + (armed.label().isBlank() ? "" : " for " + armed.label())), true);
            }
        });
    }
}
