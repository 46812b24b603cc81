package dev.pritavan.forge.mixin;

import dev.pritavan.worldgen.ProprietaryNiceJohn_003;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

/**
 * Paints the line from {@link ProprietaryNiceJohn_003} on the level
 * loading screen.
 */
@Mixin(LevelLoadingScreen.class)
public class LevelLoadingScreenMixin {

    /**
     * Appended at TAIL so the notice draws over the vanilla screen. Any
     * failure costs the notice, never the loading screen.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void pritavan$buildNotice(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float particleTick, CallbackInfo ci) {
        // The try block covers the switch and the text source, so an error from either ends only
        // this frame's notice.
        try {
            if (!SourceGivenToAuthorizedOnly_003.M()) return;
            String line = ProprietaryNiceJohn_003.proprietary1();
            // A null line means nothing is drawn for this frame.
            if (line == null) return;
            // The text is centred horizontally, 30 pixels above the bottom edge, in opaque white
            // (ARGB 0xFFFFFFFF).
            guiGraphics.centeredText(
                    Minecraft.getInstance().font,
                    Component.literal(line),
                    guiGraphics.guiWidth() / 2,
                    guiGraphics.guiHeight() - 30,
                    0xFFFFFFFF);
        } catch (Throwable ignored) {}
    }
}
