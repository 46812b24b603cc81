/*
 * Gives Mod Menu a factory that builds the settings screen from the parent screen it passes in.
 */
package dev.pritavan.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.pritavan.client.StreamsConfigScreen;

/** Exposes the settings screen to Mod Menu. */
public final class StreamsModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference is the factory, so each open builds a new screen.
        return StreamsConfigScreen::new;
    }
}
