/*
 * Gives Mod Menu a factory that builds SkinSwapperConfigScreen with the opening screen as its
 * parent.
 */
package com.example.skinswapper;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Registers our config screen with ModMenu. */
public class SkinSwapperModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SkinSwapperConfigScreen::new;
    }
}
