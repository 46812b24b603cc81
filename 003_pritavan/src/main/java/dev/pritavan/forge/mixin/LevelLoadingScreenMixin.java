package dev.pritavan.forge.mixin;

import dev.pritavan.forge.StreamsConfigForge;
import dev.pritavan.worldgen.LoadingNotice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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
    @Inject(method = "render", at = @At("TAIL"), require = 0)
    private void pritavan$buildNotice(GuiGraphics gfx, int mouseX, int mouseY,
                                                  float partialTick, CallbackInfo ci) {
        // Catching Throwable, not just Exception, means even errors such as a missing class never
        // escape render.
        try {
            if (!StreamsConfigForge.loadingNotice()) return;
            String notice = LoadingNotice.currentText();
            // Null means there is no notice to show this frame.
            if (notice == null) return;
            // Centered, 30 pixels above the bottom of the screen.
            gfx.m_280653_(Minecraft.m_91087_().f_91062_,
                    Component.m_237113_(notice),
                    gfx.m_280182_() / 2, gfx.m_280206_() - 30, 0xFFFFFFFF);
        } catch (Throwable ignored) { }
    }
}
