package dev.pritavan.neoforge.mixin;

import dev.pritavan.worldgen.LoadingNotice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import dev.pritavan.neoforge.StreamsConfigNeo;

/**
 * When enabled, draws a single centred line of text 30 pixels above the bottom of the
 * level-loading screen. If there is no line, nothing is drawn; if anything throws, it is skipped.
 *
 * <p>{@code require = 0}: if the injection does not apply, vanilla's screen is unchanged.
 */
@Mixin(LevelLoadingScreen.class)
public class LevelLoadingScreenMixin {

    /**
     * Runs after vanilla has extracted its render state, so the line is drawn on top of the
     * screen.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void pritavan$buildNotice(final GuiGraphicsExtractor graphics,
                                       final int mouseX, final int mouseY, final float partialTick,
                                       final CallbackInfo ci) {
        // Throwable also covers errors, so a failure in the setting, the line source or the font
        // cannot abort the frame.
        try {
            if (!StreamsConfigNeo.loadingNotice()) return;
            final String line = LoadingNotice.currentText();
            if (line == null) return;
            final var font = Minecraft.getInstance().font;
            // Centred at half the GUI width, 30 pixels above the bottom edge; 0xFFFFFFFF is fully
            // opaque white in ARGB.
            graphics.centeredText(font, Component.literal(line),
                graphics.guiWidth() / 2, graphics.guiHeight() - 30, 0xFFFFFFFF);
        } catch (final Throwable ignored) {
            // never take down the loading screen for this line
        }
    }
}
