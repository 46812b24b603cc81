package dev.pritavan.forge.mixin;

import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.worldgen.LoadingNotice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the current build notice, if any, on the level loading screen.
 *
 * <p>{@code require = 0} and the try/catch mean a failure here never breaks the loading screen.
 */
@Mixin(LevelLoadingScreen.class)
public class LevelLoadingScreenMixin {

    /**
     * TAIL, so the notice draws over the screen's own content.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void pritavan$buildNotice(GuiGraphicsExtractor gfx, int mouseX, int mouseY,
                                                  float partialTick, CallbackInfo ci) {
        // Catching Throwable, not just Exception, means even errors such as a missing class never
        // escape render.
        try {
            if (!StreamsConfigForge.loadingNotice()) return;
            String notice = LoadingNotice.currentText();
            // Null means there is no notice to show this frame.
            if (notice == null) return;
            // Centered, 30 pixels above the bottom of the screen.
            gfx.centeredText(Minecraft.getInstance().font,
                    Component.literal(notice),
                    gfx.guiWidth() / 2, gfx.guiHeight() - 30, 0xFFFFFFFF);
        } catch (Throwable ignored) { }
    }
}
